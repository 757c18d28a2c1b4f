/*
 * Keeps the three pages, the bottom navigation tabs and the mini-player controls in step with
 * state held by a Host, which supplies every view and flag on demand. The controller stores
 * nothing but the host. showPage first writes the new index back through host.currentPage(int),
 * then sets visibility and tab states, and always ends by calling updateTransportButtons. Every
 * host view may be null and is skipped if so, so both methods can run before the views exist.
 */
package com.miretor.navidrome;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.media3.exoplayer.ExoPlayer;

final class UiStateController {
    /**
     * The controller calls these accessors afresh on each use rather than caching them, so results
     * reflect the host's current fields.
     */
    interface Host {
        View songsPage();

        View playerPage();

        View systemPage();

        LinearLayout bottomPlayerBar();

        Button songsTabButton();

        Button playerTabButton();

        Button systemTabButton();

        ImageButton miniPlayButton();

        ImageButton miniPrevButton();

        ImageButton miniNextButton();

        ImageButton miniModeButton();

        ExoPlayer player();

        boolean playerPrepared();

        int currentPage();

        void currentPage(int page);

        boolean cacheManagerVisible();

        Song currentSong();

        boolean shuffleMode();

        boolean repeatOne();
    }

    private final Host host;

    UiStateController(Host host) {
        this.host = host;
    }

    /**
     * Page 0 is songs, 1 is the player and 2 is system; any other value hides all three pages. For
     * example, page 0 with the cache manager showing gives a visible songs page, a hidden bottom
     * bar, an enabled but unselected songs tab, and a selected but enabled system tab.
     */
    void showPage(int page) {
        host.currentPage(page);
        // Read once so that every branch below uses the same value.
        boolean cacheManagerVisible = host.cacheManagerVisible();
        if (host.songsPage() != null) host.songsPage().setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        if (host.playerPage() != null) host.playerPage().setVisibility(page == 1 ? View.VISIBLE : View.GONE);
        if (host.systemPage() != null) host.systemPage().setVisibility(page == 2 ? View.VISIBLE : View.GONE);
        if (host.bottomPlayerBar() != null) {
            boolean showBottomBar = page != 2 && !cacheManagerVisible;
            host.bottomPlayerBar().setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
        }
        if (host.songsTabButton() != null) {
            boolean songsActive = page == 0 && !cacheManagerVisible;
            // The active tab is disabled so that tapping it again does nothing. The player tab
            // ignores the cache-manager flag entirely.
            host.songsTabButton().setEnabled(!songsActive);
            host.songsTabButton().setSelected(songsActive);
            ViewBuilderFactory.updateBottomNavTab(host.songsTabButton(), songsActive);
        }
        if (host.playerTabButton() != null) {
            host.playerTabButton().setEnabled(page != 1);
            host.playerTabButton().setSelected(page == 1);
            ViewBuilderFactory.updateBottomNavTab(host.playerTabButton(), page == 1);
        }
        if (host.systemTabButton() != null) {
            boolean systemActive = page == 2 || cacheManagerVisible;
            // On page 2 with no cache manager, the system tab is selected and disabled. While the
            // cache manager is visible, the tab stays selected but enabled.
            host.systemTabButton().setEnabled(cacheManagerVisible || !systemActive);
            host.systemTabButton().setSelected(systemActive);
            ViewBuilderFactory.updateBottomNavTab(host.systemTabButton(), systemActive);
        }
        updateTransportButtons();
    }

    void updateTransportButtons() {
        boolean hasSong = host.currentSong() != null;
        ExoPlayer player = host.player();
        // The pause icon shows only when a player exists, is prepared and is playing; if any
        // condition fails, the play icon shows. The content description repeats the same test.
        int controlRes = player != null && host.playerPrepared() && player.isPlaying()
                ? R.drawable.ic_feather_pause
                : R.drawable.ic_feather_play;
        if (host.miniPlayButton() != null) {
            host.miniPlayButton().setImageResource(controlRes);
            host.miniPlayButton().setContentDescription(player != null && host.playerPrepared() && player.isPlaying() ? "Pause" : "Play");
            // All four mini buttons are enabled only while currentSong is non-null, though the
            // icons still update while they are disabled.
            host.miniPlayButton().setEnabled(hasSong);
        }
        if (host.miniPrevButton() != null) {
            host.miniPrevButton().setEnabled(hasSong);
        }
        if (host.miniNextButton() != null) {
            host.miniNextButton().setEnabled(hasSong);
        }
        if (host.miniModeButton() != null) {
            host.miniModeButton().setEnabled(hasSong);
            // Shuffle is checked first, so it wins when both flags are true. With neither flag
            // set, the plain repeat icon shows at 0.8 alpha.
            if (host.shuffleMode()) {
                host.miniModeButton().setAlpha(1.0f);
                host.miniModeButton().setImageResource(R.drawable.ic_feather_shuffle);
                host.miniModeButton().setContentDescription("Shuffle on");
            } else if (host.repeatOne()) {
                host.miniModeButton().setAlpha(1.0f);
                host.miniModeButton().setImageResource(R.drawable.ic_feather_repeat_one);
                host.miniModeButton().setContentDescription("Repeat one on");
            } else {
                host.miniModeButton().setAlpha(0.8f);
                host.miniModeButton().setImageResource(R.drawable.ic_feather_repeat);
                host.miniModeButton().setContentDescription("Order playback");
            }
        }
    }

    /**
     * Keeps no copy of its own and returns whatever the host reports.
     */
    int currentPage() {
        return host.currentPage();
    }
}
