/*
 * Attaches an invisible, zero-sized, non-touchable system-alert window that forces landscape while
 * it stays attached, and removes it again. The WindowManager and the single view are created once
 * in the constructor; show adds that view and hide removes it, so calls are meant to alternate
 * show then hide.
 */
package big.joker.videoplayer.playerModule;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class OverlayController {
    private final WindowManager windowManager;
    private final View overlayView;

    public OverlayController(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayView = new View(context);
    }

    // Invisible zero-sized window; while attached its orientation forces landscape
    private WindowManager.LayoutParams createLayoutParams(){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        params.width    = 0;
        params.height   = 0;
        params.format   = PixelFormat.TRANSPARENT;
        params.alpha    = 0f;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        return params;
    }

    /**
     * Adding the window can fail, for example without overlay permission or when the view is
     * already attached; the exception is swallowed and nothing is shown.
     */
    public void show() {
        try {
            windowManager.addView(overlayView, createLayoutParams());
            overlayView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    public void hide() {
        // From API 19 a detached view is left alone; below 19 removeView is called without that
        // check.
        if (Build.VERSION.SDK_INT >= 19)
            if (!(overlayView.isAttachedToWindow()))
                return;

        windowManager.removeView(overlayView);
    }
}
