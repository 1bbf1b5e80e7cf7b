/*
 * Reads the system MediaStore tables to build in-memory lists of local audio and video files,
 * removes MediaStore rows whose files no longer exist, and copies the lists into the app's
 * MediaDatabase. scanAudio and scanVideos query MediaStore, filter each row by file existence,
 * folder, extension, duration and size, and fill the static audioList or videoList. Registered
 * IMediaScanner listeners of the matching fragment type are then told of the results.
 * addAudiosToDatabase and addVideosToDatabase persist whatever the last scan collected, and
 * getAudioList and getVideoList first drop entries whose files have vanished. The two lists are
 * shared static state guarded by one read-write lock, and album art is found by mapping an audio
 * path to its album id and then to that album's art file.
 */
package org.telnotia.player.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telnotia.player.gui.audio.DMAudioAllFragment;
import org.telnotia.player.gui.video.VideoListFragment;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;
import org.telnotia.player.interfaces.IMediaScanner;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaWrapper;
import com.player.FileTypes;

/**
 * 采用MediaStore来对音视频进行扫描
 */
public class MediaStoreScanner {
	private static String TAG = "MediaStoreUtil";
	/**
	 * Set while queryVideos runs; a call that finds it true returns at once. It is public, so
	 * other classes can read it to tell whether a video scan is in progress.
	 */
	public static boolean videoScanning = false;
	public static boolean audioScanning = false;
	/**
	 * Filled row by row by queryVideos after being cleared at its start, then read by scanners,
	 * getVideoList and addVideosToDatabase. Every structural change takes the write lock.
	 */
	private static List<MediaWrapper> videoList = new ArrayList<MediaWrapper>();
	private static List<MediaWrapper> audioList = new ArrayList<MediaWrapper>();
	/**
	 * Fetched once when the class loads and shared by every method that adds or removes app
	 * database entries.
	 */
	private static MediaDatabase database = MediaDatabase.getInstance();
	/**
	 * Guards both videoList and audioList. Adding and clearing take the write lock, and loops that
	 * only read take the read lock.
	 */
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Registered result listeners. Only those that are DMAudioAllFragment or VideoListFragment
	 * instances are ever called back.
	 */
	private static ArrayList<IMediaScanner> scanners = new ArrayList<IMediaScanner> ();
	
    /**
     * 从路径中提取专辑封面
     * @param context
     * @param url 文件的路径
     * @return
     */
    public static Bitmap getAlbumArt(Context context, String url){
        // Returns null when context or url is missing, when no MediaStore audio row has this path
        // (album id 0), when that album has no art path, or when decoding fails.
        Bitmap bm = null;
        if(context == null || TextUtils.isEmpty(url)){
            return bm;
        }
        int albumId = getAlbumId(context, url);
        String path = getAlbumArtPath(context, albumId);
        if(path != null){
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	// Decodes at half width and half height, so a 600x600 cover comes back as 300x300 and
        	// uses about a quarter of the memory.
        	opts.inSampleSize = 2;
            bm = BitmapFactory.decodeFile(path, opts);
        }
        return bm;
    }
    
    /**
     * 保存视频到数据库
     */
    public static synchronized void addVideosToDatabase(){
    	// An empty list returns before the lock is taken.
    	if(videoList.size() == 0)
    		return;
    	try {
			// The read lock is enough because the loop only reads. It still blocks a scan's clear
			// or add from changing the list mid-loop. The method is synchronized on the class,
			// like scanAudio and queryVideos, so it also waits for any running scan to finish.
			lock.readLock().lock();
			for (int i = 0; i < videoList.size(); i++) {
				database.addMedia(videoList.get(i));
			}
		} finally {
			lock.readLock().unlock();
		}
    }
    
