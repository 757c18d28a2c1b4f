/*
 * Turns a tap on a song row into a queue for the playback controller. requestPlaySongAt checks
 * bounds, sends QQ songs to their own path, and checks login and whether the song can play before
 * it asks buildPlaybackPlanForCurrentView for a PlaybackPlan. The plan carries the queue to play,
 * the source queue it came from and a start index. In shuffle mode the queue is the activity's
 * buildQueueSnapshot and starts at 0. In the queue view the existing playback queue is reused.
 * requestPlaySingleSong uses the variant without the queue case and falls back to playing the one
 * song when no plan results.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

final class PlaybackPlanBuilder {
    static MainActivity.PlaybackPlan buildPlaybackPlanForCurrentView(MainActivity activity, int selectedIndex) {
        // Returns null for an out-of-range index; both callers then play nothing, or fall back to
        // a single song.
        if (selectedIndex < 0 || selectedIndex >= activity.songs.size()) return null;
        Song selectedSong = activity.songs.get(selectedIndex);
        // Copies the list so later changes to activity.songs do not alter the plan.
        List<Song> sourceQueue = new ArrayList<>(activity.songs);
        List<Song> playbackSource = new ArrayList<>();
        int startIndex = selectedIndex;
        switch (activity.currentSongViewContext) {
            // In the queue view the queue is reused as it is, and startIndex stays the tapped
            // row's index. The source queue is playbackQueueSource when that is non-empty, and a
            // copy of the queue otherwise.
            case QUEUE:
                playbackSource.addAll(activity.playbackQueue);
                if (activity.playbackQueueSource.isEmpty()) {
                    sourceQueue = new ArrayList<>(activity.playbackQueue);
                } else {
                    sourceQueue = new ArrayList<>(activity.playbackQueueSource);
                }
                break;
            case ALL_SONGS:
            case PLAYLIST:
            default:
                if (activity.shuffleMode) {
                    // The shuffled snapshot is built from the visible list and the selected song,
                    // and playback starts at its first entry.
                    playbackSource.addAll(activity.buildQueueSnapshot(sourceQueue, selectedSong, selectedSong.id, true));
                    startIndex = 0;
                } else {
                    playbackSource.addAll(sourceQueue);
                }
                break;
        }
        if (playbackSource.isEmpty()) return null;
        // Clamps a start index that does not fit the queue. For example, selected index 7 with a
        // queue of 5 starts at 0.
        if (startIndex < 0 || startIndex >= playbackSource.size()) startIndex = 0;
        AppLog.d("PangUI", "buildPlaybackPlan context=" + activity.currentSongViewContext
                + " selected=" + (selectedSong == null ? "null" : selectedSong.id + ":" + selectedSong.title)
                + " queueSize=" + playbackSource.size() + " startIndex=" + startIndex);
        return new MainActivity.PlaybackPlan(playbackSource, sourceQueue, startIndex);
    }

    /**
     * Works like the builder above, but has no QUEUE case, so the queue view also builds its plan
     * from the visible song list.
     */
    static MainActivity.PlaybackPlan buildSingleSongPlaybackPlan(MainActivity activity, int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= activity.songs.size()) return null;
        Song selectedSong = activity.songs.get(selectedIndex);
        List<Song> sourceQueue = new ArrayList<>(activity.songs);
        List<Song> playbackSource = new ArrayList<>();
        int startIndex = selectedIndex;
        switch (activity.currentSongViewContext) {
            case ALL_SONGS:
            case PLAYLIST:
            default:
                if (activity.shuffleMode) {
                    playbackSource.addAll(activity.buildQueueSnapshot(sourceQueue, selectedSong, selectedSong.id, true));
                    startIndex = 0;
                } else {
                    playbackSource.addAll(sourceQueue);
                }
                break;
        }
        if (playbackSource.isEmpty()) return null;
        if (startIndex < 0 || startIndex >= playbackSource.size()) startIndex = 0;
        AppLog.d("PangUI", "buildSingleSongPlaybackPlan context=" + activity.currentSongViewContext
                + " selected=" + (selectedSong == null ? "null" : selectedSong.id + ":" + selectedSong.title)
                + " queueSize=" + playbackSource.size() + " startIndex=" + startIndex);
        return new MainActivity.PlaybackPlan(playbackSource, sourceQueue, startIndex);
    }

    static int indexOfSong(List<Song> songs, Song target) {
        // Returns -1 for a null list, target or target id. Songs are matched by id rather than by
        // reference, and the first match wins.
        if (songs == null || target == null || target.id == null) return -1;
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song != null && target.id.equals(song.id)) return i;
        }
        return -1;
    }

    static void requestPlaySongAt(final MainActivity activity, final int index) {
        if (index < 0 || index >= activity.songs.size()) return;
        var song = activity.songs.get(index);
        AppLog.d("PangUI", "requestPlaySongAt index=" + index
                + " song=" + song.id + ":" + song.title
                + " context=" + activity.currentSongViewContext
                + " queueSize=" + activity.playbackQueue.size());
        // QQ songs skip both the playability check and the plan building.
        if (QQMusicApiClient.isQQSong(song)) {
            activity.playQQMusicSongAt(index);
            return;
        }
        if (!activity.canPlaySong(song)) {
            // A user who is not logged in only gets a toast; the mobile data sheet is shown only
            // to logged-in users.
            if (!activity.loggedIn) {
                activity.toast("Login first");
                return;
            }
            // Once mobile data is allowed, the same song is retried at its index then. The bounds
            // check above handles a song that has left the list in the meantime.
            activity.showMobileDataPermissionSheet("Mobile data access", "This song is not cached. Allow mobile data for playback and downloads?", "Allow mobile data", () -> requestPlaySongAt(activity, activity.songs.indexOf(song)));
            return;
        }
        var plan = buildPlaybackPlanForCurrentView(activity, index);
        if (plan == null || plan.queue.isEmpty()) return;
        activity.playbackController().playQueue(plan.queue, plan.sourceQueue, plan.startIndex, true);
    }

    static void requestPlaySingleSong(MainActivity activity, Song song, int sourceIndex) {
        if (song == null) return;
        AppLog.d("PangUI", "requestPlaySingleSong index=" + sourceIndex
                + " song=" + song.id + ":" + song.title
                + " context=" + activity.currentSongViewContext);
        // The plan is built from sourceIndex into activity.songs, not from the song argument. An
        // invalid index yields null, which leads to playSingleSong.
        var plan = buildSingleSongPlaybackPlan(activity, sourceIndex);
        if (plan == null || plan.queue.isEmpty()) {
            activity.playbackController().playSingleSong(song);
            return;
        }
        activity.playbackController().playQueue(plan.queue, plan.sourceQueue, plan.startIndex, true);
    }
}
