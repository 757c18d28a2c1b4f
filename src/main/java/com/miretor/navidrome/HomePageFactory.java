/*
 * Builds the home screen: a transparent frame holding a ScrollView, whose vertical panel stacks a
 * hero card, a "browse" label and a two-column grid of navigation tiles. The tile order is the
 * library store's saved order followed by any remaining default tiles. Each tile's touch listener
 * tells a tap, a held press and a swipe apart using per-tile flags that its lambdas capture. A
 * held press starts a drag-and-drop; dropping on another tile saves the new order and replaces the
 * grid in the same panel, which the drag listeners keep a reference to.
 */
package com.miretor.navidrome;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.graphics.Color;
import android.os.Build;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static builders; the private constructor means it is never instantiated.
 */
final class HomePageFactory {
    /**
     * Groups the views a caller needs: the outer frame to attach, the scroll view to scroll, and
     * the panel whose grid can be rebuilt.
     */
    static final class HomePage {
        final View rootContainer;
        final ScrollView scrollView;
        final LinearLayout panel;

        HomePage(View rootContainer, ScrollView scrollView, LinearLayout panel) {
            this.rootContainer = rootContainer;
            this.scrollView = scrollView;
            this.panel = panel;
        }
    }

    private HomePageFactory() {
    }

    /**
     * The panel is filled before it goes into the scroll view, so the grid is the last panel child
     * and follows the label.
     */
    static HomePage build(MainActivity activity) {
        FrameLayout shell = new FrameLayout(activity);
        shell.setBackgroundColor(Color.TRANSPARENT);
        shell.setClipChildren(false);
        shell.setClipToPadding(false);

        ScrollView scrollView = new ScrollView(activity);
        // Without fill-viewport the panel keeps its content height; the 20dp fading edge and
        // disabled overscroll shape how the ends of the list look.
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        scrollView.setClipChildren(false);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(ViewBuilderFactory.dp(20));
        scrollView.setAnimationCacheEnabled(false);
        scrollView.setDrawingCacheEnabled(false);
        scrollView.setSmoothScrollingEnabled(false);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        shell.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = UiFactory.vertical(activity);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        panel.setPadding(0, ViewBuilderFactory.dp(14), 0, ViewBuilderFactory.dp(18));
        panel.setBackgroundColor(Color.TRANSPARENT);

        View hero = ViewBuilderFactory.buildHomeHeroCard(activity, activity.currentSongValue(), null);
        LinearLayout.LayoutParams heroLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewBuilderFactory.dp(132));
        heroLayout.leftMargin = ViewBuilderFactory.dp(4);
        heroLayout.rightMargin = ViewBuilderFactory.dp(4);
        panel.addView(hero, heroLayout);

        TextView browseLabel = new TextView(activity);
        browseLabel.setText(AppStrings.t(activity, "browse"));
        browseLabel.setTextSize(12);
        browseLabel.setTextColor(0xFF64748B);
        browseLabel.setAllCaps(false);
        browseLabel.setPadding(ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(18), ViewBuilderFactory.dp(4),
                ViewBuilderFactory.dp(8));
        panel.addView(browseLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // On this first build there is no tagged grid yet, so the removal loop inside finds
        // nothing and the grid is simply appended.
        rebuildHomeCards(activity, panel);
        scrollView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new HomePage(shell, scrollView, panel);
    }

