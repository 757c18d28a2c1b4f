/*
 * Reloads the playlist list from each connected server profile on the executor and then redraws it
 * on the main thread. Profiles count as connected when their id is already in backendCache; if
 * none are, the active profile is used and its backend is created and logged in on demand. Each
 * profile's getPlaylists.view result is tagged with its backend source and saved under the profile
 * id. The screen is then rebuilt from the stored list of all profiles. playlistLoadToken is shared
 * with PlaylistLoader, so opening a playlist mid-refresh stops the loop and skips the redraw.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Refreshes the playlist list from all connected Navidrome backends. */
class PlaylistRefreshCoordinator {
    static void refresh(MainActivity activity, Runnable onFinished) {
        if (!activity.loggedIn) {
            if (onFinished != null) onFinished.run();
            return;
        }
        // This is the same counter PlaylistLoader.open increments, so the two operations supersede
        // each other.
        final int loadToken = ++activity.playlistLoadToken;
        final List<ServerProfile> connectedProfiles = new ArrayList<ServerProfile>();
        if (activity.serverProfiles != null) {
            for (ServerProfile profile : activity.serverProfiles) {
                if (profile == null || profile.id == null || profile.id.isEmpty()) continue;
                if (activity.backendCache.containsKey(profile.id)) connectedProfiles.add(profile);
            }
        }
        // The active profile is used even when it is not in backendCache; its null backend is then
        // built and logged in inside the loop.
        if (connectedProfiles.isEmpty()) {
            ServerProfile active = activity.findActiveServerProfile();
            if (active != null) connectedProfiles.add(active);
        }
        activity.executor.execute(() -> {
            try {
                // Throwing sends the no-profile case through the same offline fallback as network
                // errors.
                if (connectedProfiles.isEmpty()) throw new IllegalStateException("No server connected");
                for (ServerProfile profile : connectedProfiles) {
                    // The token is checked before each profile, so a superseded refresh makes no
                    // further requests and posts its callback to the main thread.
                    if (loadToken != activity.playlistLoadToken) { if (onFinished != null) activity.main.post(onFinished); return; }
                    MusicBackend backend = activity.backendCache.get(profile.id);
                    if (backend == null) {
                        backend = activity.getOrCreateBackend(profile.serverBase, profile.username, profile.password, profile.backendType, profile.id);
                        backend.login();
                    }
                    JSONObject json = backend.getJson("/rest/getPlaylists.view", "");
                    JSONObject body = json.getJSONObject("subsonic-response").optJSONObject("playlists");
                    // A response without a playlists object parses as an empty array, which saves
                    // zero playlists for that profile.
                    List<Playlist> profilePlaylists = LibraryJson.parsePlaylists(body == null ? new JSONArray() : body.optJSONArray("playlist"));
                    activity.tagPlaylists(profilePlaylists, activity.backendSourceForProfile(profile));
                    // Each profile is saved before the next request, so a failure on a later
                    // profile keeps the earlier profiles' results stored.
                    activity.libraryStore().savePlaylists(profile.id, profilePlaylists);
                }
                activity.main.post(() -> {
                    if (loadToken != activity.playlistLoadToken) { if (onFinished != null) onFinished.run(); return; }
                    // The list is rebuilt from the store rather than from the fetched lists, which
                    // combines every profile's stored playlists.
                    activity.showPlaylistList(activity.loadCachedPlaylistList(), "Playlists");
                    if (onFinished != null) onFinished.run();
                });
            } catch (Exception e) {
                activity.main.post(() -> {
                    if (loadToken != activity.playlistLoadToken) { if (onFinished != null) onFinished.run(); return; }
                    List<Playlist> cachedPlaylists = activity.loadCachedPlaylistList();
                    // Only an empty cache is reported as unavailable; otherwise the stored list
                    // stays visible with an offline status.
                    if (cachedPlaylists.isEmpty()) activity.setBusy(false, "Playlists unavailable offline");
                    else activity.statusText.setText("Offline playlists");
                    if (onFinished != null) onFinished.run();
                });
            }
        });
    }
}
