/*
 * Keeps the list of lyrics API profiles on the activity and stores a copy in LibraryStore. On
 * first load, when the store has none, it seeds two built-in profiles and picks the active one
 * from an older preference value. Upsert and delete both copy the activity's list, change the
 * copy, assign it back, save it with the active id, then refresh the activity's lyrics buttons and
 * status text. Lookups read activity.lyricsApiProfiles and activity.activeLyricsApiProfileId
 * directly, so they see whatever list the activity last assigned.
 */
package com.miretor.navidrome;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class LyricsApiProfileManager {
    private final MainActivity activity;
    private final LibraryStore libraryStore;

    LyricsApiProfileManager(MainActivity activity, LibraryStore libraryStore) {
        this.activity = activity;
        this.libraryStore = libraryStore;
    }

    /**
     * Returns the stored profiles when there are any. A null or empty store takes the seeding
     * path, which saves the defaults and an active id before returning them, so the next call
     * takes the early return.
     */
    List<LyricsApiProfile> loadLyricsApiProfilesWithMigration() {
        List<LyricsApiProfile> profiles = libraryStore.loadLyricsApiProfiles();
        if (profiles != null && !profiles.isEmpty()) {
            return profiles;
        }

        // When the preference is absent the value is "vkeys", so a fresh install ends up with the
        // VKeys profile active.
        String legacySource = activity.getSharedPreferences("navidrome", Context.MODE_PRIVATE)
                .getString("lyrics_api_source", "vkeys");
        List<LyricsApiProfile> defaultProfiles = new ArrayList<>();
        defaultProfiles.add(new LyricsApiProfile(
                "builtin_oiapi",
                "OIAPI",
                "oiapi",
                "https://www.oiapi.net/api/QQMusicLyric"));
        defaultProfiles.add(new LyricsApiProfile(
                "builtin_vkeys",
                "VKeys",
                "vkeys",
                "https://api.vkeys.cn/v2/music/tencent"));

        libraryStore.saveLyricsApiProfiles(defaultProfiles);
        // The match on provider ignores case, so "OIAPI" selects builtin_oiapi. A value matching
        // neither provider falls back to the first default.
        LyricsApiProfile profile = profileForLegacySource(legacySource, defaultProfiles);
        libraryStore.saveActiveLyricsApiProfileId(profile == null ? "" : profile.id);
        return defaultProfiles;
    }

    /**
     * Inserts or replaces by id and always makes the saved profile the active one. Memory is
     * updated first, then storage, then the profile is applied and the UI refreshed.
     */
    void upsertLyricsApiProfile(LyricsApiProfile profile) {
        if (profile == null) {
            return;
        }
        // Works on a copy so the list the activity held is not changed in place. A null list
        // starts empty.
        List<LyricsApiProfile> profiles = new ArrayList<>(activity.lyricsApiProfiles == null ? new ArrayList<>() : activity.lyricsApiProfiles);
        int existingIndex = -1;
        for (int i = 0; i < profiles.size(); i++) {
            // profile.id is dereferenced here, so a profile with a null id throws.
            if (profile.id.equals(profiles.get(i).id)) {
                existingIndex = i;
                break;
            }
        }
        // Only the first entry with the same id is replaced; any later duplicate stays.
        if (existingIndex >= 0) {
            profiles.set(existingIndex, profile);
        } else {
            profiles.add(profile);
        }
        activity.lyricsApiProfiles = profiles;
        activity.activeLyricsApiProfileId = profile.id;
        libraryStore.saveLyricsApiProfiles(profiles);
        libraryStore.saveActiveLyricsApiProfileId(profile.id);
        activity.applyLyricsApiProfile(profile);
        activity.updateLyricsApiButton();
        activity.updateLyricsSourceButton();
        activity.updateLyricsStatusText();
        activity.toast("Saved lyrics API: " + profile.name);
    }

    /**
     * The id is the md5 of normalized provider and URL joined by "|". The same pair always yields
     * the same id, so upsert replaces rather than adds, and renaming keeps the id.
     */
    LyricsApiProfile createLyricsApiProfile(String name, String provider, String baseUrl) {
        String normalizedProvider = LyricsApiProfile.normalizeProvider(provider);
        String normalizedBaseUrl = LyricsApiProfile.normalizeBaseUrl(baseUrl);
        String id = AppUtil.md5(normalizedProvider + "|" + normalizedBaseUrl);
        String profileName = (name == null || name.isEmpty()) ? deriveLyricsApiProfileName(normalizedProvider, normalizedBaseUrl) : name;
        return new LyricsApiProfile(id, profileName, normalizedProvider, normalizedBaseUrl);
    }

    String deriveLyricsApiProfileName(String provider, String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        if (url.contains("://")) {
            url = url.substring(url.indexOf("://") + 3);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.isEmpty() ? LyricsApiProfile.providerDisplayName(provider) : url;
    }

    /**
     * Returns -1 for a null or empty list, a null or empty id, or no match.
     */
    int indexOfLyricsApiProfile(String id) {
        if (activity.lyricsApiProfiles == null || activity.lyricsApiProfiles.isEmpty()
                || id == null || id.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < activity.lyricsApiProfiles.size(); i++) {
            if (id.equals(activity.lyricsApiProfiles.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    LyricsApiProfile profileAt(int index) {
        if (activity.lyricsApiProfiles == null || index < 0 || index >= activity.lyricsApiProfiles.size()) {
            return null;
        }
        return activity.lyricsApiProfiles.get(index);
    }

    /**
     * Builds two-line labels: the name, then provider label · URL, with " (default)" on the active
     * profile. Null entries are skipped, so label positions match list positions only when the
     * list holds no nulls.
     */
    List<String> buildLyricsApiProfileLabels(List<LyricsApiProfile> profiles) {
        List<String> labels = new ArrayList<>();
        if (profiles == null) {
            return labels;
        }
        for (LyricsApiProfile profile : profiles) {
            if (profile == null) {
                continue;
            }
            boolean isDefault = activity.activeLyricsApiProfileId != null
                    && activity.activeLyricsApiProfileId.equals(profile.id);
            labels.add(profile.name
                    + "\n" + profile.providerLabel()
                    + " · " + profile.baseUrl
                    + (isDefault ? " (default)" : ""));
        }
        return labels;
    }

    /**
     * Falls back to the first profile when the active id is empty or matches nothing. Returns null
     * only when the list is null or empty.
     */
    LyricsApiProfile findActiveLyricsApiProfile() {
        if (activity.activeLyricsApiProfileId != null && !activity.activeLyricsApiProfileId.isEmpty()
                && activity.lyricsApiProfiles != null) {
            for (LyricsApiProfile profile : activity.lyricsApiProfiles) {
                if (profile != null && activity.activeLyricsApiProfileId.equals(profile.id)) {
                    return profile;
                }
            }
        }
        if (activity.lyricsApiProfiles != null && !activity.lyricsApiProfiles.isEmpty()) {
            return activity.lyricsApiProfiles.get(0);
        }
        return null;
    }

    /**
     * Nothing changes until Delete is pressed. The callback reads activity.lyricsApiProfiles at
     * that moment, not when the dialog opened.
     */
    void confirmDeleteLyricsApiProfile(LyricsApiProfile profile) {
        if (profile == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Delete lyrics API")
                .setMessage("Delete \"" + profile.name + "\" from saved lyrics APIs?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    List<LyricsApiProfile> profiles = new ArrayList<>(activity.lyricsApiProfiles == null ? new ArrayList<>() : activity.lyricsApiProfiles);
                    for (int i = 0; i < profiles.size(); i++) {
                        if (profile.id.equals(profiles.get(i).id)) {
                            // The loop breaks right after this, so only the first entry with the
                            // id is removed. If the id is already gone, the dialog closes with no
                            // change and no refresh.
                            profiles.remove(i);
                            activity.lyricsApiProfiles = profiles;
                            libraryStore.saveLyricsApiProfiles(profiles);
                            // The active id moves only when the deleted profile was active. It
                            // becomes the first remaining id, or "" when none are left.
                            if (profile.id.equals(activity.activeLyricsApiProfileId)) {
                                activity.activeLyricsApiProfileId = profiles.isEmpty() ? "" : profiles.get(0).id;
                                libraryStore.saveActiveLyricsApiProfileId(activity.activeLyricsApiProfileId);
                                // profileAt reads the list just assigned on the activity, so it
                                // sees the list after removal.
                                LyricsApiProfile first = profileAt(0);
                                if (first != null) {
                                    activity.applyLyricsApiProfile(first);
                                } else {
                                    // With no profiles left, null is applied.
                                    activity.applyLyricsApiProfile(null);
                                }
                            }
                            activity.updateLyricsApiButton();
                            activity.updateLyricsSourceButton();
                            activity.updateLyricsStatusText();
                            activity.toast("Deleted lyrics API: " + profile.name);
                            break;
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A null source, or a provider matching no profile, falls back to the first profile. A null or
     * empty list gives null.
     */
    private LyricsApiProfile profileForLegacySource(String source, List<LyricsApiProfile> profiles) {
        if (source != null) {
            for (LyricsApiProfile profile : profiles) {
                if (profile != null && profile.provider.equalsIgnoreCase(source)) {
                    return profile;
                }
            }
        }
        return profiles == null || profiles.isEmpty() ? null : profiles.get(0);
    }
}
