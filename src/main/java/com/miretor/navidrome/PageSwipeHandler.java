/*
 * Drives horizontal navigation between three pages (0 songs, 1 player, 2 system) and a
 * pull-to-refresh gesture on the library list. All gesture state lives in fields of the
 * MainActivity passed to every static method. handlePageSwipeEvent records a start point on
 * ACTION_DOWN and picks an axis once movement passes a slop. It then calls beginPageSwipe,
 * updatePageSwipe on each move, and finishPageSwipe on release, which animates a commit or cancel
 * and ends in resetPageSwipeState plus showPage. While that animation runs, pageSwipeAnimating
 * makes both touch handlers ignore input. handlePullRefreshEvent runs its own DOWN/MOVE/UP state
 * machine and, when released past a trigger distance, queues a reload chosen by library section
 * and song view context.
 */
package com.miretor.navidrome;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

/**
 * Holds no state of its own, so gesture state persists between calls only through the activity's
 * fields.
 */
final class PageSwipeHandler {
    /**
     * Restores identity translation, scale and alpha on every page view and on the bottom bar.
     * Only playerPage also has translationY cleared, and the bar only gets translationX and alpha.
     * Null views are skipped.
     */
    static void resetPageTransforms(MainActivity activity) {
        if (activity.songsPage != null) {
            activity.songsPage.setTranslationX(0f);
            activity.songsPage.setScaleX(1f);
            activity.songsPage.setScaleY(1f);
            activity.songsPage.setAlpha(1f);
        }
        if (activity.playerPage != null) {
            activity.playerPage.setTranslationX(0f);
            activity.playerPage.setTranslationY(0f);
            activity.playerPage.setScaleX(1f);
            activity.playerPage.setScaleY(1f);
            activity.playerPage.setAlpha(1f);
        }
        if (activity.systemPage != null) {
            activity.systemPage.setTranslationX(0f);
            activity.systemPage.setScaleX(1f);
            activity.systemPage.setScaleY(1f);
            activity.systemPage.setAlpha(1f);
        }
        if (activity.bottomPlayerBar != null) {
            activity.bottomPlayerBar.setTranslationX(0f);
            activity.bottomPlayerBar.setAlpha(1f);
        }
    }

    /**
     * Stops running ViewPropertyAnimators at their current values. On Android a cancelled
     * animation does not run its withEndAction runnable, so the resetPageSwipeState and showPage
     * calls queued by a commit or cancel animation are skipped.
     */
    static void cancelPageAnimations(MainActivity activity) {
        if (activity.songsPage != null) activity.songsPage.animate().cancel();
        if (activity.playerPage != null) activity.playerPage.animate().cancel();
        if (activity.systemPage != null) activity.systemPage.animate().cancel();
        if (activity.bottomPlayerBar != null) activity.bottomPlayerBar.animate().cancel();
    }

    /**
     * Cancels any in-flight swipe and snaps all pages back to the current page.
     */
    static void settlePageSwipe(MainActivity activity) {
        // Animations are cancelled first so their end actions cannot fire later and switch pages.
        // Swipe state and view transforms are then cleared and currentPage is redisplayed through
        // the UI state controller.
        cancelPageAnimations(activity);
        resetPageSwipeState(activity);
        resetPageTransforms(activity);
        activity.uiStateController().showPage(activity.currentPage);
    }

    /**
     * Any index other than 0, 1 or 2 yields null, which the swipe methods treat as "no swipe".
     */
    static View pageViewFor(MainActivity activity, int page) {
        if (page == 0) return activity.songsPage;
        if (page == 1) return activity.playerPage;
        if (page == 2) return activity.systemPage;
        return null;
    }

    static void initPageSwipeHandling(MainActivity activity) {
        // The slop is scaled for the device density and the trigger distance is 72 dp in pixels.
        // Both handlers read these cached values, so this setup has to run before touches arrive.
        activity.pageSwipeTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        activity.pullRefreshTriggerDistance = activity.dp(72);
    }

    /**
     * Returns the window Y of the bar's top edge, or Float.MAX_VALUE as a sentinel when the bar is
     * null or not VISIBLE (INVISIBLE and GONE both count as no dock).
     */
    static float playerDockTopY(MainActivity activity) {
        if (activity.bottomPlayerBar == null || activity.bottomPlayerBar.getVisibility() != View.VISIBLE) {
            return Float.MAX_VALUE;
        }
        int[] location = new int[2];
        activity.bottomPlayerBar.getLocationInWindow(location);
        return location[1];
    }

