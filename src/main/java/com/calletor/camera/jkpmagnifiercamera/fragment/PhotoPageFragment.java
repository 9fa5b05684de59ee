/*
 * Shows one photo of the viewer full screen. The position, file uri and orientation live in the
 * fragment's arguments, set by the position constructor plus setImageUri and setOrientation, so
 * they survive the fragment being recreated. onCreateView loads the image only for the viewer's
 * current page; the viewer calls loadImage and releaseImage for the others, and imageLoaded tracks
 * which of the two ran last. decodeSampled is shared with PhotoGridFragment for thumbnails.
 */
package com.calletor.camera.jkpmagnifiercamera.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.activity.PhotoViewerActivity;
import com.calletor.camera.jkpmagnifiercamera.util.BitmapSampleUtils;

/**
 * One page of the photo viewer's pager: the photo at a position of the viewer's list, decoded at
 * screen size and turned by its orientation. A tap hides or shows the viewer's bars.
 */
public class PhotoPageFragment extends Fragment {

    /**
     * Null until onCreateView inflates the page, so loadImage and releaseImage need the view to
     * exist.
     */
    public ImageView imageView;
    /**
     * Becomes false when decoding fails as well as after releaseImage.
     */
    public boolean imageLoaded = false;

    /** Needed by the FragmentManager to recreate the page; it gets its arguments back. */
    public PhotoPageFragment() {
    }

    /** Position, uri and orientation are kept in the arguments, so a recreated page has them. */
    public PhotoPageFragment(int position) {
        // The argument bundle is created only here; setImageUri and setOrientation write into it
        // and must follow this constructor.
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    /** A "file://" uri of the photo. */
    public void setImageUri(String imageUri) {
        getArguments().putString("image_uri", imageUri);
    }

    /** Degrees, from the media store's orientation column. */
    public void setOrientation(int orientation) {
        getArguments().putInt("orientation", orientation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_page, container, false);
        imageView = view.findViewById(R.id.iv_photo_page);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity activity = (PhotoViewerActivity) getActivity();
                if (activity.barsVisible) {
                    activity.hideBars();
                } else {
                    activity.showBars();
                }
            }
        });
        // The viewer loads a page when it is selected; the page already current loads itself.
        if (getArguments().getInt("position") == ((PhotoViewerActivity) getActivity()).currentIndex) {
            loadImage();
        }
        return view;
    }

    public void loadImage() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        String path = getArguments().getString("image_uri").substring("file://".length());
        // The whole screen is the target size for sampling, so a page never decodes at more
        // resolution than the display can show.
        Bitmap bitmap = decodeSampled(path, metrics.widthPixels, metrics.heightPixels,
                getArguments().getInt("orientation"));
        imageView.setImageBitmap(bitmap);
        imageLoaded = (bitmap != null);
    }

    public void releaseImage() {
        // Drops the page's reference to the bitmap so it can be reclaimed while the page is off
        // screen.
        imageView.setImageBitmap(null);
        imageLoaded = false;
    }

    /**
     * Decodes the file sampled down to about width x height as it is shown, turned by degrees;
     * null when the file cannot be decoded.
     */
    static Bitmap decodeSampled(String path, int width, int height, int degrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds this call only fills the width and height in options and returns
        // no bitmap.
        BitmapFactory.decodeFile(path, options);
        // A quarter turn swaps the sides that have to cover width and height.
        if (degrees % 180 != 0) {
            options.inSampleSize = BitmapSampleUtils.calculateInSampleSize(options, height, width);
        } else {
            options.inSampleSize = BitmapSampleUtils.calculateInSampleSize(options, width, height);
        }
        // The second decode reuses the same options, now with the sample size set.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null from a failed decode passes through, and an unturned image is returned without a
        // copy.
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With filter true, the turned copy is smoothed; for 90 or 270 degrees, its width and
        // height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
