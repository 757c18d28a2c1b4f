/*
 * Calls a Subsonic-compatible server over HTTP and builds authenticated stream and cover URLs.
 * Every request and URL gets a new salt and token from authQuery. That query starts with "?", so
 * callers pass extra parameters that start with "&".
 */
package com.miretor.navidrome;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class SubsonicBackend implements MusicBackend {
  private final String serverBase;
  private final String username;
  private final String password;

  SubsonicBackend(String serverBase, String username, String password) {
    this.serverBase = serverBase;
    this.username = username;
    this.password = password;
  }

  @Override
  public JSONObject login() throws Exception {
    return getJson("/rest/ping.view", "");
  }

  @Override
  public JSONObject getJson(String path, String query) throws Exception {
    // The URL is built from the path, the auth query and then the caller's query, so query must be
    // empty or begin with "&".
    URL url = new URL(serverBase + path + authQuery() + query);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Connecting may take up to 15 seconds and each read up to 30. getInputStream throws an
    // IOException when the server answers with an HTTP error status.
    conn.setConnectTimeout(15_000);
    conn.setReadTimeout(30_000);
    conn.setRequestProperty("Accept", "application/json");
    conn.connect();
    try (InputStream in = conn.getInputStream()) {
      byte[] b = AppUtil.readAll(in);
      // The body is decoded as UTF-8 and must be a JSON object, or the JSONObject constructor
      // throws.
      return new JSONObject(new String(b, "UTF-8"));
    }
  }

  @Override
  public String streamUrl(Song s) {
    return serverBase + "/rest/stream.view" + authQuery() + "&id=" + AppUtil.enc(s.id);
  }

  @Override
  public String coverUrl(String id) {
    return serverBase + "/rest/getCoverArt.view" + authQuery() + "&id=" + AppUtil.enc(id);
  }

  @Override
  public String enc(String value) {
    return AppUtil.enc(value);
  }

  @Override
  public String serverBase() {
    return serverBase;
  }

  /**
   * The token is the MD5 of password plus a random salt, so only the token and salt are sent,
   * never the password. A new salt is made on each call, and f=json asks for JSON replies.
   */
  private String authQuery() {
    String salt = AppUtil.randomHex(6);
    String token = AppUtil.md5(password + salt);
    return "?u=" + AppUtil.enc(username) + "&t=" + token + "&s=" + salt + "&v=1.16.1&c=MiretorNavidrome&f=json";
  }
}
