package big.joker.videoplayer;

/**
 * Ad unit and placement ids read by the screens that show ads. These are placeholders: no ad is
 * ever served with them.
 */
public class AdConfig {
    /**
     * Audience Network banner placement of the gallery screen (GalleryActivityNew).
     */
    public static String bannerId = "test-banner";

    /**
     * Mobile Ads banner unit of the ad rows in the gallery's video list (GalleryAdapter).
     */
    public static String bannerAdUnitId = "test-banner-unit";

    /**
     * Mobile Ads native unit shown over the paused player (MainActivity).
     */
    public static String adUnitId = "test-native-unit";

    /**
     * Audience Network native placement of the settings screen (SettingActivity).
     */
    public static String nativeAdPlacementId = "test-native-placement";
}
