/*
 * Lists the sort orders, each with a fallback English label and a localised label looked up by
 * key. fromString parses a constant name and returns the given default for null, empty or unknown
 * text.
 */
package com.miretor.navidrome;

import android.content.Context;

enum SortMode {
  TITLE("Song Name"),
  PLAY_COUNT("Play Count"),
  ARTIST("Artist"),
  ADDED_TIME("Added Time"),
  FILE_NAME("File Name"),
  RANDOM("Random");

  private final String label;

  SortMode(String label) {
    this.label = label;
  }

  String label() {
    return label;
  }

  String label(Context c) {
    switch (this) {
      case TITLE: return AppStrings.t(c, "sort_song_name");
      case PLAY_COUNT: return AppStrings.t(c, "sort_play_count");
      case ARTIST: return AppStrings.t(c, "sort_artist");
      case ADDED_TIME: return AppStrings.t(c, "sort_added_time");
      case FILE_NAME: return AppStrings.t(c, "sort_file_name");
      case RANDOM: return AppStrings.t(c, "sort_random");
      default: return label;
    }
  }

  static SortMode fromString(String s, SortMode defaultValue) {
    if (s == null || s.isEmpty()) return defaultValue;
    try {
      // valueOf is case-sensitive and matches constant names such as "PLAY_COUNT", not labels;
      // unknown names throw, and the catch returns defaultValue.
      return SortMode.valueOf(s);
    } catch (Exception e) {
      return defaultValue;
    }
  }

}
