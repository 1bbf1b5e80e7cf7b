package org.telnotia.player.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import org.telnotia.player.util.FileSizeFormatter;

/**
 * One media item: a file (or address) with what the scan and the player know of it.
 * Type 0 video, 1 audio, 6 an ad row in a list; flag 8 plays a video as audio.
 * Two items are equal when their locations are equal.
 */
public class MediaWrapper {
    private Uri mUri;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mAlbumArtist;
    private long mLength = 0;
    private int mType;
    private int mWidth = 0;
    private int mHeight = 0;
    private long mLastModified = 0;
    private long mSize = 0;
    private int mFlags = 0;
    private long mPlayedDate = 0;
    private int mPlayedFlag = 0;

    /** A row without a file, e.g. the ad row of a list (type 6). */
    public MediaWrapper(int type) {
        mType = type;
    }

    public MediaWrapper(Uri uri, int type) {
        mUri = uri;
        mType = type;
    }

    /**
     * The form the scans use. The app reads no resume time, picture, genre, artwork address or
     * track numbers, so those are not kept.
     */
    public MediaWrapper(Uri uri, long time, long length, int type,
                        Bitmap picture, String title, String artist, String genre, String album, String albumArtist,
                        int width, int height, String artworkURL, int audio, int spu, int trackNumber, int discNumber, long lastModified) {
        mUri = uri;
        mLength = length;
        mType = type;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mAlbumArtist = albumArtist;
        mWidth = width;
        mHeight = height;
        mLastModified = lastModified;
    }

    public Uri getUri() {
        return mUri;
    }

    /** The plain file path (or the address itself when the Uri is not a file). */
    public String getLocation() {
        if (mUri == null)
            return null;
        if ("file".equals(mUri.getScheme()) || mUri.getScheme() == null)
            return mUri.getPath();
        return mUri.toString();
    }

    /** The last path segment, with its extension. */
    public String getFileName() {
        String location = getLocation();
        if (location == null)
            return null;
        int index = location.lastIndexOf('/');
        return index == -1 ? location : location.substring(index + 1);
    }

    /** The folder holding the file, without a trailing separator. */
    public String getDirectory() {
        String location = getLocation();
        if (location == null)
            return null;
        int index = location.lastIndexOf('/');
        return index == -1 ? "" : location.substring(0, index);
    }

    /** The title; the file name without its extension when none is known. */
    public String getTitle() {
        if (!TextUtils.isEmpty(mTitle))
            return mTitle;
        String fileName = getFileName();
        if (fileName == null)
            return null;
        int end = fileName.lastIndexOf('.');
        return end <= 0 ? fileName : fileName.substring(0, end);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public long getLength() {
        return mLength;
    }

    /** The length as the lists show it, e.g. "1:05". */
    public String getVideoTotalTime() {
        return FileSizeFormatter.formatDuration(mLength);
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void addFlags(int flags) {
        mFlags |= flags;
    }

    public void removeFlags(int flags) {
        mFlags &= ~flags;
    }

    public boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    /** When the item was last played (ms since 1970), 0 if never. */
    public long getPlayedDate() {
        return mPlayedDate;
    }

    public void setPlayedDate(long playedDate) {
        mPlayedDate = playedDate;
    }

    /** 0: not played yet, 1: already played. */
    public int getPlayedFlag() {
        return mPlayedFlag;
    }

    public void setPlayedFlag(int playedFlag) {
        mPlayedFlag = playedFlag;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof MediaWrapper))
            return false;
        String location = getLocation();
        String other = ((MediaWrapper) obj).getLocation();
        return location != null && location.equals(other);
    }

    @Override
    public int hashCode() {
        String location = getLocation();
        return location == null ? System.identityHashCode(this) : location.hashCode();
    }
}
