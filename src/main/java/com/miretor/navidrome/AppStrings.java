/*
 * Keeps the user's interface language (English or Chinese) in the app's private SharedPreferences
 * and turns string keys into display text for that language. A caller stores a choice with
 * saveLanguage, and every later lookup through t reads it back through language and then picks the
 * Chinese or the English table. Both reads and writes fold any value other than the Chinese code
 * into English, so the stored preference only ever holds one of the two codes defined here. A key
 * the Chinese table lacks falls back to English text, and a key neither table has comes back
 * unchanged.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static-only holder for the language preference and the two translation tables. Nothing in it is
 * cached between calls, so the preference is re-read on every lookup.
 */
final class AppStrings {
    /**
     * English code; also the default that language returns when nothing is stored or the stored
     * value is not the Chinese code.
     */
    static final String LANGUAGE_EN = "en";
    /**
     * Chinese code; the only value that makes isChinese true. Comparisons are exact and
     * case-sensitive, so "ZH" or "zh-CN" count as English.
     */
    static final String LANGUAGE_ZH = "zh";
    /**
     * Name of the private preferences file that holds the language choice. Reads and writes both
     * open this name, so changing it drops any stored choice and the app starts in English again.
     */
    private static final String PREFS = "navidrome";
    /**
     * Preference key for the language code inside the file above. Reads and writes must use the
     * same key, or saved choices are never seen.
     */
    private static final String KEY_LANGUAGE = "app_language";

    /**
     * Private and empty so the class cannot be instantiated; every member is used through the
     * class name.
     */
    private AppStrings() {
    }

    /**
     * Returns the stored language code, always one of the two constants, never null. With nothing
     * stored it returns the English code. Called by isChinese, and through it by every t lookup.
     */
    static String language(Context context) {
        // Opens the file through the application context, so the same preferences object is used
        // whatever Activity or Service context the caller passes in. Within one process,
        // getSharedPreferences with the same name returns the same cached instance, so repeated
        // lookups do not reload the file from disk.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default applies only when the key is absent. getString throws ClassCastException if
        // the key holds a non-String value, but saveLanguage only ever writes a String here.
        String value = prefs.getString(KEY_LANGUAGE, LANGUAGE_EN);
        // Normalizes whatever was read. Example: a stored "zh" returns "zh"; a stored "fr", "" or
        // "ZH" returns "en". Callers can therefore compare the result against the constants
        // without handling other codes.
        return LANGUAGE_ZH.equals(value) ? LANGUAGE_ZH : LANGUAGE_EN;
    }

    /**
     * True only when the normalized stored code is the Chinese one. Each call reads the preference
     * again, so a change saved by saveLanguage takes effect on the very next call in the same
     * process.
     */
    static boolean isChinese(Context context) {
        return LANGUAGE_ZH.equals(language(context));
    }

    /**
     * Stores the chosen language, normalized the same way language normalizes on read, so the two
     * stay consistent.
     */
    static void saveLanguage(Context context, String language) {
        // Null or any unknown code is saved as English: LANGUAGE_ZH.equals(null) is false, so a
        // null argument stores "en" and throws nothing.
        String value = LANGUAGE_ZH.equals(language) ? LANGUAGE_ZH : LANGUAGE_EN;
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so isChinese and t see the new choice immediately, while a crash before the background
        // write ends can lose it.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, value)
                .apply();
    }

    /**
     * Main lookup used for display text. It picks the table from the stored language at call time,
     * so text built earlier keeps its old language until it is looked up again. The key must not
     * be null: both tables switch on the key string, and a switch on a null String throws
     * NullPointerException.
     */
    static String t(Context context, String key) {
        // Chinese mode goes through zh, which itself falls back to en; English mode never consults
        // the Chinese table.
        return isChinese(context) ? zh(key) : en(key);
    }

