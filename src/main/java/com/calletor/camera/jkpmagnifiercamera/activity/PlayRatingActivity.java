/*
 * Each button sets ratingChoice and writes it to a private preferences file before anything else
 * happens, so the flag is stored even if the store page fails to open. The rate button then opens
 * the app's store listing. It tries the market link first, and the web address only when no app
 * takes that link.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calletor.camera.jkpmagnifiercamera.R;

/**
 * The rating prompt that MainActivity's back key opens. Either choice is stored as
 * play_rating_flag (1 rated, 2 declined), and MainActivity offers the prompt only while that flag
 * is 0. Back leaves without a choice, so the prompt comes again.
 */
public class PlayRatingActivity extends Activity {

    Button rateNowButton;
    Button declineButton;

    SharedPreferences prefs;

    /**
     * Stays 0 until a button is pressed; saveRatingFlag writes whatever this holds, so each button
     * sets it first.
     */
    int ratingChoice = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_rating_activity);

        initButtons();
    }

    private void initButtons() {
        rateNowButton = findViewById(R.id.btn_rate_now);
        declineButton = findViewById(R.id.btn_rate_decline);

        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingChoice = 1;
                saveRatingFlag();

                // The store app when one answers the market link, else the store's web page.
                String url = "market://details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity is null when no installed app takes the intent; starting such an
                // intent would throw ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                // Runs after startActivity, so the prompt is already gone when the user comes back
                // from the store.
                finish();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingChoice = 2;
                saveRatingFlag();
                finish();
            }
        });
    }

    void saveRatingFlag() {
        // This file name and the key below must match the place where MainActivity reads the flag,
        // or the prompt would keep coming.
        prefs = getSharedPreferences(
                "JK.Fantasy_PlayRating", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("play_rating_flag", ratingChoice);
        // commit writes synchronously, so the flag is stored before finish runs.
        editor.commit();
    }
}
