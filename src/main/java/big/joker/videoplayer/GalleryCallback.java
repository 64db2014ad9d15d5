package big.joker.videoplayer;

/**
 * Marker implemented by GalleryActivityNew. It declares no methods and nothing calls through it.
 */
public interface GalleryCallback {
}
