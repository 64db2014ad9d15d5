/*
 * Holds one folder's id, display name, one file path and a folder flag. Because equality depends
 * on the id alone, duplicate rows collapse in hash sets or contains checks.
 */
package big.joker.videoplayer.Gallary.config;

/**
 * One media folder of the gallery's folder list. The media store gives one row per file, so
 * equality and hash code use bucketId alone: every row of one folder makes an equal bucket, and
 * loadBuckets keeps only the first (the newest file, whose path serves as the thumbnail).
 */
public class MediaBucket {
    public int bucketId;
    public String name;
    /**
     * Path of one file inside the folder, not of the folder itself.
     */
    public String path;
    /**
     * Read only through isFolder; equals ignores it, along with name and path.
     */
    private boolean folder;

    public MediaBucket(int bucketId, String name, String path, boolean isFolder) {
        this.bucketId = bucketId;
        this.name = name;
        this.path = path;
        this.folder = isFolder;
    }

    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaBucket)) {
            return false;
        }
        return bucketId == ((MediaBucket) other).bucketId;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, so hash collections treat every
        // row of one folder as the same key.
        return bucketId;
    }
}