    /**
     * English table and final fallback for both languages. An unknown key returns the key itself,
     * so a missing entry shows up on screen as the raw key text rather than an empty string or an
     * exception.
     */
    private static String en(String key) {
        // A String switch compares the key with equals after hashing, so matching is exact and
        // case-sensitive: "About" or " about" hits the default. Each label may appear only once
        // per switch; adding a duplicate key is a compile error, so search before adding.
        switch (key) {
            // Cases are roughly alphabetical but not strictly; order has no effect on the result,
            // since every case returns directly and none falls through.
            case "about": return "About";
            case "add": return "Add";
            case "add_current_song": return "Add current song";
            // Two different keys return the same text here and in the Chinese table; they are
            // separate entries, so changing one leaves the other untouched.
            case "add_favorite": return "Add to favorites";
            case "add_playlist": return "Add to playlist";
            case "add_to_favorites": return "Add to favorites";
            case "add_to_playlist": return "Add to playlist";
            // Capitalized "Playlists" in these keys differs from the lowercase "playlist" wording
            // elsewhere; the Chinese entries for these keys also keep the word in Latin letters,
            // so it reads the same in both languages.
            case "add_to_playlists": return "Add to Playlists";
            case "added_to_playlists": return "Added to Playlists";
            // The leading "+ " is part of the returned text itself, in both tables.
            case "add_server": return "+ Add Server";
            case "add_selected_songs": return "Add selected songs";
            case "albums": return "Albums";
            case "allow_mobile_data": return "Allow mobile data for playback and downloads";
            case "already_downloaded": return "Already downloaded";
            case "albums_unavailable": return "Albums unavailable offline";
            case "all_tracks": return "All tracks";
            // Values ending in a space, like this one, leave a gap before whatever text is
            // appended to them; removing the space joins the two words together.
            case "added_songs_prefix": return "Added ";
            case "add_server_title": return "Add server";
            case "add_lyrics_api": return "Add lyrics API";
            case "apply": return "Apply";
            case "artist": return "Artist";
            case "artists": return "Artists";
            case "artists_top": return "Artists & top";
            case "auto": return "Auto";
            case "back": return "Back";
            case "base_url": return "Base URL";
            case "base_url_required": return "Base URL is required";
            case "browse": return "Browse";
            case "browse_albums": return "Browse albums";
            case "by_play_count": return "By play count";
            case "cache": return "Cache";
            case "cache_manager": return "Cache Manager";
            case "cache_failed": return "Cache failed";
            case "cached": return "Cached";
            case "cache_manager_title": return "Cache Manager";
            case "caching_blocked_mobile": return "Caching blocked on mobile data";
            case "cancel": return "Cancel";
            // The language names are each written in their own language and are identical in both
            // tables, so a language picker shows the same two labels whichever language is active.
            case "chinese": return "中文";
            case "check_updates": return "Check for Updates";
            case "checking_updates": return "Checking for updates...";
            case "clear": return "Clear";
            case "clear_all": return "Clear all";
            case "clear_cache": return "Clear Cache";
            case "clear_cache_message": return "Delete all cached music files?";
            case "clear_cache_title": return "Clear cache";
            case "clear_queue_message": return "Remove all songs from the queue?";
            case "clear_queue_title": return "Clear queue";
            // English values that introduce a name or count end with ": "; the matching Chinese
            // values end with a full-width colon and no space.
            case "cleared_cached_files": return "Cleared cached files: ";
            case "close": return "Close";
            case "close_pangthunder": return "Close PangThunder?";
            case "create": return "Create";
            case "create_local_playlist": return "Create local playlist";
            case "create_local_playlist_summary": return "Create a local playlist you can manage on-device.";
            case "create_new_local_playlist": return "Create new local playlist";
            case "create_playlist": return "Create playlist";
            case "created_playlist": return "Created playlist: ";
            case "current_folder": return "current folder";
            case "current_playlist": return "current playlist";
            case "current_song": return "Current song";
            case "current_song_cannot_move": return "Current song cannot be moved in queue";
            case "current_song_cannot_remove": return "Current song cannot be removed from queue";
            case "default": return "Default";
            case "delete": return "Delete";
            case "delete_cache": return "Delete cache";
            // Prefix and suffix pair with the count left out. If a caller puts a number between
            // them, for example 3, English reads "Delete cache for 3 selected song(s)?". The space
            // at the end of the prefix and the start of the suffix supply the gaps around the
            // number.
            case "delete_cache_selected_message_prefix": return "Delete cache for ";
            case "delete_cache_selected_message_suffix": return " selected song(s)?";
            case "deleted_cache": return "Deleted cache: ";
            case "deleted_folder_entry": return "Deleted folder entry: ";
            case "deleted_playlist_status": return "Deleted playlist";
            case "delete_failed": return "Delete failed: ";
            case "delete_folder": return "Delete folder";
            case "delete_folder_message": return "Remove this folder from the app? The files on disk will stay untouched.";
            case "delete_playlist": return "Delete playlist";
            // Another pair: the prefix ends and the suffix begins with a double quote, so a name
            // placed between them appears quoted, for example "Delete "Road trip" and remove its
            // songs?".
            case "delete_playlist_message_prefix": return "Delete \"";
            case "delete_playlist_message_suffix": return "\" and remove its songs?";
            case "delete_server": return "Delete server";
            case "disconnected": return "Disconnected: ";
            case "discovery": return "Discovery";
            case "discovery_subtitle": return "Artists, recent listens, and top played tracks";
            case "dynamic_songs": return "dynamic songs";
            case "done": return "Done";
            // Ends with a space and carries no count itself; any number and trailing text come
            // from whatever follows it.
            case "download_cancelled_after": return "Download task cancelled after ";
            case "download_all_songs": return "Download all songs";
            case "download_failed": return "Download failed";
            case "download_playlist": return "Download this playlist";
            case "download_song": return "Download song";
            case "download_task_cancelled": return "Download task cancelled";
            case "download_task_already_running": return "Download task already running";
            case "download_update": return "Download Update";
            case "downloaded": return "Downloaded";
            case "downloaded_count": return "Downloaded ";
            case "downloading": return "Downloading";
            case "downloading_song": return "Downloading song: ";
            case "downloads": return "Downloads";
            case "downloads_paused": return "Downloads paused";
            case "downloads_paused_at": return "Downloads paused at ";
            case "downloads_waiting_mobile": return "Downloads waiting for mobile data permission";
            case "edit": return "Edit";
            case "edit_lyrics_api": return "Edit lyrics API";
            case "edit_server_title": return "Edit server";
            // Lowercase, unlike most labels, so it reads as a word inside a sentence rather than a
            // title.
            case "empty": return "empty";
            case "enter_title_artist": return "Enter a title or artist to search";
            case "exit": return "Exit";
            case "exit_app": return "Exit app";
            case "failed": return "Failed";
            // Starts with a space so it can follow a number directly, for example "2" followed by
            // this gives "2 failed".
            case "failed_count_suffix": return " failed";
            case "failed_load_folder": return "Failed to load folder: ";
            case "failed_prefix": return "Failed: ";
            case "favourite": return "Favourite";
            case "favorites": return "Favorites";
            case "fetch_lyrics_failed": return "Failed to fetch lyrics";
            case "fetch_lyrics_network": return "Fetch lyrics from network";
            case "fetching_lyrics": return "Fetching lyrics...";
            case "filter_sources": return "Filter song sources";
            // Spaces on both sides so it can sit between two words; "to" below is built the same
            // way in both tables.
            case "from": return " from ";
            case "folder_name": return "Folder name";
            case "folder_settings": return "Folder settings";
            case "folder_updated": return "Folder updated";
            // The unit labels are lowercase and carry no leading space in English, so any gap
            // between a number and the unit must be supplied elsewhere.
            case "folders_unit": return "folder(s)";
            case "found": return "Found";
            case "hero_subtitle": return "Browse your library, local folders, and discovery.";
            case "history": return "History";
            case "hot_playlists": return "Hot playlists";
            case "local": return "Local";
            case "library": return "Library";
            case "local_folder": return "Local Folder";
            case "local_folders": return "local folders";
            case "local_music": return "Local Music";
            case "local_playlist": return "Local playlist";
            case "language": return "Language";
            // Written in Latin letters in both tables, matching "chinese", which stays in Chinese
            // characters in both.
            case "english": return "English";
            case "language_summary": return "Switch the app interface language.";
            case "language_changed": return "Language changed";
            case "larger": return "Larger";
            case "largest": return "Largest";
            case "later": return "Later";
            case "latest_version": return "You're running the latest version";
            case "import_folder": return "Import folder";
            case "import_failed": return "Import failed";
            case "import_local_folder": return "Import local folder";
            case "import_local_folder_status": return "Import a local folder";
            case "imported": return "Imported ";
            case "invalid_update_response": return "Invalid response from update server";
            case "logged_out": return "Logged out";
            case "login_failed": return "Login failed";
            case "login_first": return "Login first";
            case "login_ok": return "Login OK";
            case "loading": return "Loading";
            case "loading_album": return "Loading album: ";
            case "loading_albums": return "Loading albums...";
            case "loading_discovery": return "Loading discovery...";
            case "loading_folder": return "Loading Folder";
            case "loading_folder_named": return "Loading folder: ";
            case "loading_history": return "Loading history...";
            case "loading_local_music": return "Loading Local Music";
            case "loading_playlist": return "Loading Playlist";
            case "loading_playlists": return "Loading Playlists";
            case "loading_qq_playlist": return "Loading QQ playlist...";
            case "lyrics": return "Lyrics";
            case "lyrics_apis": return "Lyrics APIs";
            case "lyrics_api": return "Lyrics API";
            case "lyrics_applied": return "Lyrics applied: ";
            case "lyrics_off": return "lyrics off";
            case "lyrics_offset": return "Lyrics offset";
            case "lyrics_on": return "lyrics on";
            case "lyrics_placeholder": return "Lyrics will appear here.";
            case "lyrics_prefix": return "Lyrics: ";
            case "lyrics_size": return "Lyrics size";
            case "lyrics_source": return "Lyrics source";
            case "manage_servers": return "Manage Servers";
            // Leading space so it follows a number directly, for example "30" plus this reads "30
            // min"; the short form below has no space.
            case "min_unit": return " min";
            case "minute_short": return "m";
            case "mobile_data_access": return "Mobile data access";
            case "mobile_data_download_message": return "This download requires mobile data. Allow mobile data for playback and downloads?";
            case "mobile_data_playback_blocked": return "Mobile data playback blocked: ";
            case "more": return "More";
            case "more_actions": return "More actions";
            case "move_down": return "Move down";
            case "move_up": return "Move up";
            case "new_version": return "New Version Available";
            case "next": return "Next";
            case "no_active_downloads": return "No active downloads";
            case "no_artist_available": return "No artist available";
            case "no_cached_file_for": return "No cached file for: ";
            case "no_cached_or_local_songs": return "No cached or local songs";
            case "no_items": return "No items available";
            case "no_downloadable_songs_in": return "No downloadable songs in ";
            case "no_local_playlists": return "No local playlists yet";
            case "no_active_queue": return "No active queue";
            case "no_lyrics_found": return "No lyrics found.";
            case "no_lyrics_result": return "No lyrics found for this result";
            case "none": return "None";
            case "no_releases": return "No Releases";
            case "no_releases_message": return "No releases have been published yet.";
            case "no_results": return "No results found";
            case "no_saved_song_list": return "No saved song list";
            case "no_song_selected": return "No song selected";
            case "no_songs_found_for": return "No songs found for ";
            case "no_songs_to_download": return "No songs to download";
            case "no_songs_selected": return "No songs selected";
            case "ok": return "OK";
            case "off": return "Off";
            case "offline": return "Offline";
            case "offline_albums": return "Offline albums";
            case "offline_qq_playlist": return "Offline QQ playlist";
            case "open_download_failed": return "Could not open download link";
            case "open_playlist": return "Open playlist";
            case "password": return "Password";
            case "paused": return "Paused";
            case "pause": return "Pause";
            case "pausing_downloads": return "Pausing downloads...";
            case "pending": return "Pending";
            case "personal_stations": return "Personal stations";
            case "playlist": return "Playlist";
            case "playlists": return "Playlists";
            case "playlists_unit": return "playlist(s)";
            case "playlist_already_saved": return "Playlist already saved";
            case "playlist_name": return "Playlist name";
            case "playlist_name_required": return "Playlist name is required";
            case "playlist_not_found": return "Playlist not found";
            case "player": return "Player";
            // Lowercase with no leading space, like the unit labels above.
            case "plays": return "plays";
            case "play_next": return "Play next";
            case "play_next_status": return "Play next: ";
            case "play_now": return "Play now";
            case "play_pause": return "Play or pause";
            case "playback": return "Playback";
            case "playback_error": return "Playback error";
            case "playback_settings": return "Playback settings";
            case "playback_settings_unavailable": return "Playback settings unavailable";
            case "playback_speed": return "Playback speed";
            case "playback_stopped_errors": return "Playback stopped due to errors";
            case "preparing": return "Preparing...";
            case "press_back_desktop": return "Press back again to return to desktop";
            case "previous": return "Previous";
            case "profile_name": return "Profile name";
            case "pull_to_refresh": return "Pull to refresh";
            case "qq_music": return "QQ Music";
            case "qq_charts": return "QQ Charts";
            case "qq_chart": return "QQ Chart";
            case "qq_cookie_required": return "QQ Music cookie is required";
            case "qq_hot": return "QQ Hot";
            case "qq_music_search_failed": return "QQ Music search failed";
            case "qq_music_config": return "QQ Music settings";
            case "qq_music_cookie_only": return "Cookie set, no QQ number set.";
            // Long explanatory text lives in the table like any short label; t returns it whole,
            // with no wrapping or splitting.
            case "qq_music_unset": return "Not set. QQ Music search, playlists, online playback and personal playlist sync need a QQ number and a cookie.";
            case "qq_playback_failed": return "QQ Music playback failed";
            case "qq_playback_no_url": return "QQ Music playback failed: no playable URL";
            case "qq_playlist": return "QQ playlist";
            case "qq_playlist_failed": return "QQ playlist failed";
            case "qq_playlists_failed": return "QQ Music playlists failed";
            case "qq_playlists_synced": return "QQ Music playlists synced: ";
            case "qq_radio": return "QQ Radio";
            case "qq_radio_added": return "QQ Radio added ";
            case "qq_radio_refresh_failed": return "QQ Radio refresh failed";
            case "qq_search_prefix": return "QQ Search: ";
            case "queue": return "Queue";
            case "queue_cleared": return "Queue cleared";
            case "queue_item": return "Queue item";
            case "queue_updated": return "Queue updated";
            case "recent": return "Recent";
            case "recently_played": return "Recently Played";
            case "release_to_refresh": return "Release to refresh";
            case "reload_lyrics": return "Reload lyrics";
            case "reloading_lyrics": return "Reloading lyrics...";
            case "remove_favorite": return "Remove from favorites";
            // Not the same as the remove_favorite text just above, although the Chinese table
            // gives both keys the same wording.
            case "remove_from_favorites": return "Remove favorite";
            case "remove_from_playlists": return "Remove from Playlists";
            case "remove_playlist": return "Remove from playlist";
            case "remove_queue": return "Remove from queue";
            case "removed_from_playlists": return "Removed from Playlists";
            case "removed_from_queue": return "Removed from queue: ";
            case "rename_playlist": return "Rename playlist";
            case "renamed_playlist": return "Renamed playlist: ";
            case "repeat": return "Repeat";
            case "rescan": return "Rescan";
            case "rescanned": return "Rescanned ";
            case "rescanning_folder": return "Rescanning folder: ";
            case "restoring_download_task": return "Restoring download task: ";
            case "resume": return "Resume";
            case "resuming_downloads": return "Resuming downloads...";
            // No leading space, like the other count units.
            case "result_count": return "result(s)";
            case "retry": return "Retry";
            case "save": return "Save";
            case "scanning_playlist": return "Scanning playlist: ";
            case "search": return "Search";
            case "search_failed": return "Search failed";
            case "search_hint": return "Search songs, albums, or artists";
            case "search_library": return "Search library";
            case "search_lyrics": return "Search lyrics";
            case "search_lyrics_hint": return "Enter search terms to find alternative lyrics";
            case "search_prefix": return "Search: ";
            case "searching": return "Searching...";
            case "select": return "Select";
            case "select_all": return "Select all";
            case "select_search_source": return "Select at least one search source";
            case "select_songs_first": return "Select songs first";
            case "selected": return "Selected";
            case "server_ok": return "Server OK: ";
            case "server_playlist": return "Server playlist";
            case "server_prefix": return "Server: ";
            case "server_required": return "Server and username are required";
            case "server_test_failed": return "Server test failed";
            case "server_url": return "Server URL";
            case "server_username_password_required": return "Server, username and password are required";
            case "saved_server": return "Saved server: ";
            case "servers": return "Servers";
            case "song": return "Song";
            case "song_actions": return "Song actions";
            case "song_actions_unavailable": return "Song actions unavailable";
            case "song_source": return "Song source";
            case "songs": return "Songs";
            case "songs_unit": return "song(s)";
            case "smaller": return "Smaller";
            case "slightly_larger": return "Slightly larger";
            case "slightly_smaller": return "Slightly smaller";
            case "title": return "Title";
            case "to": return " to ";
            case "top_played": return "Top played";
            case "type_search_keyword": return "Type a search keyword";
            case "rescan_failed": return "Rescan failed";
            case "swipe_pages": return "Swipe left or right to switch pages";
            case "skip": return "Skip";
            case "skipped": return "Skipped";
            case "sources": return "Sources";
            // Sort labels are separate keys from similar ones elsewhere; sort_artist and artist
            // return the same English text but can be changed independently.
            case "sort_song_name": return "Song Name";
            case "sort_play_count": return "Play Count";
            case "sort_added_time": return "Added Time";
            case "sort_file_name": return "File Name";
            case "sort_artist": return "Artist";
            case "sort_by": return "Sort by";
            case "sort_random": return "Random";
            case "sort_queue": return "Sort queue";
            case "sleep_prefix": return "Sleep: ";
            case "sleep_timer": return "Sleep timer";
            case "sleep_timer_label": return "Sleep timer";
            case "sleep_timer_finished": return "Sleep timer finished";
            case "sleep_timer_off": return "Sleep timer off";
            case "sleep_timer_set": return "Sleep timer set: ";
            case "all": return "All";
            case "albums_unit": return "album(s)";
            case "unknown_album": return "Unknown album";
            case "unknown_artist": return "Unknown artist";
            case "unknown_error": return "unknown error";
            case "unknown_item": return "Unknown item";
            case "unavailable": return "unavailable";
            case "untitled_playlist": return "Untitled playlist";
            case "up_to_date": return "Up to Date";
            // The text does not follow the key name: update_now returns just "Update".
            case "update_now": return "Update";
            case "update_to_version": return "Update to version";
            case "update_failed": return "Update Check Failed";
            case "username": return "Username";
            case "version": return "Version";
            case "whats_new": return "What's new:";
            case "system": return "System";
            case "storage": return "Storage";
            case "stream_unavailable": return "stream unavailable";
            case "starting_download": return "Starting download: ";
            case "starting_download_short": return "Starting download...";
            case "stopping_downloads": return "Stopping downloads...";
            case "test": return "Test";
            case "toggle_favorite": return "Toggle favorite";
            case "local_prefix": return "Local: ";
            case "ignore_this_update": return "Do not show this version again";
            case "browse_lists": return "Browse lists";
            // Returning the key keeps t from ever yielding null for a non-null key, and it is also
            // where the Chinese table lands for keys it does not define.
            default: return key;
        }
    }

