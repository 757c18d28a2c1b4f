/*
 * Rebuilds the server list panel from activity.serverProfiles. Each profile gets a row with a
 * source-colored dot, a name with backend label, address and user, a song count with connection
 * state, and a Login or Logout button, followed by a one-pixel divider. A profile counts as
 * connected when activity.backendCache holds its id, and that single flag picks the button text,
 * colors and click action. With no profiles, only a hint text is added.
 */
package com.miretor.navidrome;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class ServerCardRenderer {
    /**
     * Clears the container before drawing so repeated calls replace the rows instead of adding to
     * them; nothing happens if the container does not exist yet.
     */
    static void render(MainActivity activity) {
        if (activity.serverListContainer == null) return;
        activity.serverListContainer.removeAllViews();
        List<ServerProfile> profiles = activity.serverProfiles != null ? activity.serverProfiles : new ArrayList<>();
        if (profiles.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No servers configured. Tap \"+ Add Server\" below.");
            empty.setTextColor(0xff94a3b8);
            empty.setTextSize(13);
            empty.setPadding(0, activity.dp(4), 0, activity.dp(8));
            activity.serverListContainer.addView(empty);
            return;
        }
        // Loaded once and shared by the song counts of all profiles.
        List<Song> cachedSongs = activity.loadCachedSongList();
        for (final ServerProfile p : profiles) {
            // Lowercased backend name plus profile id, e.g. SUBSONIC with id a1 gives subsonic:a1.
            String fetchKey = p.backendType.name().toLowerCase() + ":" + p.id;
            int songCount = activity.serverSongCountForProfile(p.id, fetchKey, cachedSongs);
            // Captured per row, so each button's action matches the state the row was drawn with
            // until render runs again.
            boolean fetched = activity.backendCache.containsKey(p.id);
            LinearLayout row = UiFactory.horizontal(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, activity.dp(6), 0, activity.dp(6));
            // Source color dot
            View dot = new View(activity);
            dot.setBackground(ViewBuilderFactory.createPillDrawable(activity.backendSourceColorForProfile(p), activity.backendSourceColorForProfile(p)));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(activity.dp(8), activity.dp(8));
            dotLp.rightMargin = activity.dp(10);
            dotLp.gravity = Gravity.CENTER_VERTICAL;
            row.addView(dot, dotLp);
            // Info column
            LinearLayout info = UiFactory.vertical(activity);
            // Backend types other than Subsonic and Jellyfin show their enum name.
            String backendLabel = p.backendType == BackendType.SUBSONIC ? "Subsonic" : p.backendType == BackendType.JELLYFIN ? "Jellyfin" : p.backendType.name();
            TextView name = new TextView(activity);
            name.setText(p.name + " (" + backendLabel + ")");
            name.setTextColor(0xff111827);
            name.setTextSize(14);
            info.addView(name);
            TextView url = new TextView(activity);
            url.setText(p.serverBase + " · " + p.username);
            url.setTextColor(0xff6b7280);
            url.setTextSize(11);
            info.addView(url);
            TextView status = new TextView(activity);
            status.setText(songCount + " songs" + (fetched ? " ● Connected" : ""));
            status.setTextColor(fetched ? 0xff10b981 : 0xff9ca3af);
            status.setTextSize(11);
            info.addView(status);
            // Zero width with weight 1 lets the info column fill the space between dot and button.
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Toggle button
            Button toggle = UiFactory.button(activity, fetched ? "Logout" : "Login");
            toggle.setAllCaps(false);
            toggle.setTextSize(12);
            toggle.setTextColor(0xffffffff);
            toggle.setBackground(ViewBuilderFactory.createPillDrawable(fetched ? 0xffdc2626 : 0xff2563eb, fetched ? 0xffb91c1c : 0xff1d4ed8));
            toggle.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
            toggle.setOnClickListener(v -> {
                if (fetched) activity.logoutServer(p);
                else activity.loginServer(p);
            });
            row.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(34)));
            activity.serverListContainer.addView(row);
            View div = new View(activity);
            div.setBackgroundColor(0xffe5e7eb);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            activity.serverListContainer.addView(div, divLp);
        }
    }
}