    /** Page swipe starts from the upper content area, not from the bottom player dock. */
    static boolean isPageSwipeStartAllowed(MainActivity activity, float y) {
        float dockTop = playerDockTopY(activity);
        // With no dock, a swipe may start anywhere.
        if (dockTop == Float.MAX_VALUE) return true;
        // A band one slop tall above the dock is also excluded. Example: dock top 1800 and slop 24
        // allow y below 1776, so a DOWN at exactly 1776 is rejected.
        return y < dockTop - activity.pageSwipeTouchSlop;
    }

    /**
     * Extends and never shortens the deadline, and negative durations count as zero. Example:
     * deadline 5000, now 4000: a duration of 800 keeps 5000, while 1200 moves it to 5200. Both
     * this method and the check use uptimeMillis, so they share a clock.
     */
    static void suppressListItemActionsFor(MainActivity activity, long durationMs) {
        long now = SystemClock.uptimeMillis();
        activity.listItemActionsSuppressedUntilMs = Math.max(
            activity.listItemActionsSuppressedUntilMs,
            now + Math.max(0L, durationMs));
    }

    static boolean isListItemActionsSuppressed(MainActivity activity) {
        // True strictly before the deadline, so actions are allowed again at the deadline's exact
        // millisecond.
        return SystemClock.uptimeMillis() < activity.listItemActionsSuppressedUntilMs;
    }

    static void cancelVisibleListLongPressAt(MainActivity activity, float x, float y) {
        if (activity.libraryListView == null) return;
        // Coordinates are truncated to int. A negative result means no row lies under the point.
        int position = activity.libraryListView.pointToPosition((int) x, (int) y);
        if (position < 0) return;
        int first = activity.libraryListView.getFirstVisiblePosition();
        // ListView children hold only visible rows, so the adapter position is converted to a
        // child index by subtracting the first visible position.
        View row = activity.libraryListView.getChildAt(position - first);
        if (row != null) row.cancelLongPress();
    }