    /**
     * Any grid tagged with HOME_GRID_TAG is removed and a new one is appended at the end of the
     * panel, so the grid stays last only while nothing else is added after it.
     */
    private static void rebuildHomeCards(MainActivity activity, LinearLayout panel) {
        // The loop walks backwards so that removing a child does not shift the indices still to be
        // checked.
        for (int i = panel.getChildCount() - 1; i >= 0; i--) {
            if (HOME_GRID_TAG.equals(panel.getChildAt(i).getTag())) {
                panel.removeViewAt(i);
            }
        }

        GridLayout grid = new GridLayout(activity);
        grid.setTag(HOME_GRID_TAG);
        grid.setColumnCount(2);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        grid.setPadding(ViewBuilderFactory.dp(4), 0, ViewBuilderFactory.dp(4), 0);
        // Animates tiles being added to or removed from this grid.
        grid.setLayoutTransition(new LayoutTransition());

        // Tiles fill the two columns row by row, so an even index is the left column and an odd
        // one is the right: with nine tiles, index 8 sits alone in the left column of the fifth
        // row.
        List<HomeTileSpec> specs = orderedSpecs(activity);
        for (int i = 0; i < specs.size(); i++) {
            HomeTileSpec spec = specs.get(i);
            View tile = ViewBuilderFactory.buildHomeTile(
                    activity,
                    spec.iconRes,
                    spec.title,
                    spec.subtitle,
                    Color.WHITE,
                    spec.accentColor,
                    spec.clickAction);
            // Every tile gets fresh listeners here, so a rebuild leaves no stale touch or drag
            // state.
            attachDragHandlers(activity, panel, tile, spec.id);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 together with column weight 1f lets the two columns share the grid's
            // width equally.
            params.width = 0;
            params.height = ViewBuilderFactory.dp(TILE_HEIGHT_DP);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            // Only the right-column tile gets a 10dp left margin, which leaves a single gap
            // between the columns; every tile gets 14dp below it.
            params.setMargins(i % 2 == 0 ? 0 : ViewBuilderFactory.dp(10), 0, 0, ViewBuilderFactory.dp(14));
            grid.addView(tile, params);
        }

        panel.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Saved order first; tiles missing from the saved order keep their default position after it.
    private static List<HomeTileSpec> orderedSpecs(MainActivity activity) {
        // The LinkedHashMap keeps default order, so the leftover tiles come out in their default
        // sequence.
        List<HomeTileSpec> defaults = defaultSpecs(activity);
        Map<String, HomeTileSpec> map = new LinkedHashMap<>();
        for (HomeTileSpec spec : defaults) {
            map.put(spec.id, spec);
        }
        List<HomeTileSpec> ordered = new ArrayList<>();
        for (String id : activity.libraryStore().loadHomeCardOrder()) {
            // remove() places each id at most once: a saved order of [albums, gone, albums] yields
            // albums first, skips "gone" as unknown and ignores the second albums, then appends
            // the other eight defaults.
            HomeTileSpec spec = map.remove(id);
            if (spec != null) {
                ordered.add(spec);
            }
        }
        ordered.addAll(map.values());
        return ordered;
    }

    /**
     * Builds the nine default tiles in default order. Each id is the key used in the saved order,
     * the view tag and the drag clip text; titles are looked up through AppStrings on every call.
     */
    private static List<HomeTileSpec> defaultSpecs(MainActivity activity) {
        List<HomeTileSpec> specs = new ArrayList<>();
        specs.add(new HomeTileSpec("playlists", R.drawable.ic_feather_headphones, AppStrings.t(activity, "playlists"), AppStrings.t(activity, "browse_lists"), 0xFFEA580C, view -> activity.showPlaylists()));
        specs.add(new HomeTileSpec("local", R.drawable.ic_sd_card, AppStrings.t(activity, "local_music"), AppStrings.t(activity, "import_folder"), 0xFF0F766E, view -> activity.showLocalMusic()));
        specs.add(new HomeTileSpec("qq_hot", R.drawable.ic_feather_music, AppStrings.t(activity, "qq_hot"), AppStrings.t(activity, "hot_playlists"), 0xFFDB2777, view -> activity.showQQHotPlaylists()));
        specs.add(new HomeTileSpec("qq_charts", R.drawable.ic_feather_list, AppStrings.t(activity, "qq_charts"), AppStrings.t(activity, "by_play_count"), 0xFF9333EA, view -> activity.showQQCharts()));
        specs.add(new HomeTileSpec("qq_radio", R.drawable.ic_record_disc, AppStrings.t(activity, "qq_radio"), AppStrings.t(activity, "personal_stations"), 0xFF0891B2, view -> activity.showQQRadio()));
        specs.add(new HomeTileSpec("songs", R.drawable.ic_feather_list, AppStrings.t(activity, "songs"), AppStrings.t(activity, "all_tracks"), 0xFF2563EB, view -> activity.showServerSongs()));
        specs.add(new HomeTileSpec("albums", R.drawable.ic_record_disc, AppStrings.t(activity, "albums"), AppStrings.t(activity, "browse_albums"), 0xFF7C3AED, view -> activity.showAlbums()));
        specs.add(new HomeTileSpec("history", R.drawable.ic_history, AppStrings.t(activity, "history"), AppStrings.t(activity, "recently_played"), 0xFF059669, view -> activity.showHistory()));
        specs.add(new HomeTileSpec("discovery", R.drawable.ic_feather_headphones, AppStrings.t(activity, "discovery"), AppStrings.t(activity, "artists_top"), 0xFF0EA5E9, view -> activity.showDiscovery()));
        return specs;
    }

    private static void attachDragHandlers(MainActivity activity, LinearLayout panel, View tile, String tileId) {
        // The tag is read back by the drag listener as the drop target id.
        tile.setTag(tileId);
        // One-element arrays let the lambdas change this tile's state, since captured locals must
        // be effectively final; ACTION_DOWN sets the flags and UP or CANCEL resets them.
        float[] downPos = new float[2];
        boolean[] moved = new boolean[1];
        boolean[] dragStarted = new boolean[1];
        boolean[] swipeIntent = new boolean[1];
        Runnable[] longPressAction = new Runnable[1];
        // Long presses are handled by the delayed runnable below, not by the view's own long-click
        // handling.
        tile.setLongClickable(false);
        tile.setHapticFeedbackEnabled(true);
        // Tap clicks the tile, a held press starts a reorder drag, a horizontal swipe is left to page swiping.
        tile.setOnTouchListener((v, event) -> {
            // The activity's page-swipe slop is used when it is positive; otherwise the system's
            // scaled touch slop is used.
            int touchSlop = activity.pageSwipeTouchSlop > 0
                    ? activity.pageSwipeTouchSlop
                    : ViewConfiguration.get(activity).getScaledTouchSlop();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downPos[0] = event.getX();
                    downPos[1] = event.getY();
                    moved[0] = false;
                    dragStarted[0] = false;
                    swipeIntent[0] = false;
                    v.setPressed(true);
                    // The runnable runs after the long-press timeout unless UP, CANCEL or a
                    // horizontal move removes it. A vertical move past the slop does not remove
                    // it, so it checks the flags again and backs out.
                    longPressAction[0] = () -> {
                        if (moved[0] || swipeIntent[0] || activity.isListItemActionsSuppressed()) {
                            resetTileAnimation(v);
                            return;
                        }
                        dragStarted[0] = startHomeTileDrag(v, tileId);
                    };
                    v.postDelayed(longPressAction[0], ViewConfiguration.getLongPressTimeout());
                    // Returning true on DOWN makes this tile receive the rest of the gesture.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downPos[0];
                    float dy = event.getY() - downPos[1];
                    float absDx = Math.abs(dx);
                    float absDy = Math.abs(dy);
                    // A move past the slop in either direction marks the gesture as a swipe, which
                    // rules out both the click and the drag.
                    if (absDx > touchSlop || absDy > touchSlop) {
                        swipeIntent[0] = true;
                    }
                    // A horizontal move must pass the slop and be more than 1.18 times the
                    // vertical move. With a slop of 16, dx 30 and dy 20 qualify (30 > 23.6), while
                    // dx 30 and dy 26 do not (30 < 30.68).
                    if (!moved[0] && absDx > touchSlop && absDx > absDy * 1.18f) {
                        moved[0] = true;
                        v.cancelLongPress();
                        if (longPressAction[0] != null) {
                            v.removeCallbacks(longPressAction[0]);
                        }
                        // Asks the activity to suppress list item actions for twice the long-press
                        // timeout; the long-press runnable checks isListItemActionsSuppressed
                        // before it starts a drag.
                        activity.suppressListItemActionsFor(ViewConfiguration.getLongPressTimeout() * 2L);
                        resetTileAnimation(v);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (longPressAction[0] != null) {
                        v.removeCallbacks(longPressAction[0]);
                    }
                    v.setPressed(false);
                    // The click decision is taken before the flags are reset below, and only an UP
                    // with no movement, no drag and no slop crossing counts.
                    boolean clickTile = event.getActionMasked() == MotionEvent.ACTION_UP
                            && !moved[0]
                            && !dragStarted[0]
                            && !swipeIntent[0];
                    // If a drag started, DRAG_ENDED resets the animation instead.
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && !dragStarted[0]) {
                        resetTileAnimation(v);
                    }
                    moved[0] = false;
                    dragStarted[0] = false;
                    swipeIntent[0] = false;
                    if (clickTile) {
                        v.performClick();
                    }
                    return true;
                default:
                    return true;
            }
        });
        tile.setOnDragListener((v, event) -> {
            // The target id is read from the tag when each event arrives, and is empty if the tag
            // is not a String.
            String targetId = v.getTag() instanceof String ? (String) v.getTag() : "";
            switch (event.getAction()) {
                // Returning true on DRAG_STARTED makes this tile receive the later events of the
                // drag, including DROP and DRAG_ENDED.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.animate().scaleX(1.03f).scaleY(1.03f).translationY(-ViewBuilderFactory.dp(2)).setDuration(110).start();
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    resetTileAnimation(v);
                    return true;
                case DragEvent.ACTION_DROP:
                    String sourceId = dragSourceId(event);
                    resetTileAnimation(v);
                    // A drop on the same tile, or with a missing id, changes nothing; otherwise
                    // the order is saved and the whole grid is rebuilt from it.
                    if (!sourceId.isEmpty() && !targetId.isEmpty() && !sourceId.equals(targetId)) {
                        moveHomeCard(activity, sourceId, targetId);
                        rebuildHomeCards(activity, panel);
                    }
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * The tile id travels as plain-text ClipData that dragSourceId reads back on drop. API 24 and
     * later use startDragAndDrop, older versions use startDrag, and the result becomes the
     * caller's dragStarted flag.
     */
    private static boolean startHomeTileDrag(View tile, String tileId) {
        ClipData data = ClipData.newPlainText("home_card", tileId);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(tile);
        boolean started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? tile.startDragAndDrop(data, shadowBuilder, null, 0)
                : tile.startDrag(data, shadowBuilder, null, 0);
        if (started) {
            tile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            tile.animate().scaleX(1.04f).scaleY(1.04f).alpha(0.88f)
                    .setDuration(120)
                    .start();
        } else {
            resetTileAnimation(tile);
        }
        return started;
    }

    /**
     * Returns an empty string when there is no event, no clip data, no item or no text, and the
     * drop handler then ignores the drop.
     */
    private static String dragSourceId(DragEvent event) {
        if (event == null || event.getClipData() == null || event.getClipData().getItemCount() == 0) {
            return "";
        }
        CharSequence text = event.getClipData().getItemAt(0).getText();
        return text == null ? "" : text.toString();
    }

    /**
     * Moves the source tile to the target's place rather than swapping the two. Example: for
     * [a,b,c,d] with source a and target c, removing a gives [b,c,d], and
     * inserting at index 2 gives [b,c,a,d]. The full list, including tiles missing
     * from the earlier saved order, is then saved.
     */
    private static void moveHomeCard(MainActivity activity, String sourceId, String targetId) {
        // The order is rebuilt from the store and the defaults, not read from the views on screen.
        // Moving backwards works too: for [a,b,c,d] with source d and target b, removing d gives
        // [a,b,c], and inserting at 1 gives [a,d,b,c].
        List<HomeTileSpec> specs = orderedSpecs(activity);
        List<String> order = new ArrayList<>();
        int sourceIndex = -1;
        int targetIndex = -1;
        for (int i = 0; i < specs.size(); i++) {
            String id = specs.get(i).id;
            order.add(id);
            if (id.equals(sourceId)) {
                sourceIndex = i;
            }
            if (id.equals(targetId)) {
                targetIndex = i;
            }
        }
        // An id that is not among the tiles leaves the stored order unsaved and unchanged.
        if (sourceIndex < 0 || targetIndex < 0) {
            return;
        }
        String moved = order.remove(sourceIndex);
        // The source takes the target's place, and the target moves one step towards the
        // source's old place.
        order.add(targetIndex, moved);
        activity.libraryStore().saveHomeCardOrder(order);
    }

    /**
     * Undoes the scale, alpha and lift applied by drag start and drag-entered, and ignores a null
     * view.
     */
    private static void resetTileAnimation(View tile) {
        if (tile == null) {
            return;
        }
        tile.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .translationY(0f)
                .setDuration(130)
                .start();
    }

    /**
     * Marks the grid so a rebuild can find and remove the old one among the panel's children.
     */
    private static final String HOME_GRID_TAG = "home_card_grid";

    private static final int TILE_HEIGHT_DP = 116;

    /**
     * Describes one tile; its id links the saved order, the view tag and the drag data.
     */
    private static final class HomeTileSpec {
        final String id;
        final int iconRes;
        final String title;
        final String subtitle;
        final int accentColor;
        final View.OnClickListener clickAction;

        HomeTileSpec(String id, int iconRes, String title, String subtitle, int accentColor, View.OnClickListener clickAction) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
            this.accentColor = accentColor;
            this.clickAction = clickAction;
        }
    }
}
