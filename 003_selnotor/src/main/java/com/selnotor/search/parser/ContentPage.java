/*
 * Downloads one page when constructed and keeps both the raw HTML and a copy with every tag
 * removed. getTitle searches the HTML, while getProperty and the two guess methods search the
 * tag-free text. Each guess returns the first match in page order, or null.
 */
package com.selnotor.search.parser;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 内容页：标题、按“键：值”取属性，猜测发布时间与电话号码
 */
public class ContentPage {
	private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");
	// yyyy-MM-dd HH:mm 或 MM-dd HH:mm
	private static final Pattern TIME = Pattern.compile("(\\d{4}-)?\\d{2}-\\d{2} \\d{2}:\\d{2}");
	// 手机：1 加 10 位数字；固话：0 加 2 到 3 位区号，可有 -，再加 7 到 8 位数字
	private static final Pattern PHONE = Pattern.compile("(?<!\\d)(1\\d{10}|0\\d{2,3}-?\\d{7,8})(?!\\d)");

	private URL url;
	private String html;
	private String text;

	public ContentPage(URL url) throws IOException {
		this.url = url;
		this.html = ListPage.read(url);
		// Only the tags go; entities and line breaks stay as they are, so getProperty still sees
		// the page's lines.
		this.text = html.replaceAll("<[^>]*>", "");
	}

	public URL getUrl() {
		return url;
	}

	public String getTitle() {
		Matcher title = TITLE.matcher(html);
		return title.find() ? title.group(1).trim() : null;
	}

	/** 去掉标签后，某一行中 key：或 key: 之后的值 */
	public String getProperty(String key) {
		// The first line that contains the key followed by either separator wins; on each line the
		// full-width colon is tried first.
		for (String line : text.split("\n")) {
			for (String separator : new String[] { "：", ":" }) {
				int index = line.indexOf(key + separator);
				if (index > -1) {
					// Both separators are one character, hence the + 1; e.g. key 价格 on the line
					// "价格：1500元" gives "1500元".
					return line.substring(index + key.length() + 1).trim();
				}
			}
		}
		return null;
	}

	public String guessTime() {
		return find(TIME);
	}

	public String guessPhone() {
		return find(PHONE);
	}

	private String find(Pattern pattern) {
		Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.group() : null;
	}
}
