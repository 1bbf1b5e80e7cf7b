/*
 * Holds one entry of the video list: either a video described by the video information XML, or a
 * native-ad placeholder marked by mInfoType. XmlParseUtil's handler creates it with the
 * no-argument constructor and fills each field from the matching element. The getters hand the
 * values to callers.
 */
package org.telnotia.player.gui.video.online.videoinfo;

public class VideoDownLoadInfo {
	/**
	 * type : info
	 */
	public static final int TYPE_INFO = 0;
	/**
	 * type : nativeAd
	 */
	public static final int TYPE_NATIVE_AD = 1;
	/**
	 * 信息类型，TYPE_INFO 或 TYPE_NATIVE_AD
	 */
	private int mInfoType = TYPE_INFO;
	/**
	 * 视频 文件名
	 */
	private String name;
	/**
	 * 文件的 大小
	 */
	private long size;
	/**
	 * 时长
	 */
	private long duration;
	/**
	 * 类型
	 */
	private String type;
	/**
	 * These hold the element text exactly as parsed, untrimmed and unconverted.
	 */
	private String publishYear;
	private String license;
	private String detail;
	private String director;
	private String studioDirector;
	/**
	 * ID
	 */
	private int id;
	/**
	 * Text of the videourl element, stored as given.
	 */
	private String videoUrl;

	/**
	 * 正常信息construct
	 */
	public VideoDownLoadInfo() {
		
	}
	
	/**
	 * 广告信息construct
	 * */
	public VideoDownLoadInfo(int infoType){
		// Only the type is set here; every other field keeps its Java default, null or 0.
		mInfoType = infoType;
	}
	
	/**
	 * The first argument is stored as the name, so the path passed in is what getName returns.
	 */
	public VideoDownLoadInfo(String path, long size) {
		this.name = path;
		this.size = size;
	}

	public String getDetail() {
		return detail;
	}

	public String getDirector() {
		return director;
	}

	public long getDuration() {
		return duration;
	}

	public int getId() {
		return id;
	}

	public int getInfoType() {
		return mInfoType;
	}

	public String getLicense() {
		return license;
	}

	public String getName() {
		return name;
	}

	public String getPublishYear() {
		return publishYear;
	}

	public long getSize() {
		return size;
	}

	public String getStudioDirector() {
		return studioDirector;
	}

	public String getType() {
		return type;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInfoType(int infoType) {
		this.mInfoType = infoType;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setStudioDirector(String studioDirector) {
		this.studioDirector = studioDirector;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

}
