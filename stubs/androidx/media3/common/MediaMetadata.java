// Stand-in for androidx.media3.common.MediaMetadata: the texts shown for a media item.
package androidx.media3.common;

import android.net.Uri;

/**
 * Unlike media3, this stub has no setters beyond these four, and equals compares identity rather
 * than field values.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final CharSequence displayTitle;
    /** Nothing in the app sets artwork, so this stays null. */
    public final Uri artworkUri;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        albumTitle = b.albumTitle;
        displayTitle = b.displayTitle;
        artworkUri = null;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private CharSequence displayTitle;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbumTitle(CharSequence albumTitle) {
            this.albumTitle = albumTitle;
            return this;
        }

        public Builder setDisplayTitle(CharSequence displayTitle) {
            this.displayTitle = displayTitle;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
