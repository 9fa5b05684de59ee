/*
 * getView builds each swatch on the fly. A ColorMatrix with the hue turned by position * 22.5
 * degrees filters a ColorDrawable of BASE_COLOR, so the 16 positions cover 0 to 337.5 degrees. The
 * frame is read from MainActivity's settings.colorStyle each time a row is drawn, so the adapter
 * keeps no selection of its own. context must be a MainActivity.
 */
package com.calletor.camera.jkpmagnifiercamera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.util.ColorMatrixUtils;

/**
 * The 16 colour styles of the colour style dialog. Position N is style N, a swatch of the base
 * colour with its hue turned N * 22.5 degrees, as applyColorStyle turns the controls. The style in
 * use gets a frame.
 */
public class ColorStyleAdapter extends BaseAdapter {

    /**
     * 16 steps of 22.5 degrees make one full turn (16 * 22.5 = 360), so a style 16 would look the
     * same as style 0.
     */
    static final int STYLE_COUNT = 16;
    /** The colour a swatch shows at style 0, before its hue is turned. */
    static final int BASE_COLOR = 0xFFE04040;
    static final int MARK_COLOR = Color.YELLOW;

    Context context;

    public ColorStyleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return STYLE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view still carries its old swatch and frame, so both are set again on every
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_color_style, parent, false);
        }

        ColorMatrix cMatrix = new ColorMatrix();
        // For example, position 4 turns the hue by 4 * 22.5 = 90 degrees.
        ColorMatrixUtils.setHueRotation(cMatrix, position * 22.5f);
        ColorDrawable swatch = new ColorDrawable(BASE_COLOR);
        swatch.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        convertView.findViewById(R.id.v_color_swatch).setBackgroundDrawable(swatch);

        // The frame is the item's padding, so only its background colour marks the current style.
        if (position == ((MainActivity) context).settings.colorStyle) {
            convertView.setBackgroundColor(MARK_COLOR);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
