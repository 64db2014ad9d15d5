/*
 * Reads two string settings from a private SharedPreferences file, and each getter falls back to
 * its own key text ("video" or "single") when nothing is stored. getInstance keeps one shared
 * instance, built from whichever context is passed first.
 */
package big.joker.videoplayer.Gallary.config;

import android.content.Context;
import android.content.SharedPreferences;

public class LibrarySettings {

    private String prefsName = "InputLibrarySettings";
    private SharedPreferences prefs;
    private static LibrarySettings instance;
    String videoKey = "video";
    String singleKey = "single";

    public LibrarySettings(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit();
    }

    public static LibrarySettings getInstance(Context context) {
        if (instance == null) {
            instance = new LibrarySettings(context);
        }

        return instance;
    }


    public String getVideoValue(){
        return prefs.getString(videoKey,"video");
    }

    public String getSingleValue(){
        return prefs.getString(singleKey,"single");
    }

}