    /**
     * Page swipe: record the start on ACTION_DOWN, decide the gesture axis on move,
     * then drive both current and target pages together.
     * Gesture axis: 0 = undecided, 1 = horizontal, 2 = vertical.
     */
    static boolean handlePageSwipeEvent(MainActivity activity, MotionEvent event) {
        // No host or an animation in progress means no new swipe. A pending lyrics long press or
        // an active lyrics offset drag keeps the touch for itself.
        if (activity.pageHost == null || activity.pageSwipeAnimating) return false;
        if (activity.lyricsLongPressPending || activity.lyricsOffsetGestureActive) return false;

        int action = event.getActionMasked();
        // Only DOWN can start tracking. Later events pass through unless a DOWN was accepted or a
        // swipe is running, so a touch that began in the dock band never becomes a swipe.
        if (action != MotionEvent.ACTION_DOWN && !activity.pageSwipeTouchActive && !activity.pageSwipeActive) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A rejected start clears the axis and lock so a previous gesture's decision does
                // not carry over.
                if (!isPageSwipeStartAllowed(activity, event.getY())) {
                    activity.pageSwipeTouchActive = false;
                    activity.pageSwipeGestureLocked = false;
                    activity.pageGestureAxis = 0;
                    return false;
                }
                // An accepted DOWN resets every flag and records the start point and page. A
                // pageSwipeToPage of -1 means no target has been chosen yet.
                activity.pageSwipeTouchActive = true;
                activity.suppressListItemActions = false;
                activity.pageSwipeGestureLocked = false;
                activity.pageGestureAxis = 0;
                activity.pageSwipeActive = false;
                activity.pageSwipeFromPage = activity.currentPage;
                activity.pageSwipeToPage = -1;
                activity.pageSwipeDownX = event.getX();
                activity.pageSwipeDownY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                if (activity.pageSwipeActive) {
                    // Offsets are measured from the DOWN point, not the previous move, so the
                    // pages track the finger's total displacement.
                    updatePageSwipe(activity, event.getX() - activity.pageSwipeDownX);
                    return true;
                }

                float dx = event.getX() - activity.pageSwipeDownX;
                float dy = event.getY() - activity.pageSwipeDownY;
                if (activity.pageGestureAxis == 0) {
                    // The axis is decided once either component exceeds 75% of the slop. For
                    // example, a slop of 24 px gives 18 px.
                    float swipeSlop = activity.pageSwipeTouchSlop * 0.75f;
                    if (Math.abs(dx) > swipeSlop || Math.abs(dy) > swipeSlop) {
                        // The 1.18 ratio leaves a dead zone. With dx 20 and dy 20 neither test
                        // passes, the axis stays 0, and the decision is retried on the next move.
                        // With dx 10 and dy 20 the gesture is vertical.
                        if (Math.abs(dy) > Math.abs(dx) * 1.18f) {
                            activity.pageGestureAxis = 2;
                        } else if (Math.abs(dx) > Math.abs(dy) * 1.18f) {
                            // Tested against the current event's Y, not the DOWN point. On page 1
                            // a horizontal move at or below the bar's top is classed as vertical.
                            // The break leaves the switch, so the method returns pageSwipeActive.
                            if (isSwipeOnPlayerBottomBar(activity, event)) {
                                activity.pageGestureAxis = 2;
                                break;
                            }
                            // Commit to horizontal navigation before the ListView has a chance
                            // to start a take-over scroll or deliver a long-press.
                            activity.pageGestureAxis = 1;
                            // Suppression lasts twice the system long-press timeout. Long presses
                            // are cancelled both on the list and on the row under the original
                            // DOWN point, and lyrics gestures are dropped.
                            activity.suppressListItemActions = true;
                            activity.pageSwipeGestureLocked = true;
                            suppressListItemActionsFor(activity, ViewConfiguration.getLongPressTimeout() * 2L);
                            if (activity.libraryListView != null) {
                                activity.libraryListView.cancelLongPress();
                            }
                            cancelVisibleListLongPressAt(activity, activity.pageSwipeDownX, activity.pageSwipeDownY);
                            cancelSwipeSensitiveGestures(activity);
                        }
                    }
                }

                // Once vertical, the rest of the touch is ignored here. The pull-refresh handler
                // can also set axis 2.
                if (activity.pageGestureAxis == 2) break;
                if (activity.pageGestureAxis == 1
                        && !activity.pageSwipeActive) {
                    // At the edges the target is -1, as it is for a right swipe on page 0, a left
                    // swipe on page 2, a blocked move in the cache manager view, or dx of 0. The
                    // axis stays horizontal without a swipe, so later moves retry, and reversing
                    // direction can then find a target.
                    int target = resolveSwipeTarget(activity, activity.pageSwipeFromPage, dx);
                    if (target >= 0) {
                        beginPageSwipe(activity, activity.pageSwipeFromPage, target);
                        updatePageSwipe(activity, dx);
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (activity.pageSwipeActive) {
                    // Total displacement from DOWN decides whether the swipe commits or springs
                    // back.
                    finishPageSwipe(activity, event.getX() - activity.pageSwipeDownX);
                    return true;
                }
                // No swipe ran, so tracking is cleared and the next DOWN starts fresh.
                resetPageSwipeState(activity);
                break;

            case MotionEvent.ACTION_CANCEL:
                if (activity.pageSwipeActive) {
                    // A cancelled touch snaps back to currentPage immediately instead of
                    // animating.
                    settlePageSwipe(activity);
                    return true;
                }
                resetPageSwipeState(activity);
                break;
        }
        // The event is consumed only while a swipe is active, so DOWN and undecided moves still
        // reach child views.
        return activity.pageSwipeActive;
    }

    static boolean isSwipeOnPlayerBottomBar(MainActivity activity, MotionEvent event) {
        // True only on page 1 with a visible bar, and only when the event's Y is at or below the
        // bar's window top.
        if (activity.currentPage != 1
            || activity.bottomPlayerBar == null
            || activity.bottomPlayerBar.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        activity.bottomPlayerBar.getLocationInWindow(location);
        return event.getY() >= location[1];
    }

    /** Passive listener that never consumes touches. */
    static View.OnTouchListener createSongListTouchListener() {
        return (view, event) -> false;
    }

    static void handlePullRefreshEvent(MainActivity activity, MotionEvent event) {
        // Pull refresh is handled only on page 0 with the list visible and no page animation in
        // progress.
        if (activity.currentPage != 0
            || activity.libraryListView == null
            || activity.libraryListView.getVisibility() != View.VISIBLE
            || activity.pageSwipeAnimating) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Eligibility is fixed on DOWN: the view must be refreshable, the touch must be
                // inside the list in screen coordinates, and the list must be scrolled to its top.
                // Later moves can only revoke it.
                activity.pullRefreshEligible = isPullRefreshTarget(activity)
                    && isTouchInsideLibraryList(activity, event)
                    && isLibraryListAtTop(activity);
                activity.pullRefreshDragging = false;
                activity.pullRefreshArmed = false;
                activity.pullRefreshStartX = event.getX();
                activity.pullRefreshStartY = event.getY();
                activity.pullRefreshDragDistance = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!activity.pullRefreshEligible) break;
                float dx = event.getX() - activity.pullRefreshStartX;
                float dy = event.getY() - activity.pullRefreshStartY;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                // Uses the full slop, a higher threshold than the 75% used to pick the page-swipe
                // axis.
                if (!activity.pullRefreshDragging && (absDx > activity.pageSwipeTouchSlop || absDy > activity.pageSwipeTouchSlop)) {
                    // The move must be downward and steep: dy must exceed 0.85 times |dx|.
                    // Example: dx 30 with dy 30 starts a drag, while dx 40 with dy 30 revokes
                    // eligibility for the rest of the touch. Setting axis 2 makes
                    // handlePageSwipeEvent stop at its vertical break.
                    if (dy > 0f && absDy > absDx * 0.85f) {
                        activity.pullRefreshDragging = true;
                        activity.libraryListView.cancelLongPress();
                        if (activity.pageSwipeTouchActive) {
                            activity.pageGestureAxis = 2;
                        }
                    } else {
                        activity.pullRefreshEligible = false;
                    }
                }
                if (activity.pullRefreshDragging) {
                    // Dragging back above the start point gives 0. When the hint view exists, its
                    // reset clears pullRefreshDragging, so the slop test runs again on the next
                    // move.
                    activity.pullRefreshDragDistance = Math.max(0f, dy);
                    updatePullRefreshIndicator(activity, activity.pullRefreshDragDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activity.pullRefreshDragging) {
                    // The armed flag is read before resetPullRefreshIndicator clears it.
                    boolean shouldRefresh = activity.pullRefreshArmed;
                    resetPullRefreshIndicator(activity);
                    activity.pullRefreshEligible = false;
                    if (shouldRefresh) refreshVisibleListFromPull(activity);
                } else {
                    // A touch that never became a drag is cleared without animating the list's
                    // translation.
                    activity.pullRefreshEligible = false;
                    activity.pullRefreshDragging = false;
                    activity.pullRefreshArmed = false;
                    activity.pullRefreshDragDistance = 0f;
                }
                break;
        }
    }

    static boolean isTouchInsideLibraryList(MainActivity activity, MotionEvent event) {
        if (activity.libraryListView == null) return false;
        int[] location = new int[2];
        // Both sides use screen coordinates (location on screen and raw event values), so the
        // result does not depend on which view delivered the event. Edges count as inside.
        activity.libraryListView.getLocationOnScreen(location);
        float left = location[0];
        float top = location[1];
        float right = left + activity.libraryListView.getWidth();
        float bottom = top + activity.libraryListView.getHeight();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        return rawX >= left && rawX <= right && rawY >= top && rawY <= bottom;
    }

    static boolean isPullRefreshTarget(MainActivity activity) {
        // Only page 0 qualifies, and never the cache manager or search results. Within that,
        // playlists (by flag or section), local folders and songs are refreshable.
        if (activity.currentPage != 0) return false;
        if (activity.isCacheManagerView()) return false;
        if (activity.isSearchResultsView()) return false;
        return activity.showingPlaylists
            || activity.librarySection == MainActivity.LibrarySection.PLAYLISTS
            || activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS
            || activity.librarySection == MainActivity.LibrarySection.SONGS;
    }

    static boolean isLibraryListAtTop(MainActivity activity) {
        if (activity.libraryListView == null || activity.libraryListView.getVisibility() != View.VISIBLE) return false;
        // canScrollVertically(-1) is false when nothing lies above, meaning the list is at its
        // top.
        return !activity.libraryListView.canScrollVertically(-1);
    }

    static void updatePullRefreshIndicator(MainActivity activity, float distance) {
        if (activity.pullRefreshHintView == null) return;
        // A zero distance hides the hint and disarms.
        if (distance <= 0f) {
            resetPullRefreshIndicator(activity);
            return;
        }
        String target = pullRefreshTargetLabel(activity);
        // An empty label means no branch in pullRefreshTargetLabel matched, so no hint is shown
        // and the drag cannot arm.
        if (target.isEmpty()) {
            resetPullRefreshIndicator(activity);
            return;
        }
        // The drag arms once it reaches the trigger distance. For example, 72 dp at a density of 3
        // is 216 px.
        activity.pullRefreshArmed = distance >= activity.pullRefreshTriggerDistance;
        activity.pullRefreshHintView.setText((activity.pullRefreshArmed
            ? AppStrings.t(activity, "release_to_refresh")
            : AppStrings.t(activity, "pull_to_refresh"))
            + " " + target);
        activity.pullRefreshHintView.setVisibility(View.VISIBLE);
        // Opacity is distance over trigger, clamped to the range 0.45 to 1, with Math.max(1, ...)
        // preventing division by zero. Example with a trigger of 216: distance 54 gives 0.25,
        // shown as 0.45; distance 162 gives 0.75; 216 and beyond gives 1.
        activity.pullRefreshHintView.setAlpha(Math.max(0.45f, Math.min(1f, distance / Math.max(1, activity.pullRefreshTriggerDistance))));
        if (activity.libraryListView != null) {
            // The list follows at 35% of the drag, capped at 64 dp. For example, a distance of 100
            // px moves it 35 px.
            activity.libraryListView.setTranslationY(Math.min(activity.dp(64), distance * 0.35f));
        }
    }

    /**
     * Hides the hint, animates the list back to 0 over 120 ms, and clears the drag distance, armed
     * flag and dragging flag.
     */
    static void resetPullRefreshIndicator(MainActivity activity) {
        if (activity.pullRefreshHintView != null) {
            activity.pullRefreshHintView.setVisibility(View.GONE);
            activity.pullRefreshHintView.setAlpha(1f);
        }
        if (activity.libraryListView != null) {
            activity.libraryListView.animate().translationY(0f).setDuration(120).start();
        }
        activity.pullRefreshDragDistance = 0f;
        activity.pullRefreshArmed = false;
        activity.pullRefreshDragging = false;
    }

    /**
     * Branches are checked in order, and QQ_PLAYLISTS takes priority over the playlists flag.
     * Within SONGS the label depends on the view context. Any unmatched case returns an empty
     * string, which disables the indicator.
     */
    static String pullRefreshTargetLabel(MainActivity activity) {
        if (activity.librarySection == MainActivity.LibrarySection.QQ_PLAYLISTS) {
            return activity.qqPlaylistListTitle != null && !activity.qqPlaylistListTitle.isEmpty()
                ? activity.qqPlaylistListTitle : "QQ Music";
        }
        if (activity.showingPlaylists || activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
            return AppStrings.t(activity, "playlists");
        }
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            return AppStrings.t(activity, "local_folders");
        }
        if (activity.librarySection == MainActivity.LibrarySection.SONGS) {
            if (activity.currentSongViewContext == MainActivity.SongViewContext.QQ_MUSIC) {
                return AppStrings.t(activity, "qq_playlist");
            }
            if (activity.currentSongViewContext == MainActivity.SongViewContext.PLAYLIST) {
                return AppStrings.t(activity, "current_playlist");
            }
            if (activity.currentSongViewContext == MainActivity.SongViewContext.LOCAL_FOLDER) {
                return AppStrings.t(activity, "current_folder");
            }
            if (activity.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS) {
                return AppStrings.t(activity, "songs");
            }
        }
        return "";
    }

