/*
 * Immutable value holder for one album's id, name, artist, cover art and song count.
 */
package com.miretor.navidrome;

final class Album {
    final String id, name, artist, coverArt; final int songCount;
    Album(String id,String name,String artist,int songCount,String coverArt){this.id=id;this.name=name;this.artist=artist;this.songCount=songCount;this.coverArt=coverArt;}
}
