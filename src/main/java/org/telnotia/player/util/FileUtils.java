/*
 * Helpers for media files on external storage: mapping "/sdcard" paths, taking names and
 * extensions, checking writability, renaming and deleting. Deletion is built on deleteMediaFile,
 * which removes the matching MediaStore Files row, then the file on disk, then any "<name>.cover"
 * file in CoverLoader.coverDir. deleteRecursive and deleteFileWithCallback both rely on it.
 * Renaming a video moves the file within its root folder, updates the MediaStore path through
 * MediaStoreScanner, and then renames its cover through renameInDir.
 */
package org.telnotia.player.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.player.Compat;

import java.io.File;

import org.telnotia.player.DMApplication;
import org.telnotia.player.gui.cover.CoverLoader;

public class FileUtils {

    private static final String TAG = FileUtils.class.getClass().getSimpleName();
    /**
     * Resolved once, when the class is first loaded, so DMApplication's context must already be
     * available before any use of FileUtils.
     */
    public static final File subsDirectory = new File(DMApplication.getAppContext().getExternalFilesDir(null), "subs");

    public static Uri mapSdcardUri(Uri uri) {
        if (TextUtils.equals(uri.getScheme(), "file") && uri.getPath().startsWith("/sdcard")) {
            String path = uri.toString().replace("/sdcard", StorageHelper.externalStoragePath);
            return Uri.parse(path);
        }
        return uri;
    }

    /**
     * 获取文件名称
     *
     * @param path 路径
     * @return name
     */
    public static String getFileName(String path) {
        // Null becomes "". A path with no slash is returned whole, "/a/b.mp4" gives "b.mp4", and a
        // trailing slash gives "".
        if (path == null) {
            path = "";
        } else {
            int index = path.lastIndexOf('/');
            if (index > -1) {
                path = path.substring(index + 1);
            }
        }

        return path;
    }

    public interface OnDeleteListener {
        void onResult(boolean success);
    }

    private static void deleteRecursive(File file, OnDeleteListener listener) {
        // Missing or unwritable entries are skipped without calling the listener at all.
        if (!file.exists() || !file.canWrite()) return;

        boolean success = false;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles() returns null if the directory cannot be read; its delete then fails.
            if (files != null) for (File f : files) {
                // Children are deleted without a listener and their results are ignored; the
                // directory's own delete below fails if any child is left.
                deleteRecursive(f, null);
            }
            success = file.delete();
        } else {
            // Regular files go through deleteMediaFile, so their MediaStore row and cover file are
            // removed as well.
            success = deleteMediaFile(file.getPath());
        }

