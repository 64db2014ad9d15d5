/*
 * A trampoline activity with no UI that starts serviceTwo only when serviceTwo.launchMode is 300.
 * It first moves that field to 400, so later launches skip the start until it is reset, and then
 * finishes at once.
 */
package big.joker.videoplayer.service;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartService2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (serviceTwo.launchMode == 300) {
            serviceTwo.launchMode = 400;
            startService(new Intent(this, serviceTwo.class));
        }
        finish();
    }
}
