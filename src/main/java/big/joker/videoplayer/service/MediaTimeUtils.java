package big.joker.videoplayer.service;

public class MediaTimeUtils {
    public int applyPercent(int percent, int durationMs) {
        // durationMs is cut to whole seconds before scaling, and the result is whole seconds
        // in ms. A percent of 90 and 50000 gives 0.9 × 50 = 45, so 45000.
        return (int) (((double) percent) / 100.0d * ((double) (durationMs / 1000))) * 1000;
    }

    public int progressPercent(long currentMs, long totalMs) {
        // Both values are cut to whole seconds first. 30500 of 61000 gives 30 / 61, so 49.
        return Double.valueOf((((double) ((int) (currentMs / 1000L))) / ((double) ((int) (totalMs / 1000L)))) * 100.0d).intValue();
    }

    public String formatDuration(long time) {
        String secondsPadding = "";
        int msInHour = (int) (time % 3600000L);
        int hours = (int) (time / 3600000L);
        int seconds = (msInHour % 60000) / 1000;
        // Minutes are not padded and hours appear only above zero. For example, 3725000 ms gives
        // "1:2:05".
        if (seconds < 10) {
            secondsPadding = "0";
        }
        return (hours > 0 ? hours + ":" : "") + msInHour / 60000 + ":" + secondsPadding + seconds;
    }
}
