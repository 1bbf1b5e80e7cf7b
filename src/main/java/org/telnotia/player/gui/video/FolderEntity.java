/*
 * Describes one list entry, either a folder of media or a placeholder of the native-ad type. A
 * folder is built from a name and a media list. The count and byte-size getters derive their
 * values from that list on each call instead of from stored totals.
 */
package org.telnotia.player.gui.video;

import java.util.List;

import org.telnotia.player.media.MediaWrapper;

public class FolderEntity
{
    public static final int    TYPE_FOLDER    = 2;
    public static final int    TYPE_NATIVE_AD = 1;
    private String             mFolderName;
    private List<MediaWrapper> mMediaList;
    private int                mTotalMediaNum;
    private long               mTotalMediaSize;
    /**
     * Entries made with the name-and-list constructor keep this default of TYPE_FOLDER.
     */
    private int                mType          = TYPE_FOLDER;

    /**
     * Only the type is set here, so the name and list stay null, and the count and size getters
     * both report zero.
     */
    public FolderEntity( int type )
    {
        mType = type;
    }

    public FolderEntity( String folderName, List<MediaWrapper> mediaList )
    {
        mFolderName = folderName;
        mMediaList = mediaList;
    }

    public String getFolderName()
    {
        return mFolderName;
    }

    public List<MediaWrapper> getMediaList()
    {
        return mMediaList;
    }

    /**
     * The count follows the current list, so items added to the shared list show up in it, and a
     * null list counts as 0.
     */
    public int getTotalMediaNum()
    {
        return mMediaList != null ? mMediaList.size() : 0;
    }

    /**
     * The field is reset and summed again from each item's getSize on every call. For example,
     * items of 100 and 250 bytes give 350, and a null list gives 0.
     */
    public long getTotalMediaSize()
    {
        mTotalMediaSize = 0L;
        if( mMediaList == null )
        {
            return mTotalMediaSize;
        }
        for( int i = 0; i < mMediaList.size(); i++ )
        {
            mTotalMediaSize += mMediaList.get( i ).getSize();
        }
        return mTotalMediaSize;
    }

    public int getType()
    {
        return mType;
    }

    public void setFolderName( String folderName )
    {
        mFolderName = folderName;
    }

    public void setMediaList( List<MediaWrapper> mediaList )
    {
        mMediaList = mediaList;
    }

    public void setTotalMediaNum( int totalMediaNum )
    {
        mTotalMediaNum = totalMediaNum;
    }

    public void setTotalMediaSize( long totalMediaSize )
    {
        mTotalMediaSize = totalMediaSize;
    }

    public void setType( int type )
    {
        mType = type;
    }
}
