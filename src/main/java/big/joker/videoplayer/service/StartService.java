/*
 * A trampoline activity with no UI that starts serviceOne only when serviceOne.playState is 100.
 * It first sets that field to 250, so later launches skip the start, and then finishes at once.
 */
package big.joker.videoplayer.service;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartService extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (serviceOne.playState == 100) {
            serviceOne.playState = 250;
            startService(new Intent(this, serviceOne.class));
        }
        finish();
    }
}
