/*
 * Immutable snapshot of one song's download progress: bytes received, total bytes, and elapsed
 * milliseconds. The two-argument constructor sets the elapsed time to zero. CacheButtonState
 * treats a total of 0 or less as unknown.
 */
package com.miretor.navidrome;

// CacheProgress holds the download progress of a single song.
final class CacheProgress {
    final long downloadedBytes;
    final long totalBytes;
    final long elapsedMs;

    CacheProgress(long downloadedBytes, long totalBytes) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.elapsedMs = 0L;
    }

    CacheProgress(long downloadedBytes, long totalBytes, long elapsedMs) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.elapsedMs = elapsedMs;
    }
}
