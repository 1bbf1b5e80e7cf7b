/*
 * Four static lookup sets that sort a file into video, audio, subtitle or playlist by its
 * extension; HashSet.contains compares strings exactly, so a caller must pass the dotted,
 * lower-case form to get a match.
 */
package com.player;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The file extensions the player knows, each dotted and in lower case (".mp4").
 */
public class FileTypes {

    /**
     * No extension appears in more than one of the four sets, so a lookup places a file in at most
     * one kind.
     */
    public static final HashSet<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gp2", ".3gpp", ".asf", ".avi", ".divx", ".flv", ".f4v", ".m2ts", ".m2v",
            ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg", ".mts", ".ogm", ".ogv", ".rm", ".rmvb",
            ".ts", ".vob", ".webm", ".wmv"));

    public static final HashSet<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".aac", ".ac3", ".aif", ".aiff", ".amr", ".ape", ".flac", ".m4a", ".m4b", ".mid", ".midi",
            ".mka", ".mp2", ".mp3", ".mpc", ".oga", ".ogg", ".opus", ".ra", ".wav", ".wma"));

    /**
     * .txt counts as a subtitle here, so any plain text file matches this set.
     */
    public static final HashSet<String> SUBTITLE_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".ass", ".idx", ".smi", ".srt", ".ssa", ".sub", ".txt", ".vtt"));

    public static final HashSet<String> PLAYLIST_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".asx", ".b4s", ".cue", ".m3u", ".m3u8", ".pls", ".wpl", ".xspf"));
}