    /**
     * Chinese table. It defines the same keys as en in this listing; any key added only to en
     * still works in Chinese mode but shows English text through the default below.
     */
    private static String zh(String key) {
        // Same rules as the English switch: exact, case-sensitive matching, a null key throws
        // NullPointerException, and each label may appear only once.
        switch (key) {
            case "about": return "关于";
            case "add": return "添加";
            case "add_current_song": return "添加当前歌曲";
            case "add_favorite": return "添加收藏";
            case "add_playlist": return "添加到歌单";
            case "add_to_favorites": return "添加收藏";
            case "add_to_playlist": return "添加到歌单";
            case "add_to_playlists": return "添加到 Playlists";
            case "added_to_playlists": return "已添加到 Playlists";
            case "add_server": return "+ 添加服务器";
            case "add_selected_songs": return "添加选中歌曲";
            case "albums": return "专辑";
            case "allow_mobile_data": return "允许使用移动数据播放和下载";
            case "already_downloaded": return "已经下载";
            case "albums_unavailable": return "专辑离线不可用";
            case "all_tracks": return "全部歌曲";
            // Keeps the trailing space of the English prefix, so text appended after it is
            // separated in both languages.
            case "added_songs_prefix": return "已添加 ";
            case "add_server_title": return "添加服务器";
            case "add_lyrics_api": return "添加歌词 API";
            case "apply": return "应用";
            // Singular and plural keys share one Chinese text here, as do songs and playlists
            // further down, while English keeps them apart.
            case "artist": return "歌手";
            case "artists": return "歌手";
            case "artists_top": return "歌手与排行";
            case "auto": return "自动";
            case "back": return "返回";
            case "base_url": return "基础 URL";
            case "base_url_required": return "需要填写基础 URL";
            case "browse": return "浏览";
            case "browse_albums": return "浏览专辑";
            case "by_play_count": return "按播放量";
            case "cache": return "缓存";
            case "cache_manager": return "缓存管理";
            case "cache_failed": return "缓存失败";
            case "cached": return "已缓存";
            case "cache_manager_title": return "缓存管理";
            case "caching_blocked_mobile": return "移动数据下已阻止缓存";
            case "cancel": return "取消";
            case "chinese": return "中文";
            case "check_updates": return "检查更新";
            case "checking_updates": return "正在检查更新...";
            case "clear": return "清除";
            case "clear_all": return "全部清除";
            case "clear_cache": return "清空缓存";
            case "clear_cache_message": return "删除所有已缓存的音乐文件？";
            case "clear_cache_title": return "清空缓存";
            case "clear_queue_message": return "从队列中移除所有歌曲？";
            case "clear_queue_title": return "清空队列";
            // Full-width colon with no trailing space, unlike the English ": ", so text appended
            // after it follows the colon directly.
            case "cleared_cached_files": return "已清理缓存文件：";
            case "close": return "关闭";
            case "close_pangthunder": return "关闭 PangThunder？";
            case "create": return "创建";
            case "create_local_playlist": return "创建本地歌单";
            case "create_local_playlist_summary": return "创建一个只保存在本机的歌单。";
            case "create_new_local_playlist": return "新建本地歌单";
            case "create_playlist": return "创建歌单";
            case "created_playlist": return "已创建歌单：";
            case "current_folder": return "当前文件夹";
            case "current_playlist": return "当前歌单";
            case "current_song": return "当前歌曲";
            case "current_song_cannot_move": return "当前歌曲不能在队列中移动";
            case "current_song_cannot_remove": return "当前歌曲不能从队列移除";
            case "default": return "默认";
            case "delete": return "删除";
            case "delete_cache": return "删除缓存";
            // The Chinese prefix and suffix keep the same spaces at their joining ends as the
            // English pair, so a number put between them is spaced the same way in both languages.
            case "delete_cache_selected_message_prefix": return "删除 ";
            case "delete_cache_selected_message_suffix": return " 首选中歌曲的缓存？";
            case "deleted_cache": return "已删除缓存：";
            case "deleted_folder_entry": return "已删除文件夹条目：";
            case "deleted_playlist_status": return "已删除歌单";
            case "delete_failed": return "删除失败：";
            case "delete_folder": return "删除文件夹";
            case "delete_folder_message": return "从应用中移除此文件夹？磁盘上的文件不会被删除。";
            case "delete_playlist": return "删除歌单";
            // Uses the same straight double quote as the English pair, so a name placed between
            // prefix and suffix appears quoted in both languages.
            case "delete_playlist_message_prefix": return "删除 \"";
            case "delete_playlist_message_suffix": return "\" 并移除其中歌曲？";
            case "delete_server": return "删除服务器";
            case "disconnected": return "已断开：";
            case "discovery": return "发现";
            case "discovery_subtitle": return "歌手、最近播放和播放排行";
            case "dynamic_songs": return "动态歌曲";
            case "done": return "完成";
            // Ends with a space like the English value, so a count appended after it stays
            // separated in both languages.
            case "download_cancelled_after": return "下载任务已取消，已处理 ";
            case "download_all_songs": return "下载全部歌曲";
            case "download_failed": return "下载失败";
            case "download_playlist": return "下载此歌单";
            case "download_song": return "下载歌曲";
            case "download_task_cancelled": return "下载任务已取消";
            case "download_task_already_running": return "已有下载任务正在运行";
            case "download_update": return "下载更新";
            case "downloaded": return "已下载";
            case "downloaded_count": return "已下载 ";
            case "downloading": return "正在下载";
            case "downloading_song": return "正在下载歌曲：";
            case "downloads": return "下载";
            case "downloads_paused": return "下载已暂停";
            case "downloads_paused_at": return "下载已暂停于 ";
            case "downloads_waiting_mobile": return "下载正在等待移动数据权限";
            case "edit": return "编辑";
            case "edit_lyrics_api": return "编辑歌词 API";
            case "edit_server_title": return "编辑服务器";
            case "empty": return "空";
            case "enter_title_artist": return "请输入标题或歌手进行搜索";
            case "exit": return "退出";
            case "exit_app": return "退出应用";
            case "failed": return "失败";
            // Keeps the leading space of the English value, so it can follow a number directly in
            // both languages.
            case "failed_count_suffix": return " 首失败";
            case "failed_load_folder": return "文件夹加载失败：";
            case "failed_prefix": return "失败：";
            case "favourite": return "收藏";
            case "favorites": return "收藏";
            case "fetch_lyrics_failed": return "获取歌词失败";
            case "fetch_lyrics_network": return "从网络获取歌词";
            case "fetching_lyrics": return "正在获取歌词...";
            case "filter_sources": return "筛选歌曲来源";
            case "from": return " 来自 ";
            case "folder_name": return "文件夹名称";
            case "folder_settings": return "文件夹设置";
            case "folder_updated": return "文件夹已更新";
            // No leading space, like the English unit labels, so spacing between a number and the
            // unit works the same in both languages.
            case "folders_unit": return "个文件夹";
            case "found": return "找到";
            case "hero_subtitle": return "浏览媒体库、本地文件夹和发现内容。";
            case "history": return "历史";
            case "hot_playlists": return "热门歌单";
            case "local": return "本地";
            case "library": return "媒体库";
            case "local_folder": return "本地文件夹";
            case "local_folders": return "本地文件夹";
            case "local_music": return "本地音乐";
            case "local_playlist": return "本地歌单";
            case "language": return "语言";
            case "english": return "English";
            case "language_summary": return "切换应用界面语言。";
            case "language_changed": return "语言已切换";
            case "larger": return "更大";
            case "largest": return "最大";
            case "later": return "稍后";
            case "latest_version": return "当前已是最新版本";
            case "import_folder": return "导入文件夹";
            case "import_failed": return "导入失败";
            case "import_local_folder": return "导入本地文件夹";
            case "import_local_folder_status": return "导入一个本地文件夹";
            case "imported": return "已导入 ";
            case "invalid_update_response": return "更新服务器返回无效响应";
            case "logged_out": return "已登出";
            case "login_failed": return "登录失败";
            case "login_first": return "请先登录";
            case "login_ok": return "登录成功";
            case "loading": return "正在加载";
            case "loading_album": return "正在加载专辑：";
            case "loading_albums": return "正在加载专辑...";
            case "loading_discovery": return "正在加载发现...";
            case "loading_folder": return "正在加载文件夹";
            case "loading_folder_named": return "正在加载文件夹：";
            case "loading_history": return "正在加载历史...";
            case "loading_local_music": return "正在加载本地音乐";
            case "loading_playlist": return "正在加载歌单";
            case "loading_playlists": return "正在加载歌单";
            case "loading_qq_playlist": return "正在加载 QQ 歌单...";
            case "lyrics": return "歌词";
            case "lyrics_apis": return "歌词 API";
            case "lyrics_api": return "歌词 API";
            case "lyrics_applied": return "已应用歌词：";
            case "lyrics_off": return "歌词关闭";
            case "lyrics_offset": return "歌词偏移";
            case "lyrics_on": return "歌词开启";
            case "lyrics_placeholder": return "歌词会显示在这里。";
            case "lyrics_prefix": return "歌词：";
            case "lyrics_size": return "歌词大小";
            case "lyrics_source": return "歌词来源";
            case "manage_servers": return "管理服务器";
            // Keeps the leading space of the English value so the same number-plus-unit joining
            // works in both languages.
            case "min_unit": return " 分钟";
            case "minute_short": return "分";
            case "mobile_data_access": return "移动数据权限";
            case "mobile_data_download_message": return "此次下载需要使用移动数据。是否允许播放和下载使用移动数据？";
            case "mobile_data_playback_blocked": return "移动数据下已阻止播放：";
            case "more": return "更多";
            case "more_actions": return "更多操作";
            case "move_down": return "下移";
            case "move_up": return "上移";
            case "new_version": return "发现新版本";
            case "next": return "下一首";
            case "no_active_downloads": return "没有正在进行的下载";
            case "no_artist_available": return "没有可用歌手";
            case "no_cached_file_for": return "没有缓存文件：";
            case "no_cached_or_local_songs": return "没有已缓存或本地歌曲";
            case "no_items": return "没有可用项目";
            // The English value ends with " in " while this one ends with a full-width colon, so a
            // name appended after it is set off in both languages without extra spacing code.
            case "no_downloadable_songs_in": return "没有可下载的歌曲：";
            case "no_local_playlists": return "还没有本地歌单";
            case "no_active_queue": return "没有活动队列";
            case "no_lyrics_found": return "没有找到歌词。";
            case "no_lyrics_result": return "此结果没有歌词";
            case "none": return "无";
            case "no_releases": return "没有发布版本";
            case "no_releases_message": return "服务器还没有发布任何版本。";
            case "no_results": return "没有找到结果";
            case "no_saved_song_list": return "没有已保存的歌曲列表";
            case "no_song_selected": return "未选择歌曲";
            case "no_songs_found_for": return "没有找到歌曲：";
            case "no_songs_to_download": return "没有可下载的歌曲";
            case "no_songs_selected": return "未选择歌曲";
            case "ok": return "确定";
            case "off": return "关闭";
            case "offline": return "离线";
            case "offline_albums": return "离线专辑";
            case "offline_qq_playlist": return "离线 QQ 歌单";
            case "open_download_failed": return "无法打开下载链接";
            case "open_playlist": return "打开歌单";
            case "password": return "密码";
            case "paused": return "已暂停";
            case "pause": return "暂停";
            case "pausing_downloads": return "正在暂停下载...";
            case "pending": return "等待中";
            case "personal_stations": return "个性电台";
            case "playlist": return "歌单";
            case "playlists": return "歌单";
            case "playlists_unit": return "个歌单";
            case "playlist_already_saved": return "歌单已收藏";
            case "playlist_name": return "歌单名称";
            case "playlist_name_required": return "需要填写歌单名称";
            case "playlist_not_found": return "未找到歌单";
            case "player": return "播放器";
            // No leading space, matching the English "plays".
            case "plays": return "次播放";
            case "play_next": return "下一首播放";
            case "play_next_status": return "下一首播放：";
            case "play_now": return "立即播放";
            case "play_pause": return "播放或暂停";
            case "playback": return "播放";
            case "playback_error": return "播放出错";
            case "playback_settings": return "播放设置";
            case "playback_settings_unavailable": return "播放设置不可用";
            case "playback_speed": return "播放速度";
            case "playback_stopped_errors": return "播放已因错误停止";
            case "preparing": return "准备中...";
            case "press_back_desktop": return "再按一次返回桌面";
            case "previous": return "上一首";
            case "profile_name": return "配置名称";
            case "pull_to_refresh": return "下拉刷新";
            case "qq_music": return "QQ 音乐";
            case "qq_charts": return "QQ 排行";
            case "qq_chart": return "QQ 排行";
            case "qq_cookie_required": return "需要 QQ 音乐 Cookie";
            case "qq_hot": return "QQ 热门";
            case "qq_music_search_failed": return "QQ 音乐搜索失败";
            case "qq_music_config": return "设置 QQ 音乐";
            case "qq_music_cookie_only": return "已设置 Cookie，未设置 QQ 号。";
            case "qq_music_unset": return "未设置。QQ 音乐搜索、歌单、在线播放和个人歌单同步需要 QQ 号与 Cookie。";
            case "qq_playback_failed": return "QQ 音乐播放失败";
            case "qq_playback_no_url": return "QQ 音乐播放失败：没有可播放地址";
            case "qq_playlist": return "QQ 歌单";
            case "qq_playlist_failed": return "QQ 歌单加载失败";
            case "qq_playlists_failed": return "QQ 音乐歌单同步失败";
            case "qq_playlists_synced": return "QQ 音乐歌单已同步：";
            case "qq_radio": return "QQ 电台";
            case "qq_radio_added": return "QQ 电台已添加 ";
            case "qq_radio_refresh_failed": return "QQ 电台刷新失败";
            case "qq_search_prefix": return "QQ 搜索：";
            case "queue": return "队列";
            case "queue_cleared": return "队列已清空";
            case "queue_item": return "队列项目";
            case "queue_updated": return "队列已更新";
            case "recent": return "最近";
            case "recently_played": return "最近播放";
            case "release_to_refresh": return "松开刷新";
            case "reload_lyrics": return "重新加载歌词";
            case "reloading_lyrics": return "正在重新加载歌词...";
            case "remove_favorite": return "取消收藏";
            case "remove_from_favorites": return "取消收藏";
            case "remove_from_playlists": return "从 Playlists 移除";
            case "remove_playlist": return "从歌单移除";
            case "remove_queue": return "从队列移除";
            case "removed_from_playlists": return "已从 Playlists 移除";
            case "removed_from_queue": return "已从队列移除：";
            case "rename_playlist": return "重命名歌单";
            case "renamed_playlist": return "已重命名歌单：";
            case "repeat": return "循环";
            case "rescan": return "重新扫描";
            case "rescanned": return "已重新扫描 ";
            case "rescanning_folder": return "正在重新扫描文件夹：";
            case "restoring_download_task": return "正在恢复下载任务：";
            case "resume": return "继续";
            case "resuming_downloads": return "正在继续下载...";
            // No leading space, matching the English result_count.
            case "result_count": return "个结果";
            case "retry": return "重试";
            case "save": return "保存";
            case "scanning_playlist": return "正在扫描歌单：";
            case "search": return "搜索";
            case "search_failed": return "搜索失败";
            case "search_hint": return "搜索歌曲、专辑或歌手";
            case "search_library": return "搜索媒体库";
            case "search_lyrics": return "搜索歌词";
            case "search_lyrics_hint": return "输入关键词查找其它歌词";
            case "search_prefix": return "搜索：";
            case "searching": return "正在搜索...";
            case "select": return "选择";
            case "select_all": return "全选";
            case "select_search_source": return "请至少选择一个搜索来源";
            case "select_songs_first": return "请先选择歌曲";
            case "selected": return "已选择";
            case "server_ok": return "服务器正常：";
            case "server_playlist": return "服务器歌单";
            case "server_prefix": return "服务器：";
            case "server_required": return "需要填写服务器和用户名";
            case "server_test_failed": return "服务器测试失败";
            case "server_url": return "服务器地址";
            case "server_username_password_required": return "需要填写服务器、用户名和密码";
            case "saved_server": return "已保存服务器：";
            case "servers": return "服务器";
            case "song": return "歌曲";
            case "song_actions": return "歌曲操作";
            case "song_actions_unavailable": return "歌曲操作不可用";
            case "song_source": return "歌曲来源";
            case "songs": return "歌曲";
            case "songs_unit": return "首歌曲";
            case "smaller": return "更小";
            case "slightly_larger": return "稍大";
            case "slightly_smaller": return "稍小";
            case "title": return "标题";
            // Spaced on both sides like the English " to ", so it can sit between two values.
            case "to": return " 到 ";
            case "top_played": return "播放排行";
            case "type_search_keyword": return "请输入搜索关键词";
            case "rescan_failed": return "重新扫描失败";
            case "swipe_pages": return "左右滑动切换页面";
            case "skip": return "跳过";
            case "skipped": return "已跳过";
            case "sources": return "来源";
            case "sort_song_name": return "歌曲名";
            case "sort_play_count": return "播放次数";
            case "sort_added_time": return "添加时间";
            case "sort_file_name": return "文件名";
            case "sort_artist": return "歌手";
            case "sort_by": return "排序方式";
            case "sort_random": return "随机";
            case "sort_queue": return "队列排序";
            case "sleep_prefix": return "睡眠：";
            case "sleep_timer": return "睡眠定时";
            case "sleep_timer_label": return "睡眠定时";
            case "sleep_timer_finished": return "睡眠定时结束";
            case "sleep_timer_off": return "睡眠定时已关闭";
            case "sleep_timer_set": return "睡眠定时已设置：";
            case "all": return "全部";
            case "albums_unit": return "张专辑";
            case "unknown_album": return "未知专辑";
            case "unknown_artist": return "未知歌手";
            case "unknown_error": return "未知错误";
            case "unknown_item": return "未知项目";
            case "unavailable": return "不可用";
            case "untitled_playlist": return "未命名歌单";
            case "up_to_date": return "已是最新";
            case "update_now": return "更新";
            case "update_to_version": return "更新到版本";
            case "update_failed": return "检查更新失败";
            case "username": return "用户名";
            case "version": return "版本";
            case "whats_new": return "更新内容：";
            case "system": return "系统";
            case "storage": return "存储";
            case "stream_unavailable": return "音频流不可用";
            case "starting_download": return "开始下载：";
            case "starting_download_short": return "开始下载...";
            case "stopping_downloads": return "正在停止下载...";
            case "test": return "测试";
            case "toggle_favorite": return "切换收藏";
            case "local_prefix": return "本地：";
            case "ignore_this_update": return "不再提示此版本";
            case "browse_lists": return "浏览歌单";
            // Falling back to en rather than returning the key means a key missing here shows
            // English text, and only a key missing from both tables shows as the raw key.
            default: return en(key);
        }
    }
}
