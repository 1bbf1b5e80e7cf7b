package org.telnotia.player.gui.video.online.videoinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.telnotia.player.DMApplication;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.PreferenceStore;

/**
 * Static helpers for network state checks, file name conversion, downloading cover pictures and
 * the video info XML, and checking the XML version on the server.
 */
public class HttpOpenHelper {
	private static final String TAG = "HttpOpenHelper";
	/**
	 * 网络状态，没有网络
	 */
	public static final int NETWORK_NONE = -1;
	/**
	 * 网络状态，移动网络
	 */
	public static final int NETWORK_MOBILE = 0;
	/**
	 * 网络状态，wifi网络
	 */
	public static final int NETWORK_WIFI = 1;

	/**
	 * 是否需要重新下载 视频信息 XML 的 KEY
	 */
	public static final String VIDEO_INFO_XML_IS_RELOAD = "is_videoInfo_reload";
	/**
	 * 保存 视频信息 XML 版本号的 KEY
	 */
	public static final String VIDEO_INFO_XML_VERSION_NUM = "version_num";
	/**
	 * 视频信息 XML 版本的 文件名
	 */
	public static final String VIDEO_INFO_XML_VERSION = "version.txt";
	/**
	 * 视频信息 XML 的文件名，对应 URL_VIDEO_INFO_XML
	 */
	public static final String VIDEO_INFO_XML_NAME = "videoInfo.xml";
	/**
	 * 系统公共的 Download 目录
	 */
	public static final String PATH_PUBLIC_DOWNLOAD = Environment
			.getExternalStorageDirectory().getPath() + "/Download";
	/**
	 * 视频文件 的 下载目录
	 */
	public static final String PATH_VIDEO = PATH_PUBLIC_DOWNLOAD
			+ "/FreeVideos";
	/**
	 * 视频信息 XML 下载完成后，保存的路径
	 */
	public static final String PATH_VIDEO_INFO_XML_DIR = Environment
			.getExternalStorageDirectory().getPath()
			+ "/Android/data/org.telnotia.player/videoinfo";
	/**
	 * 文件下载时 HTTP 请求的加锁
	 */
	private static Object mHttpLock = new Object();

	/**
	 * 当前应用主服务器的 URL 字符串
	 */
	public static final String URL_BASE = "http://media.example/video_player";
	/**
	 * 视频基地址，对应本地 保存的目录为 PATH_VIDEO
	 */
	public static final String URL_VIDEO = URL_BASE + "/video";
	/**
	 * 视频封面的基地址
	 */
	public static final String URL_VIDEO_COVER = URL_BASE + "/cover";
	/**
	 * 视频信息 XML 的地址，对应本地保存的目录为 PATH_VIDEO_INFO_XML_DIR
	 */
	public static final String URL_VIDEO_INFO_XML = URL_BASE + "/videoInfo.xml";
	/**
	 * 视频信息 XML 版本号文件的地址
	 */
	public static final String URL_VIDEO_INFO_XML_VERSION = URL_BASE
			+ "/version.txt";

	/**
	 * The one setting for the server addresses named in this app: a system property holding
	 * "scheme://host[:port]", such as the server stand-in on 127.0.0.1. Unset, every address
	 * stays as written.
	 */
	public static final String SERVER_PROPERTY = "org.telnotia.player.server";

	/**
	 * Returns url with its scheme and host replaced by the SERVER_PROPERTY setting, keeping its
	 * path; returns url unchanged while the setting is unset.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(url)) {
			return url;
		}
		int hostStart = url.indexOf("://");
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return pathStart < 0 ? server : server + url.substring(pathStart);
	}

	/**
	 * 文件下载结果的回调
	 * 
	 */
	public interface DownloadListener {
		/**
		 * 下载成功
		 */
		void downloadSuccess();

		/**
		 * 下载错误
		 */
		void downLoadError();
	}