    static void refreshVisibleListFromPull(MainActivity activity) {
        // Each branch queues a task with a loading message. The task receives a completion
        // Runnable that it either passes to the loader or runs after a synchronous show call. Here
        // the stored source string selects which list is reloaded.
        if (activity.librarySection == MainActivity.LibrarySection.QQ_PLAYLISTS) {
            activity.enqueueRefreshTask(AppStrings.t(activity, "loading") + " "
                + (activity.qqPlaylistListTitle != null && !activity.qqPlaylistListTitle.isEmpty()
                ? activity.qqPlaylistListTitle : "QQ Music"), completeTask -> {
                if ("qqmusic:chart".equals(activity.qqPlaylistListSource)) activity.showQQCharts();
                else if ("qqmusic:radio".equals(activity.qqPlaylistListSource)) activity.showQQRadio();
                else activity.showQQHotPlaylists();
                completeTask.run();
            });
            return;
        }
        if (activity.showingPlaylists || activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
            activity.enqueueRefreshTask(AppStrings.t(activity, "loading_playlists"), activity::refreshPlaylists);
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            activity.enqueueRefreshTask(AppStrings.t(activity, "loading_local_music"), completeTask -> {
                activity.showLocalMusic();
                completeTask.run();
            });
            return;
        }
        // Past this point only the SONGS section is refreshed, and any other section does nothing.
        if (activity.librarySection != MainActivity.LibrarySection.SONGS) return;
        if (activity.currentSongViewContext == MainActivity.SongViewContext.QQ_MUSIC) {
            // The playlist is looked up by id in activity.playlists. If it is not found, nothing
            // is queued.
            int qqPlaylistIndex = activity.findPlaylistIndexById(activity.currentPlaylistId);
            if (qqPlaylistIndex >= 0) {
                Playlist current = activity.playlists.get(qqPlaylistIndex);
                activity.enqueueRefreshTask((current != null && current.name != null && !current.name.isEmpty()
                    ? AppStrings.t(activity, "loading") + " " + current.name
                    : AppStrings.t(activity, "loading_qq_playlist")),
                    completeTask -> activity.openPlaylist(qqPlaylistIndex, completeTask));
            }
            return;
        }
        if (activity.currentSongViewContext == MainActivity.SongViewContext.PLAYLIST) {
            int playlistIndex = activity.findPlaylistIndexById(activity.currentPlaylistId);
            if (playlistIndex >= 0) {
                Playlist current = activity.playlists.get(playlistIndex);
                activity.enqueueRefreshTask((current != null && current.name != null && !current.name.isEmpty()
                    ? AppStrings.t(activity, "loading") + " " + current.name
                    : AppStrings.t(activity, "loading_playlist")),
                    completeTask -> activity.openPlaylist(playlistIndex, completeTask));
            } else {
                // When the current playlist id is not found, the whole playlist list is reloaded
                // instead.
                activity.enqueueRefreshTask(AppStrings.t(activity, "loading_playlists"), activity::refreshPlaylists);
            }
            return;
        }
        if (activity.currentSongViewContext == MainActivity.SongViewContext.LOCAL_FOLDER && activity.currentLocalFolder != null) {
            // The folder is matched by uri. If there is no match, no task is queued.
            int folderIndex = findLocalFolderIndex(activity, activity.currentLocalFolder.uri);
            if (folderIndex >= 0) {
                activity.enqueueRefreshTask((activity.currentLocalFolder.name != null && !activity.currentLocalFolder.name.isEmpty()
                    ? AppStrings.t(activity, "loading") + " " + activity.currentLocalFolder.name
                    : AppStrings.t(activity, "loading_folder")),
                    completeTask -> activity.rescanLocalFolder(folderIndex, completeTask));
            }
            return;
        }
        if (activity.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS) {
            // All songs bypasses the refresh task queue and asks the activity for a library
            // refresh directly.
            activity.requestLibraryRefresh(false);
        }
    }

