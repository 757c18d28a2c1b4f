// Stand-in for androidx.media3.common.MediaItem: an id, a uri and metadata for one queue entry.
package androidx.media3.common;

import android.net.Uri;

/**
 * Unlike media3, whose MediaItem equals another with the same fields, this stub compares by
 * identity and builds from only these three settings.
 */
public final class MediaItem {
    /** "" when no id was set, as in media3. */
    public final String mediaId;
    /** Null when no uri was set. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, Uri uri, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId == null ? "" : mediaId;
        this.localConfiguration = uri == null ? null : new LocalConfiguration(uri);
        this.mediaMetadata = mediaMetadata == null ? new MediaMetadata.Builder().build() : mediaMetadata;
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private MediaMetadata mediaMetadata;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri, mediaMetadata);
        }
    }
}
