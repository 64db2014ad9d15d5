/*
 * Robolectric tests that SubtitleView parses a SubRip file and shows the cue that covers the
 * player's current position. The helper writes the .srt file and registers a ten-second media
 * entry for the same path so the shadowed MediaPlayer can prepare. It then seeks to 4.5 s, gives
 * the player and the file to the view, and runs a single update.
 */
package big.joker.videoplayer.popupVideoModule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubtitleViewTest {

    /** As the players do: the prepared player, then the .srt beside the video; the text at 4.5 s. */
    private static String shownAt4500(String srt, String mimeType) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.srt");
        try (FileWriter out = new FileWriter(file)) {
            out.write(srt);
        }
        // The media info lets prepare() succeed on a path with no real video; the view needs only
        // the player's position.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(file.getPath());
        media.prepare();
        media.seekTo(4500);
        // The shadow delivers the seek on the main looper, so the looper runs before the view
        // reads the position.
        shadowOf(Looper.getMainLooper()).idle();
        SubtitleView view = new SubtitleView(RuntimeEnvironment.getApplication());
        view.setPlayer(media);
        view.setSubtitleSource(file.getPath(), mimeType);
        // Calling run() directly performs one update instead of waiting for the view to schedule
        // one.
        view.run();
        return view.getText().toString();
    }

    @Test
    public void standardSubRipMimeTypeLoads() throws Exception {
        // 4.5 s falls inside cue 2, which runs from 4 to 6 s, and the cue text keeps its trailing
        // newline.
        assertEquals("Bye\n", shownAt4500("1\n00:00:01,000 --> 00:00:03,000\nHi\n\n2\n00:00:04,000 --> 00:00:06,000\nBye\n",
                MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP));
    }

    @Test
    public void extraBlankLinesBetweenCuesOrAtTheEndAreSkipped() throws Exception {
        // The view accepts this mime string as well; the first file has two blank lines between
        // cues, and the second has three after its only cue.
        assertEquals("Bye\n", shownAt4500("1\n00:00:01,000 --> 00:00:03,000\nHi\n\n\n2\n00:00:04,000 --> 00:00:06,000\nBye\n", "/x-subrip"));
        assertEquals("Bye\n", shownAt4500("1\n00:00:04,000 --> 00:00:06,000\nBye\n\n\n\n", "/x-subrip"));
    }
}
