/*
 * Sorts MediaWrapper objects by one of four keys: length, title, size or last-modified time.
 * compare uses mCompareType to pick a private helper. For the negative constants it negates that
 * helper's result to give descending order. Each helper returns 0 when either wrapper is null, and
 * an unmatched compare type leaves every pair equal.
 */
package org.telnotia.player.media;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders MediaWrapper objects by one key picked by mCompareType; any other element type fails with
 * ClassCastException in compare.
 */
public class MediaWrapperComparator implements Comparator<Object> {
    /**
     * Each key has a positive constant for ascending order and its negation for descending.
     * Duration has only an ascending constant.
     */
    public static final int COMPARE_TYPE_LAST_MODIFY_DATE_DOWN = -1;
    public static final int COMPARE_TYPE_LAST_MODIFY_DATE_UP = 1;
    public static final int COMPARE_TYPE_DURATION = 2;
    public static final int COMPARE_TYPE_FILE_SIZE_DOWN = -3;
    public static final int COMPARE_TYPE_FILE_SIZE_UP = 3;
    public static final int COMPARE_TYPE_FILENAME_DOWN = -4;
    public static final int COMPARE_TYPE_FILENAME_UP = 4;
    /**
     * Both constructors overwrite this initial value. The field is public, so a caller may switch
     * the key between sorts. A value matching no constant makes compare return 0 for every pair.
     */
    public int mCompareType = -11;
    
    public MediaWrapperComparator() {
        mCompareType = MediaWrapperComparator.COMPARE_TYPE_FILENAME_UP;
    }
    
    public MediaWrapperComparator(int compareType) {
        mCompareType = compareType;
    }
    
    /**
     * Three-way comparison of getLength values: lengths 5000 and 3000 give 1, 3000 and 5000 give
     * -1, and equal lengths give 0.
     */
    private int compareByDuration(MediaWrapper w1, MediaWrapper w2) {
        int iRet = 0;
        if (null != w1
                && null != w2) {
            long l1 = w1.getLength();
            long l2 = w2.getLength();
            if (l1 > l2) {
                iRet =1;
            } else if (l1 < l2) {
                iRet =-1;
            }
        }
        
        return iRet;
    }
    
    private int compareByFileName(MediaWrapper w1, MediaWrapper w2) {
        int iRet = 0;
        if (null != w1
                && null != w2) {
            String title1 = w1.getTitle();
            String title2 = w2.getTitle();
            // A new Collator for the default locale is fetched on each call, so titles order by
            // that locale's collation rules rather than by raw char codes.
            Collator collator = Collator.getInstance();
            iRet = collator.compare(title1, title2);
        }
        
        return iRet;
    }
    
    private int compareByFileSize(MediaWrapper w1, MediaWrapper w2) {
        int iRet = 0;
        if (null != w1
                && null != w2) {
            long fileSize1 = w1.getSize();
            long fileSize2 = w2.getSize();
            // Long.compare yields -1, 0 or 1, so negating the result in compare simply reverses
            // the order.
            iRet = Long.compare(fileSize1, fileSize2);
        }
        
        return iRet;
    }
    
    private int compareByLastModifyDate(MediaWrapper w1, MediaWrapper w2) {
        int iRet = 0;
        if (null != w1
                && null != w2) {
            long date1 = w1.getLastModified();
            long date2 = w2.getLastModified();
            iRet = Long.compare(date1, date2);
        }
        
        return iRet;
    }

    @Override
    public int compare(Object object1, Object object2) {
        int iRet = 0;
        // A null on either side, or both arguments being the same reference, returns 0 before any
        // cast. So any object compared with itself never throws.
        if (null != object1
                && null != object2) {
            if (object1 != object2) {
                MediaWrapper w1 = (MediaWrapper) object1;
                MediaWrapper w2 = (MediaWrapper) object2;
                switch (mCompareType) {
                case COMPARE_TYPE_DURATION:
                    iRet = compareByDuration(w1, w2);
                    break;
                    
                case COMPARE_TYPE_FILENAME_DOWN:
                    // Negating the ascending result flips it: if w1's title collates after w2's,
                    // the positive result becomes negative and w1 sorts first.
                    iRet = -compareByFileName(w1, w2);
                    break;
                    
                case COMPARE_TYPE_FILENAME_UP:
                    iRet = compareByFileName(w1, w2);
                    break;
                    
                case COMPARE_TYPE_FILE_SIZE_DOWN:
                    iRet = -compareByFileSize(w1, w2);
                    break;
                    
                case COMPARE_TYPE_FILE_SIZE_UP:
                    iRet = compareByFileSize(w1, w2);
                    break;
                    
                case COMPARE_TYPE_LAST_MODIFY_DATE_DOWN:
                    iRet = -compareByLastModifyDate(w1, w2);
                    break;
                    
                case COMPARE_TYPE_LAST_MODIFY_DATE_UP:
                    iRet = compareByLastModifyDate(w1, w2);
                    break;

                default:
                    break;
                }
            }
        }
        
        return iRet;
    }

}
