// Stand-in for androidx.media3.common.C: the one constant the player stand-in reports.
package androidx.media3.common;

public final class C {
    /** Returned by Player.getDuration() while an item's duration is unknown. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
