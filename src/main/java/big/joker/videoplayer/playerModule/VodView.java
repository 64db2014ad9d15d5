package big.joker.videoplayer.playerModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

/**
 * VideoView whose surface buffer size can be fixed by the caller.
 */
public class VodView extends VideoView {

    public VodView(Context context) {
        super(context);
    }


    public VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public VodView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fixes the surface buffer at width by height pixels; the surface scales it to the view's size.
     */
    public void setFixedSize(int width, int height) {
        SurfaceHolder holder = getHolder();
        holder.setFixedSize(width, height);
    }
}
