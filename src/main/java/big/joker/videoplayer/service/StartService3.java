/*
 * A trampoline activity with no UI that logs each creation and starts serviceThree only when
 * serviceThree.mode is 500. It first switches the mode to 600, so later launches skip the start
 * until the value returns to 500, and then finishes immediately.
 */
package big.joker.videoplayer.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class StartService3 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("StartService3", "StartService3");
        if (serviceThree.mode == 500) {

            Log.e("StartService3", "StartService3 flag");
            serviceThree.mode = 600;
            startService(new Intent(this, serviceThree.class));
        }
        finish();
    }
}
