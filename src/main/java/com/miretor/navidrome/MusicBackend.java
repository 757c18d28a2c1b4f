/*
 * Defines what each server backend supplies: login, JSON requests by function and query, plus
 * stream and cover URLs.
 */
package com.miretor.navidrome;

import org.json.JSONObject;

interface MusicBackend {
    String serverBase();
    JSONObject login() throws Exception;
    JSONObject getJson(String function, String query) throws Exception;
    String streamUrl(Song song);
    String coverUrl(String coverId);
    String enc(String value);
}