	/**
	 * 检查网络状态
	 * 
	 * @return
	 */
	public static int checkNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) DMApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can return null when there is no active network, which this treats
		// as NETWORK_NONE.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return NETWORK_WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) { // 移动网络
				return NETWORK_MOBILE;
			}
		}
		// Connected networks other than wifi or mobile, such as ethernet, are also reported as
		// NETWORK_NONE.
		return NETWORK_NONE;
	}

	/**
	 * 把文件名 转成 url，并去掉开头的 "file:///"
	 * 
	 * @param fileName
	 * @return URL 字符串
	 */
	public static String convertFileNameToURL(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return "";
		} else {
			// Made absolute at the root, as on a device whose working directory is "/", so the
			// result is the encoded name alone wherever the process runs.
			File file = new File("/" + fileName);
			Uri u = Uri.fromFile(file);
			String url = u.toString();
			url = url.substring(8);
			return url;
		}
	}
	
	/**
	 * 把文件名做 UTF-8 的 URL 编码
	 * 
	 * @param fileName
	 * @return
	 */
	public static String urlEncodeFileName(String fileName) {
		String url = null;
		if (TextUtils.isEmpty(fileName)) {
			return "";
		}
		try {
			// Form encoding turns spaces into "+", not "%20", so "a b.mp4" becomes "a+b.mp4".
			url = URLEncoder.encode(fileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Stays null if the encoding is rejected, which differs from the "" returned for empty
		// input.
		return url;
	}

	/**
	 * 下载文件（图片），根据文件的原名做为保存时的文件名
	 * 
	 * @param downloadDir
	 *            下载的路径
	 * @param fileUrl
	 *            下载的地址
	 */
	public static void downloadPicture(final String fileUrl,
			final String downloadDir, String fileName, DownloadListener listener) {
		if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(downloadDir)) {
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		int networkState = checkNetworkState();
		if (networkState == NETWORK_NONE) { // 网络不通
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		boolean isExternal = FileUtils.isExternalStorageMounted();
		if (!isExternal) {
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection conn = null;
		String savePath = null;
		try {
			if (TextUtils.isEmpty(fileName)) {
				fileName = getFileNameFromUrl(fileUrl);
			}
			File directory = new File(downloadDir);
			// 如果目标目录不存在，则创建
			if (!directory.exists()) {
 				directory.mkdirs();
			}

			savePath = downloadDir + "/" + fileName;
			File file = new File(savePath);
			// Checks canonical paths, so a fileName such as "../x" that leads outside downloadDir
			// is refused before any write.
			if (!isInsideDirectory(directory, file)) {
				if (listener != null) {
					listener.downLoadError();
				}
				return;
			}
			// An existing file counts as success with no size or content check; a download is
			// written under a temporary name and takes this name only once it is complete.
			if (file.exists()) {// 文件已下载，直接回调完成。
				if (listener != null) {
					listener.downloadSuccess();
				}
				return;
			}

			URL url = new URL(fileUrl);
			conn = (HttpURLConnection) url.openConnection();
			// 如果超时，进入Catch异常
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Referer", fileUrl);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "close");
			conn.connect();
			// Only a plain 200 counts as success; redirects and other 2xx codes go to the error
			// path.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 成功
				InputStream is = conn.getInputStream();

				byte data[] = new byte[1024];
				bis = new BufferedInputStream(is);
				bos = new BufferedOutputStream(new FileOutputStream(savePath + ".part"));
				int len, total = 0;
				while ((len = bis.read(data)) != -1) {
					total += len;
					bos.write(data, 0, len);
				}
				bis.close();
				bos.flush();
				bos.close();
				if (!new File(savePath + ".part").renameTo(file)) {
					throw new IOException("cannot rename " + savePath + ".part");
				}
				if (listener != null) {
					listener.downloadSuccess();
				}
				conn.disconnect();
			} else {
				// The catch block below sends the one downLoadError.
				throw new Exception("server no response ");
			}
		} catch (Exception e) {
			// If an exception happens after downloadSuccess, for example in disconnect, the
			// listener gets both callbacks.
			if (listener != null) {
				listener.downLoadError();
			}
			e.printStackTrace();
		} finally {
			// A read that fails partway leaves no stream or connection open.
			AppUtils.closeSilently(bis);
			AppUtils.closeSilently(bos);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载普通的文件。如视频信息的XML文件
	 * 
	 * @param downloadDir
	 * @param fileUrl
	 */
	public static void downloadPlainFile(final String fileUrl,
			final String downloadDir, String fileName, DownloadListener listener) {
		if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(downloadDir)) {
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		int networkState = checkNetworkState();
		if (networkState == NETWORK_NONE) { // 网络不通
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		boolean isExternal = FileUtils.isExternalStorageMounted();
		if (!isExternal) {
			if (listener != null) {
				listener.downLoadError();
			}
			return;
		}
		synchronized (mHttpLock) {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			HttpURLConnection conn = null;
			String savePath = null;
			try {
				if (TextUtils.isEmpty(fileName)) {
					fileName = getFileNameFromUrl(fileUrl);
				}
				File directory = new File(downloadDir);
				// 如果目标目录不存在，则创建
				if (!directory.exists()) {
					directory.mkdirs();
				}

				savePath = downloadDir + "/" + fileName;
				File file = new File(savePath);
				if (!isInsideDirectory(directory, file)) {
					if (listener != null) {
						listener.downLoadError();
					}
					return;
				}
				// The reload flag is set by isNewVideoInfoVersion; while it is true the file is
				// fetched again even if it already exists. A download is written under a temporary
				// name and replaces the file only once it is complete.
				boolean isReload = PreferenceStore.getBoolean(
						HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false);
				if (file.exists() && (!isReload)) {// 文件已下载且无需重新下载，直接回调完成。
					if (listener != null) {
						listener.downloadSuccess();
					}
					return;
				}

				URL url = new URL(fileUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				// 超时，进入Catch异常
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Referer", fileUrl);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "close");
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 成功
					InputStream is = conn.getInputStream();

					byte data[] = new byte[1024];
					bis = new BufferedInputStream(is);
					bos = new BufferedOutputStream(
							new FileOutputStream(savePath + ".part"));
					int len, total = 0;
					while ((len = bis.read(data)) != -1) {
						total += len;
						bos.write(data, 0, len);
					}
					bis.close();
					bos.flush();
					bos.close();
					if (!new File(savePath + ".part").renameTo(file)) {
						throw new IOException("cannot rename " + savePath + ".part");
					}
					if (listener != null) {
						listener.downloadSuccess();
					}
					conn.disconnect();
				} else {
					// The catch block below sends the one downLoadError.
					throw new Exception("server no response ");
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.downLoadError();
				}
				e.printStackTrace();
			} finally {
				AppUtils.closeSilently(bis);
				AppUtils.closeSilently(bos);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}


	/**
	 * 判断文件是否位于指定目录之内
	 */
	private static boolean isInsideDirectory(File directory, File file)
			throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// The trailing separator keeps "/a/dirX/f" from matching base "/a/dir".
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 通过url地址分割字符串获取文件名称
	 * 
	 * @param url
	 * @return
	 */
	public static String getFileNameFromUrl(String url) {
		String fileName = null;
		if (!TextUtils.isEmpty(url)) {
			fileName = url.substring(url.lastIndexOf('/') + 1);
			if (fileName == null || "".equals(fileName.trim())) {
				fileName = VIDEO_INFO_XML_NAME;
			}
		}
		// Null only when the url is empty.
		return fileName;
	}

	/**
	 * 服务器上的视频信息是否是新版本，同步方式请求
	 * 
	 * 没有网络时直接返回 false。
	 */
	public static boolean isNewVideoInfoVersion() {
		if (checkNetworkState() == NETWORK_NONE) {
			PreferenceStore.saveBoolean(
					HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false);
			return false;
		}
		synchronized (mHttpLock) {
			BufferedInputStream bis = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(serverUrl(URL_VIDEO_INFO_XML_VERSION));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				// 超时，进入Catch异常
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Referer", URL_VIDEO_INFO_XML_VERSION);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "close");
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 成功
					InputStream is = conn.getInputStream();
					// A small 10-byte buffer is enough because the body is expected to be a short
					// decimal version number.
					byte data[] = new byte[10];
					bis = new BufferedInputStream(is);
					int len = 0;
					StringBuilder sb = new StringBuilder();
					while ((len = bis.read(data)) != -1) {
						// Each chunk is decoded with the platform charset on its own, which is
						// fine for ASCII digits.
						sb.append(new String(data, 0, len));
					}
					bis.close();
					conn.disconnect();
					if (sb.length() <= 0) {
						PreferenceStore.saveBoolean(
								HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false);
						return false;
					}

					// Surrounding whitespace such as a trailing newline is trimmed before parsing.
					int version = Integer.parseInt(sb.toString().trim());
					int curSaveVer = PreferenceStore.getInt(
							HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1);
					// Any difference counts as new, including a lower number; the first check ever
					// also counts as new, since a missing stored value reads as -1.
					if (version != curSaveVer) {
						PreferenceStore.saveInt(
								HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM,
								version);
						PreferenceStore.saveBoolean(
								HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, true);
						return true;
					} else {
						PreferenceStore.saveBoolean(
								HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false);
						return false;
					}
				} else {
					// 找不到，即认为是新版本
					PreferenceStore.saveBoolean(
							HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, true);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				PreferenceStore.saveBoolean(
						HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false);
				return false;
			} finally {
				AppUtils.closeSilently(bis);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