    static int findLocalFolderIndex(MainActivity activity, String uri) {
        // A null or empty uri, or no folder list, gives -1. The search compares uris for exact
        // equality, skips null entries, and returns the first match if uris repeat.
        if (uri == null || uri.isEmpty() || activity.localFolders == null) return -1;
        for (int i = 0; i < activity.localFolders.size(); i++) {
            LocalFolder folder = activity.localFolders.get(i);
            if (folder != null && uri.equals(folder.uri)) return i;
        }
        return -1;
    }

    static int resolveSwipeTarget(MainActivity activity, int fromPage, float dx) {
        // In the cache manager view two edge moves are blocked before the plain rule is applied.
        if (activity.isCacheManagerView()) {
            // In the cache manager view, page 0 can't move forward and page 2 can't move back
            if (fromPage == 0 && dx < 0) return -1;
            if (fromPage == 2 && dx > 0) return -1;
        }
        return resolveSwipeTarget(fromPage, dx);
    }

    static void beginPageSwipe(MainActivity activity, int fromPage, int toPage) {
        View from = pageViewFor(activity, fromPage);
        View to = pageViewFor(activity, toPage);
        if (from == null || to == null) return;

        // Width comes from pageHost, or from the display width when the host is not laid out. If
        // neither is positive, the method returns without changing any swipe state.
        int width = activity.pageHost != null ? activity.pageHost.getWidth() : 0;
        if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
        if (width <= 0) return;

        // These flags are set only after both views and the width are known valid.
        // pageSwipeAnimating stays false because the drag follows the finger directly.
        activity.pageSwipeActive = true;
        activity.pageSwipeFromPage = fromPage;
        activity.pageSwipeToPage = toPage;
        activity.pageSwipeAnimating = false;

        cancelSwipeSensitiveGestures(activity);

        from.animate().cancel();
        to.animate().cancel();
        from.setVisibility(View.VISIBLE);
        to.setVisibility(View.VISIBLE);
        // bringToFront makes the incoming page draw above the outgoing one while they overlap.
        to.bringToFront();

        from.setAlpha(1f);
        to.setAlpha(1f);

        float margin = activity.dp(16);
        from.setTranslationX(0f);
        // The incoming page starts one width plus a 16 dp gap off screen on its own side. Example:
        // width 1080 and margin 48 give 1128 for the next page and -1128 for the previous one.
        to.setTranslationX(toPage > fromPage ? width + margin : -width - margin);

        // Shared bottom player bar morphing between pages 2 and 1
        if (activity.bottomPlayerBar != null) {
            if (fromPage == 2 && toPage == 1) {
                // Settings → Player: bar starts offset and slides to 0
                activity.bottomPlayerBar.setVisibility(View.VISIBLE);
                activity.bottomPlayerBar.animate().cancel();
                activity.bottomPlayerBar.setAlpha(1f);
                activity.bottomPlayerBar.setTranslationX(width + margin);
                activity.bottomPlayerBar.bringToFront();
            } else if (fromPage == 1 && toPage == 2) {
                // Player → Settings: bar slides away
                activity.bottomPlayerBar.setVisibility(View.VISIBLE);
                activity.bottomPlayerBar.animate().cancel();
                activity.bottomPlayerBar.setAlpha(1f);
                activity.bottomPlayerBar.setTranslationX(0f);
                activity.bottomPlayerBar.bringToFront();
            }
        }
    }

