/*
 * A trampoline activity with no UI that starts ApplicationOpenService only when its static
 * launchMode is 9000. It first sets launchMode to 10000, so repeated launches skip the start until
 * the value is reset, and then finishes immediately.
 */
package big.joker.videoplayer.service;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartServiceAppopenservice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationOpenService.launchMode == 9000) {
            ApplicationOpenService.launchMode = 10000;
            startService(new Intent(this, ApplicationOpenService.class));
        }
        finish();
    }
}
