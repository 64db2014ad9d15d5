package big.joker.videoplayer.service;

public class MediaTimeUtils {
    public int applyPercent(int videoLength, int secondPosition) {
        // secondPosition is cut to whole seconds before scaling, and the result is whole seconds
        // in ms. A videoLength of 90 and 50000 gives 0.9 × 50 = 45, so 45000.
        return (int) (((double) videoLength) / 100.0d * ((double) (secondPosition / 1000))) * 1000;
    }

    public int progressPercent(long current_seek, long total_msec) {
        Double.valueOf(0.0d);
        // Both values are cut to whole seconds first. 30500 of 61000 gives 30 / 61, so 49.
        return Double.valueOf((((double) ((long) ((int) (current_seek / 1000L)))) / ((double) ((long) ((int) (total_msec / 1000L))))) * 100.0d).intValue();
    }

    public String formatDuration(long time) {
        String strHours = "";
        int milliseconds = (int) (time % 3600000L);
        int hours = (int) (time / 3600000L);
        int seconds = (int) ((milliseconds % 60000) / 1000);
        // Minutes are not padded and hours appear only above zero. For example, 3725000 ms gives
        // "1:2:05".
        StringBuilder append = new StringBuilder().append(hours > 0 ? hours + ":" : "").append(milliseconds / 60000).append(":");
        if (seconds < 10) {
            strHours = "0";
        }
        return append.append(strHours + seconds).toString();
    }
}
