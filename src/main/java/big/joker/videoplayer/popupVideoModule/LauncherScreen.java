/*
 * Splash screen that fades in the app icon, then a title image, then a message, each starting from
 * fully transparent. Each fade starts from the end listener of the one before, and the end of the
 * message fade finishes the activity. The title and message stay invisible until their own fade
 * begins.
 */
package big.joker.videoplayer.popupVideoModule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import big.joker.videoplayer.R;

public class LauncherScreen extends AppCompatActivity {
    ImageView appIcon;
    ImageView appTitleIcon;
    TextView appMessage;

    // Back press is ignored on the launcher screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_launcher);
        this.appIcon = (ImageView) findViewById(R.id.imgAppIcon);
        this.appTitleIcon = (ImageView) findViewById(R.id.imgAppTitleIcon);
        // INVISIBLE keeps the layout space so nothing shifts when a view appears
        // later.
        this.appTitleIcon.setVisibility(View.INVISIBLE);
        this.appMessage = (TextView) findViewById(R.id.imgAppMsg);
        this.appMessage.setVisibility(View.INVISIBLE);
        // Fades last 2000, 1500 and 1000 ms, so the whole sequence takes 4500 ms before the screen
        // closes.
        ObjectAnimator iconFade = ObjectAnimator.ofFloat(this.appIcon, "alpha", 0.0f, 1.0f);
        iconFade.setDuration(2000L);
        final AnimatorSet iconAnimation = new AnimatorSet();
        iconAnimation.play(iconFade);
        ObjectAnimator titleFade = ObjectAnimator.ofFloat(this.appTitleIcon, "alpha", 0.0f, 1.0f);
        titleFade.setDuration(1500L);
        final AnimatorSet titleAnimation = new AnimatorSet();
        titleAnimation.play(titleFade);
        ObjectAnimator messageFade = ObjectAnimator.ofFloat(this.appMessage, "alpha", 0.0f, 1.0f);
        messageFade.setDuration(1000L);
        final AnimatorSet messageAnimation = new AnimatorSet();
        messageAnimation.play(messageFade);
        // The icon, title and message fade in one after another.
        iconAnimation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Each view is shown just before its own fade starts.
                LauncherScreen.this.appTitleIcon.setVisibility(View.VISIBLE);
                titleAnimation.start();
            }
        });
        titleAnimation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                LauncherScreen.this.appMessage.setVisibility(View.VISIBLE);
                messageAnimation.start();
            }
        });
        // The finishing listener is added after the chain starts, but it still fires because the
        // message fade only begins when the title fade ends, at least 3500 ms later.
        iconAnimation.start();
        messageAnimation.addListener(new FinishOnAnimationEndListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishes the activity when the animation it is attached to ends, uncovering the screen that
     * started it.
     */
    class FinishOnAnimationEndListener extends AnimatorListenerAdapter {
        final LauncherScreen activity;

        FinishOnAnimationEndListener(LauncherScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            this.activity.finish();
        }
    }
}