    static void cancelSwipeSensitiveGestures(MainActivity activity) {
        activity.lyricsLongPressPending = false;
        activity.lyricsOffsetGestureActive = false;
        activity.main.removeCallbacks(activity.lyricsLongPressRunnable);
        if (activity.lyricsTouchTarget != null) activity.lyricsTouchTarget = null;
        if (activity.libraryListView != null) activity.libraryListView.cancelLongPress();
    }

    static void updatePageSwipe(MainActivity activity, float dx) {
        if (!activity.pageSwipeActive || activity.pageSwipeFromPage < 0 || activity.pageSwipeToPage < 0) return;
        View from = pageViewFor(activity, activity.pageSwipeFromPage);
        View to = pageViewFor(activity, activity.pageSwipeToPage);
        if (from == null || to == null) return;

        int width = activity.pageHost != null ? activity.pageHost.getWidth() : 0;
        if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
        if (width <= 0) return;

        float margin = activity.dp(16);
        // dx is clamped to plus or minus the width, and both pages shift by the same amount so the
        // gap stays constant. Example: width 1080, margin 48, dx -300 puts from at -300 and to at
        // 828. A dx of -1500 is clamped to -1080, leaving to at 48.
        float clamped = Math.max(-width, Math.min(width, dx));
        from.setTranslationX(clamped);
        to.setTranslationX((activity.pageSwipeToPage > activity.pageSwipeFromPage
            ? width + margin : -width - margin) + clamped);

        if (activity.bottomPlayerBar != null) {
            // Leaving the player page, the bar moves with that page. Entering it from page 2, the
            // bar copies the incoming page's offset exactly.
            if (activity.pageSwipeFromPage == 1 && activity.pageSwipeToPage == 2) {
                activity.bottomPlayerBar.setTranslationX(clamped);
            } else if (activity.pageSwipeFromPage == 2 && activity.pageSwipeToPage == 1) {
                activity.bottomPlayerBar.setTranslationX(to.getTranslationX());
            }
        }
    }

