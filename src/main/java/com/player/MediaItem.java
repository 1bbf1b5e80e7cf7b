/*
 * Describes one media location (Uri, file path, size, duration) and classifies it, first by
 * probing the file system and then by file extension, so a player can ask whether it is playable.
 * updateFileType and getFileCategory both write the shared fileType field, and the later call
 * wins: getFileCategory runs updateFileType first and then replaces its result with an extension
 * category. An item can travel through a Parcel, which carries only uri, path, duration, width,
 * height and fileType. Once close() is called, the item reports itself unplayable.
 */
package com.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public class MediaItem implements Parcelable {
    private boolean closed = false;
    /**
     * Uses the raw Creator type, so the Object-returning interface methods delegate to the typed
     * helpers readItem and createArray.
     */
    public static final Creator<MediaItem> CREATOR = new Creator() {
        public MediaItem readItem(Parcel parcel) {
            return new MediaItem(parcel);
        }

        public MediaItem[] createArray(int size) {
            return new MediaItem[size];
        }

        public Object createFromParcel(Parcel parcel) {
            return this.readItem(parcel);
        }

        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    };
    private Uri uri = null;
    private String path;
    private long duration;
    private int width;
    private int height;
    private int fileType;
    private boolean hidden;
    private int mode;
    private String[] labels;
    private MediaItem.Track[] tracks;
    private MediaItem.ItemListener listener;
    private int lastType;

    public MediaItem() {
        this.mode = 0;
        this.labels = new String[25];
        this.tracks = null;
        this.duration = -1L;
        this.lastType = -1;
        this.fileType = -1;
        this.hidden = false;
    }

    public MediaItem(Uri uri) {
        this.mode = 0;
        this.labels = new String[25];
        this.tracks = null;
        this.duration = -1L;
        this.lastType = -1;
        this.fileType = -1;
        this.hidden = false;
        this.uri = uri;
        // path comes from uri.getPath() and refreshType probes it on disk right away, so a Uri
        // whose path is null makes the File probe throw NullPointerException.
        path = uri.getPath();
        refreshType();
    }

    public MediaItem(Parcel parcel) {
        this.mode = 0;
        this.labels = new String[25];
        this.tracks = null;
        this.duration = -1L;
        this.lastType = -1;
        this.fileType = -1;
        this.hidden = false;
        // Reads fields in exactly the order writeToParcel writes them; mode, labels, hidden,
        // listener and closed are not carried and keep their defaults.
        this.uri = parcel.readParcelable(Uri.class.getClassLoader());
        this.path = parcel.readString();
        this.duration = parcel.readLong();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.fileType = parcel.readInt();
    }

    public Uri getUri() {
        return this.uri;
    }

    public String labelFor(int index) {
        // Never reads labels: indices 0 to 24 give an empty string and any other index gives null.
        return index >= 0 && index < 25 ? "" : null;
    }

    public void setListener(MediaItem.ItemListener listener) {
        this.listener = listener;
    }

    // 2 = directory, 1 = regular file, 0 = anything else
    public int updateFileType() {
        // The result is stored in fileType as well as returned, replacing any extension category
        // set earlier.
        File file = new File(path);

        if(file.isDirectory()) {
            fileType = 2;
        } else if(file.isFile()) {
            fileType = 1;
        } else {
            fileType = 0;
        }

        return this.fileType;
    }

    /**
     * Returns -1 unless path is a regular file. Otherwise fileType is overwritten with the
     * extension category: 0 video, 1 audio, 4 subtitle, 5 playlist. The values 0 and 1 overlap
     * with the codes updateFileType uses. An unknown or missing extension gives -1.
     */
    public int getFileCategory() {
        if(this.updateFileType() != 1) {
            return -1;
        } else {
            // The extension keeps its dot and is lowercased, so /x/Movie.MP4 gives .mp4; a dot
            // anywhere in the path counts, even one in a folder name.
            int index = this.path != null?this.path.lastIndexOf("."):-1;
            String extension = null;
            if(index != -1) {
                extension = this.path.substring(index).toLowerCase();
            } else {
                // The Uri string is used only when the path has no dot, and any query after the
                // first ? is cut off before the last dot is searched.
                index = this.uri.toString().indexOf('?');
                String location;
                if(index == -1) {
                    location = this.uri.toString();
                } else {
                    location = this.uri.toString().substring(0, index);
                }

                index = location.lastIndexOf(".");
                if(index != -1) {
                    extension = location.substring(index).toLowerCase();
                }
            }

            // fileType is reset first, so an extension found in none of the sets leaves -1.
            this.fileType = -1;
            if(!TextUtils.isEmpty(extension)) {
                if(FileTypes.VIDEO_EXTENSIONS.contains(extension)) {
                    this.fileType = 0;
                } else if(FileTypes.AUDIO_EXTENSIONS.contains(extension)) {
                    this.fileType = 1;
                } else if(FileTypes.SUBTITLE_EXTENSIONS.contains(extension)) {
                    this.fileType = 4;
                } else if(FileTypes.PLAYLIST_EXTENSIONS.contains(extension)) {
                    this.fileType = 5;
                }
            }

            return this.fileType;
        }
    }

    public void refreshType() {
        // Updates fileType from the file system; the returned code is not otherwise used.
        int type = this.updateFileType();
        if(type != 1) {
            return;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void close(){
        // After this, isPlayable returns false.
        closed = true;
    }
    public long getDuration() {
        return this.duration;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isValid() {
        return true;
    }

    public synchronized boolean isPlayable() {
        // Synchronized on the item. Directories and missing paths give false, and a regular file
        // is playable only when its extension category is 0 or 1; the call leaves fileType holding
        // that category.
        if(!closed) {
            int playable = updateFileType();

            if(playable == 2)
                return false;

            if(playable == 0)
                return false;

            if(playable == 1) {
                playable = getFileCategory();

                if(playable == 0)
                    return true;

                if(playable == 1)
                    return true;

                return false;
            }
        }
        return false;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the Parcel constructor.
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.path);
        parcel.writeLong(this.duration);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.fileType);
    }

    public static class Descriptor {
        public final int type;
        public final int priority;
        public final String uri;

        public Descriptor(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }

    /**
     * Always type 0 with extra 0, so getExtraInt returns 0.
     */
    public static class ItemEvent extends Event {
        public int getExtraInt() {
            return (int)this.extra;
        }

        protected ItemEvent() {
            super(0);
        }
    }

    public interface ItemListener extends Event.EventListener<MediaItem.ItemEvent> {
    }

    public abstract static class Track {

    }
}
