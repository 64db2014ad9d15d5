/*
 * Publishes itself through the static instance as soon as onCreate runs, so other screens can
 * reach the live activity. The field keeps that reference until something clears it.
 */
package big.joker.videoplayer.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Subtitle text screen. instance points at the most recently created one; SettingActivity
 * finishes it and clears the field.
 */
public class textVideoSubtitileActivity extends AppCompatActivity {
    public static textVideoSubtitileActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
