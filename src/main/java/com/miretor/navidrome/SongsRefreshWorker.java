/*
 * Reloads one server profile's full song list from a Subsonic-style JSON API and stores it through
 * Host. refreshProfile first pages through the albums alphabetically, collecting them and summing
 * their song counts, then fetches each album's songs in parallel batches, reporting progress after
 * each batch. Finally it tags, sorts and saves the songs and appends albums not seen before to the
 * cached album list. Before each stage and while collecting results it checks that requestId is
 * still current and equals refreshRequestVersion. If it is not, the method returns before any
 * save, so a superseded refresh writes nothing.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SongsRefreshWorker {
  /**
   * These callbacks supply the staleness check, progress reporting, tagging, sorting and cache
   * persistence that refreshProfile relies on.
   */
  interface Host {
    boolean isRequestCurrent(int requestId);
    void onProgress(int totalSongs, int loadedSongs);
    String backendSourceForProfile(ServerProfile p);
    void tagSongs(List<Song> list, String source);
    void sortSongsByTitle(List<Song> list);
    void saveCachedSongList(String scopeId, List<Song> songs);
    void saveServerSongCount(String profileId, int count);
    List<Album> loadCachedAlbumList();
    void saveCachedAlbumList(List<Album> albums);
  }

  private SongsRefreshWorker() {}

  /**
   * Only profiles with a non-empty id and a non-empty password are kept; the result is never null.
   */
  static List<ServerProfile> refreshTargets(List<ServerProfile> profiles) {
    List<ServerProfile> out = new ArrayList<>();
    if (profiles == null || profiles.isEmpty()) return out;
    for (ServerProfile p : profiles) {
      if (p == null || p.id == null || p.id.isEmpty()) continue;
      if (p.password == null || p.password.isEmpty()) continue;
      out.add(p);
    }
    return out;
  }

  /**
   * The loaded count is clamped to 0..total. For example, background true, name " Home " and
   * 100/120 give "Loading Songs: Home 100/100". A foreground refresh always gets the plain label.
   */
  static String progressLabel(boolean background, String profileName, int total, int loaded) {
    if (!background) return "Loading Songs";
    String name = profileName == null ? "" : profileName.trim();
    String head = name.isEmpty() ? "Loading Songs" : ("Loading Songs: " + name);
    if (total > 0) {
      return head + " " + Math.max(0, Math.min(loaded, total)) + "/" + total;
    }
    return head;
  }

  static List<Album> loadAlbumPage(MusicBackend backend, int offset, int pageSize,
                                   int requestId, Host host, int refreshRequestVersion) throws Exception {
    // A stale request yields an empty page, which the paging loop treats as the end of the list.
    if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return new ArrayList<>();
    String path = "/rest/getAlbumList2.view";
    String extra = "&type=alphabeticalByName&size=" + pageSize + "&offset=" + offset;
    JSONObject root = backend.getJson(path, extra);
    JSONObject sub = root.getJSONObject("subsonic-response");
    JSONObject al = sub.optJSONObject("albumList2");
    // A missing albumList2 object or album array yields an empty page.
    JSONArray arr = al == null ? new JSONArray() : al.optJSONArray("album");
    if (arr == null || arr.length() == 0) return new ArrayList<>();
    return LibraryJson.parseAlbums(arr);
  }

  static void refreshProfile(ServerProfile p, MusicBackend backend, int requestId, int refreshRequestVersion,
                             int pageSize, int poolSize, Host host, String targetScopeId) throws Exception {
    if (p == null || p.id == null || p.id.isEmpty()) return;
    ArrayList<Album> scannedAlbums = new ArrayList<>();
    List<Song> latest = new ArrayList<>();
    int totalSongs = 0;
    int offset = 0;
    while (true) {
      if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return;
      List<Album> pageAlbums = loadAlbumPage(backend, offset, pageSize, requestId, host, refreshRequestVersion);
      // Paging stops on an empty or short page. With pageSize 500 and 1200 albums, offsets 0, 500
      // and 1000 are read, and the last page has 200 entries, so the loop stops. With exactly 1000
      // albums, a fourth request at offset 1000 comes back empty.
      if (pageAlbums.isEmpty()) break;
      scannedAlbums.addAll(pageAlbums);
      // The total comes from album metadata, ignoring negative counts, and is only the progress
      // denominator; the saved count uses the songs actually fetched.
      for (Album alb : pageAlbums) if (alb != null) totalSongs += Math.max(0, alb.songCount);
      if (pageAlbums.size() < pageSize) break;
      offset += pageSize;
    }

    if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return;

    host.onProgress(totalSongs, 0);
    final List<String> albumIds = new ArrayList<>();
    for (Album a : scannedAlbums) {
      if (a != null && a.id != null && !a.id.isEmpty()) albumIds.add(a.id);
    }
    if (!albumIds.isEmpty()) {
      // Each batch holds at most poolSize albums, and the pool has at most 50 threads. With
      // poolSize 8 and 20 albums, the batches are 8, 8 and 4.
      int batchSize = Math.min(poolSize, Math.max(1, albumIds.size()));
      ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(50, batchSize)));
      try {
        for (int start = 0; start < albumIds.size(); start += batchSize) {
          if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return;
          int end = Math.min(start + batchSize, albumIds.size());
          List<Callable<List<Song>>> batch = new ArrayList<>();
          for (int i = start; i < end; i++) {
            final String albumId = albumIds.get(i);
            batch.add(() -> {
              JSONObject d = backend.getJson("/rest/getAlbum.view", "&id=" + backend.enc(albumId));
              JSONObject alb = d.getJSONObject("subsonic-response").optJSONObject("album");
              return LibraryJson.parseSongs(alb == null ? null : alb.optJSONArray("song"));
            });
          }
          // invokeAll waits for the whole batch. f.get rethrows any album's failure as
          // ExecutionException, which ends the whole refresh before anything is saved.
          List<java.util.concurrent.Future<List<Song>>> futures = pool.invokeAll(batch);
          List<Song> batchSongs = new ArrayList<>();
          for (java.util.concurrent.Future<List<Song>> f : futures) {
            if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return;
            List<Song> one = f.get();
            if (one != null && !one.isEmpty()) batchSongs.addAll(one);
          }
          if (!batchSongs.isEmpty()) {
            latest.addAll(batchSongs);
            host.onProgress(totalSongs, latest.size());
          }
        }
      } finally {
        // This runs in finally, so the threads are released on normal completion, on a
        // stale-request return and on an exception.
        pool.shutdownNow();
      }
    }

    if (!host.isRequestCurrent(requestId) || requestId != refreshRequestVersion) return;

    String rawBackend = p == null ? "" : host.backendSourceForProfile(p);
    host.tagSongs(latest, rawBackend);
    host.onProgress(totalSongs, latest.size());

    // Songs are sorted by title before both saves, so the cached list is stored in that order.
    host.sortSongsByTitle(latest);
    host.saveCachedSongList(targetScopeId, latest);
    // The song list is saved under targetScopeId, but the count is saved under the profile id.
    host.saveServerSongCount(p.id, latest.size());

    // Cached albums keep their order and are never removed; scanned albums whose id is not cached
    // yet are appended. loadCachedAlbumList must return a list that can be added to.
    List<Album> mergedAlbums = new ArrayList<>(scannedAlbums);
    List<Album> existingAlbums = host.loadCachedAlbumList();
    LinkedHashSet<String> existingIds = new LinkedHashSet<>();
    for (Album a : existingAlbums) if (a != null && a.id != null) existingIds.add(a.id);
    for (Album a : mergedAlbums) if (a != null && !existingIds.contains(a.id)) existingAlbums.add(a);
    host.saveCachedAlbumList(existingAlbums);
  }

}
