/*
 * TextView that shows SRT subtitles in step with a MediaPlayer. setSubtitleSource parses the file
 * into cues keyed by start time in milliseconds. Once the view is attached to a window it posts
 * itself every 300 ms, and each run sets the text of the cue that covers the player's position.
 * setPlayer and setSubtitleSource can be called in either order, because run skips the update
 * until both the player and the cues are set. Detaching removes the pending callback, which stops
 * the loop.
 */
package big.joker.videoplayer.popupVideoModule;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SubtitleView extends AppCompatTextView implements Runnable {
    /**
     * Keyed by start time in milliseconds; textAt relies on the TreeMap iterating in ascending
     * start order.
     */
    private  TreeMap<Long, SubtitleCue> cues;
    /**
     * Holds the exception from a failed attempt to open the subtitle file.
     */
    private Exception loadException;
    private MediaPlayer mediaPlayer;

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SubtitleView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Text of the last cue that has started and not yet ended at the given position.
    private String textAt(long position) {
        // Example: with cues 1000–3000 and 2500–4000, position 2800 returns the second cue's text,
        // 3500 also the second, and 500 breaks at once and returns "".
        String text = "";
        Iterator<Map.Entry<Long, SubtitleCue>> it = this.cues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, SubtitleCue> entry = it.next();
            if (position < entry.getKey()) {
                break;
            } else if (position < entry.getValue().endTime) {
                text = entry.getValue().text;
            }
        }
        return text;
    }

    // Each SRT block is an index line, a time range line, text lines and a blank line. Extra
    // blank lines before an index line are skipped.
    public static TreeMap<Long, SubtitleCue> parseSrt(InputStream inputStream) {
        LineNumberReader lineNumberReader;
        try {
            lineNumberReader = new LineNumberReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            lineNumberReader = null;
        }
        TreeMap<Long, SubtitleCue> treeMap = new TreeMap<>();
        try {
            String indexLine;
            // The first non-blank line of a block is taken as the index and not parsed; the
            // following line must hold "start --> end".
            while ((indexLine = lineNumberReader.readLine()) != null) {
                if (indexLine.trim().equals("")) {
                    continue;
                }
                String timeLine = lineNumberReader.readLine();
                String text = "";
                while (true) {
                    String textLine = lineNumberReader.readLine();
                    if (textLine == null || textLine.trim().equals("")) {
                        break;
                    }
                    // Each text line keeps a trailing newline, so lines "Hi" and "there" become
                    // "Hi\nthere\n".
                    text = text + textLine + "\n";
                }
                // The map key is the start time, so of two cues with the same start only the later
                // one stays.
                treeMap.put(parseTimestamp(timeLine.split("-->")[0]), new SubtitleCue(parseTimestamp(timeLine.split("-->")[0]), parseTimestamp(timeLine.split("-->")[1]), text));
                treeMap.put(parseTimestamp(timeLine.split("-->")[0]), new SubtitleCue(parseTimestamp(timeLine.split("-->")[0]), parseTimestamp(timeLine.split("-->")[1]), text));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return treeMap;
    }

    /**
     * Returns the parsed map, or null if the file cannot be opened or parsing throws. On a parsing
     * failure the stream is closed first, and on an open failure the exception goes to
     * loadException.
     */
    private TreeMap<Long, SubtitleCue> loadSubtitles(String path) {
        TreeMap<Long, SubtitleCue> treeMap = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            try {
                treeMap = parseSrt(fileInputStream);
                try {
                    fileInputStream.close();
                    return treeMap;
                } catch (IOException e) {
                    e.printStackTrace();
                    return treeMap;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    fileInputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                return null;
            } catch (Throwable th) {
                th.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            this.loadException = e;
            this.loadException.printStackTrace();
            return null;
        }
    }

    // Converts "hh:mm:ss,mmm" to milliseconds.
    private static long parseTimestamp(String timestamp) {
        // Example: "00:01:02,500" gives 0 + 60000 + 2000 + 500 = 62500 ms; trim lets spaces around
        // "-->" through.
        return (Long.parseLong(timestamp.split(":")[0].trim()) * 60 * 60 * 1000) + (Long.parseLong(timestamp.split(":")[1].trim()) * 60 * 1000) + (Long.parseLong(timestamp.split(":")[2].split(",")[0].trim()) * 1000) + Long.parseLong(timestamp.split(":")[2].split(",")[1].trim());
    }

    public void setSubtitleSource(String path, String mimeType) {
        // "application/x-subrip" and the callers' "/x-subrip" are accepted. A failed load leaves
        // cues null, and then run shows nothing.
        if (mimeType.endsWith("/x-subrip")) {
            this.cues = loadSubtitles(path);
            return;
        }
        // Any other type throws and leaves the current cues unchanged.
        throw new UnsupportedOperationException("Parser only built for SRT subs");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first update runs 300 ms after the view is attached.
        postDelayed(this, 300);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    @Override
    public void run() {
        try {
            // Exceptions from the player or the text update are swallowed so the loop keeps
            // running.
            if (this.mediaPlayer != null && this.cues != null) {
                int currentPosition = this.mediaPlayer.getCurrentPosition() / 1000;
                setText(textAt(this.mediaPlayer.getCurrentPosition()) + "");
            }
        } catch (Exception e) {
        }
        // Reposts on every run, even with no player or cues, until onDetachedFromWindow removes
        // it.
        postDelayed(this, 300);
    }

    public void setPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Holds a cue's end time and text; its start time is kept only as the map key.
     */
    public static class SubtitleCue {
        long endTime;
        String text;

        public SubtitleCue(long startTime, long endTime, String text) {
            this.endTime = endTime;
            this.text = text;
        }
    }
}
