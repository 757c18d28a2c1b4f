// Stand-in for androidx.media3.common.PlaybackParameters: the playback speed.
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;

    /** Like media3, a speed that is not positive is rejected. */
    public PlaybackParameters(float speed) {
        if (!(speed > 0)) throw new IllegalArgumentException("speed must be positive: " + speed);
        this.speed = speed;
    }
}
