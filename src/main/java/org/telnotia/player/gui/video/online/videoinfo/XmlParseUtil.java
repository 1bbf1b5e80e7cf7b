/*
 * Turns the video information XML stream into a list of VideoDownLoadInfo objects with a SAX
 * parser. parse sets up the parser and runs VideoDownLoadInfoHandler over the stream. The handler
 * starts a new object at each video start tag and collects each child element's text in a shared
 * buffer. It copies that text into the matching field at the end tag, and appends the object when
 * the video element closes. Any failure yields the empty list made at the start of parse, dropping
 * entries already built.
 */
package org.telnotia.player.gui.video.online.videoinfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseUtil {
	private static String TAG = XmlParseUtil.class.getSimpleName();

	/**
	 * 
	 * @param xml
	 *            视频信息 XML 的输入流
	 * @return
	 */
	public static List<VideoDownLoadInfo> parse(InputStream xml) {
		List<VideoDownLoadInfo> infos = new ArrayList<VideoDownLoadInfo>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace-aware, so every parser reports localName.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			try {
				// 不解析外部实体
				parser.getXMLReader().setFeature(
						"http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature(
						"http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持时忽略
			}
			VideoDownLoadInfoHandler handler = new VideoDownLoadInfoHandler();
			parser.parse(xml, handler);
			infos = handler.getVideoDownLoadInfos();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infos;
	}

	static class VideoDownLoadInfoHandler extends DefaultHandler {

		private VideoDownLoadInfo temp = null;
		private StringBuilder sb;

		/**
		 * 这个集合对象用来保存每次解析创建出来的对象
		 */
		private List<VideoDownLoadInfo> videoDownLoadInfos = null;

		public List<VideoDownLoadInfo> getVideoDownLoadInfos() {
			return videoDownLoadInfos;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			videoDownLoadInfos = new ArrayList<VideoDownLoadInfo>();
			sb = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Clearing at every start tag leaves only the text since the latest start tag, which
			// for a leaf element is its full text even when characters delivers it in pieces.
			sb.setLength(0);// 清空数据

			if (localName.equals("video")) {
				this.temp = new VideoDownLoadInfo();
			} 

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			sb.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// A field element outside any video element finds temp null and throws, which ends the
			// parse. Only id is trimmed; non-numeric id text throws and the list comes back empty.
			if (localName.equals("id")) {
				this.temp.setId(Integer.parseInt(sb.toString().trim()));
			} else if (localName.equals("name")) {
				this.temp.setName(sb.toString());
			} else if (localName.equals("videosize")) {
				// Decimal text is truncated toward zero, so 1234.9 stores 1234.
				this.temp.setSize((long) Double.parseDouble(sb.toString()));
			} else if (localName.equals("duration")) {
				this.temp.setDuration((long) Double.parseDouble(sb.toString()));
			} else if (localName.equals("videotype")) {
				this.temp.setType(sb.toString());
			} else if (localName.equals("publishyear")) {
				this.temp.setPublishYear(sb.toString());
			} else if (localName.equals("detail")) {
				this.temp.setDetail(sb.toString());
			} else if (localName.equals("director")) {
				this.temp.setDirector(sb.toString());
			} else if (localName.equals("studiodirector")) {
				this.temp.setStudioDirector(sb.toString());
			} else if (localName.equals("license")) {
				this.temp.setLicense(sb.toString());
			} else if (localName.equals("videourl")) {
				this.temp.setVideoUrl(sb.toString());
			} else if (localName.equals("video")) {
				this.videoDownLoadInfos.add(temp);
			} 
		}

	}

}
