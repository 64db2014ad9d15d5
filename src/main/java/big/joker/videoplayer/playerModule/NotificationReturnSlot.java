/*
 * Transparent activity that reposts the popup notification through PopupNotification, reads the
 * "DO" extra from its intent, and finishes at once in every case.
 */
package big.joker.videoplayer.playerModule;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;

public class NotificationReturnSlot extends AppCompatActivity {

	/**
	 * Static, so it outlives each activity instance; the first launch raises it from 1 to 2 and
	 * later launches skip that block.
	 */
	public static int launchCount = 1;
	String DO;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transp);
        if (launchCount == 1) {
            int size = GalleryAdapter.selectedPosition;
            launchCount++;
        }
        // Any failure here, such as an intent without extras, is swallowed and leaves DO null.
        try {
	        new PopupNotification(this);
			DO = (String) getIntent().getExtras().get("DO");
        } catch (Exception e) {
        }
        if (DO == null) {
            finish();
        } else {
            if (DO.equals("playpause")) {
            } else if (DO.equals("stop")) {
            } else if (DO.equals("next")) {
            } else if (DO.equals("openvideo")) {
            }
        }
        finish();
    }
}
