/*
 * Holds a named playlist as a list of song names with a separately kept song count, plus an
 * integer type that marks the entry as a playlist by default or as a native ad. Adding, deleting
 * and the list constructor update the list and count together.
 */
package org.telnotia.player.gui.audio;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEntity {

    private int numOfSongs = 0;
    private String playlistName;
    private List<String> songsList;

    public static final int TYPE_NATIVE_AD = 1;
    public static final int TYPE_PLAYLIST = 2;
    
    /**
     * Defaults to a playlist unless the int constructor or setType changes it.
     */
    private int mType = TYPE_PLAYLIST;

    public PlaylistEntity() {
        songsList = new ArrayList<String>();
    }
    
    /**
     * The song list stays null here, so setSongsList must be called before adding or deleting
     * songs.
     */
    public PlaylistEntity(int type) {
    	mType = type;
    }

    public PlaylistEntity(String playlistName, List<String> songs) {
        this();
        this.playlistName = playlistName;
        if (songs != null) {
            songsList.addAll(songs);
            numOfSongs += songs.size();
        }
    }

    public void addSongToPlaylist(String songName) {
        songsList.add(songName);
        numOfSongs++;
    }

    public void deleteSongFromPlaylist(String songName) {
        // Removes only the first equal name, so with ["a","a"] one call leaves ["a"] and a count
        // of 1.
        if (songsList.remove(songName)) {
            numOfSongs--;
        }
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    /**
     * Replaces the count without touching the list.
     */
    public void setNumOfSongs(int numOfSongs) {
        this.numOfSongs = numOfSongs;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * Returns the live list; changes made through it do not update numOfSongs.
     */
    public List<String> getSongsList() {
        return songsList;
    }

    public void setSongsList(List<String> songsList) {
        this.songsList = songsList;
    }
    
    public int getType(){
    	return mType;
    }
    
    public void setType(int type){
    	mType = type;
    }
    
}
