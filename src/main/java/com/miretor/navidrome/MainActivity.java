package com.miretor.navidrome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class MainActivity extends Activity implements PlaybackController.Host, UiStateController.Host,
        RefreshTaskCoordinator.BusyConsumer, RefreshTaskCoordinator.DetailProvider,
        LyricsRepository.QQCookieProvider {

    enum LibrarySection { HOME, SONGS, ALBUMS, PLAYLISTS, LOCAL_FOLDERS, LOCAL_SONGS, QQ_PLAYLISTS, DISCOVERY }

    enum SongViewContext { ALL_SONGS, PLAYLIST, ALBUM, LOCAL_FOLDER, CACHED, DOWNLOADS, HISTORY, DISCOVERY, QQ_MUSIC, QUEUE }

    enum DiscoveryMode {
        ARTISTS("artists"), FAVORITES("favorites"), RECENT("recent"), TOP_PLAYED("top_played");

        private final String key;

        DiscoveryMode(String key) {
            this.key = key;
        }

        String label(Context c) {
            return AppStrings.t(c, key);
        }
    }

    static class DiscoveryArtist {
        final String name;
        final int songCount;
        final int playCount;
        final long lastPlayedAt;

        DiscoveryArtist(String name, int songCount, int playCount, long lastPlayedAt) {
            this.name = name;
            this.songCount = songCount;
            this.playCount = playCount;
            this.lastPlayedAt = lastPlayedAt;
        }
    }

    static class PlaybackPlan {
        final List<Song> queue;
        final List<Song> sourceQueue;
        final int startIndex;

        PlaybackPlan(List<Song> queue, List<Song> sourceQueue, int startIndex) {
            this.queue = queue;
            this.sourceQueue = sourceQueue;
            this.startIndex = startIndex;
        }
    }

    // Core
    static MainActivity instance;
    final Handler main = new Handler(Looper.getMainLooper());
    // A small pool: a download task holds one thread for as long as it runs.
    final ExecutorService executor = Executors.newFixedThreadPool(4);
    final ExecutorService localFolderExecutor = Executors.newSingleThreadExecutor();
    final ExecutorService lyricsExecutor = Executors.newSingleThreadExecutor();
    TextView statusText;
    FrameLayout appRoot;

    // Library navigation and list state
    LibrarySection librarySection = LibrarySection.HOME;
    SongViewContext currentSongViewContext = SongViewContext.ALL_SONGS;
    List<Song> songs = new ArrayList<>();
    List<Song> songSource = new ArrayList<>();
    List<Album> albums = new ArrayList<>();
    List<Playlist> playlists = new ArrayList<>();
    List<Song> localSongs = new ArrayList<>();
    Runnable backAction;
    boolean showingAlbums;
    boolean showingCachedOnly;
    boolean showingPlaylistSongs;
    boolean showingPlaylists;
    boolean showingQueue;
    String currentPlaylistId = "";
    boolean currentPlaylistCachedOnly;
    boolean currentAllSongsCachedOnly;
    int albumLoadToken;
    int playlistLoadToken;
    int albumListRestoreOffset;
    boolean albumListRestorePending;
    int albumListRestorePosition;
    int playlistListRestoreOffset;
    boolean playlistListRestorePending;
    int playlistListRestorePosition;
    ArrayAdapter<CharSequence> adapter;
    ListView libraryListView;
    TextView libraryTitleText;
    Button libraryModeButton;
    ScrollView homeScrollView;

    // Sorting and source filter
    SortMode currentAllSongsSortMode = SortMode.TITLE;
    SortMode currentCacheSortMode = SortMode.TITLE;
    SortMode currentLocalSortMode = SortMode.TITLE;
    SortMode currentPlaylistSortMode = SortMode.TITLE;
    SortMode queueSortMode = SortMode.TITLE;
    Set<String> songSourceFilter = new LinkedHashSet<>();
    boolean songSourceFilterAllSelected = true;

    // Search
    String currentSongQuery = "";
    boolean searchQQHasMore;
    boolean searchQQLoading;
    int searchQQNextPage = 1;
    boolean searchResultsIncludeQQMusic;
    boolean searchResultsIncludeServers;
    String searchResultsQuery = "";
    String searchResultsTitle = "";

    // Playback, queue and session
    ExoPlayer player;
    boolean playerPrepared;
    Song currentSong;
    int currentIndex = -1;
    List<Song> playbackQueue = new ArrayList<>();
    List<Song> playbackQueueSource = new ArrayList<>();
    String playbackQueueAnchorSongId = "";
    boolean queuePreparing;
    boolean shuffleMode;
    long restoredPlaybackPosition;
    float playbackSpeed = 1f;
    boolean userSeeking;
    MediaController playbackSessionController;
    ListenableFuture<MediaController> playbackSessionControllerFuture;
    Dialog queueDialog;
    BaseAdapter queueDialogAdapter;
    ListView queueDialogListView;
    TextView queueDialogSubtitle;
    Button playerSpeedButton;
    Button sleepTimerButton;
    long sleepTimerDeadlineMs;
    Runnable sleepTimerRunnable;

    // Lyrics
    List<LyricEntry> lyricEntries = new ArrayList<>();
    int currentLyricIndex = -1;
    int currentLyricWordIndex = -1;
    LyricsDocument currentLyricsDocument;
    long lyricsLoadGeneration;
    LyricsSourceMode lyricsSourceMode = LyricsSourceMode.AUTO;
    float lyricsTextScale = 1f;
    LinearLayout lyricsContainer;
    ScrollView lyricsScrollView;
    Button lyricsSourceButton;
    Button lyricsApiBtn;
    TextView playerLyricsStatusText;
    TextView playerOffsetStatusText;
    FrameLayout lyricsAdjustmentOverlay;
    LyricsOffsetWheelView lyricsOffsetWheelView;
    long lyricsOffsetMs;
    boolean lyricsPreviewActive;
    long lyricsPreviewOffsetMs;
    boolean lyricsOffsetGestureActive;
    long lyricsOffsetGestureBaseMs;
    float lyricsOffsetGestureStartY;
    long lyricsOffsetLastTickMs;
    boolean lyricsLongPressPending;
    Runnable lyricsLongPressRunnable;
    float lyricsTouchDownX;
    float lyricsTouchDownY;
    View lyricsTouchTarget;
    List<LyricsApiProfile> lyricsApiProfiles = new ArrayList<>();
    String activeLyricsApiProfileId = "";

    // Downloads and cache
    String activeCachingSongId;
    Map<String, CacheProgress> cacheProgress = new HashMap<>();
    Map<String, Long> downloadStartTimes = new HashMap<>();
    long globalDownloadStartMs;
    long globalDownloadTotalBytes;
    boolean playlistCacheTaskActive;
    boolean playlistCacheTaskCancelled;
    Set<String> playlistCacheTaskCancelledSongIds = new HashSet<>();
    int playlistCacheTaskCurrentIndex;
    String playlistCacheTaskCurrentSong = "";
    int playlistCacheTaskDone;
    Set<String> playlistCacheTaskFailedSongIds = new HashSet<>();
    String playlistCacheTaskKind = "";
    int playlistCacheTaskLastCompletedCount;
    boolean playlistCacheTaskPaused;
    String playlistCacheTaskPlaylistId = "";
    String playlistCacheTaskPlaylistName = "";
    boolean playlistCacheTaskRunning;
    Set<String> playlistCacheTaskSkippedSongIds = new HashSet<>();
    List<Song> playlistCacheTaskSongs = new ArrayList<>();
    int playlistCacheTaskTotal;
    Set<String> selectedCachedSongIds = new HashSet<>();
    Button cacheSelectAllButton;
    Button cacheDeleteSelectedButton;
    Button cacheClearSelectionButton;
    Dialog downloadTasksDialog;
    LinearLayout downloadTasksContent;
    LinearLayout downloadTasksListContainer;
    LinearLayout downloadsControlBar;
    ImageButton downloadsCancelButton;
    ImageButton downloadsPauseResumeButton;
    ProgressBar downloadsProgressBar;
    TextView downloadsStatusText;
    Runnable downloadsReturnAction;

    // Pages, swipe gestures and pull-to-refresh
    int currentPage;
    FrameLayout pageHost;
    LinearLayout songsPage;
    FrameLayout playerPage;
    LinearLayout systemPage;
    LinearLayout bottomPlayerBar;
    int pageGestureAxis;
    boolean pageSwipeActive;
    boolean pageSwipeAnimating;
    float pageSwipeDownX;
    float pageSwipeDownY;
    int pageSwipeFromPage;
    int pageSwipeToPage;
    boolean pageSwipeGestureLocked;
    boolean pageSwipeTouchActive;
    int pageSwipeTouchSlop;
    boolean pullRefreshArmed;
    float pullRefreshDragDistance;
    boolean pullRefreshDragging;
    boolean pullRefreshEligible;
    TextView pullRefreshHintView;
    float pullRefreshStartX;
    float pullRefreshStartY;
    int pullRefreshTriggerDistance;
    boolean suppressListItemActions;
    long listItemActionsSuppressedUntilMs;

    // Favorites and player-chrome buttons
    Set<String> favoriteSongIds = new HashSet<>();
    boolean favoriteSongIdsLoaded;
    ImageButton heroFavoriteButton;
    ImageButton heroMoreButton;
    ImageButton compactFavoriteButton;
    ImageButton compactMoreButton;
    ImageButton miniFavoriteButton;
    ImageButton miniSettingsButton;

    // Servers, profiles and library refresh
    List<ServerProfile> serverProfiles = new ArrayList<>();
    String activeServerProfileId = "";
    Map<String, MusicBackend> backendCache = new ConcurrentHashMap<>();
    boolean loggedIn;
    Map<String, Integer> serverSongCounts = new HashMap<>();
    LinearLayout serverListContainer;
    String songsRefreshCurrentProfileName = "";
    int songsRefreshGeneration;
    boolean songsRefreshInProgress;
    int songsRefreshLoadedCount;
    int songsRefreshTotalCount;

    // QQ Music
    String qqPlaylistListSource = "";
    String qqPlaylistListTitle = "";
    String qqSongListTitle = "";

    // Discovery
    List<DiscoveryArtist> discoveryArtistSource = new ArrayList<>();
    List<DiscoveryArtist> discoveryArtists = new ArrayList<>();
    DiscoveryMode discoveryMode = DiscoveryMode.ARTISTS;
    List<Song> discoverySongs = new ArrayList<>();

    // Local folders
    List<LocalFolder> localFolders = new ArrayList<>();
    LocalFolder currentLocalFolder;

    // Views from MainUiBuilder.Result that only MainActivity holds.
    LinearLayout contentHost, lyricsCardView, busyRow;
    LinearLayout libraryRefreshStatusRow;
    TextView libraryRefreshStatusText;
    ImageButton libraryBackButton, libraryImportButton, libraryCreateButton, libraryRefreshButton, librarySortButton;
    ImageButton libraryDownloadButton;
    ImageButton libraryLanguageButton;
    TextView playerTitleText, playerSubtitleText, busyLabel;
    ImageView heroCoverImage;
    TextView totalTimeText, currentTimeText;
    SeekBar seekBar;
    LinearLayout compactPlayerPanel, fullPlayerPanel;
    ImageView coverImage;
    TextView compactTitleText, compactArtistText;
    TextView compactCurrentTimeText, compactTotalTimeText;
    SeekBar compactSeekBar;
    ImageButton compactQueueButton, compactModeButton, compactPrevButton, compactPlayButton, compactNextButton;
    ImageButton miniModeButton, miniPrevButton, miniPlayButton, miniNextButton, playerQueueButton;
    LinearLayout bottomNavBar;
    Button songsTabButton, playerTabButton, systemTabButton;
    TextView playerCacheStatusText, playerBitrateStatusText;
    TextView cacheText;
    CheckBox allowNonWifiCachingBox;
    Button qqMusicApiBtn;
    LinearLayout homePanel;
    ImageButton librarySearchButton;
    ImageButton playlistManageButton;
    boolean repeatOne;

    // Helper objects, created in onCreate before anything else runs.
    SharedPreferences prefs;
    LibraryStore libraryStore;
    SongCacheManager songCacheManager;
    PlaybackRuntime playbackRuntime;
    PlaybackController playbackController;
    PlaybackStateStore playbackStateStore;
    PlaylistDataManager playlistDataManager;
    ServerProfileManager serverProfileManager;
    LyricsApiProfileManager lyricsApiProfileManager;
    LyricsCacheStore lyricsCacheStore;
    LyricsRepository lyricsRepository;
    DownloadTaskStore downloadTaskStore;
    DownloadTaskRunner downloadTaskRunner;
    DiscoveryManager discoveryManager;
    RefreshTaskCoordinator refreshTaskCoordinator;
    UiStateController uiStateController;

    /** Uptime of the last Back press at the top level, for the "press again" rule. */
    private long lastTopLevelBackMs;

    private static final int[] SERVER_SOURCE_COLORS = {0xFF2563EB, 0xFF7C3AED, 0xFF0D9488, 0xFFDB2777, 0xFFCA8A04};
    private static final int LOCAL_SOURCE_COLOR = 0xFF10B981;
    private static final int QQ_SOURCE_COLOR = 0xFF22C55E;

    // ---- Lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        prefs = getSharedPreferences("navidrome", MODE_PRIVATE);
        libraryStore = new LibraryStore(this);
        songCacheManager = new SongCacheManager(this);
        playbackRuntime = new PlaybackRuntime();
        playbackController = new PlaybackController(this);
        playbackStateStore = new PlaybackStateStore(this);
        playlistDataManager = new PlaylistDataManager(this, libraryStore);
        serverProfileManager = new ServerProfileManager(this, libraryStore);
        lyricsApiProfileManager = new LyricsApiProfileManager(this, libraryStore);
        lyricsCacheStore = new LyricsCacheStore(this);
        lyricsRepository = new LyricsRepository(songCacheManager, lyricsCacheStore, this);
        downloadTaskStore = new DownloadTaskStore(this);
        downloadTaskRunner = new DownloadTaskRunner(this, libraryStore, songCacheManager, downloadTaskStore, executor, main);
        discoveryManager = new DiscoveryManager(this);
        refreshTaskCoordinator = new RefreshTaskCoordinator(main, this, this);
        uiStateController = new UiStateController(this);

        playbackSpeed = Float.parseFloat(prefs.getString("playback_speed", "1.0"));
        lyricsSourceMode = LyricsSourceMode.fromString(prefs.getString("lyrics_source_mode", null));
        activeServerProfileId = libraryStore.loadActiveServerProfileId();
        serverProfiles = serverProfileManager.loadServerProfilesWithMigration();
        // The migration seeds the built-in profiles and stores the active id, so it runs first.
        lyricsApiProfiles = lyricsApiProfileManager.loadLyricsApiProfilesWithMigration();
        activeLyricsApiProfileId = libraryStore.loadActiveLyricsApiProfileId();

        applyUi(MainUiBuilder.build(this));
        setContentView(appRoot);
        PageSwipeHandler.initPageSwipeHandling(this);
        // build ran showPage(0) before the views were copied here, so it is shown again.
        showPage(0);
        View.OnLayoutChangeListener insetsListener = (v, l, t, r, b, ol, ot, or, ob) -> {
            if (t != ot || b != ob) main.post(this::updateFloatingInsets);
        };
        bottomPlayerBar.addOnLayoutChangeListener(insetsListener);
        bottomNavBar.addOnLayoutChangeListener(insetsListener);

        applyLyricsApiProfile(lyricsApiProfileManager.findActiveLyricsApiProfile());
        allowNonWifiCachingBox.setChecked(libraryStore.loadAllowNonWifiCaching());
        refreshServerCard();

        restoreLibraryState();
        restorePlaybackState();
        startService(new Intent(this, PlaybackService.class));
        PlaybackSessionHelper.ensurePlaybackSessionController(this);
        downloadTaskRunner.restoreDownloadTaskIfNeeded();
        UpdateChecker.checkForUpdateOnStartup(this);
    }

    /** Copies the built views into the activity's fields. */
    private void applyUi(MainUiBuilder.Result r) {
        appRoot = r.appRoot;
        playerPage = r.playerPage;
        contentHost = r.contentHost;
        lyricsCardView = r.lyricsCardView;
        busyRow = r.busyRow;
        songsPage = r.songsPage;
        serverListContainer = r.serverListContainer;
        pageHost = r.pageHost;
        pullRefreshHintView = r.pullRefreshHintView;
        libraryRefreshStatusRow = r.libraryRefreshStatusRow;
        libraryRefreshStatusText = r.libraryRefreshStatusText;
        downloadsControlBar = r.downloadsControlBar;
        downloadsCancelButton = r.downloadsCancelButton;
        downloadsPauseResumeButton = r.downloadsPauseResumeButton;
        downloadsProgressBar = r.downloadsProgressBar;
        downloadsStatusText = r.downloadsStatusText;
        libraryBackButton = r.libraryBackButton;
        libraryImportButton = r.libraryImportButton;
        libraryCreateButton = r.libraryCreateButton;
        libraryRefreshButton = r.libraryRefreshButton;
        librarySortButton = r.librarySortButton;
        libraryDownloadButton = r.libraryDownloadButton;
        libraryLanguageButton = r.libraryLanguageButton;
        systemPage = r.systemPage;
        libraryListView = r.libraryListView;
        adapter = r.adapter;
        lyricsScrollView = r.lyricsScrollView;
        homeScrollView = r.homeScrollView;
        statusText = r.statusText;
        playerTitleText = r.playerTitleText;
        playerSubtitleText = r.playerSubtitleText;
        busyLabel = r.busyLabel;
        heroMoreButton = r.heroMoreButton;
        heroFavoriteButton = r.heroFavoriteButton;
        heroCoverImage = r.heroCoverImage;
        totalTimeText = r.totalTimeText;
        currentTimeText = r.currentTimeText;
        seekBar = r.seekBar;
        compactPlayerPanel = r.compactPlayerPanel;
        fullPlayerPanel = r.fullPlayerPanel;
        coverImage = r.coverImage;
        compactTitleText = r.compactTitleText;
        compactArtistText = r.compactArtistText;
        compactCurrentTimeText = r.compactCurrentTimeText;
        compactTotalTimeText = r.compactTotalTimeText;
        compactSeekBar = r.compactSeekBar;
        compactFavoriteButton = r.compactFavoriteButton;
        compactQueueButton = r.compactQueueButton;
        compactMoreButton = r.compactMoreButton;
        compactModeButton = r.compactModeButton;
        compactPrevButton = r.compactPrevButton;
        compactPlayButton = r.compactPlayButton;
        compactNextButton = r.compactNextButton;
        miniSettingsButton = r.miniSettingsButton;
        miniFavoriteButton = r.miniFavoriteButton;
        miniModeButton = r.miniModeButton;
        miniPrevButton = r.miniPrevButton;
        miniPlayButton = r.miniPlayButton;
        miniNextButton = r.miniNextButton;
        playerQueueButton = r.playerQueueButton;
        bottomNavBar = r.bottomNavBar;
        bottomPlayerBar = r.bottomPlayerBar;
        songsTabButton = r.songsTabButton;
        playerTabButton = r.playerTabButton;
        systemTabButton = r.systemTabButton;
        libraryModeButton = r.libraryModeButton;
        cacheSelectAllButton = r.cacheSelectAllButton;
        cacheDeleteSelectedButton = r.cacheDeleteSelectedButton;
        cacheClearSelectionButton = r.cacheClearSelectionButton;
        lyricsContainer = r.lyricsContainer;
        playerLyricsStatusText = r.playerLyricsStatusText;
        playerOffsetStatusText = r.playerOffsetStatusText;
        playerCacheStatusText = r.playerCacheStatusText;
        playerBitrateStatusText = r.playerBitrateStatusText;
        cacheText = r.cacheText;
        allowNonWifiCachingBox = r.allowNonWifiCachingBox;
        lyricsApiBtn = r.lyricsApiBtn;
        qqMusicApiBtn = r.qqMusicApiBtn;
        homePanel = r.homePanel;
        librarySearchButton = r.librarySearchButton;
        playlistManageButton = r.playlistManageButton;
        libraryTitleText = r.libraryTitleText;
    }

    @Override
    protected void onStop() {
        // The process may be killed while in the background, so the queue is stored now.
        savePlaybackState();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        savePlaybackState();
        PlaybackSessionHelper.releasePlaybackSessionController(this);
        playbackRuntime.detachPlayerListener(playerListener());
        executor.shutdown();
        localFolderExecutor.shutdown();
        lyricsExecutor.shutdown();
        super.onDestroy();
    }

    /** Pull-to-refresh watches every event; a horizontal page swipe takes the gesture over. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        PageSwipeHandler.handlePullRefreshEvent(this, event);
        if (PageSwipeHandler.handlePageSwipeEvent(this, event)) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Player and system pages go back to the songs page; sub-views follow backAction; at the
     * library home a second press within two seconds returns to the desktop.
     */
    @Override
    public void onBackPressed() {
        if (currentPage != 0) {
            showPage(0);
            return;
        }
        if (librarySection != LibrarySection.HOME) {
            navigateBack();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (lastTopLevelBackMs > 0 && now - lastTopLevelBackMs < 2000) {
            lastTopLevelBackMs = 0;
            moveTaskToBack(true);
            return;
        }
        lastTopLevelBackMs = now;
        toast(AppStrings.t(this, "press_back_desktop"));
    }

    void navigateBack() {
        Runnable action = backAction;
        if (action != null) action.run();
        else showHome();
    }

    // ---- Core / infrastructure & generic helpers ----

    LibraryStore libraryStore() {
        return libraryStore;
    }

    @Override
    public SongCacheManager cacheManager() {
        return songCacheManager;
    }

    PlaybackController playbackController() {
        return playbackController;
    }

    PlaybackStateStore playbackStateStore() {
        return playbackStateStore;
    }

    PlaylistDataManager playlistDataManager() {
        return playlistDataManager;
    }

    LyricsApiProfileManager lyricsApiProfileManager() {
        return lyricsApiProfileManager;
    }

    LyricsCacheStore lyricsCacheStore() {
        return lyricsCacheStore;
    }

    LyricsRepository lyricsRepository() {
        return lyricsRepository;
    }

    DownloadTaskStore downloadTaskStore() {
        return downloadTaskStore;
    }

    UiStateController uiStateController() {
        return uiStateController;
    }

    void postMain(Runnable r) {
        main.post(r);
    }

    void runAsync(Runnable r) {
        executor.execute(r);
    }

    void toast(String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> toast(text));
            return;
        }
        Toast.makeText(this, text == null ? "" : text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows or hides the library status row. May be called from any thread. While refresh tasks
     * are still queued, hiding shows their status instead.
     */
    @Override
    public void setBusy(boolean visible, String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setBusy(visible, text));
            return;
        }
        String shown = text == null ? "" : text;
        if (!visible && !refreshTaskCoordinator.refreshTaskStatusText().isEmpty()) {
            refreshTaskCoordinator.refreshIndicator();
            return;
        }
        if (libraryRefreshStatusText != null) libraryRefreshStatusText.setText(shown);
        if (libraryRefreshStatusRow != null) libraryRefreshStatusRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (busyLabel != null) busyLabel.setText(shown);
        if (busyRow != null) busyRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && !shown.isEmpty() && statusText != null) statusText.setText(shown);
    }

    /** Detail for the refresh indicator: the library sync progress while one runs. */
    @Override
    public String get() {
        if (!songsRefreshInProgress) return "";
        return SongsRefreshWorker.progressLabel(true, songsRefreshCurrentProfileName, songsRefreshTotalCount, songsRefreshLoadedCount);
    }

    int dp(int value) {
        return ViewBuilderFactory.dp(value);
    }

    String enc(String value) {
        return AppUtil.enc(value);
    }

    /** Subsonic-style call on the active connected server. */
    JSONObject getJson(String path, String query) throws Exception {
        ServerProfile profile = connectedProfile();
        if (profile == null) throw new IllegalStateException(AppStrings.t(this, "login_first"));
        return backendCache.get(profile.id).getJson(path, query);
    }

    String safeText(String value) {
        return DiscoveryManager.safeText(value);
    }

    boolean contains(String value, String query) {
        return SongDisplayUtils.contains(value, query);
    }

    String trimSlash(String value) {
        return AppUtil.trimSlash(value);
    }

    Drawable createPillDrawable(int fillColor, int strokeColor) {
        return ViewBuilderFactory.createPillDrawable(fillColor, strokeColor);
    }

    Drawable createRoundedCard(int fillColor, int strokeColor) {
        return ViewBuilderFactory.createRoundedCard(fillColor, strokeColor);
    }

    /**
     * The player bar and nav bar float over the bottom of appRoot; contentHost gets a bottom
     * padding up to the highest visible bar, so the pages end above them.
     */
    void updateFloatingInsets() {
        if (appRoot.getHeight() <= 0) return;
        int top = appRoot.getHeight();
        if (bottomNavBar.getVisibility() == View.VISIBLE && bottomNavBar.getHeight() > 0) {
            top = Math.min(top, bottomNavBar.getTop());
        }
        if (bottomPlayerBar.getVisibility() == View.VISIBLE && bottomPlayerBar.getHeight() > 0) {
            top = Math.min(top, bottomPlayerBar.getTop());
        }
        int inset = appRoot.getHeight() - top;
        if (contentHost.getPaddingBottom() != inset) {
            contentHost.setPadding(contentHost.getPaddingLeft(), contentHost.getPaddingTop(), contentHost.getPaddingRight(), inset);
        }
    }

    // ---- Host accessors (PlaybackController.Host, UiStateController.Host) ----

    @Override
    public List<Song> songs() {
        return songs;
    }

    @Override
    public List<Song> playbackQueue() {
        return playbackQueue;
    }

    @Override
    public Song currentSong() {
        return currentSong;
    }

    @Override
    public void currentSong(Song song) {
        currentSong = song;
    }

    @Override
    public int currentIndex() {
        return currentIndex;
    }

    @Override
    public void currentIndex(int index) {
        currentIndex = index;
    }

    @Override
    public long restoredPlaybackPosition() {
        return restoredPlaybackPosition;
    }

    @Override
    public void restoredPlaybackPosition(long value) {
        restoredPlaybackPosition = value;
    }

    @Override
    public ExoPlayer player() {
        return player;
    }

    @Override
    public void player(ExoPlayer value) {
        player = value;
    }

    @Override
    public boolean playerPrepared() {
        return playerPrepared;
    }

    @Override
    public void playerPrepared(boolean value) {
        playerPrepared = value;
    }

    @Override
    public boolean queuePreparing() {
        return queuePreparing;
    }

    @Override
    public void queuePreparing(boolean value) {
        queuePreparing = value;
    }

    @Override
    public boolean repeatOne() {
        return repeatOne;
    }

    @Override
    public void repeatOne(boolean value) {
        repeatOne = value;
    }

    @Override
    public boolean shuffleMode() {
        return shuffleMode;
    }

    @Override
    public void shuffleMode(boolean value) {
        shuffleMode = value;
    }

    @Override
    public PlaybackRuntime playbackRuntime() {
        return playbackRuntime;
    }

    @Override
    public Handler main() {
        return main;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public float playbackSpeed() {
        return playbackSpeed;
    }

    @Override
    public void setStatusText(String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setStatusText(text));
            return;
        }
        if (statusText != null) statusText.setText(text == null ? "" : text);
    }

    @Override
    public View songsPage() {
        return songsPage;
    }

    @Override
    public View playerPage() {
        return playerPage;
    }

    @Override
    public View systemPage() {
        return systemPage;
    }

    @Override
    public LinearLayout bottomPlayerBar() {
        return bottomPlayerBar;
    }

    @Override
    public Button songsTabButton() {
        return songsTabButton;
    }

    @Override
    public Button playerTabButton() {
        return playerTabButton;
    }

    @Override
    public Button systemTabButton() {
        return systemTabButton;
    }

    @Override
    public ImageButton miniPlayButton() {
        return miniPlayButton;
    }

    @Override
    public ImageButton miniPrevButton() {
        return miniPrevButton;
    }

    @Override
    public ImageButton miniNextButton() {
        return miniNextButton;
    }

    @Override
    public ImageButton miniModeButton() {
        return miniModeButton;
    }

    @Override
    public int currentPage() {
        return currentPage;
    }

    @Override
    public void currentPage(int page) {
        currentPage = page;
    }

    @Override
    public boolean cacheManagerVisible() {
        return isCacheManagerView();
    }

    // ---- Pages, swipe gestures & pull-to-refresh ----

    /**
     * Page 1 shows the full player panel under the player page; the other pages show the compact
     * one.
     */
    @Override
    public void showPage(int page) {
        uiStateController.showPage(page);
        if (compactPlayerPanel != null) compactPlayerPanel.setVisibility(page == 1 ? View.GONE : View.VISIBLE);
        if (fullPlayerPanel != null) fullPlayerPanel.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
        if (contentHost != null) contentHost.post(this::updateFloatingInsets);
    }

    View.OnTouchListener createSongListTouchListener() {
        return PageSwipeHandler.createSongListTouchListener();
    }

    void refreshVisibleListFromPull() {
        PageSwipeHandler.refreshVisibleListFromPull(this);
    }

    void resetPullRefreshIndicator() {
        PageSwipeHandler.resetPullRefreshIndicator(this);
    }

    boolean isListItemActionsSuppressed() {
        return PageSwipeHandler.isListItemActionsSuppressed(this);
    }

    void suppressListItemActionsFor(long durationMs) {
        PageSwipeHandler.suppressListItemActionsFor(this, durationMs);
    }

    boolean showsSongRows() {
        return PageSwipeHandler.showsSongRows(this);
    }

    /** The label is also the de-duplication key, so the same list is not queued twice. */
    void enqueueRefreshTask(String label, RefreshTaskCoordinator.TaskRunner task) {
        refreshTaskCoordinator.enqueueRefreshTask(label, label, task);
    }

    String refreshTaskAwareText(String text) {
        return refreshTaskCoordinator.refreshTaskAwareText(text);
    }

    void requestLibraryRefresh(boolean userInitiated) {
        enqueueRefreshTask(SongsRefreshWorker.progressLabel(false, "", 0, 0),
                done -> LibraryRefreshCoordinator.refresh(this, userInitiated, false, done));
    }

    // ---- Dialog / sheet builders ----

    LinearLayout createPlainSheet(Dialog dialog, String title) {
        return SheetUiFactory.createPlainSheet(this, dialog, title);
    }

    LinearLayout createPlainSheet(Dialog dialog, String title, boolean cancelable) {
        return SheetUiFactory.createPlainSheet(this, dialog, title, cancelable);
    }

    View buildPlainSheetFooter(String label, View.OnClickListener listener) {
        return SheetUiFactory.buildPlainSheetFooter(this, label, listener);
    }

    View buildPlainSheetActionItem(String label, boolean selected, View.OnClickListener listener) {
        return SheetUiFactory.buildPlainSheetActionItem(this, label, selected, listener);
    }

    View buildSheetActionItem(int iconRes, String label, int color, View.OnClickListener listener) {
        return SheetUiFactory.buildSheetActionItem(this, iconRes, label, color, listener);
    }

    Button pillActionButton(String label, int textColor, int fillColor, View.OnClickListener listener) {
        Button button = UiFactory.button(this, label);
        ViewBuilderFactory.styleSettingsCardButton(button, textColor, fillColor, fillColor);
        button.setOnClickListener(listener);
        return button;
    }

    /** A sheet with a message, one confirm item and a cancel footer. */
    void showConfirmSheet(String title, String message, String confirmLabel, Runnable onConfirm) {
        final Dialog dialog = new Dialog(this);
        LinearLayout sheet = createPlainSheet(dialog, title);
        addSheetMessage(sheet, message);
        sheet.addView(buildPlainSheetActionItem(confirmLabel, false, v -> {
            dialog.dismiss();
            onConfirm.run();
        }));
        sheet.addView(buildPlainSheetFooter(AppStrings.t(this, "cancel"), v -> dialog.dismiss()));
    }

    private void addSheetMessage(LinearLayout sheet, String message) {
        TextView body = new TextView(this);
        body.setText(message);
        body.setTextColor(ViewBuilderFactory.COLOR_TEXT_SECONDARY);
        body.setTextSize(13f);
        body.setPadding(dp(2), 0, dp(2), dp(12));
        sheet.addView(body);
    }

    void styleCompactFolderButton(Button button, int textColor, int fillColor, int strokeColor) {
        ViewBuilderFactory.styleSettingsCardButton(button, textColor, fillColor, strokeColor);
    }

    /** Choosing the other language saves it and recreates the activity, so every text is redrawn. */
    void showLanguageSwitchConfirm() {
        final Dialog dialog = new Dialog(this);
        LinearLayout sheet = createPlainSheet(dialog, AppStrings.t(this, "language"));
        addSheetMessage(sheet, AppStrings.t(this, "language_summary"));
        final boolean chinese = AppStrings.isChinese(this);
        sheet.addView(buildPlainSheetActionItem(AppStrings.t(this, "chinese"), chinese, v -> {
            dialog.dismiss();
            switchLanguage(AppStrings.LANGUAGE_ZH);
        }));
        sheet.addView(buildPlainSheetActionItem(AppStrings.t(this, "english"), !chinese, v -> {
            dialog.dismiss();
            switchLanguage(AppStrings.LANGUAGE_EN);
        }));
        sheet.addView(buildPlainSheetFooter(AppStrings.t(this, "cancel"), v -> dialog.dismiss()));
    }

    private void switchLanguage(String language) {
        if (language.equals(AppStrings.language(this))) return;
        AppStrings.saveLanguage(this, language);
        toast(AppStrings.t(this, "language_changed"));
        recreate();
    }

    // ---- Favorites ----

    boolean isSongFavorite(Song song) {
        return FavoriteManager.isSongFavorite(this, song);
    }

    void toggleSongFavorite(Song song) {
        FavoriteManager.toggleSongFavorite(this, song);
    }

    void toggleCurrentSongFavorite() {
        FavoriteManager.toggleCurrentSongFavorite(this);
    }

    // ---- Servers / profiles / backends / library refresh ----

    void showServerManagerDialog() {
        ManagementDialogFactory.showServerManagerDialog(this);
    }

    void showServerProfileEditor(ServerProfile profile) {
        ManagementDialogFactory.showServerProfileEditor(this, profile);
    }

    /**
     * The screen has no server input fields; every caller runs updateServerManageButton next,
     * which redraws the server card.
     */
    void applyServerProfileToInputs(ServerProfile profile) {
    }

    void upsertServerProfile(ServerProfile profile) {
        serverProfileManager.upsertServerProfile(profile);
    }

    void confirmDeleteServerProfile(ServerProfile profile) {
        ManagementDialogFactory.confirmDeleteServerProfile(this, profile);
    }

    void testServerProfileConnection(final ServerProfile profile) {
        if (!hasLoginFields(profile)) {
            toast(AppStrings.t(this, "server_username_password_required"));
            return;
        }
        setBusy(true, AppStrings.t(this, "test") + ": " + profile.name);
        executor.execute(() -> {
            try {
                requireOkResponse(createBackend(profile).login());
                main.post(() -> {
                    setBusy(false, "");
                    toast(AppStrings.t(this, "server_ok") + profile.name);
                });
            } catch (Exception e) {
                AppLog.e("MiretorPlayer", "server test failed: " + profile.id + " " + e.getMessage(), e);
                main.post(() -> {
                    setBusy(false, "");
                    toast(AppStrings.t(this, "server_test_failed") + failureDetail(e));
                });
            }
        });
    }

    /**
     * Logs in with a fresh backend. Only a reply with status "ok" counts: the backend is then kept
     * in backendCache (the card shows it as connected) and the library is synced.
     */
    void loginServer(final ServerProfile profile) {
        if (!hasLoginFields(profile)) {
            toast(AppStrings.t(this, "server_username_password_required"));
            return;
        }
        setBusy(true, AppStrings.t(this, "server_prefix") + profile.name);
        executor.execute(() -> {
            try {
                MusicBackend backend = createBackend(profile);
                requireOkResponse(backend.login());
                main.post(() -> {
                    backendCache.put(profile.id, backend);
                    loggedIn = true;
                    setBusy(false, "");
                    toast(AppStrings.t(this, "login_ok"));
                    refreshServerCard();
                    requestLibraryRefresh(false);
                });
            } catch (Exception e) {
                AppLog.e("MiretorPlayer", "login failed: " + profile.id + " " + e.getMessage(), e);
                main.post(() -> {
                    backendCache.remove(profile.id);
                    loggedIn = !backendCache.isEmpty();
                    setBusy(false, "");
                    toast(AppStrings.t(this, "login_failed") + failureDetail(e));
                    refreshServerCard();
                });
            }
        });
    }

    void logoutServer(ServerProfile profile) {
        backendCache.remove(profile.id);
        loggedIn = !backendCache.isEmpty();
        toast(AppStrings.t(this, "logged_out"));
        setStatusText(AppStrings.t(this, "disconnected") + profile.name);
        refreshServerCard();
    }

    boolean isLoggedInState() {
        return loggedIn;
    }

    ServerProfile findActiveServerProfile() {
        return serverProfileManager.findActiveServerProfile();
    }

    int indexOfServerProfile(String profileId) {
        return serverProfileManager.indexOfServerProfile(profileId);
    }

    ServerProfile profileAt(int index) {
        return serverProfileManager.profileAt(index);
    }

    List<String> buildServerProfileLabels(List<ServerProfile> profiles) {
        return serverProfileManager.buildServerProfileLabels(profiles);
    }

    String deriveServerProfileName(String serverBase, String username) {
        return serverProfileManager.deriveServerProfileName(serverBase, username);
    }

    List<ServerProfile> loadServerProfilesWithMigration() {
        return serverProfileManager.loadServerProfilesWithMigration();
    }

    /** The manage button itself never changes; the server list under it is redrawn. */
    void updateServerManageButton() {
        refreshServerCard();
    }

    void refreshServerCard() {
        ServerCardRenderer.render(this);
    }

    /** Songs (all tracks): every profile's cached songs plus local folders, in the saved sort. */
    void showServerSongs() {
        resetLibraryViewState();
        librarySection = LibrarySection.SONGS;
        currentSongViewContext = SongViewContext.ALL_SONGS;
        backAction = this::showHome;
        currentAllSongsSortMode = SortMode.fromString(libraryStore.loadSongsSortMode(), SortMode.TITLE);
        currentAllSongsCachedOnly = libraryStore.loadSongsCachedOnly();
        List<Song> all = VisibleSongAssembler.assemble(this);
        sortSongsByMode(all, currentAllSongsSortMode);
        showSongs(all, AppStrings.t(this, "songs"), false);
        showPage(0);
    }

    /**
     * The count saved by the last sync, else the songs in the given list that carry the
     * profile's source key.
     */
    int serverSongCountForProfile(String profileId, String fetchKey, List<Song> cachedSongs) {
        synchronized (serverSongCounts) {
            Integer known = serverSongCounts.get(profileId);
            if (known != null) return known;
        }
        int stored = libraryStore.loadServerSongCount(profileId);
        if (stored >= 0) return stored;
        int count = 0;
        if (cachedSongs != null) {
            for (Song song : cachedSongs) {
                if (song != null && fetchKey.equals(song.backendSource)) count++;
            }
        }
        return count;
    }

    /**
     * Returns the logged-in backend of that profile when it serves the same base URL, otherwise a
     * new one. A new backend is kept in backendCache only after loginServer succeeds.
     */
    MusicBackend getOrCreateBackend(String serverBase, String username, String password, BackendType type, String profileId) throws Exception {
        MusicBackend cached = backendCache.get(profileId);
        if (cached != null && cached.serverBase().equals(serverBase)) return cached;
        return createBackend(serverBase, username, password, type, profileId);
    }

    private MusicBackend createBackend(ServerProfile profile) throws Exception {
        return createBackend(profile.serverBase, profile.username, profile.password, profile.backendType, profile.id);
    }

    private MusicBackend createBackend(String serverBase, String username, String password, BackendType type, String profileId) throws Exception {
        BackendType backendType = type == null ? BackendType.SUBSONIC : type;
        switch (backendType) {
            case SUBSONIC:
                return new SubsonicBackend(serverBase, username, password);
            case JELLYFIN:
            case EMBY:
                return new JellyfinBackend(serverBase, username, password, backendType, profileId);
            default:
                throw new Exception("No backend for " + backendType.name());
        }
    }

    private static boolean hasLoginFields(ServerProfile profile) {
        return !profile.serverBase.isEmpty() && !profile.username.isEmpty() && !profile.password.isEmpty();
    }

    /** A Subsonic server answers a wrong password with HTTP 200 and status "failed". */
    private static void requireOkResponse(JSONObject reply) throws Exception {
        JSONObject body = reply == null ? null : reply.optJSONObject("subsonic-response");
        if (body != null && "ok".equals(body.optString("status"))) return;
        JSONObject error = body == null ? null : body.optJSONObject("error");
        throw new Exception(error != null ? error.optString("message", "status failed") : "no subsonic-response");
    }

    private static String failureDetail(Exception e) {
        String message = e == null ? null : e.getMessage();
        return message == null || message.isEmpty() ? "" : ": " + message;
    }

    /** The active profile when it is connected, else the first connected profile, else null. */
    private ServerProfile connectedProfile() {
        ServerProfile active = findActiveServerProfile();
        if (active != null && backendCache.containsKey(active.id)) return active;
        if (serverProfiles != null) {
            for (ServerProfile profile : serverProfiles) {
                if (profile != null && backendCache.containsKey(profile.id)) return profile;
            }
        }
        return null;
    }

    /** Maps a "type:profileId" source to that profile's connected backend, or null. */
    MusicBackend backendForSource(String backendSource) {
        int colon = backendSource.indexOf(':');
        return colon <= 0 ? null : backendCache.get(backendSource.substring(colon + 1));
    }

    /** A playlist without a source belongs to the active connected server. */
    MusicBackend backendForPlaylist(Playlist playlist) {
        if (playlist == null) return null;
        if (!playlist.backendSource.isEmpty()) return backendForSource(playlist.backendSource);
        ServerProfile profile = connectedProfile();
        return profile == null ? null : backendCache.get(profile.id);
    }

    String backendSourceForProfile(ServerProfile profile) {
        if (profile == null) return "";
        BackendType type = profile.backendType == null ? BackendType.SUBSONIC : profile.backendType;
        return type.name().toLowerCase(Locale.US) + ":" + profile.id;
    }

    /** The source of the server that getJson talks to, or "" when none is connected. */
    String currentBackendSource() {
        return backendSourceForProfile(connectedProfile());
    }

    int backendSourceColor(Song song) {
        if (song == null) return 0;
        if (QQMusicApiClient.isQQSong(song)) return QQ_SOURCE_COLOR;
        if ("local".equals(song.backendSource) || SongDisplayUtils.isLocalFolderSong(song)) return LOCAL_SOURCE_COLOR;
        int colon = song.backendSource.indexOf(':');
        if (colon <= 0) return 0;
        int index = indexOfServerProfile(song.backendSource.substring(colon + 1));
        return index < 0 ? 0 : SERVER_SOURCE_COLORS[index % SERVER_SOURCE_COLORS.length];
    }

    int backendSourceColorForProfile(ServerProfile profile) {
        int index = profile == null ? -1 : indexOfServerProfile(profile.id);
        return SERVER_SOURCE_COLORS[Math.max(0, index) % SERVER_SOURCE_COLORS.length];
    }

    void tagSongs(List<Song> list) {
        tagSongs(list, currentBackendSource());
    }

    /** Replaces each song with a copy carrying the source; an empty source changes nothing. */
    void tagSongs(List<Song> list, String source) {
        if (list == null || source == null || source.isEmpty()) return;
        for (int i = 0; i < list.size(); i++) {
            Song song = list.get(i);
            if (song != null && !source.equals(song.backendSource)) list.set(i, song.withBackendSource(source));
        }
    }

    void tagPlaylists(List<Playlist> list, String source) {
        if (list == null || source == null || source.isEmpty()) return;
        for (int i = 0; i < list.size(); i++) {
            Playlist playlist = list.get(i);
            if (playlist != null && !source.equals(playlist.backendSource)) {
                list.set(i, new Playlist(playlist.id, playlist.name, playlist.songCount, source));
            }
        }
    }

    /** The active profile's id, or "" without one: the song-list scope of songs of no profile. */
    String playlistCacheScopeId() {
        ServerProfile active = findActiveServerProfile();
        return active == null ? "" : active.id;
    }

    // ---- Library navigation & list state ----

    /** Request code of the folder picker started by importLocalFolder. */
    private static final int REQUEST_IMPORT_LOCAL_FOLDER = 4107;
    /** True while the song list shows the results of SearchRouter (see showSearchResults). */
    private boolean searchResultsActive;
    /** Ids of the search results picked for "add to playlist". */
    private final Set<String> searchSelectedSongIds = new LinkedHashSet<>();
    /** Built from the saved QQ settings; dropped when they change. */
    private QQMusicApiClient qqMusicApiClient;
    /** Stream URLs resolved by playQQMusicSongAt, by song id, for streamUrl(Song) on any thread. */
    private final Map<String, String> qqStreamUrls = Collections.synchronizedMap(new HashMap<>());

    void showHome() {
        LibraryPageNavigator.showHome(this);
    }

    /** The home panel at the library home, the list in every other section. */
    void showHomeViews() {
        boolean home = librarySection == LibrarySection.HOME;
        if (homeScrollView != null) homeScrollView.setVisibility(home ? View.VISIBLE : View.GONE);
        if (libraryListView != null) libraryListView.setVisibility(home ? View.GONE : View.VISIBLE);
    }

    void showLibraryViews() {
        if (homeScrollView != null) homeScrollView.setVisibility(View.GONE);
        if (libraryListView != null) libraryListView.setVisibility(View.VISIBLE);
    }

    void showAlbums() {
        LibraryPageNavigator.showAlbums(this);
    }

    void showAlbumList(List<Album> list, String title, int loadToken) {
        AlbumListManager.showAlbumList(this, list, title, loadToken);
    }

    void showHistory() {
        LibraryPageNavigator.showHistory(this);
    }

    void showSongs(List<Song> list, String title) {
        showSongs(list, title, false);
    }

    /**
     * Shows a song list in the section and context the caller has set; playlistSongs tells
     * whether the songs are a playlist's. The query, source filter and cached-only choice of that
     * context apply.
     */
    void showSongs(List<Song> list, String title, boolean playlistSongs) {
        librarySection = LibrarySection.SONGS;
        searchResultsActive = false;
        searchSelectedSongIds.clear();
        fillSongView(list, title, playlistSongs);
    }

    /** Search results: the same list, with source tags, paging and song selection. */
    void showSearchResults(List<Song> list, String title) {
        librarySection = LibrarySection.SONGS;
        searchResultsTitle = title == null ? "" : title;
        searchSelectedSongIds.clear();
        searchResultsActive = true;
        fillSongView(list, title, false);
    }

    private void fillSongView(List<Song> list, String title, boolean playlistSongs) {
        showingPlaylistSongs = playlistSongs;
        showingAlbums = false;
        showingPlaylists = false;
        showingQueue = currentSongViewContext == SongViewContext.QUEUE;
        showingCachedOnly = currentSongViewContext == SongViewContext.CACHED;
        if (currentSongViewContext == SongViewContext.QQ_MUSIC) qqSongListTitle = title == null ? "" : title;
        // A library list of its own ends the Downloads detour (see CacheDownloadsPageNavigator).
        if (currentSongViewContext != SongViewContext.DOWNLOADS) downloadsReturnAction = null;
        songSource.clear();
        if (list != null) {
            for (Song song : list) {
                if (song != null) songSource.add(song);
            }
        }
        showLibraryViews();
        songs.clear();
        songs.addAll(filteredSongSource());
        refreshSongList();
        if (libraryListView != null) libraryListView.setSelection(0);
        updateLibraryChrome(title);
        if (showsSongCountTitle()) refreshLibraryChromeTitle();
        setBusy(false, "");
    }

    /** Lists whose title carries a count (see LibraryTitleResolver). */
    private boolean showsSongCountTitle() {
        return librarySection == LibrarySection.SONGS && (isSearchResultsView()
                || currentSongViewContext == SongViewContext.ALL_SONGS
                || currentSongViewContext == SongViewContext.HISTORY
                || currentSongViewContext == SongViewContext.QQ_MUSIC);
    }

    /** songSource narrowed by the query, the source filter and the cached-only choice. */
    private List<Song> filteredSongSource() {
        String query = currentSongQuery.trim();
        boolean sourceFilter = !songSourceFilterAllSelected
                && (isSearchResultsView() || currentSongViewContext == SongViewContext.ALL_SONGS);
        boolean cachedOnly = cachedOnlyApplies();
        List<Song> out = new ArrayList<>();
        for (Song song : songSource) {
            if (song == null) continue;
            if (!query.isEmpty() && !SongDisplayUtils.contains(song.title, query)
                    && !SongDisplayUtils.contains(song.artist, query)
                    && !SongDisplayUtils.contains(song.album, query)
                    && !SongDisplayUtils.contains(song.fileName, query)) continue;
            if (sourceFilter && !matchesSongSourceFilter(song)) continue;
            if (cachedOnly && !SongDisplayUtils.isLocalFolderSong(song) && !songCacheManager.isSongCached(song)) continue;
            out.add(song);
        }
        return out;
    }

    private boolean cachedOnlyApplies() {
        if (librarySection != LibrarySection.SONGS || isSearchResultsView()) return false;
        if (currentSongViewContext == SongViewContext.ALL_SONGS) return currentAllSongsCachedOnly;
        return (currentSongViewContext == SongViewContext.PLAYLIST || currentSongViewContext == SongViewContext.QQ_MUSIC)
                && currentPlaylistCachedOnly;
    }

    private boolean matchesSongSourceFilter(Song song) {
        if (songSourceFilter.contains(songSourceFilterKey(song))) return true;
        return songSourceFilter.contains("cached") && songCacheManager.isSongCached(song);
    }

    /**
     * Fetches a cover of the connected server into cover_cache, under the key the player's cover
     * loader uses for the same art, and shows it on the cover views while no song is current.
     */
    void showCover(String coverArt) {
        final String art = coverArt == null ? "" : coverArt.trim();
        final String source = currentBackendSource();
        final MusicBackend backend = backendForSource(source);
        if (art.isEmpty() || backend == null) return;
        loadCover("song_" + AppUtil.md5(source + "|" + art), () -> backend.coverUrl(art), () -> currentSong == null);
    }

    /** Clears what a sub-view left behind; every top-level page entry starts from here. */
    private void resetLibraryViewState() {
        cancelPlaylistRequests();
        searchResultsActive = false;
        searchSelectedSongIds.clear();
        showingAlbums = false;
        showingPlaylists = false;
        showingPlaylistSongs = false;
        showingCachedOnly = false;
        showingQueue = false;
        currentPlaylistId = "";
        currentPlaylistCachedOnly = false;
        currentLocalFolder = null;
        currentSongQuery = "";
        downloadsReturnAction = null;
    }

    private void clearLibraryList() {
        songs.clear();
        songSource.clear();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    void enterHomePageState() {
        resetLibraryViewState();
        librarySection = LibrarySection.HOME;
        currentSongViewContext = SongViewContext.ALL_SONGS;
        backAction = null;
    }

    void enterHistoryPageState() {
        resetLibraryViewState();
        librarySection = LibrarySection.SONGS;
        currentSongViewContext = SongViewContext.HISTORY;
        backAction = this::showHome;
        clearLibraryList();
    }

    Runnable captureCurrentSongListReturnAction() {
        return CurrentSongListReturnActionFactory.build(this);
    }

    void captureAlbumListScrollState() {
        AlbumListManager.captureAlbumListScrollState(this);
    }

    void capturePlaylistListScrollState() {
        AlbumListManager.capturePlaylistListScrollState(this);
    }

    void refreshAlbumList() {
        AlbumListManager.refreshAlbumList(this);
    }

    /** Re-derives the visible songs from songSource, e.g. after a sort, filter or count change. */
    void rebuildSongView() {
        if (librarySection == LibrarySection.DISCOVERY) {
            refreshDiscoveryView();
            return;
        }
        songs.clear();
        songs.addAll(filteredSongSource());
        refreshSongList();
        if (showsSongCountTitle()) refreshLibraryChromeTitle();
    }

    /**
     * Redraws the song rows from songs. Lists of albums, playlists or folders keep their rows and
     * are only redrawn.
     */
    @Override
    public void refreshSongList() {
        if (adapter == null) return;
        boolean songRows = librarySection == LibrarySection.SONGS
                || (librarySection == LibrarySection.DISCOVERY && discoveryMode != DiscoveryMode.ARTISTS);
        if (!songRows) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (Song song : songs) adapter.add(SongDisplayUtils.buildSongRowText(song, ""));
        adapter.notifyDataSetChanged();
    }

    /** Redraws whichever list is on screen, e.g. after the cache changed. */
    void refreshVisibleList() {
        switch (librarySection) {
            case ALBUMS:
                refreshAlbumList();
                break;
            case PLAYLISTS:
            case QQ_PLAYLISTS:
                refreshPlaylistList();
                break;
            case LOCAL_FOLDERS:
                refreshLocalFolderList();
                break;
            case DISCOVERY:
                refreshDiscoveryView();
                break;
            case SONGS:
                if (currentSongViewContext == SongViewContext.CACHED || currentSongViewContext == SongViewContext.DOWNLOADS) refreshSongList();
                else rebuildSongView();
                break;
            default:
                break;
        }
    }

    void refreshLibraryChromeTitle() {
        if (libraryTitleText != null) libraryTitleText.setText(LibraryTitleResolver.resolveLibraryChromeTitle(this));
        updateLibraryChromeButtons();
    }

    void updateLibraryChrome(String title) {
        if (libraryTitleText != null) libraryTitleText.setText(title == null ? "" : title);
        updateLibraryChromeButtons();
    }

    /** Shows the header buttons that the current section or list can use. */
    private void updateLibraryChromeButtons() {
        boolean home = librarySection == LibrarySection.HOME;
        boolean songView = librarySection == LibrarySection.SONGS;
        boolean cacheView = isCacheManagerView();
        boolean downloads = songView && currentSongViewContext == SongViewContext.DOWNLOADS;
        setLibraryButtonVisible(libraryBackButton, !home);
        setLibraryButtonVisible(librarySearchButton, !cacheView && !downloads);
        setLibraryButtonVisible(libraryLanguageButton, home);
        setLibraryButtonVisible(libraryDownloadButton, home);
        setLibraryButtonVisible(libraryImportButton, librarySection == LibrarySection.LOCAL_FOLDERS);
        setLibraryButtonVisible(libraryCreateButton, librarySection == LibrarySection.PLAYLISTS || isSearchResultsView());
        setLibraryButtonVisible(playlistManageButton, isPlaylistSongView());
        setLibraryButtonVisible(libraryRefreshButton, !cacheView && !isSearchResultsView()
                && !PageSwipeHandler.pullRefreshTargetLabel(this).isEmpty());
        setLibraryButtonVisible(librarySortButton, !downloads && (songView
                || librarySection == LibrarySection.ALBUMS
                || librarySection == LibrarySection.PLAYLISTS
                || librarySection == LibrarySection.LOCAL_FOLDERS));
        setLibraryButtonVisible(cacheSelectAllButton, cacheView);
        setLibraryButtonVisible(cacheDeleteSelectedButton, cacheView);
        setLibraryButtonVisible(cacheClearSelectionButton, cacheView);
        CacheManagerActionController.updateCacheManagerActionButtons(this);
        CacheDownloadsPageNavigator.updateDownloadControlBar(this);
        updateSongModeButton();
    }

    private static void setLibraryButtonVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A server or QQ playlist's songs (not search results). */
    private boolean isPlaylistSongView() {
        return librarySection == LibrarySection.SONGS && !isSearchResultsView()
                && (currentSongViewContext == SongViewContext.PLAYLIST || currentSongViewContext == SongViewContext.QQ_MUSIC)
                && currentPlaylistId != null && !currentPlaylistId.isEmpty();
    }

    /** The mode button cycles Discovery modes, or switches a song list between all and cached. */
    void updateSongModeButton() {
        if (libraryModeButton == null) return;
        if (librarySection == LibrarySection.DISCOVERY) {
            libraryModeButton.setText(discoveryMode.label(this));
            libraryModeButton.setVisibility(View.VISIBLE);
            return;
        }
        boolean allSongs = librarySection == LibrarySection.SONGS && !isSearchResultsView()
                && currentSongViewContext == SongViewContext.ALL_SONGS;
        if (!allSongs && !isPlaylistSongView()) {
            libraryModeButton.setVisibility(View.GONE);
            return;
        }
        boolean cachedOnly = allSongs ? currentAllSongsCachedOnly : currentPlaylistCachedOnly;
        libraryModeButton.setText(AppStrings.t(this, cachedOnly ? "cached" : "all"));
        libraryModeButton.setVisibility(View.VISIBLE);
    }

    void onLibraryItemClick(int position) {
        if (isListItemActionsSuppressed()) return;
        switch (librarySection) {
            case ALBUMS:
                AlbumLoader.open(this, position);
                break;
            case PLAYLISTS:
            case QQ_PLAYLISTS:
                openPlaylist(position);
                break;
            case LOCAL_FOLDERS:
                // Opening a folder restarts its saved slot, so that slot first takes the live
                // position; else a song playing from it would jump back to its last save.
                savePlaybackState();
                LocalFolderManager.openLocalFolder(this, position);
                break;
            case DISCOVERY:
                if (discoveryMode == DiscoveryMode.ARTISTS) DiscoveryViewRenderer.openArtist(this, position);
                else requestPlaySongAt(position);
                break;
            case SONGS:
                // Song rows send a tap here and a long press to the actions sheet (SongRowViewBuilder),
                // so a tap picks search results, as it picks songs in the cache manager.
                if (isCacheManagerView()) toggleCachedSongSelection(position);
                else if (isSearchResultsView()) toggleSearchSongSelection(position);
                else if (currentSongViewContext != SongViewContext.DOWNLOADS) requestPlaySongAt(position);
                break;
            default:
                break;
        }
    }

    void onLibraryItemLongClick(int position) {
        switch (librarySection) {
            case PLAYLISTS:
            case QQ_PLAYLISTS:
                PlaylistDialogFactory.showPlaylistActionsBottomSheet(this, position);
                break;
            case LOCAL_FOLDERS:
                if (position >= 0 && position < localFolders.size()) {
                    LocalFolderDialogFactory.show(this, position, localFolders.get(position));
                }
                break;
            case DISCOVERY:
                if (discoveryMode != DiscoveryMode.ARTISTS) showSongActionsBottomSheet(position);
                break;
            case SONGS:
                if (isCacheManagerView()) toggleCachedSongSelection(position);
                else if (isSearchResultsView()) toggleSearchSongSelection(position);
                else if (currentSongViewContext != SongViewContext.DOWNLOADS) showSongActionsBottomSheet(position);
                break;
            default:
                break;
        }
    }

    /** Near the end of the search results the next QQ page is fetched. */
    void onLibraryListScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isSearchResultsView() || totalItemCount <= 0) return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) SearchRouter.loadNextSearchPage(this);
    }

    View buildFlatListRowView(int position, View convertView, ViewGroup parent) {
        return LibraryRowFactory.buildFlatListRowView(this, position, convertView, parent);
    }

    View buildSongRowView(int position, View convertView, ViewGroup parent) {
        return SongRowViewBuilder.buildOrRecycle(this, position, convertView, parent);
    }

    /** Rebinds the row if it is on screen. */
    void notifySongRowChanged(int position) {
        int child = position - libraryListView.getFirstVisiblePosition();
        if (child < 0 || child >= libraryListView.getChildCount()) return;
        adapter.getView(position, libraryListView.getChildAt(child), libraryListView);
    }

    void scrollToCurrentSongInList() {
        if (libraryListView == null || currentSong == null) return;
        final int index = PlaybackPlanBuilder.indexOfSong(songs, currentSong);
        if (index < 0) return;
        libraryListView.post(() -> libraryListView.setSelection(index));
    }

    LibrarySection librarySectionValue() {
        return librarySection;
    }

    SongViewContext currentSongViewContextValue() {
        return currentSongViewContext;
    }

    ArrayAdapter<CharSequence> songListAdapterValue() {
        return adapter;
    }

    List<Album> snapshotAlbums() {
        return new ArrayList<>(albums);
    }

    List<Song> snapshotCurrentSongSource() {
        return new ArrayList<>(songSource);
    }

    List<Playlist> snapshotPlaylists() {
        return new ArrayList<>(playlists);
    }

    /** The songs of the playing song's artist, from the local pool, on the songs page. */
    void showArtistSongsFromCurrentSong() {
        final Song song = currentSong;
        final String artist = song == null || song.artist == null ? "" : song.artist.trim();
        if (artist.isEmpty()) {
            toast(AppStrings.t(this, "no_artist_available"));
            return;
        }
        setBusy(true, AppStrings.t(this, "loading") + " " + artist);
        runAsync(() -> {
            List<Song> matches = new ArrayList<>();
            for (Song candidate : loadDiscoverySourceSongs()) {
                if (candidate != null && candidate.artist != null && artist.equalsIgnoreCase(candidate.artist.trim())) matches.add(candidate);
            }
            SortCoordinator.sortSongsByTitle(matches);
            postMain(() -> {
                // Discovery and the QQ lists are rebuilt by their own entry, not by a snapshot.
                Runnable back = librarySection == LibrarySection.DISCOVERY ? this::showDiscovery
                        : librarySection == LibrarySection.QQ_PLAYLISTS ? this::showHome
                        : captureCurrentSongListReturnAction();
                resetLibraryViewState();
                currentSongViewContext = SongViewContext.DISCOVERY;
                backAction = back;
                showSongs(matches, artist, false);
                showPage(0);
            });
        });
    }

    void showSongActionsBottomSheet(int position) {
        if (position < 0 || position >= songs.size()) return;
        SongActionsDialogFactory.show(this, position, songs.get(position));
    }

    String visibleSongFingerprint(Song song) {
        return SongDisplayUtils.visibleSongFingerprint(song);
    }

    List<Album> loadCachedAlbumList() {
        return libraryStore.loadAlbums();
    }

    void saveCachedAlbumList(List<Album> list) {
        libraryStore.saveAlbums(list);
    }

    List<Song> loadCachedAlbumSongs(String albumId) {
        return libraryStore.loadAlbumSongs(albumId);
    }

    void saveCachedAlbumSongs(String albumId, List<Song> list) {
        libraryStore.saveAlbumSongs(albumId, list);
    }

    /**
     * The synced songs of every profile (a sync keeps each under its profile id, where
     * VisibleSongAssembler reads them), or the unscoped list when there is no profile.
     */
    List<Song> loadCachedSongList() {
        if (serverProfiles == null || serverProfiles.isEmpty()) return libraryStore.loadSongs(playlistCacheScopeId());
        List<Song> all = new ArrayList<>();
        for (ServerProfile profile : serverProfiles) all.addAll(libraryStore.loadSongs(profile.id));
        return all;
    }

    List<Song> loadCachedSongList(String scopeId) {
        return libraryStore.loadSongs(scopeId);
    }

    /** Puts each song back in its profile's list; a song of no profile goes to the active one's. */
    void saveCachedSongList(List<Song> list) {
        String fallback = playlistCacheScopeId();
        Map<String, List<Song>> byScope = new HashMap<>();
        byScope.put(fallback, new ArrayList<>());
        if (serverProfiles != null) {
            for (ServerProfile profile : serverProfiles) byScope.put(profile.id, new ArrayList<>());
        }
        for (Song song : list) {
            if (song == null) continue;
            int colon = song.backendSource.indexOf(':');
            String scope = colon > 0 ? song.backendSource.substring(colon + 1) : "";
            byScope.get(byScope.containsKey(scope) ? scope : fallback).add(song);
        }
        for (Map.Entry<String, List<Song>> entry : byScope.entrySet()) libraryStore.saveSongs(entry.getKey(), entry.getValue());
    }

    void saveCachedSongList(String scopeId, List<Song> list) {
        libraryStore.saveSongs(scopeId, list);
    }

    /** Start-up: the stored choices and lists the library needs, then the home view. */
    void restoreLibraryState() {
        FavoriteManager.ensureFavoriteSongIdsLoaded(this);
        currentAllSongsSortMode = SortMode.fromString(libraryStore.loadSongsSortMode(), SortMode.TITLE);
        currentAllSongsCachedOnly = libraryStore.loadSongsCachedOnly();
        localFolders = loadAllLocalFolders();
        songSource.clear();
        songSource.addAll(loadCachedSongList());
        songs.clear();
        songs.addAll(songSource);
        showHome();
    }

    // ---- Playlists ----

    void showPlaylists() {
        LibraryPageNavigator.showPlaylists(this, null);
    }

    /** The title comes from LibraryTitleResolver, as for every playlist list. */
    void showPlaylistList(List<Playlist> list, String title) {
        showPlaylistRows(LibrarySection.PLAYLISTS, SongViewContext.PLAYLIST, list);
        setBusy(false, "");
        updateCacheText();
        AlbumListManager.restorePlaylistListScrollIfNeeded(this);
    }

    /** The list state shared by Playlists and the QQ hot, chart and radio lists. */
    private void showPlaylistRows(LibrarySection section, SongViewContext context, List<Playlist> list) {
        backAction = null;
        librarySection = section;
        currentSongViewContext = context;
        currentPlaylistId = "";
        currentLocalFolder = null;
        currentSongQuery = "";
        searchResultsActive = false;
        showingPlaylists = true;
        showingAlbums = false;
        showingPlaylistSongs = false;
        showingCachedOnly = false;
        showingQueue = false;
        downloadsReturnAction = null;
        playlists.clear();
        playlists.addAll(list);
        showLibraryViews();
        refreshPlaylistList();
    }

    void refreshPlaylistList() {
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (Playlist playlist : playlists) adapter.add(playlist.name == null ? "" : playlist.name);
        adapter.notifyDataSetChanged();
        refreshLibraryChromeTitle();
    }

    void refreshPlaylists(Runnable done) {
        PlaylistRefreshCoordinator.refresh(this, done);
    }

    void openPlaylist(int index) {
        PlaylistLoader.open(this, index, null);
    }

    void openPlaylist(int index, Runnable done) {
        PlaylistLoader.open(this, index, done);
    }

    /**
     * Looks in the stored playlists first (a playlist renamed or filled while open is current
     * there), then in the list on screen (QQ hot, chart and radio lists are only there).
     */
    Playlist findPlaylistById(String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return null;
        for (Playlist playlist : loadCachedPlaylistList()) {
            if (playlistId.equals(playlist.id)) return playlist;
        }
        int index = findPlaylistIndexById(playlistId);
        return index >= 0 ? playlists.get(index) : null;
    }

    /** Index in the list on screen (playlists), which openPlaylist takes. */
    int findPlaylistIndexById(String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return -1;
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) return i;
        }
        return -1;
    }

    Playlist playlistAt(int index) {
        return index >= 0 && index < playlists.size() ? playlists.get(index) : null;
    }

    List<Playlist> playlistsValue() {
        return playlists;
    }

    String currentPlaylistIdValue() {
        return currentPlaylistId == null ? "" : currentPlaylistId;
    }

    boolean isLocalPlaylistId(String id) {
        return playlistDataManager.isLocalPlaylistId(id);
    }

    boolean isPlaylistSong(Song song) {
        return SongDisplayUtils.isPlaylistSong(song);
    }

    void removeSongFromPlaylist(Song song) {
        playlistDataManager.removeSongFromPlaylist(song);
    }

    void applyPlaylistSort(List<Song> list, SortMode mode) {
        SortCoordinator.sortSongsByMode(list, mode);
    }

    /**
     * The store scope of a server or QQ playlist's songs: its source ("subsonic:<id>",
     * "qqmusic:hot", ...). Local and favorites playlists have none.
     */
    String playlistScopeId(Playlist playlist) {
        if (isLocalPlaylistId(playlist.id) || "__favorites__".equals(playlist.id)) return "";
        return playlist.backendSource;
    }

    /** PlayCountCoordinator asks this for playlist songs only. */
    String playlistScopeIdForSong(Song song) {
        Playlist playlist = findPlaylistById(song.playlistId);
        if (playlist != null) return playlistScopeId(playlist);
        if (isLocalPlaylistId(song.playlistId) || "__favorites__".equals(song.playlistId) || QQMusicApiClient.isQQSong(song)) return "";
        return song.backendSource;
    }

    void recordPlaylistPlayed(Song song, long playedAt) {
        libraryStore.savePlaylistLastPlayedAt(song.playlistId, playedAt);
    }

    /**
     * Everything the Playlists page lists: favorites (when any), local playlists, each profile's
     * server playlists, and the saved and own QQ playlists that were not removed.
     */
    List<Playlist> loadCachedPlaylistList() {
        List<Playlist> all = new ArrayList<>();
        Playlist favorites = FavoriteManager.buildFavoritesPlaylist(this);
        if (favorites.songCount > 0) all.add(favorites);
        all.addAll(libraryStore.loadLocalPlaylists());
        for (ServerProfile profile : serverProfiles) all.addAll(libraryStore.loadServerPlaylists(profile.id));
        for (Playlist playlist : libraryStore.loadPlaylists()) {
            if (!isLocalPlaylistId(playlist.id)) all.add(playlist);
        }
        Set<String> hidden = libraryStore.loadHiddenQQPlaylistKeys();
        List<Playlist> qq = new ArrayList<>(libraryStore.loadSavedQQPlaylists());
        qq.addAll(libraryStore.loadQQUserPlaylists());
        for (Playlist playlist : qq) {
            if (!hidden.contains(qqPlaylistKey(playlist))) all.add(playlist);
        }
        List<Playlist> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Playlist playlist : all) {
            if (seen.add(playlist.backendSource + "|" + playlist.id)) result.add(playlist);
        }
        return result;
    }

    /** Writes the server playlists back under their profile; the other kinds have their own stores. */
    void saveCachedPlaylistList(List<Playlist> list) {
        Map<String, List<Playlist>> byScope = new HashMap<>();
        byScope.put("", new ArrayList<>());
        for (ServerProfile profile : serverProfiles) byScope.put(profile.id, new ArrayList<>());
        for (Playlist playlist : list) {
            if (isLocalPlaylistId(playlist.id) || "__favorites__".equals(playlist.id) || QQMusicApiClient.isQQPlaylist(playlist)) continue;
            int colon = playlist.backendSource.indexOf(':');
            String scope = colon > 0 ? playlist.backendSource.substring(colon + 1) : "";
            byScope.get(byScope.containsKey(scope) ? scope : "").add(playlist);
        }
        libraryStore.savePlaylists(byScope.remove(""));
        for (Map.Entry<String, List<Playlist>> entry : byScope.entrySet()) libraryStore.savePlaylists(entry.getKey(), entry.getValue());
    }

    /** Results of playlist loads and refreshes started before this are dropped. */
    void cancelPlaylistRequests() {
        playlistLoadToken++;
    }

    /** The mode button: the next Discovery mode, or all / cached-only songs of the list. */
    void togglePlaylistSongMode() {
        if (librarySection == LibrarySection.DISCOVERY) {
            switch (discoveryMode) {
                case ARTISTS:
                    discoveryMode = DiscoveryMode.RECENT;
                    break;
                case RECENT:
                    discoveryMode = DiscoveryMode.TOP_PLAYED;
                    break;
                case TOP_PLAYED:
                    discoveryMode = DiscoveryMode.FAVORITES;
                    break;
                default:
                    discoveryMode = DiscoveryMode.ARTISTS;
                    break;
            }
            discoveryManager.sortDiscoverySongs(discoverySongs, discoveryMode);
            refreshDiscoveryView();
            return;
        }
        if (librarySection != LibrarySection.SONGS || isSearchResultsView()) return;
        boolean cachedOnly;
        if (currentSongViewContext == SongViewContext.ALL_SONGS) {
            currentAllSongsCachedOnly = !currentAllSongsCachedOnly;
            cachedOnly = currentAllSongsCachedOnly;
            libraryStore.saveSongsCachedOnly(cachedOnly);
            reloadSongSourceForSourceFilter();
        } else if ((currentSongViewContext == SongViewContext.PLAYLIST || currentSongViewContext == SongViewContext.QQ_MUSIC)
                && currentPlaylistId != null && !currentPlaylistId.isEmpty()) {
            currentPlaylistCachedOnly = !currentPlaylistCachedOnly;
            cachedOnly = currentPlaylistCachedOnly;
            libraryStore.savePlaylistCachedOnly(currentPlaylistId, cachedOnly);
        } else {
            return;
        }
        updateSongModeButton();
        rebuildSongView();
        if (cachedOnly && songs.isEmpty()) statusText.setText(AppStrings.t(this, "no_cached_or_local_songs"));
    }

    void showAddToPlaylistDialog() {
        PlaylistDialogFactory.showAddToPlaylistDialog(this);
    }

    void showAddSongToPlaylistDialog(Song song) {
        PlaylistDialogFactory.showAddSongToPlaylistDialog(this, song);
    }

    /** In search results "+" adds the picked songs to a playlist; elsewhere it creates one. */
    void showCreatePlaylistBottomSheet() {
        if (isSearchResultsView()) {
            List<Song> picked = new ArrayList<>();
            for (Song song : songSource) {
                if (song != null && song.id != null && searchSelectedSongIds.contains(song.id)) picked.add(song);
            }
            if (picked.isEmpty()) {
                toast(AppStrings.t(this, "select_songs_first"));
                return;
            }
            PlaylistDialogFactory.showAddSongsToPlaylistDialog(this, picked);
            return;
        }
        PlaylistDialogFactory.showCreatePlaylistBottomSheet(this);
    }

    void showCurrentPlaylistManageBottomSheet() {
        PlaylistDialogFactory.showCurrentPlaylistManageBottomSheet(this);
    }

    // ---- Sorting & source filter ----

    void applyCurrentSort(SortMode mode, boolean localFolderView, String playlistId) {
        SortCoordinator.applyCurrentSort(this, mode, localFolderView, playlistId);
    }

    void sortCurrentList() {
        SortCoordinator.sortCurrentList(this);
    }

    void sortSongsByMode(List<Song> list, SortMode mode) {
        SortCoordinator.sortSongsByMode(list, mode);
    }

    void sortSongsByTitle(List<Song> list) {
        SortCoordinator.sortSongsByTitle(list);
    }

    SortMode normalizeDisplayedSortMode(SortMode mode) {
        return SortCoordinator.normalizeDisplayedSortMode(mode);
    }

    SortMode currentAllSongsSortModeValue() {
        return currentAllSongsSortMode;
    }

    SortMode currentCacheSortModeValue() {
        return currentCacheSortMode;
    }

    SortMode currentLocalSortModeValue() {
        return currentLocalSortMode;
    }

    SortMode currentPlaylistSortModeValue() {
        return currentPlaylistSortMode;
    }

    /** Reorders the queue's source by the mode; the playing song stays current. */
    void applyQueueSortMode(SortMode mode) {
        queueSortMode = mode;
        List<Song> sorted = new ArrayList<>(playbackQueueSource.isEmpty() ? playbackQueue : playbackQueueSource);
        if (sorted.isEmpty()) return;
        Collections.sort(sorted, (left, right) -> SortCoordinator.compareSongsForMode(left, right, mode));
        setPlaybackQueueSource(sorted);
        if (player != null) {
            rebuildPlaybackQueueForMode();
        } else {
            playbackQueue.clear();
            playbackQueue.addAll(sorted);
            int index = PlaybackPlanBuilder.indexOfSong(playbackQueue, currentSong);
            if (index >= 0) currentIndex = index;
        }
        refreshQueueDialog();
        savePlaybackState();
    }

    SortMode queueSortModeValue() {
        return queueSortMode;
    }

    void showSongSourceDialog() {
        SongSourceFilterCoordinator.showDialog(this);
    }

    /** The source a song comes from, as the source dialog names it. */
    String songSourceSelectionLabel(Song song) {
        if (song == null) return "";
        if (QQMusicApiClient.isQQSong(song)) return songSourceDisplayLabel("qqmusic");
        String key = songSourceFilterKey(song);
        if (!key.isEmpty()) return songSourceDisplayLabel(key);
        return songCacheManager.isSongCached(song) ? songSourceDisplayLabel("cached") : "";
    }

    String songSourceDisplayLabel(String key) {
        switch (key) {
            case "servers":
                return AppStrings.t(this, "servers");
            case "qqmusic":
                return AppStrings.t(this, "qq_music");
            case "local":
                return AppStrings.t(this, "local");
            case "cached":
                return AppStrings.t(this, "cached");
            default:
                break;
        }
        if (key.startsWith("folder:")) {
            LocalFolder folder = LocalFolderManager.getLocalFolder(this, key.substring("folder:".length()));
            return folder != null ? folder.name : AppStrings.t(this, "local_folder");
        }
        int colon = key.indexOf(':');
        if (colon > 0) {
            int index = indexOfServerProfile(key.substring(colon + 1));
            if (index >= 0) return serverProfiles.get(index).name;
        }
        return key;
    }

    /**
     * The source-filter key of a song. In search results: servers, qqmusic, local or cached.
     * Elsewhere: "<backend>:<profile id>" of its server, or "folder:<uri>" of its local folder.
     */
    String songSourceFilterKey(Song song) {
        String source = song.backendSource;
        if (isSearchResultsView()) {
            if (QQMusicApiClient.isQQSong(song)) return "qqmusic";
            if (SongDisplayUtils.isLocalFolderSong(song) || "local".equals(source)) return "local";
            if (source.indexOf(':') > 0) return "servers";
            return songCacheManager.isSongCached(song) ? "cached" : "";
        }
        if (SongDisplayUtils.isLocalFolderSong(song)) return "folder:" + song.localFolderUri;
        if (QQMusicApiClient.isQQSong(song)) return "";
        int colon = source.indexOf(':');
        if (colon > 0) {
            int index = indexOfServerProfile(source.substring(colon + 1));
            if (index >= 0) return backendSourceForProfile(serverProfiles.get(index));
        }
        return source;
    }

    /** The songs the source dialog counts: the whole assembled library in Songs, else the list. */
    private List<Song> songSourceFilterPool() {
        if (!isSearchResultsView() && librarySection == LibrarySection.SONGS
                && currentSongViewContext == SongViewContext.ALL_SONGS) {
            return VisibleSongAssembler.assemble(this, true);
        }
        return songSource;
    }

    int countVisibleSongsForSourceFilter(String key) {
        int count = 0;
        for (Song song : songSourceFilterPool()) {
            if (songSourceFilterKey(song).equals(key)) count++;
        }
        return count;
    }

    int countVisibleCachedSongsForSourceFilter() {
        int count = 0;
        for (Song song : songSourceFilterPool()) {
            if (songCacheManager.isSongCached(song)) count++;
        }
        return count;
    }

    /** In Songs the pool is assembled again, since the "cached" source adds cached QQ songs. */
    void reloadSongSourceForSourceFilter() {
        if (isSearchResultsView() || librarySection != LibrarySection.SONGS
                || currentSongViewContext != SongViewContext.ALL_SONGS) return;
        songSource.clear();
        songSource.addAll(VisibleSongAssembler.assemble(this));
        SortCoordinator.sortSongsByMode(songSource, currentAllSongsSortMode);
    }

    boolean isSongSourceFilterAllSelected() {
        return songSourceFilterAllSelected;
    }

    // ---- Search ----

    void search(String query, boolean includeServers, boolean includeQQMusic) {
        SearchRouter.search(this, query, includeServers, includeQQMusic);
    }

    void showSearchDialog() {
        ManagementDialogFactory.showSearchDialog(this);
    }

    boolean isSearchResultsView() {
        return searchResultsActive && librarySection == LibrarySection.SONGS
                && (currentSongViewContext == SongViewContext.ALL_SONGS || currentSongViewContext == SongViewContext.QQ_MUSIC);
    }

    boolean isSearchSongSelected(Song song) {
        return isSearchResultsView() && song != null && song.id != null && searchSelectedSongIds.contains(song.id);
    }

    private void toggleSearchSongSelection(int position) {
        if (position < 0 || position >= songs.size()) return;
        Song song = songs.get(position);
        if (song == null || song.id == null || song.id.isEmpty()) return;
        if (!searchSelectedSongIds.remove(song.id)) searchSelectedSongIds.add(song.id);
        notifySongRowChanged(position);
    }

    void clearSearchSongSelection() {
        searchSelectedSongIds.clear();
        if (isSearchResultsView()) refreshSongList();
    }

    boolean lastSearchIncludeQQMusic() {
        return prefs.getBoolean("lastSearchIncludeQQMusic", false);
    }

    boolean lastSearchIncludeServers() {
        return prefs.getBoolean("lastSearchIncludeServers", true);
    }

    void saveLastSearchSources(boolean includeServers, boolean includeQQMusic) {
        prefs.edit()
                .putBoolean("lastSearchIncludeServers", includeServers)
                .putBoolean("lastSearchIncludeQQMusic", includeQQMusic)
                .apply();
    }

    // ---- QQ Music ----

    QQMusicApiClient qqMusicClient() {
        QQMusicApiClient client = qqMusicApiClient;
        if (client == null) {
            client = new QQMusicApiClient(qqMusicBaseUrl(), qqMusicCookie());
            qqMusicApiClient = client;
        }
        return client;
    }

    @Override
    public String qqMusicCookie() {
        return prefs.getString("qqMusicCookie", "");
    }

    String qqMusicUin() {
        return prefs.getString("qqMusicUin", "");
    }

    /** "" until set; QQMusicApiClient then takes its default. */
    String qqMusicBaseUrl() {
        return prefs.getString("qqMusicBaseUrl", "");
    }

    /** Stores the settings, rebuilds the client and syncs the user's own playlists. */
    void saveQQMusicConfig(String baseUrl, String cookie, String uin) {
        prefs.edit()
                .putString("qqMusicBaseUrl", baseUrl)
                .putString("qqMusicCookie", cookie)
                .putString("qqMusicUin", uin)
                .apply();
        qqMusicApiClient = null;
        qqStreamUrls.clear();
        refreshQQUserPlaylists(true);
    }

    void showQQMusicApiDialog() {
        QQMusicDialogFactory.showQQMusicSettingsDialog(this);
    }

    void showQQHotPlaylists() {
        QQMusicLibraryNavigator.showHot(this);
    }

    void showQQCharts() {
        QQMusicLibraryNavigator.showCharts(this);
    }

    void showQQRadio() {
        QQMusicLibraryNavigator.showRadio(this);
    }

    void showQQPlaylistList(List<Playlist> list, String title, String source) {
        qqPlaylistListSource = source;
        qqPlaylistListTitle = title;
        showPlaylistRows(LibrarySection.QQ_PLAYLISTS, SongViewContext.QQ_MUSIC, list);
    }

    /**
     * QQ songs need a stream URL from QQ Music first; the URLs of the list's uncached QQ songs
     * are fetched together, then the list plays like any other.
     */
    void playQQMusicSongAt(int index) {
        if (index < 0 || index >= songs.size()) return;
        final Song selected = songs.get(index);
        final List<Song> pending = new ArrayList<>();
        for (Song song : songs) {
            if (QQMusicApiClient.isQQSong(song) && !songCacheManager.isSongCached(song)) pending.add(song);
        }
        final QQMusicApiClient client = qqMusicClient();
        setBusy(true, AppStrings.t(this, "loading") + " " + (selected.title == null ? "" : selected.title));
        runAsync(() -> {
            Map<String, String> urls = new HashMap<>();
            String error = "";
            try {
                if (!pending.isEmpty()) urls = client.streamUrls(pending);
            } catch (Exception e) {
                error = e.getMessage() == null ? "" : e.getMessage();
            }
            final Map<String, String> resolved = urls;
            final String failure = error;
            postMain(() -> {
                setBusy(false, "");
                qqStreamUrls.putAll(resolved);
                if (!songCacheManager.isSongCached(selected) && !qqStreamUrls.containsKey(selected.id)) {
                    toast(failure.isEmpty() ? AppStrings.t(this, "qq_playback_no_url")
                            : AppStrings.t(this, "qq_playback_failed") + ": " + failure);
                    return;
                }
                requestPlaySingleSong(selected);
            });
        });
    }

    void enterQQMusicSongsState() {
        cancelPlaylistRequests();
        librarySection = LibrarySection.SONGS;
        currentSongViewContext = SongViewContext.QQ_MUSIC;
        currentPlaylistId = "";
        currentPlaylistCachedOnly = false;
        currentLocalFolder = null;
        currentSongQuery = "";
        qqSongListTitle = AppStrings.t(this, "qq_music");
    }

    /**
     * Fetches the user's own QQ playlists into the store (they show in Playlists). announce puts
     * the outcome in the status line.
     */
    void refreshQQUserPlaylists(boolean announce) {
        final QQMusicApiClient client = qqMusicClient();
        if (!client.hasCookie()) return;
        final String uin = qqMusicUin();
        runAsync(() -> {
            try {
                List<Playlist> fetched = QQMusicLibraryNavigator.toPlaylists(client.userPlaylists(uin), "qquser:", QQMusicApiClient.PLAYLIST_SOURCE_USER);
                libraryStore.saveQQUserPlaylists(fetched);
                postMain(() -> {
                    if (librarySection == LibrarySection.PLAYLISTS) {
                        playlists.clear();
                        playlists.addAll(loadCachedPlaylistList());
                        refreshPlaylistList();
                    }
                    if (announce) statusText.setText(AppStrings.t(this, "qq_playlists_synced") + fetched.size());
                });
            } catch (Exception e) {
                AppLog.w("MiretorPlayer", "QQ user playlists failed", e);
                if (announce) postMain(() -> statusText.setText(AppStrings.t(this, "qq_playlists_failed")
                        + (e.getMessage() == null ? "" : ": " + e.getMessage())));
            }
        });
    }

    /** Key of a QQ playlist in the hidden set: its source and id. */
    String qqPlaylistKey(Playlist playlist) {
        return playlist.backendSource + "|" + playlist.id;
    }

    boolean isQQPlaylistSongView() {
        return librarySection == LibrarySection.SONGS && !isSearchResultsView()
                && currentSongViewContext == SongViewContext.QQ_MUSIC
                && currentPlaylistId != null && !currentPlaylistId.isEmpty();
    }

    /** QQ songs whose audio is in the cache: downloads are recorded in the unscoped song list. */
    List<Song> loadCachedQQMusicSongs() {
        List<Song> candidates = libraryStore.loadSongs();
        candidates.addAll(loadCachedSongList());
        List<Song> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Song song : candidates) {
            if (QQMusicApiClient.isQQSong(song) && songCacheManager.isSongCached(song) && seen.add(song.id)) out.add(song);
        }
        return out;
    }

    // ---- Discovery ----

    void showDiscovery() {
        LibraryPageNavigator.showDiscovery(this);
    }

    void loadDiscoveryData(List<Song> source) {
        discoveryManager.loadDiscoveryData(source);
    }

    List<Song> loadDiscoverySourceSongs() {
        return discoveryManager.loadDiscoverySourceSongs();
    }

    void refreshDiscoveryView() {
        DiscoveryViewRenderer.refresh(this);
    }

    void enterDiscoveryPageState() {
        resetLibraryViewState();
        librarySection = LibrarySection.DISCOVERY;
        currentSongViewContext = SongViewContext.DISCOVERY;
        backAction = this::showHome;
        clearLibraryList();
    }

    // ---- Local folders ----

    void showLocalMusic() {
        LibraryPageNavigator.showLocalMusic(this);
    }

    void showLocalFolderList(String status) {
        LocalFolderManager.showLocalFolderList(this, status);
    }

    /** Opens the system folder picker; onActivityResult adds and scans the chosen folder. */
    void importLocalFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMPORT_LOCAL_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT_LOCAL_FOLDER) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri treeUri = data.getData();
        // A tree granted as persistable is kept across restarts.
        if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        addLocalFolder(treeUri);
    }

    /** Stores the folder (once per uri), then scans it on the folder executor. */
    private void addLocalFolder(final Uri treeUri) {
        final String uri = treeUri.toString();
        localFolders = loadAllLocalFolders();
        LocalFolder folder = LocalFolderManager.getLocalFolder(this, uri);
        if (folder == null) {
            String name = DocumentFile.fromTreeUri(this, treeUri).getName();
            folder = new LocalFolder(uri, name == null || name.isEmpty() ? treeUri.getLastPathSegment() : name, true, 0);
            localFolders.add(folder);
            libraryStore.saveLocalFolders(localFolders);
        }
        if (librarySection == LibrarySection.LOCAL_FOLDERS) refreshLocalFolderList();
        final LocalFolder imported = folder;
        setBusy(true, AppStrings.t(this, "loading_folder_named") + imported.name);
        localFolderExecutor.execute(() -> {
            try {
                List<Song> scanned = LocalFolderManager.mergeLocalFolderSongs(uri, LocalMusicScanner.scan(this, treeUri));
                LocalFolderManager.applyLocalSort(this, scanned, imported.sortMode);
                libraryStore.saveLocalFolderSongs(uri, scanned);
                postMain(() -> {
                    LocalFolderManager.updateLocalFolderCount(this, uri, scanned.size());
                    setBusy(false, "");
                    if (librarySection == LibrarySection.LOCAL_FOLDERS) refreshLocalFolderList();
                    toast(AppStrings.t(this, "imported") + imported.name + " (" + scanned.size() + " " + AppStrings.t(this, "songs_unit") + ")");
                });
            } catch (Exception e) {
                postMain(() -> {
                    setBusy(false, "");
                    toast(AppStrings.t(this, "import_failed") + ": " + e.getMessage());
                });
            }
        });
    }

    void rescanLocalFolder(int index) {
        LocalFolderManager.rescanLocalFolder(this, index);
    }

    void rescanLocalFolder(int index, Runnable done) {
        LocalFolderManager.rescanLocalFolder(this, index, done);
    }

    void confirmDeleteLocalFolder(int index) {
        LocalFolderManager.confirmDeleteLocalFolder(this, index);
    }

    void applyLocalFolderSettings(LocalFolder original, String name, boolean fetchLyrics) {
        LocalFolderManager.applyLocalFolderSettings(this, original, name, fetchLyrics);
    }

    List<LocalFolder> loadAllLocalFolders() {
        return normalizeLocalFolders(libraryStore.loadLocalFolders());
    }

    /** Drops entries without a uri and repeats of a uri (the first one stays). */
    List<LocalFolder> normalizeLocalFolders(List<LocalFolder> folders) {
        List<LocalFolder> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (LocalFolder folder : folders) {
            if (folder == null || folder.uri == null || folder.uri.isEmpty()) continue;
            if (seen.add(folder.uri)) out.add(folder);
        }
        return out;
    }

    List<Song> mergeLocalFolderSongs(String folderUri, List<Song> scanned) {
        return LocalFolderManager.mergeLocalFolderSongs(folderUri, scanned);
    }

    boolean isLocalFolderSong(Song song) {
        return SongDisplayUtils.isLocalFolderSong(song);
    }

    void enterLocalMusicPageState() {
        resetLibraryViewState();
        librarySection = LibrarySection.LOCAL_FOLDERS;
        currentSongViewContext = SongViewContext.LOCAL_FOLDER;
        backAction = this::showHome;
    }

    void refreshLocalFolderList() {
        LocalFolderManager.refreshLocalFolderList(this);
    }

    LocalFolder currentLocalFolderValue() {
        return currentLocalFolder;
    }

    // ---- Playback, queue & sleep timer, lyrics, downloads / cache ----

    /** Key under which saveLyricsSettings keeps the lyrics text scale (read back by restorePlaybackState). */
    static final String PREF_LYRICS_TEXT_SCALE = "lyrics_text_scale";
    /** Consecutive player errors after which playback stops instead of skipping on. */
    private static final int MAX_ERROR_SKIPS = 3;

    private int errorSkipCount;
    private String lastUiSongId;
    private String lastCountedSongId;
    private String coverSongKey;

    {
        // Fires at the sleep timer deadline set by SleepTimerManager and stops playback.
        sleepTimerRunnable = () -> {
            sleepTimerDeadlineMs = 0L;
            if (player != null) {
                playbackRuntime.cancelFade();
                player.pause();
            }
            releasePlaybackLocks();
            SleepTimerManager.updateSleepTimerButton(this);
            updateTransportButtons();
            savePlaybackState();
            setStatusText(AppStrings.t(this, "sleep_timer_finished"));
            toast(AppStrings.t(this, "sleep_timer_finished"));
        };
        // Posted by the lyrics touch listener on ACTION_DOWN; once it fires, vertical drags move the
        // lyrics offset (LyricsOffsetManager reads the gesture start and base set here).
        lyricsLongPressRunnable = () -> {
            lyricsLongPressPending = false;
            lyricsOffsetGestureActive = true;
            lyricsOffsetGestureStartY = lyricsTouchDownY;
            lyricsOffsetGestureBaseMs = lyricsOffsetMs;
            lyricsOffsetLastTickMs = Long.MIN_VALUE;
            // The wheel goes on the side of the card that was touched.
            boolean rightSide = lyricsTouchTarget == null || lyricsTouchDownX >= lyricsTouchTarget.getWidth() / 2f;
            LyricsOffsetManager.showLyricsOffsetOverlay(this, rightSide, lyricsOffsetMs);
        };
    }

    // ---- Player listener ----

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateProgressUi();
            updateLyricsDisplay();
            if (player != null && player.isPlaying()) main.postDelayed(this, 200);
        }
    };

    private final Player.Listener playbackListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_READY) {
                playerPrepared = true;
                PlaybackSpeedManager.applyPlaybackSpeed(MainActivity.this);
            } else if (playbackState == Player.STATE_ENDED) {
                lastCountedSongId = null;
                releasePlaybackLocks();
                savePlaybackState();
            }
            updateTransportButtons();
            refreshPlaybackStatus();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                resetErrorSkipCount();
                countCurrentSongPlay();
                startProgressUpdates();
            } else {
                stopProgressUpdates();
                updateProgressUi();
            }
            savePlaybackState();
            updateTransportButtons();
            refreshPlaybackStatus();
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            if (mediaItem == null) return;
            int index = indexOfQueueSongId(mediaItem.mediaId);
            if (index < 0) return;
            if (index == currentIndex && currentSong != null && mediaItem.mediaId.equals(currentSong.id)) {
                // Repeat-one starting the song over is a new play; so is a skip the app made while
                // playing (no isPlaying change follows it).
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) PlayCountCoordinator.increment(MainActivity.this, currentSong);
                else if (player != null && player.isPlaying()) countCurrentSongPlay();
                return;
            }
            // The player moved on by itself (end of track, error skip): follow it.
            currentIndex = index;
            currentSong = playbackQueue.get(index);
            setPlaybackQueueAnchor(currentSong);
            restoredPlaybackPosition = 0;
            updateCurrentSongUi();
            refreshPlaybackStatus();
            updateTransportButtons();
            refreshSongList();
            refreshQueueDialog();
            if (player != null && player.isPlaying()) countCurrentSongPlay();
            if (!canPlaySong(currentSong)) {
                if (player != null) player.pause();
                setStatusText(AppStrings.t(MainActivity.this, "mobile_data_playback_blocked") + SongDisplayUtils.metadataTitle(currentSong));
            } else if (currentSong.sourceUri.isEmpty() && !cacheManager().isSongCached(currentSong)) {
                cacheSong(currentSong);
            }
            savePlaybackState();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            errorSkipCount++;
            String message = error == null ? null : error.getMessage();
            AppLog.e("MiretorPlayer", "onPlayerError count=" + errorSkipCount + " error=" + message);
            if (errorSkipCount >= Math.min(MAX_ERROR_SKIPS, Math.max(1, playbackQueue.size()))) {
                stopProgressUpdates();
                releasePlaybackLocks();
                updateTransportButtons();
                savePlaybackState();
                setStatusText(AppStrings.t(MainActivity.this, "playback_stopped_errors"));
                return;
            }
            setStatusText(AppStrings.t(MainActivity.this, "playback_error") + ": "
                    + (message == null ? AppStrings.t(MainActivity.this, "unknown_error") : message));
            // Once the listener call has returned, skip to the next queue item, unless the player
            // was not meant to play (e.g. the queue restored paused at start).
            main.post(() -> {
                if (player == null || !player.getPlayWhenReady()) return;
                playOffset(1);
                if (player != null && player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            });
        }
    };

    public Player.Listener playerListener() {
        return playbackListener;
    }

    /** Queue index of the song with this id, preferring the current index when it matches. */
    private int indexOfQueueSongId(String songId) {
        if (songId == null) return -1;
        if (currentIndex >= 0 && currentIndex < playbackQueue.size() && playbackQueue.get(currentIndex) != null
                && songId.equals(playbackQueue.get(currentIndex).id)) return currentIndex;
        for (int i = 0; i < playbackQueue.size(); i++) {
            Song song = playbackQueue.get(i);
            if (song != null && songId.equals(song.id)) return i;
        }
        return -1;
    }

    private void startProgressUpdates() {
        main.removeCallbacks(progressTicker);
        main.post(progressTicker);
    }

    private void stopProgressUpdates() {
        main.removeCallbacks(progressTicker);
    }

    private void countCurrentSongPlay() {
        if (currentSong == null || currentSong.id == null || currentSong.id.equals(lastCountedSongId)) return;
        lastCountedSongId = currentSong.id;
        PlayCountCoordinator.increment(this, currentSong);
    }

    /** Seek bars (max = duration in ms, as seekTo expects) and the time labels. */
    private void updateProgressUi() {
        long position = Math.max(0L, restoredPlaybackPosition);
        long duration = 0L;
        if (player != null && player.getMediaItemCount() > 0) {
            position = Math.max(0L, player.getCurrentPosition());
            duration = Math.max(0L, player.getDuration());
        }
        if (currentSong == null) position = 0L;
        if (duration > 0 && position > duration) position = duration;
        if (!userSeeking) {
            for (SeekBar bar : new SeekBar[]{seekBar, compactSeekBar}) {
                if (bar == null) continue;
                bar.setMax((int) Math.min(Integer.MAX_VALUE, duration));
                bar.setProgress((int) Math.min(Integer.MAX_VALUE, position));
            }
        }
        if (currentTimeText != null) currentTimeText.setText(formatPlaybackTime(position));
        if (compactCurrentTimeText != null) compactCurrentTimeText.setText(formatPlaybackTime(position));
        if (totalTimeText != null) totalTimeText.setText(formatPlaybackTime(duration));
        if (compactTotalTimeText != null) compactTotalTimeText.setText(formatPlaybackTime(duration));
    }

    private static String formatPlaybackTime(long ms) {
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // ---- Playback, queue & sleep timer ----

    void togglePlayback() {
        playbackController.togglePlayback();
    }

    void playOffset(int offset) {
        playbackController.playOffset(offset);
    }

    void cyclePlaybackMode() {
        playbackController.cyclePlaybackMode();
    }

    void startPlayer(int index, boolean shouldPlay) {
        playbackController.startPlayer(index, shouldPlay);
    }

    public void requestPlaySongAt(int index) {
        PlaybackPlanBuilder.requestPlaySongAt(this, index);
    }

    public void requestPlaySingleSong(Song song) {
        PlaybackPlanBuilder.requestPlaySingleSong(this, song, PlaybackPlanBuilder.indexOfSong(songs, song));
    }

    /** Plays queue item index, keeping the queue and its source as they are. */
    void playQueueItemAt(int index) {
        if (index < 0 || index >= playbackQueue.size()) return;
        Song song = playbackQueue.get(index);
        if (!checkCanPlay(song, () -> playQueueItemAt(index))) return;
        playbackController.playQueue(playbackQueue, playbackQueueSource, index, true);
        refreshQueueDialog();
    }

    /** Inserts song right after the current one; with nothing queued it simply plays it. */
    void playSongNext(Song song, int position) {
        if (song == null) return;
        String title = SongDisplayUtils.metadataTitle(song);
        if (playbackQueue.isEmpty() || currentSong == null || currentIndex < 0 || currentIndex >= playbackQueue.size()) {
            if (!checkCanPlay(song, () -> playSongNext(song, position))) return;
            playbackController.playSingleSong(song);
            setStatusText(AppStrings.t(this, "play_next_status") + title);
            return;
        }
        if (song.id != null && !song.id.equals(currentSong.id)) {
            // A copy already in the queue moves instead of appearing twice.
            for (int i = playbackQueue.size() - 1; i >= 0; i--) {
                Song queued = playbackQueue.get(i);
                if (i != currentIndex && queued != null && song.id.equals(queued.id)) {
                    playbackQueue.remove(i);
                    if (i < currentIndex) currentIndex--;
                }
            }
            playbackQueue.add(currentIndex + 1, song);
            if (!shuffleMode) {
                setPlaybackQueueSource(new ArrayList<>(playbackQueue));
            } else if (PlaybackPlanBuilder.indexOfSong(playbackQueueSource, song) < 0) {
                playbackQueueSource.add(song);
            }
            syncPlayerToQueue();
            savePlaybackState();
            QueueDialogFactory.refreshQueueDialog(this, false, true);
        }
        setStatusText(AppStrings.t(this, "play_next_status") + title);
    }

    void moveQueueItem(int from, int to) {
        int size = playbackQueue.size();
        if (from < 0 || from >= size || to < 0 || to >= size || from == to) return;
        if (from == currentIndex) {
            setStatusText(AppStrings.t(this, "current_song_cannot_move"));
            return;
        }
        Song moved = playbackQueue.remove(from);
        playbackQueue.add(to, moved);
        if (from < currentIndex && to >= currentIndex) currentIndex--;
        else if (from > currentIndex && to <= currentIndex) currentIndex++;
        if (!shuffleMode) setPlaybackQueueSource(new ArrayList<>(playbackQueue));
        syncPlayerToQueue();
        savePlaybackState();
        QueueDialogFactory.refreshQueueDialog(this, false, true);
        setStatusText(AppStrings.t(this, "queue_updated"));
    }

    void removeQueueItem(int index) {
        if (index < 0 || index >= playbackQueue.size()) return;
        if (index == currentIndex) {
            setStatusText(AppStrings.t(this, "current_song_cannot_remove"));
            return;
        }
        Song removed = playbackQueue.remove(index);
        if (index < currentIndex) currentIndex--;
        int sourceIndex = PlaybackPlanBuilder.indexOfSong(playbackQueueSource, removed);
        if (sourceIndex >= 0) playbackQueueSource.remove(sourceIndex);
        syncPlayerToQueue();
        savePlaybackState();
        QueueDialogFactory.refreshQueueDialog(this, false, true);
        setStatusText(AppStrings.t(this, "removed_from_queue") + SongDisplayUtils.metadataTitle(removed));
    }

    void clearQueue() {
        if (playbackQueue.isEmpty()) {
            setStatusText(AppStrings.t(this, "no_active_queue"));
            return;
        }
        showConfirmSheet(AppStrings.t(this, "clear_queue_title"), AppStrings.t(this, "clear_queue_message"),
                AppStrings.t(this, "clear"), () -> {
                    if (player != null) {
                        playbackRuntime.cancelFade();
                        player.stop();
                        player.clearMediaItems();
                    }
                    stopProgressUpdates();
                    releasePlaybackLocks();
                    playerPrepared = false;
                    playbackQueue.clear();
                    playbackQueueSource.clear();
                    currentIndex = -1;
                    currentSong = null;
                    setPlaybackQueueAnchor(null);
                    restoredPlaybackPosition = 0L;
                    updateCurrentSongUi();
                    refreshPlaybackStatus();
                    updateTransportButtons();
                    refreshSongList();
                    refreshQueueDialog();
                    savePlaybackState();
                    setStatusText(AppStrings.t(this, "queue_cleared"));
                });
    }

    /**
     * Reloads the player's media items from playbackQueue after an edit, keeping the current song
     * and its position. Does nothing while the player holds no items (the next start loads them).
     */
    private void syncPlayerToQueue() {
        if (player == null || player.getMediaItemCount() == 0) return;
        List<MediaItem> items = new ArrayList<>();
        int startMediaIndex = -1;
        for (int i = 0; i < playbackQueue.size(); i++) {
            try {
                MediaItem item = mediaItemForSong(playbackQueue.get(i));
                if (i == currentIndex) startMediaIndex = items.size();
                items.add(item);
            } catch (Exception error) {
                AppLog.d("MiretorPlayer", "syncPlayerToQueue: skipping unplayable item " + i + " error=" + error.getMessage());
            }
        }
        // Without the current song among the items the player would jump to another one.
        if (startMediaIndex < 0) return;
        boolean playing = player.isPlaying();
        player.setMediaItems(items, startMediaIndex, Math.max(0L, player.getCurrentPosition()));
        player.prepare();
        if (playing) player.play();
    }

    void handleQueueButton() {
        QueueDialogFactory.showQueue(this);
    }

    void refreshQueueDialog() {
        QueueDialogFactory.refreshQueueDialog(this);
    }

    void showQueueItemActions(int queueIndex) {
        PlaybackDialogFactory.showQueueItemActions(this, queueIndex);
    }

    void showQueueSortDialog(Dialog parent) {
        PlaybackDialogFactory.showQueueSortDialog(this, parent);
    }

    CharSequence buildQueueSubtitle() {
        int size = playbackQueue.size();
        String text = size + " " + AppStrings.t(this, "songs_unit");
        if (currentSong != null && currentIndex >= 0 && currentIndex < size) {
            text += " · " + (currentIndex + 1) + "/" + size + " · " + SongDisplayUtils.metadataTitle(currentSong);
        }
        return text;
    }

    List<Song> buildQueueSnapshot(List<Song> source, Song anchor, String anchorSongId, boolean shuffleEnabled) {
        return PlaybackQueueCoordinator.buildQueueSnapshot(source, anchor, anchorSongId, shuffleEnabled);
    }

    Song playbackQueueItem(int index) {
        return index >= 0 && index < playbackQueue.size() ? playbackQueue.get(index) : null;
    }

    int playbackQueueSize() {
        return playbackQueue.size();
    }

    int currentIndexValue() {
        return currentIndex;
    }

    Song currentSongValue() {
        return currentSong;
    }

    public void setPlaybackQueueSource(List<Song> source) {
        PlaybackQueueCoordinator.setPlaybackQueueSource(this, source);
    }

    public void setPlaybackQueueAnchor(Song song) {
        PlaybackQueueCoordinator.setPlaybackQueueAnchor(this, song);
    }

    public void rebuildPlaybackQueueForMode() {
        PlaybackQueueCoordinator.rebuildPlaybackQueueForMode(this);
    }

    /** The song the player already holds resumes where it is; any other song starts at 0. */
    public long resumePlaybackPositionFor(Song song) {
        if (song == null || song.id == null || player == null || player.getMediaItemCount() == 0) return 0L;
        MediaItem item = player.getCurrentMediaItem();
        return item != null && song.id.equals(item.mediaId) ? Math.max(0L, player.getCurrentPosition()) : 0L;
    }

    public void cacheSong(Song song) {
        BulkDownloadCoordinator.cacheInBackground(this, song);
    }

    public void acquirePlaybackLocks() {
        playbackRuntime.acquireLocks(this);
    }

    public void releasePlaybackLocks() {
        playbackRuntime.releaseLocks();
    }

    public void resetErrorSkipCount() {
        errorSkipCount = 0;
    }

    /**
     * Saves the queue, its source, index, position and playing flag; a local-folder song is also
     * saved in its folder's slot, which LocalFolderManager restores when the folder opens.
     */
    public void savePlaybackState() {
        long position = Math.max(0L, restoredPlaybackPosition);
        boolean playing = false;
        if (player != null && player.getMediaItemCount() > 0) {
            position = Math.max(0L, player.getCurrentPosition());
            playing = player.isPlaying();
        }
        // An empty source is read back as the queue (see PlaybackStateStore.load).
        playbackStateStore.save(playbackQueue, playbackQueueSource, currentIndex, position, playing);
        if (SongDisplayUtils.isLocalFolderSong(currentSong)) {
            playbackStateStore.saveLocalFolder(currentSong.localFolderUri, playbackQueue, playbackQueueSource, currentIndex, position, playing);
        }
    }

    /**
     * Called once at start, after the UI exists: restores the lyrics text scale and the last queue.
     * A player still running in the service is adopted as it is; otherwise the queue is loaded at
     * the saved position, paused, so that the play button resumes it.
     */
    void restorePlaybackState() {
        // onCreate has restored the speed, lyrics source, lyrics API profile and mobile-data box;
        // the lyrics text scale is kept by saveLyricsSettings.
        lyricsTextScale = prefs.getFloat(PREF_LYRICS_TEXT_SCALE, 1f);
        PlaybackSpeedManager.updatePlaybackSpeedButton(this);
        updateLyricsApiButton();
        updateLyricsSourceButton();
        updateCacheText();

        ExoPlayer existing = playbackRuntime.attachExistingPlayer(this, playerListener());
        if (existing != null) player = existing;
        PlaybackStateStore.Snapshot snapshot = playbackStateStore.load();
        if (snapshot != null) {
            boolean live = existing != null && existing.getMediaItemCount() > 0;
            playbackController.replaceQueue(snapshot.queue, snapshot.index, snapshot.position, snapshot.playing);
            setPlaybackQueueSource(snapshot.sourceQueue);
            if (live) {
                MediaItem item = existing.getCurrentMediaItem();
                int index = item == null ? -1 : indexOfQueueSongId(item.mediaId);
                if (index >= 0) {
                    currentIndex = index;
                    currentSong = playbackQueue.get(index);
                    setPlaybackQueueAnchor(currentSong);
                }
                restoredPlaybackPosition = 0L;
                playerPrepared = existing.getPlaybackState() != Player.STATE_IDLE;
                if (existing.isPlaying()) startProgressUpdates();
                else releasePlaybackLocks();
            } else {
                playbackController.startPlayer(currentIndex, false);
            }
        }
        PlaybackSpeedManager.applyPlaybackSpeed(this);
        updateCurrentSongUi();
        refreshPlaybackStatus();
        updateTransportButtons();
    }

    /** Local files, local-folder songs and cached songs always play; streams need login and network. */
    public boolean canPlaySong(Song song) {
        if (!song.sourceUri.isEmpty() || SongDisplayUtils.isLocalFolderSong(song)) return true;
        if (cacheManager().isSongCached(song)) return true;
        if (!QQMusicApiClient.isQQSong(song) && !loggedIn) return false;
        return canCacheSongNow();
    }

    /** Asks for login or mobile-data permission when song cannot play now; retry runs once allowed. */
    private boolean checkCanPlay(Song song, Runnable retry) {
        if (canPlaySong(song)) return true;
        if (!loggedIn && !QQMusicApiClient.isQQSong(song)) {
            toast(AppStrings.t(this, "login_first"));
            return false;
        }
        showMobileDataPermissionSheet(AppStrings.t(this, "mobile_data_access"),
                AppStrings.t(this, "mobile_data_playback_blocked") + SongDisplayUtils.metadataTitle(song),
                AppStrings.t(this, "allow_mobile_data"), retry);
        return false;
    }

    /**
     * The song's stream URL on its backend (the server profile it was tagged with, else the active
     * one). Failures are thrown as IllegalStateException, which the player start reports.
     */
    public String streamUrl(Song song) {
        if (!song.sourceUri.isEmpty()) return song.sourceUri;
        if (QQMusicApiClient.isQQSong(song)) {
            // playQQMusicSongAt resolves the list's URLs beforehand; others are asked for here.
            String url = qqStreamUrls.get(song.id);
            return url != null ? url : qqMusicClient().streamUrl(song);
        }
        MusicBackend backend;
        try {
            backend = backendForSong(song);
        } catch (Exception error) {
            throw new IllegalStateException(AppStrings.t(this, "stream_unavailable") + ": " + error.getMessage(), error);
        }
        if (backend == null) throw new IllegalStateException(AppStrings.t(this, "no_cached_file_for") + SongDisplayUtils.metadataTitle(song));
        return backend.streamUrl(song);
    }

    private MusicBackend backendForSong(Song song) throws Exception {
        if ("local".equals(song.backendSource)) return null;
        int colon = song.backendSource.indexOf(':');
        int index = colon > 0 ? indexOfServerProfile(song.backendSource.substring(colon + 1)) : -1;
        ServerProfile profile = index >= 0 ? serverProfiles.get(index) : findActiveServerProfile();
        if (profile == null) return null;
        return getOrCreateBackend(profile.serverBase, profile.username, profile.password, profile.backendType, profile.id);
    }

    MediaItem mediaItemForSong(Song song) {
        return playbackController.mediaItemForSong(song);
    }

    /** Title, artist, cover, favourite state and, when the song changed, its lyrics. */
    public void updateCurrentSongUi() {
        Song song = currentSong;
        String title = song == null ? AppStrings.t(this, "no_song_selected") : SongDisplayUtils.metadataTitle(song);
        String artist = song == null ? "" : SongDisplayUtils.metadataArtist(song);
        if (playerTitleText != null) playerTitleText.setText(title);
        if (compactTitleText != null) compactTitleText.setText(title);
        if (playerSubtitleText != null) playerSubtitleText.setText(artist);
        if (compactArtistText != null) compactArtistText.setText(artist);
        FavoriteManager.updateFavoriteButton(this);
        updateCurrentSongCover(song);
        String songId = song == null ? null : song.id;
        if (songId == null ? lastUiSongId != null : !songId.equals(lastUiSongId)) {
            lastUiSongId = songId;
            lyricEntries = new ArrayList<>();
            currentLyricsDocument = null;
            currentLyricIndex = -1;
            currentLyricWordIndex = -1;
            LyricsCoordinator.loadLyricsOffsetForSong(this, song);
            if (song == null) {
                LyricsDisplayRenderer.populateLyricsContainer(this, AppStrings.t(this, "lyrics_placeholder"));
            } else {
                LyricsDisplayRenderer.populateLyricsContainer(this, AppStrings.t(this, "fetching_lyrics"));
                loadLyricsForSong(song);
            }
        }
        updateLyricsStatusText();
        updateProgressUi();
    }

    private void updateCurrentSongCover(Song song) {
        String key = song == null ? "" : song.id + "|" + song.backendSource + "|" + song.coverArt;
        if (key.equals(coverSongKey)) return;
        coverSongKey = key;
        if (coverImage != null) coverImage.setImageResource(R.drawable.ic_feather_music);
        if (heroCoverImage != null) heroCoverImage.setImageResource(R.drawable.ic_feather_music);
        if (song == null || song.coverArt == null || song.coverArt.isEmpty()
                || QQMusicApiClient.isQQSong(song) || SongDisplayUtils.isLocalFolderSong(song)) return;
        loadCover("song_" + AppUtil.md5(song.backendSource + "|" + song.coverArt), () -> {
            MusicBackend backend = backendForSong(song);
            return backend == null ? "" : backend.coverUrl(song.coverArt);
        }, () -> key.equals(coverSongKey));
    }

    /**
     * Fetches a cover into cover_cache once, then shows it on both cover views if it is still
     * wanted when it arrives.
     */
    private void loadCover(String cacheKey, Callable<String> coverUrl,
            BooleanSupplier stillWanted) {
        runAsync(() -> {
            try {
                File file = songCacheManager.coverFile(cacheKey);
                if (!file.exists() || file.length() == 0) {
                    String url = coverUrl.call();
                    if (url == null || url.isEmpty()) return;
                    songCacheManager.downloadCover(cacheKey, url);
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) return;
                main.post(() -> {
                    if (!stillWanted.getAsBoolean()) return;
                    if (coverImage != null) coverImage.setImageBitmap(bitmap);
                    if (heroCoverImage != null) heroCoverImage.setImageBitmap(bitmap);
                });
            } catch (Exception error) {
                AppLog.d("MiretorPlayer", "cover load failed: " + error.getMessage());
            }
        });
    }

    /** Mini buttons through UiStateController; the compact bar's buttons follow the same state. */
    public void updateTransportButtons() {
        uiStateController.updateTransportButtons();
        boolean hasSong = currentSong != null;
        boolean playing = player != null && playerPrepared && player.isPlaying();
        if (compactPlayButton != null) {
            compactPlayButton.setImageResource(playing ? R.drawable.ic_feather_pause : R.drawable.ic_feather_play);
            compactPlayButton.setContentDescription(playing ? "Pause" : "Play");
            compactPlayButton.setEnabled(hasSong);
        }
        if (compactPrevButton != null) compactPrevButton.setEnabled(hasSong);
        if (compactNextButton != null) compactNextButton.setEnabled(hasSong);
        if (compactModeButton != null) {
            compactModeButton.setEnabled(hasSong);
            compactModeButton.setAlpha(shuffleMode || repeatOne ? 1.0f : 0.8f);
            compactModeButton.setImageResource(shuffleMode ? R.drawable.ic_feather_shuffle
                    : repeatOne ? R.drawable.ic_feather_repeat_one : R.drawable.ic_feather_repeat);
        }
    }

    /** Position and times, and the player page's Cache and format cells. Leaves statusText alone. */
    public void refreshPlaybackStatus() {
        updateProgressUi();
        updatePlayerCacheStatus();
        if (playerBitrateStatusText != null) {
            String suffix = currentSong == null || currentSong.suffix == null ? "" : currentSong.suffix.trim();
            playerBitrateStatusText.setText(suffix.isEmpty() ? "-" : suffix.toUpperCase(Locale.US));
        }
    }

    private void updatePlayerCacheStatus() {
        if (playerCacheStatusText == null) return;
        Song song = currentSong;
        String label;
        if (song == null) {
            label = "-";
        } else if (!song.sourceUri.isEmpty() || SongDisplayUtils.isLocalFolderSong(song)) {
            label = AppStrings.t(this, "local");
        } else if (cacheManager().isSongCached(song)) {
            label = AppStrings.t(this, "cached");
        } else {
            CacheProgress progress;
            synchronized (cacheProgress) {
                progress = song.id == null ? null : cacheProgress.get(song.id);
            }
            if (progress == null) label = "-";
            else if (progress.totalBytes > 0) label = Math.min(100L, progress.downloadedBytes * 100L / progress.totalBytes) + "%";
            else label = String.format(Locale.US, "%.1f MB", progress.downloadedBytes / 1024.0 / 1024.0);
        }
        playerCacheStatusText.setText(label);
    }

    void setPlaybackSpeed(float speed) {
        PlaybackSpeedManager.setPlaybackSpeed(this, speed);
    }

    float playbackSpeedValue() {
        return playbackSpeed;
    }

    void showPlaybackSettingsDialog() {
        PlaybackDialogFactory.showPlaybackSettingsDialog(this);
    }

    void setSleepTimerMinutes(int minutes) {
        SleepTimerManager.setSleepTimerMinutes(this, minutes);
    }

    long sleepTimerDeadlineMsValue() {
        return sleepTimerDeadlineMs;
    }

    /** "Off", or the minutes left rounded up, e.g. "30 min". */
    String sleepTimerLabel() {
        if (sleepTimerDeadlineMs <= 0L) return AppStrings.t(this, "off");
        long remainingMs = Math.max(0L, sleepTimerDeadlineMs - SystemClock.elapsedRealtime());
        return Math.max(1L, (remainingMs + 59_999L) / 60_000L) + AppStrings.t(this, "min_unit");
    }

    /** True while the time left is within a minute of the given choice. */
    boolean isSleepTimerNear(int minutes) {
        if (sleepTimerDeadlineMs <= 0L) return false;
        long remainingMs = sleepTimerDeadlineMs - SystemClock.elapsedRealtime();
        return Math.abs(remainingMs - minutes * 60_000L) < 60_000L;
    }

    // ---- Lyrics ----

    void loadLyricsForSong(Song song) {
        LyricsCoordinator.loadLyricsForSong(this, song);
    }

    void reloadLyricsForCurrentSong() {
        LyricsCoordinator.reloadLyricsForCurrentSong(this);
    }

    void applyFetchedLyricsResult(LyricsSearchResult result, LyricsApiProfile profile, String rawLyrics, List<LyricEntry> entries, boolean isWordByWord) {
        LyricsCoordinator.applyFetchedLyricsResult(this, result, profile, rawLyrics, entries, isWordByWord);
    }

    void showAdvancedLyricsSearch() {
        LyricsSearchDialogFactory.showAdvancedLyricsSearch(this);
    }

    void showLyricsSourceDialog() {
        LyricsCoordinator.showLyricsSourceDialog(this);
    }

    String lyricsSourceSelectionLabel() {
        return LyricsCoordinator.lyricsSourceSelectionLabel(this);
    }

    void updateLyricsSourceButton() {
        LyricsCoordinator.updateLyricsSourceButton(this);
    }

    void updateLyricsStatusText() {
        LyricsCoordinator.updateLyricsStatusText(this);
    }

    void updateLyricsDisplay() {
        LyricsDisplayRenderer.updateLyricsDisplay(this);
    }

    String lyricsTextScaleLabel() {
        return Math.round(lyricsTextScaleValue() * 100) + "%";
    }

    float lyricsTextScaleValue() {
        return lyricsTextScale;
    }

    /** Shows the offset wheel at the saved offset: dragging it previews, lifting saves, a tap outside cancels. */
    void showLyricsAdjustmentDialog() {
        LyricsOffsetManager.showLyricsOffsetOverlay(this, true, lyricsOffsetMs);
    }

    void buildLyricsAdjustmentOverlay() {
        LyricsOffsetManager.buildLyricsAdjustmentOverlay(this);
    }

    View.OnTouchListener createLyricsAdjustmentTouchListener() {
        return LyricsOffsetManager.createLyricsAdjustmentTouchListener(this);
    }

    void showLyricsApiDialog() {
        LyricsApiDialogFactory.showLyricsApiDialog(this);
    }

    void showLyricsApiProfileEditor(LyricsApiProfile profile) {
        LyricsApiDialogFactory.showLyricsApiProfileEditor(this, profile);
    }

    /** Makes profile the one lyrics are fetched from; null falls back to the built-in default. */
    void applyLyricsApiProfile(LyricsApiProfile profile) {
        if (profile != null) activeLyricsApiProfileId = profile.id;
        lyricsRepository.setActiveProfile(profile);
    }

    List<LyricsApiProfile> loadLyricsApiProfilesWithMigration() {
        return lyricsApiProfileManager.loadLyricsApiProfilesWithMigration();
    }

    LyricsApiProfile findActiveLyricsApiProfile() {
        return lyricsApiProfileManager.findActiveLyricsApiProfile();
    }

    LyricsApiProfile findLyricsApiProfileById(String id) {
        return lyricsApiProfileManager.profileAt(lyricsApiProfileManager.indexOfLyricsApiProfile(id));
    }

    String activeLyricsApiProfileLabel() {
        LyricsApiProfile profile = findActiveLyricsApiProfile();
        return profile == null ? LyricsSourceMode.API.label() : profile.name;
    }

    void updateLyricsApiButton() {
        LyricsCoordinator.updateLyricsApiButton(this);
    }

    /** Persists the lyrics settings: source mode, text scale and the chosen API profile. */
    void saveLyricsSettings() {
        prefs.edit()
                .putString("lyrics_source_mode", lyricsSourceMode.name())
                .putFloat(PREF_LYRICS_TEXT_SCALE, lyricsTextScale)
                .apply();
        if (activeLyricsApiProfileId != null && !activeLyricsApiProfileId.isEmpty()) {
            libraryStore.saveActiveLyricsApiProfileId(activeLyricsApiProfileId);
        }
    }

    // ---- Downloads / cache ----

    boolean isCacheManagerView() {
        return currentSongViewContext == SongViewContext.CACHED;
    }

    /** Caching and streaming are allowed on Wi-Fi (or any non-cellular network) or when mobile data is allowed. */
    boolean canCacheSongNow() {
        return libraryStore.loadAllowNonWifiCaching() || !isOnMobileData();
    }

    private boolean isOnMobileData() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    boolean isCacheableSong(Song song) {
        return BulkDownloadCoordinator.isCacheableSong(this, song);
    }

    void cacheSongToDisk(Song song, SongCacheManager.CancelToken cancelToken) throws Exception {
        BulkDownloadCoordinator.cacheSongToDisk(this, song, cancelToken);
    }

    void startPlaylistCache(Playlist playlist) {
        BulkDownloadCoordinator.startPlaylistCache(this, playlist);
    }

    void startSingleSongDownload(Song song) {
        BulkDownloadCoordinator.startSingleSongDownload(this, song);
    }

    void pauseAllDownloads() {
        downloadTaskRunner.pauseAllDownloads();
    }

    void resumeAllDownloads() {
        downloadTaskRunner.resumeAllDownloads();
    }

    void cancelAllDownloads() {
        downloadTaskRunner.cancelAllDownloads();
    }

    void persistDownloadTaskState() {
        downloadTaskRunner.persistDownloadTaskState();
    }

    void launchDownloadTaskWorker() {
        downloadTaskRunner.launchDownloadTaskWorker();
    }

    List<Song> loadSongsForPlaylistCache(Playlist playlist) {
        return downloadTaskRunner.loadSongsForPlaylistCache(playlist);
    }

    /** Every song the app knows that may have a cached file; the Cache Manager keeps the cached ones. */
    List<Song> loadAllCachedSongCandidates() {
        LinkedHashMap<String, Song> byId = new LinkedHashMap<>();
        List<Song> all = new ArrayList<>(libraryStore.loadSongs());
        all.addAll(loadCachedSongList());
        all.addAll(playbackQueue);
        all.addAll(playlistCacheTaskSongs);
        for (Song song : all) {
            if (song != null && song.id != null && !song.id.isEmpty() && !byId.containsKey(song.id)) byId.put(song.id, song);
        }
        return new ArrayList<>(byId.values());
    }

    void showCachedSongs() {
        CacheDownloadsPageNavigator.showCachedSongs(this);
    }

    void showDownloadsView() {
        CacheDownloadsPageNavigator.showDownloadsView(this);
    }

    void refreshDownloadsView() {
        CacheDownloadsPageNavigator.refreshDownloadsView(this);
    }

    /** Download progress shown in the Downloads bar, the Downloads sheet and the player's Cache cell. */
    void updateCacheActionButton() {
        CacheDownloadsPageNavigator.updateDownloadControlBar(this);
        DownloadDialogFactory.refreshDownloadTasksSheet(this);
        updatePlayerCacheStatus();
    }

    void updateCacheText() {
        if (cacheText == null) return;
        long bytes = cacheManager().musicCacheBytes();
        cacheText.setText(AppStrings.t(this, "cache") + ": " + String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0));
    }

    void confirmClearCache() {
        showConfirmSheet(AppStrings.t(this, "clear_cache_title"), AppStrings.t(this, "clear_cache_message"),
                AppStrings.t(this, "clear"), () -> CacheManagerActionController.clearAllCache(this));
    }

    void setAllowNonWifiCaching(boolean allow) {
        libraryStore.saveAllowNonWifiCaching(allow);
        if (allowNonWifiCachingBox != null && allowNonWifiCachingBox.isChecked() != allow) {
            allowNonWifiCachingBox.setChecked(allow);
        }
    }

    void requestMobileDataAccess(String message, Runnable onAllowed) {
        showMobileDataPermissionSheet(AppStrings.t(this, "mobile_data_access"), message, AppStrings.t(this, "allow_mobile_data"), onAllowed);
    }

    /** Confirming turns on "allow mobile data" and then runs onAllowed (the action that was blocked). */
    void showMobileDataPermissionSheet(String title, String message, String confirmLabel, Runnable onAllowed) {
        showConfirmSheet(title, message, confirmLabel, () -> {
            setAllowNonWifiCaching(true);
            if (onAllowed != null) onAllowed.run();
        });
    }

    void toggleCachedSongSelection(int position) {
        CacheManagerActionController.toggleCachedSongSelection(this, position);
    }

    void selectAllCachedSongs() {
        CacheManagerActionController.selectAllCachedSongs(this);
    }

    void clearCachedSongSelection() {
        CacheManagerActionController.clearCachedSongSelection(this);
    }

    void confirmDeleteSelectedCachedSongs() {
        CacheManagerActionController.confirmDeleteSelectedCachedSongs(this);
    }

}