    static void finishPageSwipe(MainActivity activity, float dx) {
        if (!activity.pageSwipeActive || activity.pageSwipeFromPage < 0 || activity.pageSwipeToPage < 0) {
            resetPageSwipeState(activity);
            return;
        }
        View from = pageViewFor(activity, activity.pageSwipeFromPage);
        View to = pageViewFor(activity, activity.pageSwipeToPage);
        if (from == null || to == null) {
            resetPageSwipeState(activity);
            return;
        }

        int width = activity.pageHost != null ? activity.pageHost.getWidth() : 0;
        if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
        if (width <= 0) {
            resetPageSwipeState(activity);
            return;
        }

        // The commit threshold is 24% of the width, so a width of 1080 needs at least 259.2 px.
        // Only the size of dx counts, because the target was fixed when the swipe began.
        boolean commit = Math.abs(dx) >= width * 0.24f;
        // Set before the animation starts so both touch handlers ignore input until an end action
        // resets the state.
        activity.pageSwipeAnimating = true;
        if (commit) {
            animateSwipeCommit(activity, from, to, activity.pageSwipeFromPage, activity.pageSwipeToPage, width);
        } else {
            animateSwipeCancel(activity, from, to, activity.pageSwipeFromPage, width);
        }
    }

    static void animateSwipeCommit(MainActivity activity, View from, View to, int fromPage, int toPage, int width) {
        // direction is +1 toward a higher page, so the outgoing page slides to minus one width.
        // For example, from 0 to 1 it slides to -1080 while the incoming page goes to 0.
        int direction = pageDirection(fromPage, toPage);
        from.animate()
            .translationX(-direction * width)
            .setDuration(180)
            .setInterpolator(new DecelerateInterpolator())
            .start();

        if (activity.bottomPlayerBar != null) {
            if (fromPage == 1 && toPage == 2) {
                activity.bottomPlayerBar.animate()
                    .translationX(-direction * width)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            } else if (fromPage == 2 && toPage == 1) {
                activity.bottomPlayerBar.animate()
                    .translationX(0f)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            }
        }

        // Only the incoming page's animation carries the end action, which clears swipe state and
        // then shows the new page. All animations share the 180 ms duration.
        to.animate()
            .translationX(0f)
            .setDuration(180)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(() -> {
                resetPageSwipeState(activity);
                activity.showPage(toPage);
            })
            .start();
    }

