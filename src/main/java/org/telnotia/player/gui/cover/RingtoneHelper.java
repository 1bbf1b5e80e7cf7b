/*
 * Holds app-wide cache directory paths and a shared default cover drawable, and registers a track
 * as the default ringtone. initCacheDirs must run before the directory fields are read, because
 * they stay null until then. It prefers the context's external cache directory and otherwise
 * builds a fixed path under external storage. setAsRingtone checks a permission and resolves the
 * track to a local file. It then rewrites that file's media-store row with ringtone flags, points
 * the default ringtone at the new row and reports the outcome in a toast.
 */
package org.telnotia.player.gui.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.player.Compat;

import java.io.File;
import java.util.Arrays;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.util.PermissionChecker;
import org.telnotia.player.util.StorageHelper;
import org.telnotia.player.media.MediaWrapper;

public class RingtoneHelper {
	
	public static String cacheDir = null;
	public static String artDir = null;
	public static String coversDir = null;
	public static String playlistsDir = null;
	
	/**
	 * Built during class initialization from BitmapCache, so first touching this class also
	 * creates the BitmapCache instance and decodes the logo.
	 */
	public static final BitmapDrawable defaultCover =
			new BitmapDrawable(DMApplication.getAppResources(), BitmapCache.loadResourceBitmap(DMApplication.getAppResources(), R.mipmap.dm_player_logo));
	
	
	@SuppressLint("NewApi")
	public static void initCacheDirs(Context context) {
        try {
			// The external cache directory is used only when all three checks pass. Any exception,
			// including one from these checks, falls back to the fixed path.
			if (Compat.supportsExternalCache() && StorageHelper.isExternalStorageAvailable() && context.getExternalCacheDir() != null)
				cacheDir = context.getExternalCacheDir().getPath();
			else
					cacheDir = StorageHelper.externalStoragePath + "/Android/data/org.example.player/cache";
        } catch (Exception e) {
        	cacheDir = StorageHelper.externalStoragePath + "/Android/data/org.example.player/cache";
        }
        // Each path ends with a slash so callers can append a file name directly.
        artDir = cacheDir+"/art/";
        coversDir = cacheDir+"/covers/";
        playlistsDir = cacheDir+"/playlists/";
        // Only the art and covers directories are created here; playlistsDir is only assigned.
        for(String dir : Arrays.asList(artDir, coversDir)) {
        	File fileDir = new File(dir);
        	if(!fileDir.exists())
        		fileDir.mkdirs();
        }
    }
	
	public static void setAsRingtone(MediaWrapper track, Activity activity){
		
		// Without permission, this call just issues the request and returns, so nothing is set;
		// the user has to trigger it again.
		if (!PermissionChecker.hasPermission(activity)) {
			PermissionChecker.requestPermission(activity, 42);
			return;
		}
		
		File ringtone = Compat.toFile(track.getUri());
				
		// A null result or a missing file skips all media-store work and shows the error toast.
		if(ringtone != null && ringtone.exists()) {
			
		  ContentValues values = new ContentValues();
		  values.put(MediaStore.MediaColumns.DATA,
		             ringtone.getAbsolutePath());
		  values.put(MediaStore.MediaColumns.TITLE,
		             track.getTitle());
		  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		  values.put(MediaStore.Audio.Media.ARTIST, track.getArtist());
		  values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		  values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		  values.put(MediaStore.Audio.Media.IS_ALARM, false);
		  values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		  // Picks the media-store table that matches the volume holding the file's path.
		  Uri uri =
		      MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());

		  try {
		    // Drop any existing entry for this file before inserting it again
		    activity.getContentResolver().delete(
		      uri,
		      MediaStore.MediaColumns.DATA + "=?",
		      new String[]{ringtone.getAbsolutePath()});
		    Uri newUri =
		        activity.getContentResolver().insert(uri, values);

		    // The row returned by the insert becomes the device's default ringtone. Any exception
		    // in the delete, insert or this call shows the error toast and returns before the
		    // success toast.
		    RingtoneManager.setActualDefaultRingtoneUri(
		        activity.getApplicationContext(),
		        RingtoneManager.TYPE_RINGTONE, newUri);
		  } catch (Exception e) {
			  
			Log.e("AudioUtil", "error setting ringtone", e);
			Toast.makeText(
					activity.getApplicationContext(), 
					(activity.getString(R.string.ringtone_error)), 
					Toast.LENGTH_SHORT).show();
		    return;
		  }
		  Toast.makeText(activity.getApplicationContext(),
		      (activity.getString(R.string.ringtone_set, track.getTitle())),
		      Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(
					activity.getApplicationContext(), 
					(activity.getString(R.string.ringtone_error)), 
					Toast.LENGTH_SHORT).show();
		}
	}

}