    /**
     * 通知系统扫描视频目录
     * **/
    public static void scanVideoPath(Context context)
    {
    	if(context==null)return;
    	// From API 19 each file of the video directory is passed to the single-file scan action,
    	// which does not walk a directory. Older releases get a fake MEDIA_MOUNTED broadcast for
    	// the directory instead.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// listFiles gives null when the directory is missing or unreadable; the loop condition
			// then sends no broadcast at all.
			File[] files = new File(HttpOpenHelper.PATH_VIDEO).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(files[i]));
				context.sendBroadcast(intent);
			}
		} else {
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(Intent.ACTION_MEDIA_MOUNTED);
			intentBroadcast.setData(Uri.fromFile(new File(HttpOpenHelper.PATH_VIDEO)));
			context.sendBroadcast(intentBroadcast);
		}
    }
    
    public static void scanVideos(final Context context, int mode){
    	// Below API 10 each file is opened with MediaPlayer to read its size. In that case the
    	// mode argument is not used.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
    		queryVideos(context,mode);
    	else
    		readVideoMetadata(context);
    }
    
	/**
	 * 更新媒体库中的文件路径
	 */
	public static void updateFilePath(Context context, String newPath,
			String oldPath) {
		// MediaStore.Files is only available from API 11, so older releases, a null context or an
		// empty path do nothing.
		if (context == null || TextUtils.isEmpty(oldPath)
				|| TextUtils.isEmpty(newPath)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;
		
		int rowCount = 0;
		final ContentResolver mediaContent = context.getContentResolver();
		final Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, newPath);
		// Matches only rows whose stored path equals oldPath exactly. The path is bound as an
		// argument, so quotes or other characters in it need no escaping.
		final String where = MediaStore.Files.FileColumns.DATA + "=?";
		// rowCount is zero when no row had oldPath; observers are notified either way.
		rowCount = mediaContent.update(EXTERNAL_CONTENT_URI, values, where,
				new String[] { oldPath });
		if(rowCount > 0){
			rowCount = 0;
		}
        //通知观察者内容已变化
        mediaContent.notifyChange(EXTERNAL_CONTENT_URI, null);
        values.clear();
	}
	
	public static void addScanner(IMediaScanner scanner){
		// Each scanner is registered once, and keeps receiving results until removeScanner.
		if(!scanners.contains(scanner))
			scanners.add(scanner);
	}

	public static void removeScanner(IMediaScanner scanner){
		// Removing a listener that was never added does nothing.
		scanners.remove(scanner);
	}
	
    /**
     * 保存音频到数据库
     */
    public static synchronized void addAudiosToDatabase(){
    	// Same pattern as addVideosToDatabase: skip when empty, otherwise add each collected audio
    	// item under the read lock.
    	if(audioList.size() == 0)
    		return;
    	try {
			lock.readLock().lock();
    		for (int i = 0; i < audioList.size(); i++) {
    			database.addMedia(audioList.get(i));
    		}
		} finally {
			lock.readLock().unlock();
		}
    }
    
    @SuppressWarnings("resource")
	private static synchronized void readVideoMetadata(final Context context) {  
        ContentResolver mContentResolver = context.getContentResolver();  
        Cursor cursor = null;  
        try {  
            // 参数分别为  
            // 1. 系统Video表的URI  
            // 2. 查询的列  
            // 3. where子句，相当sql中的where  
            // 4. where子句的条件  
            // 5. 排序方式  
            cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED,  
                     MediaStore.Video.Media.DURATION,MediaStore.Video.Media.SIZE }, null, null,null );
            // A null cursor or a failing query ends the method with nothing scanned.
            if(cursor==null){return;}
        } catch (final Exception e) {  
        	e.printStackTrace();
            return;
        }  
        while (cursor.moveToNext()) {  
        	try {
	            String url = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));  
	            
	            final String update = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED))); 
	            
	            final String duration = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));  
	           
	            final String filesize = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))); 
	            final File file = new File(url);
	            final Uri uri;
	            // A row whose file is gone is skipped, without touching the app database or
	            // MediaStore.
	            if(file.exists())
	            	uri = Uri.fromFile(file);
	            else
	            	continue;
	            // One player per existing file, used only to learn the video width and height once
	            // preparation finishes.
	            final MediaPlayer mVideoPlayer = new MediaPlayer();
	            try {
					mVideoPlayer.reset();
					mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
					mVideoPlayer.setDataSource(url);  
					// The listeners are attached after prepareAsync. The player is released in
					// onPrepared, or in onError.
					mVideoPlayer.prepareAsync(); 
					mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							int width = mp.getVideoWidth();
							int height = mp.getVideoHeight();
							// Missing duration, date or size removes any stored entry for this
							// file instead of adding one.
							if (TextUtils.isEmpty(duration) || TextUtils.isEmpty(update) || TextUtils.isEmpty(filesize)) {
								database.removeMedia(uri);
								mVideoPlayer.release();
								return;
							}
							//文件名
							String fileName = file.getName();
							int dot = fileName.lastIndexOf('.');
							String title = dot != -1 ? fileName.substring(0, dot) : fileName;
							// Parsing through float keeps fractional strings working: "1500.0"
							// becomes 1500 ms. A non-numeric string throws, and the exception
							// leaves the callback before release is reached.
							final long time = (long) Float.parseFloat(duration);
							// For example "12.5" seconds becomes 12500 ms.
							final long date = (long) (Double.parseDouble(update) * 1000); // DATE_MODIFIED is in seconds
							final long fileSize = (long) Float.parseFloat(filesize);
							
							MediaWrapper media = new MediaWrapper(uri, 0, time, 0, null, title, null, null, null, 
									null, width, height, null, -2, -2, 0, 0, date);
							media.setSize(fileSize);	
							try {
								database.addMedia(media);
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								mVideoPlayer.release();
							}
						}
					});
					mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mVideoPlayer.release(); 
							// Returning false lets MediaPlayer go on to its completion listener,
							// and none is set here.
							return false;
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }  
        cursor.close();  
    }  

	/**
	 * 扫描音频列表
	 */
	public static synchronized void scanAudio(final Context context, final int mode) {
		// The flag makes this call a no-op while an audio scan is marked as running.
		if (audioScanning)
			return;
		// The old results are cleared under the write lock so no reader iterates a list that is
		// being emptied.
		lock.writeLock().lock();
		audioList.clear();
		lock.writeLock().unlock();
		// Set only after the clear. The early returns below and the final line reset it.
		audioScanning = true;
		ContentResolver mContentResolver = context.getContentResolver();  
        Cursor cursor = null;  
        try {  
            // 参数分别为  
            // 1. 系统Audio表的URI  
            // 2. 查询的列  
            // 3. where子句，相当sql中的where  
            // 4. where子句的条件  
            // 5. 排序方式    
        	cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_MODIFIED,
					MediaStore.Audio.Media.SIZE, MediaStore.Audio.Artists.ARTIST }, null, null, null);
            if(cursor==null){audioScanning = false; return;}
        } catch (final Exception e) {  
        	e.printStackTrace();
        	audioScanning = false;
            return;
        }  
		// Locations already stored in the app database, fetched once before the loop. A row whose
		// exact path is in this list is not collected again.
		List<String> databaseList =  database.getLocationList(1);
		try {
			while (cursor.moveToNext()) {
				try {
					String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					String updateTime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
					String filesize = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
					String albumArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
					File file = new File(url);
					//判断是否存在文件，存在文件才添加
					Uri uri = Uri.fromFile(file);
					// A missing file or an empty duration removes the entry from the app database.
					// Only a missing file's row is removed from MediaStore: deleting the row of a
					// file that exists deletes the file itself.
					if(!file.exists() || TextUtils.isEmpty(duration)){
						database.removeMedia(uri);
						//从MediaStore的数据库中删除
						if(!file.exists())
							removeFromMediaStore(context, url);
						continue;
					}
					// 是否有过滤的文件夹
					String parentPath = file.getParent();
					if (TextUtils.isEmpty(parentPath)) {
						continue;
					}
					// The parent path is lowercased before the blacklist lookup, so blacklist
					// entries must be lowercase to match.
					parentPath = parentPath.toLowerCase();
					if (TextUtils.isEmpty(parentPath))
						continue;
					// 判断文件夹黑名单
					if (MediaLibrary.FOLDER_BLACKLIST.contains(parentPath))
						continue;
					// 判断文件类型
					String fileName = file.getName();
					// The extension keeps its dot and its case: "Song.MP3" gives ".MP3". Unlike
					// the video scan, it is not lowercased before the lookup.
					int typeIndex = fileName.lastIndexOf(".");
					if(typeIndex == -1)
						continue;
					String typeName = fileName.substring(typeIndex);
					if (!FileTypes.AUDIO_EXTENSIONS.contains(typeName))
						continue;
					//如果该文件已经存在媒体库了，就不继续添加了
					if(databaseList != null && databaseList.contains(url))
						continue;

					//文件名
					String title = fileName;
				    // Only the last extension is cut, so "live.2019.mp3" gives the title
				    // "live.2019".
				    int dot = title.lastIndexOf(".");
					if(dot != -1)
						title = title.substring(0, dot);
					
					// A null or non-numeric column throws here, and the catch per row skips just
					// this file. The check below rejects anything under 2000 ms, so 1999 is
					// dropped, as is a size of zero or less.
					final long time = (long) Float.parseFloat(duration);
					final long date = (long) (Double.parseDouble(updateTime) * 1000); // DATE_MODIFIED is in seconds
					final long fileSize = (long) Float.parseFloat(filesize);
					
					//音频文件需要大于2秒
					if(time < 2000 || fileSize <= 0)
						continue;
					MediaWrapper media = new MediaWrapper(uri, 0, time, 1, null, title, artist, null, album, 
							albumArtist, 0, 0, null, -2, -2, 0, 0, date);
					media.setSize(fileSize);
					// Each item is added under its own short write-lock hold, so readers between
					// rows see a consistent list.
					lock.writeLock().lock();
					audioList.add(media);
					lock.writeLock().unlock();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	
		// With mode 0 the collected list is handed to the audio fragment under the read lock.
		// With mode 1 the fragment only gets null as a completion signal.
		if(mode == 0){
			for (IMediaScanner scanner : scanners) {
				if(scanner instanceof DMAudioAllFragment){
					// The read lock stays held during scanSuccess. A listener that calls
					// getAudioList on the same thread would block there, because a read lock
					// cannot be upgraded to the write lock. A mode other than 0 or 1 notifies no
					// listener.
					lock.readLock().lock();
					scanner.scanSuccess(audioList);
					lock.readLock().unlock();
				}
			}
		}else if(mode == 1){
			for (IMediaScanner scanner : scanners) {
				if(scanner instanceof DMAudioAllFragment){
					scanner.scanSuccess(null);
				}
			}
		}

		if(databaseList != null)
			databaseList.clear();
		audioScanning = false;
	}
	
	/**
	 * MediaStore函数，从扫描库中删除
	 * @param filePath
	 */
	public static void removeFromMediaStore(Context context, String filePath){
		// Deletes every MediaStore Files row whose path equals filePath, whatever its media type,
		// then notifies observers even when no row was deleted.
		if (context == null || TextUtils.isEmpty(filePath)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;
		final ContentResolver mediaContent = context.getContentResolver();
		final Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
		final String where = MediaStore.Files.FileColumns.DATA + "=?";
		int rowCount = mediaContent.delete(EXTERNAL_CONTENT_URI, where,
				new String[] { filePath });
		if(rowCount > 0){
			rowCount = 0;
		}
        //通知观察者内容已变化
        mediaContent.notifyChange(EXTERNAL_CONTENT_URI, null);
	}
	
	/**
	 * 从MediaStore的数据库中获取专辑id
	 * @param context
	 * @param path
	 * @return
	 */
	private static int getAlbumId(Context context, String path) {
		// Scans every external audio row, with all columns, in title-key order, and compares paths
		// ignoring case. The first match supplies the album id. A missing match or a query error
		// leaves 0, which getAlbumArtPath treats as no album.
		int albumid = 0;
		if(TextUtils.isEmpty(path))
			return albumid;
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	//从表内获取专辑ID
		String orderBy = MediaStore.Audio.Media.TITLE_KEY;		//按标题键排序
		Cursor cursor = resolver.query(uri, null, null, null, orderBy);
		if (cursor != null) {
			try {
				while(cursor.moveToNext()){
					String curPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					if(path.equalsIgnoreCase(curPath)){
						albumid = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				cursor.close();
			}
		}
		return albumid;
	}

	/**
	 * Prunes entries whose file no longer exists, in place, under the write lock. It returns the
	 * shared list itself, which callers then read without the lock.
	 */
	public static List<MediaWrapper> getVideoList(){
		lock.writeLock().lock();
		for (int i = 0; i < videoList.size(); i++) {
			MediaWrapper media = videoList.get(i);
			if(media == null)
				continue;
			String path = media.getLocation();
			if(!new File(path).exists()){
				videoList.remove(i);
				// Stepping back re-checks the same index after the shift: removing index 2 of
				// [a,b,c,d] moves d into index 2, so it is not skipped.
				i--;
			}
		}
		lock.writeLock().unlock();
		return videoList;
	}

	private static synchronized void queryVideos(final Context context, final int mode){
		if(videoScanning)
			return;
		lock.writeLock().lock();
		videoList.clear();
		lock.writeLock().unlock();
		videoScanning = true;
		ContentResolver mResolver = context.getContentResolver();
		if(mResolver==null){return;}
		Cursor cursor = null;  
		 try {  
	            // 参数分别为  
	            // 1. 系统Video表的URI  
	            // 2. 查询的列  
	            // 3. where子句，相当sql中的where  
	            // 4. where子句的条件  
	            // 5. 排序方式    
			 cursor = mResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,MediaStore.Video.Media.ALBUM,MediaStore.Video.Media.ARTIST},
						null, null, null);
	            if(cursor==null){videoScanning = false; return;}
	        } catch (final Exception e) {  
	        	e.printStackTrace();
	        	videoScanning = false;
	            return;
	        }  
		// Stored video locations, fetched once and used below to skip files already in the app
		// database.
		List<String> databaseList =  database.getLocationList(0);
		try {
			while (cursor != null && cursor.moveToNext()) {
				try {
					String url = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					String update = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED))); 
					String duration = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));  
					String filesize = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))); 
					String album = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM))); 
					String artist = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST))); 
					File file = new File(url);
					final Uri uri;
					//判断是否存在文件，存在文件才添加
					if(TextUtils.isEmpty(url) || !file.exists()){
						//从MediaStore的数据库中删除
						removeFromMediaStore(context, url);
						continue;
					}
					String fileName = file.getName();
					int typeIndex = fileName.lastIndexOf(".");
					if(typeIndex == -1)
						continue;
					String typeName = fileName.substring(typeIndex);
					// The extension is lowercased first, so ".MKV" matches a ".mkv" entry in the
					// video extension set.
					if(!TextUtils.isEmpty(typeName)){
						typeName = typeName.toLowerCase();
						if(!TextUtils.isEmpty(typeName) && !FileTypes.VIDEO_EXTENSIONS.contains(typeName))
							continue;
					}
					if(TextUtils.isEmpty(typeName) || (databaseList != null && databaseList.contains(url)))
						continue;
					uri = Uri.fromFile(file);
					// Missing duration, date or size removes the stored entry instead of
					// collecting the file.
					if(TextUtils.isEmpty(duration) || TextUtils.isEmpty(update) || TextUtils.isEmpty(filesize)){
						database.removeMedia(uri);
						continue;
					}
					try {
						// Parse errors are caught just below, skipping only this row. As with
						// audio, videos under 2000 ms or with a size of zero or less are dropped.
						final long time = (long) Float.parseFloat(duration);
						final long date = (long) (Double.parseDouble(update) * 1000); // DATE_MODIFIED is in seconds
						final long fileSize = (long) Float.parseFloat(filesize);
						if(time < 2000 || fileSize <= 0)
							continue;
						//文件名
						String title = fileName;
					    int dot = title.lastIndexOf(".");
						if(dot != -1)
							title = title.substring(0, dot);
						MediaWrapper media = new MediaWrapper(uri, 0, time, 0, null, title, artist, null, album, 
								null, 0, 0, null, -2, -2, 0, 0, date);
						media.setSize(fileSize);
						lock.writeLock().lock();
						videoList.add(media);
						lock.writeLock().unlock();
						// With mode 0 the fragment gets the growing list after every added video,
						// so it can show results while the scan is still running.
						if (mode == 0) {
							for (IMediaScanner scanner : scanners) {
								if (scanner instanceof VideoListFragment) {
									// The read lock is held across each callback, so the listener
									// sees a stable list but must not call getVideoList on the
									// same thread.
									lock.readLock().lock();
									scanner.scanSuccess(videoList);
									lock.readLock().unlock();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// With mode 1 there are no updates per item. The fragment is notified once, with null,
		// after the cursor closes.
		if(mode == 1){
			for (IMediaScanner scanner : scanners) {
				if(scanner instanceof VideoListFragment){
					scanner.scanSuccess(null);
				}
			}
		}
		// The flag is cleared only after the cursor is closed and mode 1 listeners have been
		// called.
		videoScanning = false;
		if(databaseList != null)
			databaseList.clear();
	}

	/**
	 * 从数据库中获取专辑封面
	 * @param context
	 * @param id
	 * @return
	 */
	private static String getAlbumArtPath(Context context, int id){
		// Ids of zero or less, including the 0 from a failed getAlbumId lookup, return null
		// without querying.
		if(id <= 0)
			return null;
		String path = null;
		// 专辑封面表
		String[] projection = new String[] { MediaStore.Audio.Albums.ALBUM_ART };
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://media/external/audio/albums/" + Integer.toString(id));
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		// Only the first column of the first row is read, and it is the one projected column,
		// ALBUM_ART. No row leaves path null.
		if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
			cursor.moveToNext();
			path = cursor.getString(0);
		}
		if (cursor != null)
			cursor.close();
		return path;
	}
	
	/**
	 * Works like getVideoList: vanished audio files are removed under the write lock, and the
	 * shared list is returned.
	 */
	public static List<MediaWrapper> getAudioList(){
		lock.writeLock().lock();
		for (int i = 0; i < audioList.size(); i++) {
			MediaWrapper media = audioList.get(i);
			if(media == null)
				continue;
			String path = media.getLocation();
			if(!new File(path).exists()){
				audioList.remove(i);
				i--;
			}
		}
		lock.writeLock().unlock();
		return audioList;
	}
}
