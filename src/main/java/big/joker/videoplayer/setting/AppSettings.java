/*
 * Stores the video player's settings as booleans and two ints in the "videosettings" shared
 * preferences, reached through one shared instance. Every setter writes through a single editor
 * made in the constructor and commits at once, synchronously. The getters read the preferences
 * with defaults set per key: multiple view, background playing, background popup and lockscreen
 * default to true, and the enable, log, subtitle and internal subtitle flags default to false.
 * dayCount and weekDay hold the counters that CheckRecentRun uses to decide when its reminder
 * notification is due.
 */
package big.joker.videoplayer.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class AppSettings {
    /**
     * Built on the first getInstance call from whatever context is passed then; every later caller
     * shares it and its preferences.
     */
    private static AppSettings instance = null;
    private String checkInternalSubtitleKey = "CheckInternalSubtitle";
    /**
     * Shared by all setters; each put is followed straight away by commit, so no change is left
     * pending in it.
     */
    private SharedPreferences.Editor editor;
    private String enableKey = "enable";
    private String backgroundPlayingKey = "backgroundplaying";
    private String backgroundPlayingPopupKey = "backgroundplayingPopop";
    private String lockscreenActivityKey = "LockscreenActivity";
    private String logFlagKey = "log_flag";
    private String multipleViewKey = "multipleview";
    private String internalSubtitleKey="InternalSubtitle";
    private String showInternalSubtitleInDeviceKey = "ShowInternalSubtitleInDevice";
    private String subtitleKey = "Subtitle";
    private String prefsName = "videosettings";
    private SharedPreferences prefs;
    private String dayCountKey = "dayCount";
    private String weekDayKey = "weekDay";

    /**
     * The constructor is public, so extra instances can exist beside the shared one; they all read
     * and write the same preferences file.
     */
    public AppSettings(Context context) {
        this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public int getDayCount() {
        // Returns 0 until a count has been stored.
        return this.prefs.getInt(this.dayCountKey, 0);
    }

    public void setDayCount(int days) {
        // commit writes to disk synchronously and returns whether it succeeded; that result is
        // dropped here and in every other setter.
        this.editor.putInt(this.dayCountKey, days).commit();
    }

    public void setCheckInternalSubtitle(boolean flag) {
        this.editor.putBoolean(this.checkInternalSubtitleKey, flag).commit();
    }

    public int getWeekDay() {
        // With nothing stored, the default is Calendar's DAY_OF_WEEK minus one: a Sunday gives 0
        // and a Saturday gives 6.
        return this.prefs.getInt(this.weekDayKey, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    public void setWeekDay(int day) {
        this.editor.putInt(this.weekDayKey, day).commit();
    }

    public void setBackgroundPlaying(boolean flag) {
        this.editor.putBoolean(this.backgroundPlayingKey, flag).commit();
    }

    public void setBackgroundPlayingPopup(boolean flag) {
        this.editor.putBoolean(this.backgroundPlayingPopupKey, flag).commit();
    }

    public void setEnabled(boolean flag) {
        this.editor.putBoolean(this.enableKey, flag).commit();
    }

    public boolean isBackgroundPlaying() {
        // Defaults to true, so background playing is on until the user turns it off.
        return this.prefs.getBoolean(this.backgroundPlayingKey, true);
    }

    public boolean isBackgroundPlayingPopup() {
        return this.prefs.getBoolean(this.backgroundPlayingPopupKey, true);
    }
    public void setInternalSubtitle(boolean flag) {
        this.editor.putBoolean(this.internalSubtitleKey, flag).commit();
    }

    public boolean isEnabled() {
        // Defaults to false; CheckRecentRun only updates the day counter and posts its reminder
        // when this returns true.
        return this.prefs.getBoolean(this.enableKey, false);
    }

    public boolean isInternalSubtitle() {
        return this.prefs.getBoolean(this.internalSubtitleKey, false);
    }

    public void setLockscreenActivity(boolean flag) {
        this.editor.putBoolean(this.lockscreenActivityKey, flag).commit();
    }

    public boolean isLockscreenActivity() {
        return this.prefs.getBoolean(this.lockscreenActivityKey, true);
    }

    public boolean isLogFlag() {
        return this.prefs.getBoolean(this.logFlagKey, false);
    }

    public void setMultipleView(boolean flag) {
        this.editor.putBoolean(this.multipleViewKey, flag).commit();
    }

    public boolean isMultipleView() {
        return this.prefs.getBoolean(this.multipleViewKey, true);
    }
    public void setShowInternalSubtitleInDevice(boolean flag) {
        this.editor.putBoolean(this.showInternalSubtitleInDeviceKey, flag).commit();
    }

    public boolean isSubtitle() {
        return this.prefs.getBoolean(this.subtitleKey, false);
    }

    public void setSubtitle(boolean flag) {
        this.editor.putBoolean(this.subtitleKey, flag).commit();
    }
}
