/*
 * Asks the user about sharing the app and records the answer. Three buttons set shareChoice to 1
 * (share now), 2 (already shared) or 3 (don't ask again) and call saveShareFlag, which writes that
 * code under "share_app_flag" in a private preferences file; the fourth button only closes the
 * screen, so the stored value stays as it was. Every button finishes the activity after acting.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calletor.camera.jkpmagnifiercamera.R;

public class ShareAppActivity extends Activity {

    Button shareNowButton;
    Button alreadySharedButton;
    Button dontAskButton;
    Button shareLaterButton;

    SharedPreferences prefs;

    /**
     * 0 is only the initial value; each saving button sets 1, 2 or 3 before saveShareFlag reads
     * this field.
     */
    int shareChoice = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_app_activity);

        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();  // Always call the superclass method first
    }

    @Override
    protected void onRestart() {
        super.onRestart();  // Always call the superclass method first
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
    }

    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();  // Always call the superclass method first
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initButtons() {
        shareNowButton = findViewById(R.id.btn_share_now);
        alreadySharedButton = findViewById(R.id.btn_already_share);
        dontAskButton = findViewById(R.id.btn_dont_ask_me_again);
        shareLaterButton = findViewById(R.id.btn_share_it_next_time);

        shareNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before saveShareFlag, which reads the field rather than taking an argument.
                shareChoice = 1;
                saveShareFlag();

                Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();

                // A plain-text ACTION_SEND carrying the store link, so the system offers apps that
                // accept shared text; it is started without checking that one exists.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.calletor.camera.jkpmagnifiercamera");
                intent.setType("text/plain");
                startActivity(intent);

                // finish runs after startActivity; the share target opens on top and this prompt
                // is not returned to.
                finish();
            }
        });

        alreadySharedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareChoice = 2;
                saveShareFlag();
                Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_i_love_you), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        dontAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareChoice = 3;
                saveShareFlag();
                Toast.makeText(ShareAppActivity.this, getString(R.string.thanks_use_app), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        shareLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved here, so a later read of share_app_flag still sees the previous
                // value.
                finish();
            }
        });
    }

    void saveShareFlag() {
        // Reading the flag elsewhere needs this same file name and the key share_app_flag.
        prefs = getSharedPreferences(
                "JK.Fantasy_PlayRating", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("share_app_flag", shareChoice);
        // commit writes synchronously on the UI thread, and its boolean result is ignored.
        editor.commit();
    }
}
