/*
 * A trampoline activity with no UI that starts DefaultService only when
 * DefaultService.playbackMode is 1000, and then finishes at once. The mode is first set to 2000,
 * so later launches skip the start until other code sets it back to 1000.
 */
package big.joker.videoplayer.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class StartDefaultService extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("StartServiceDefault", "StartServiceDefault");
        if (DefaultService.playbackMode == 1000) {
            DefaultService.playbackMode = 2000;
            Log.e("StartServiceDefault", "StartService Defaultstart_service6==" + DefaultService.playbackMode);
            startService(new Intent(this, DefaultService.class));
        }
        finish();
    }
}