        // Only the top-level result is reported.
        if (listener != null) listener.onResult(success);
    }


    public static void deleteFileWithCallback(String fileName, OnDeleteListener listener) {
        // Tries the MediaStore route first and falls back to a recursive delete only when it
        // reports failure. The listener is told of a first attempt that succeeds too.
        if (!deleteMediaFile(fileName)) deleteRecursive(new File(fileName), listener);
        else if (listener != null) listener.onResult(true);
    }

    /**
     * The extension of a file name with its dot, e.g. ".mp3" for "song.mp3"; "" for a name
     * without a dot.
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot);
    }

    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Compared case-insensitively with MEDIA_MOUNTED; a read-only mount reports a different
        // state and gives false.
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renames a file inside CoverLoader.coverDir, keeping everything from the second-to-last dot.
     * For example, "clip.mp4.cover" renamed to "movie" gives "movie.mp4.cover". sourcePath must
     * contain a dot, or the substring call throws; renameVideo always passes a name ending in
     * ".cover".
     */
    private static boolean renameInDir(String sourcePath, String newPath) {
        boolean rename = false;

        if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(newPath)) {
            String rootPath = CoverLoader.coverDir;
            // With one dot only, as for a media name without an extension, the suffix starts there.
            int dot = sourcePath.substring(0, sourcePath.lastIndexOf(".")).lastIndexOf(".");
            String suffix = sourcePath.substring(dot == -1 ? sourcePath.lastIndexOf(".") : dot);
            // The comparison ignores case, so a change only in letter case renames nothing.
            if (!sourcePath.equalsIgnoreCase(newPath)) {
                String fromFile = rootPath + File.separator + sourcePath;
                String toFile = rootPath + File.separator + newPath + suffix;
                File old = new File(fromFile);
                File newFile = new File(toFile);
                // An existing target is never overwritten; the method returns false instead.
                if (old.exists() && !newFile.exists()) {
                    rename = old.renameTo(newFile);
                }
            }
        }

        return rename;
    }

    /**
     * All three arguments must be non-null, since trim is called on them. newPath is given without
     * an extension and the source extension is appended: "a.mp4" renamed to "b" becomes
     * rootPath/b.mp4.
     */
    public static boolean renameVideo(String rootPath, String sourcePath, String newPath) {
        boolean rename = false;

        if (!TextUtils.isEmpty(rootPath.trim()) && !TextUtils.isEmpty(sourcePath.trim()) && !TextUtils.isEmpty(newPath.trim())) {
            // A sourcePath with no dot has no extension to keep.
            String suffix = extensionOf(sourcePath);
            if (!sourcePath.equalsIgnoreCase(newPath)) {
                String toFile = rootPath + File.separator + newPath + suffix;
                String fromFile = rootPath + File.separator + sourcePath;
                File old = new File(fromFile);
                File newFile = new File(toFile);
                if (old.exists() && !newFile.exists()) {
                    rename = old.renameTo(newFile);
                    if (rename) {
                        // The MediaStore path is updated only after the disk rename succeeds. The
                        // cover rename that follows does not affect the returned result.
                        MediaStoreScanner.updateFilePath(DMApplication.getAppContext(), toFile, fromFile);
                        renameInDir(sourcePath + ".cover", newPath);
                    }
                }
            }
        }

        return rename;
    }

    public static String getPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Reads the DATA column, the file-system path of the content row, and returns its
            // value from the first row.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = DMApplication.getAppContext().getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AppUtils.closeSilently(cursor);
            }
        }
    }

    /**
     * Strips the file scheme and URL-decodes the path, then deletes the MediaStore Files rows
     * whose DATA equals it. That step succeeds only if at least one row was removed. If the file
     * is still on disk, the disk delete decides the final result.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean deleteMediaFile(String filePath) {
        boolean success = true;

        if (TextUtils.isEmpty(filePath)) {
            success = false;
        } else {
            filePath = Uri.decode(FileSizeFormatter.stripFileScheme(filePath));
            try {
                ContentResolver cr;
                int count;
                String[] selection = new String[]{filePath};

                if (Compat.isMediaStoreAvailable() && (cr = DMApplication.getAppContext().getContentResolver()) != null && MediaStore.Files.getContentUri("external") != null) {
                    count = cr.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", selection);
                    // No matching row counts as failure, although the disk delete below can still
                    // turn the result into true.
                    if (count <= 0) success = false;
                    if (success) {
                        try {
                            // A failure to notify observers is ignored and does not change the
                            // result.
                            cr.notifyChange(MediaStore.Files.getContentUri("external"), null);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
            }

            File file = new File(filePath);
            if (file.isFile() || file.exists()) {
                // Index runs from 0 to 10, so there are at most 11 attempts, stopping as soon as
                // the file is gone. success ends up as the last delete's result.
                for (int index = 0; file.exists() && index <= 10; index++) {
                    success = file.delete();
                }

                String name = FileUtils.getFileName(filePath);
                // Covers are keyed by file name alone, so the directory part of filePath plays no
                // role here.
                String coverPath = CoverLoader.coverDir + File.separator + name + ".cover";
                File coverFile = new File(coverPath);
                if (coverFile.exists()) {
                    coverFile.delete();
                }
            }
        }

        return success;
    }

    public static boolean isWritablePath(String path) {
        boolean writable = false;
        if (path != null) {
            if (path.startsWith("file://")) path = path.substring(7);
            if (!path.startsWith("/")) return false;

            if (path.startsWith(StorageHelper.externalStoragePath)) {
                return true;
            } else if (!Compat.isSdcardRestricted()) {
                File file = new File(path);
                if (file.exists() && file.canWrite()) {
                    writable = true;
                }
            }
        }
        return writable;
    }
}
