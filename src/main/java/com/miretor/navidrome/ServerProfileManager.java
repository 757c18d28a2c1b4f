/*
 * Keeps the saved server list on MainActivity in step with LibraryStore. Each change builds a new
 * list, assigns it to activity.serverProfiles and saves it, then refreshes the inputs and the
 * manage button. Profiles are matched by id. createServerProfile and the legacy migration both
 * derive that id from an MD5 of the server address and user name, so the same pair maps to the
 * same entry.
 */
package com.miretor.navidrome;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

class ServerProfileManager {
    private final MainActivity activity;
    private final LibraryStore libraryStore;

    ServerProfileManager(MainActivity activity, LibraryStore libraryStore) {
        this.activity = activity;
        this.libraryStore = libraryStore;
    }

    /**
     * Replaces the profile with the same id in its position, or appends it at the end; edits go to
     * a copy, and the old list object is left unchanged.
     */
    void upsertServerProfile(ServerProfile profile) {
        if (profile == null) return;
        List<ServerProfile> profiles = new ArrayList<>(activity.serverProfiles == null ? new ArrayList<>() : activity.serverProfiles);
        boolean replaced = false;
        for (int i = 0; i < profiles.size(); i++) {
            if (profile.id.equals(profiles.get(i).id)) {
                profiles.set(i, profile);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            profiles.add(profile);
        }
        activity.serverProfiles = profiles;
        libraryStore.saveServerProfiles(profiles);
        // A saved profile becomes active only when no active id exists; later saves leave the
        // active choice alone but still fill the inputs with the saved profile.
        if (activity.activeServerProfileId == null || activity.activeServerProfileId.isEmpty()) {
            activity.activeServerProfileId = profile.id;
            libraryStore.saveActiveServerProfileId(profile.id);
        }
        activity.applyServerProfileToInputs(profile);
        activity.updateServerManageButton();
        activity.toast("Saved server: " + profile.name);
    }

    /**
     * The id depends on address and user only, so saving the same pair with another name or
     * password updates the existing entry. An empty name falls back to a derived one.
     */
    ServerProfile createServerProfile(String name, String serverBase, String username, String password) {
        return new ServerProfile(AppUtil.md5(serverBase + "|" + username),
                name.isEmpty() ? deriveServerProfileName(serverBase, username) : name,
                serverBase,
                username,
                password);
    }

    String deriveServerProfileName(String serverBase, String username) {
        String s = serverBase;
        if (s.contains("://")) s = s.substring(s.indexOf("://") + 3);
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s + " · " + username;
    }

    /**
     * Returns -1 for a missing or empty list, for a blank id and for no match.
     */
    int indexOfServerProfile(String profileId) {
        if (activity.serverProfiles == null || activity.serverProfiles.isEmpty() || profileId == null || profileId.isEmpty()) return -1;
        for (int i = 0; i < activity.serverProfiles.size(); i++) {
            if (profileId.equals(activity.serverProfiles.get(i).id)) return i;
        }
        return -1;
    }

    ServerProfile profileAt(int index) {
        if (activity.serverProfiles == null || index < 0 || index >= activity.serverProfiles.size()) return null;
        return activity.serverProfiles.get(index);
    }

    List<String> buildServerProfileLabels(List<ServerProfile> profiles) {
        List<String> labels = new ArrayList<>();
        if (profiles == null) return labels;
        for (ServerProfile profile : profiles) {
            if (profile == null) continue;
            labels.add(profile.name + "\n" + profile.serverBase + " · " + profile.username);
        }
        return labels;
    }

    /**
     * Falls back to the first profile when the active id is blank or no longer listed; null only
     * when there are no profiles.
     */
    ServerProfile findActiveServerProfile() {
        if (activity.activeServerProfileId != null && !activity.activeServerProfileId.isEmpty() && activity.serverProfiles != null) {
            for (ServerProfile profile : activity.serverProfiles) {
                if (profile != null && activity.activeServerProfileId.equals(profile.id)) return profile;
            }
        }
        if (activity.serverProfiles != null && !activity.serverProfiles.isEmpty()) return activity.serverProfiles.get(0);
        return null;
    }

    /**
     * Stored profiles take precedence. When the store is empty, the old single-server entries in
     * the "navidrome" preferences become one profile and are saved, so later calls return the
     * stored list.
     */
    List<ServerProfile> loadServerProfilesWithMigration() {
        List<ServerProfile> previous = libraryStore.loadServerProfiles();
        if (previous != null && !previous.isEmpty()) return previous;
        String oldServer = activity.getSharedPreferences("navidrome", Activity.MODE_PRIVATE).getString("server", "");
        String oldUser = activity.getSharedPreferences("navidrome", Activity.MODE_PRIVATE).getString("username", "");
        String oldPass = activity.getSharedPreferences("navidrome", Activity.MODE_PRIVATE).getString("password", "");
        // Server and user are required; an empty password is still migrated.
        if (oldServer.isEmpty() || oldUser.isEmpty()) return new ArrayList<>();
        ServerProfile migrated = new ServerProfile(AppUtil.md5(oldServer + "|" + oldUser), deriveServerProfileName(oldServer, oldUser), oldServer, oldUser, oldPass);
        List<ServerProfile> list = new ArrayList<>();
        list.add(migrated);
        libraryStore.saveServerProfiles(list);
        return list;
    }

    void confirmDeleteServerProfile(ServerProfile profile) {
        if (profile == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("Delete server")
                .setMessage("Delete \"" + profile.name + "\" from saved servers?")
                .setPositiveButton("Delete", (d, w) -> {
                    // Removes the first profile with a matching id; when none matches, nothing is
                    // saved, refreshed or toasted.
                    List<ServerProfile> next = new ArrayList<>(activity.serverProfiles == null ? new ArrayList<>() : activity.serverProfiles);
                    boolean removed = false;
                    for (int i = 0; i < next.size(); i++) {
                        if (profile.id.equals(next.get(i).id)) {
                            next.remove(i);
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) return;
                    activity.serverProfiles = next;
                    libraryStore.saveServerProfiles(next);
                    // Deleting the active profile makes the first remaining one active, or sets an
                    // empty id when none is left; the inputs are refilled only when a profile
                    // remains.
                    if (profile.id.equals(activity.activeServerProfileId)) {
                        activity.activeServerProfileId = next.isEmpty() ? "" : next.get(0).id;
                        libraryStore.saveActiveServerProfileId(activity.activeServerProfileId);
                        ServerProfile active = profileAt(0);
                        if (active != null) activity.applyServerProfileToInputs(active);
                    }
                    activity.updateServerManageButton();
                    activity.toast("Deleted server: " + profile.name);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