    static void animateSwipeCancel(MainActivity activity, View from, View to, int fromPage, int width) {
        // The direction is taken from the stored target. The outgoing page returns to 0 while the
        // target goes back off screen by one width, without the margin.
        int direction = pageDirection(fromPage, activity.pageSwipeToPage);
        from.animate()
            .translationX(0f)
            .setDuration(160)
            .setInterpolator(new DecelerateInterpolator())
            .start();

        // Return the bottom player bar to where it belongs for the page being kept
        if (activity.bottomPlayerBar != null && fromPage == 1 && activity.pageSwipeToPage == 2) {
            activity.bottomPlayerBar.animate()
                .translationX(0f)
                .setDuration(160)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        } else if (activity.bottomPlayerBar != null && fromPage == 2 && activity.pageSwipeToPage == 1) {
            // Going from 2 back to 1, the bar is placed off screen immediately rather than
            // animated.
            activity.bottomPlayerBar.setTranslationX(direction > 0 ? width : -width);
        }

        // The end action clears swipe state and reshows the page the swipe started from. It runs
        // after 160 ms, shorter than the commit's 180.
        to.animate()
            .translationX(direction > 0 ? width : -width)
            .setDuration(160)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(() -> {
                resetPageSwipeState(activity);
                activity.showPage(fromPage);
            })
            .start();
    }

    static void resetPageSwipeState(MainActivity activity) {
        // Clears every swipe flag and index but leaves view transforms as they are. Callers either
        // follow with showPage or call resetPageTransforms themselves.
        activity.pageSwipeActive = false;
        activity.pageSwipeAnimating = false;
        activity.pageSwipeFromPage = -1;
        activity.pageSwipeToPage = -1;
        activity.pageSwipeTouchActive = false;
        activity.suppressListItemActions = false;
        activity.pageSwipeGestureLocked = false;
        activity.pageGestureAxis = 0;
    }

    static void showNextTopLevelPage(MainActivity activity) {
        // Switches pages directly without a swipe animation. On page 2 or any other value it does
        // nothing.
        if (activity.currentPage == 0) activity.showPage(1);
        else if (activity.currentPage == 1) activity.showPage(2);
    }

    static void showPreviousTopLevelPage(MainActivity activity) {
        // The mirror of showNextTopLevelPage. On page 0 it does nothing.
        if (activity.currentPage == 2) activity.showPage(1);
        else if (activity.currentPage == 1) activity.showPage(0);
    }

    static boolean showsSongRows(MainActivity activity) {
        return activity.librarySection == MainActivity.LibrarySection.SONGS;
    }

    static int pageDirection(int fromPage, int toPage) {
        // Returns 0 for the same page, otherwise the sign of the page change. Example: 2 to 1
        // gives -1.
        if (fromPage == toPage) return 0;
        return toPage > fromPage ? 1 : -1;
    }

    /**
     * Left swipe (dx &lt; 0): 页面向左移，下一页出现。 Right swipe (dx &gt; 0): 上一页出现。
     */
    static int resolveSwipeTarget(int fromPage, float dx) {
        // Page 2 has no next page and page 0 has no previous one, and dx of 0 selects nothing.
        // Example: fromPage 1 with dx -5 gives 2.
        if (dx < 0 && fromPage < 2) return fromPage + 1;
        if (dx > 0 && fromPage > 0) return fromPage - 1;
        return -1;
    }
}
