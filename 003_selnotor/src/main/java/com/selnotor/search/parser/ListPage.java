/*
 * Describes a list page by its URL and a regex that matches content-page links; subclasses supply
 * getNextListPage. Calls must come in this order: setUrl and setContentPagePattern, then init to
 * download the page, then initContentPages, which downloads every linked content page.
 * getContentPages is empty before that. read also serves ContentPage.
 */
package com.selnotor.search.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 列表页：读取页面，按内容页的正则找出其中每个内容页的链接
 */
public abstract class ListPage {
	private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");

	private URL url;
	private String contentPagePattern;
	private String html;
	private ArrayList<ContentPage> contentPages = new ArrayList<ContentPage>();

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getContentPagePattern() {
		return contentPagePattern;
	}

	public void setContentPagePattern(String contentPagePattern) {
		this.contentPagePattern = contentPagePattern;
	}

	/** 读取列表页 */
	public void init() throws IOException {
		html = read(url);
	}

	/** 每个匹配内容页正则的链接，相对于列表页的地址，得到一个内容页 */
	public void initContentPages() throws IOException {
		// Replaced, not appended, so a second call downloads every content page again.
		contentPages = new ArrayList<ContentPage>();
		// html is null until init runs, and Pattern.matcher(null) throws. Only the first href
		// inside each match is used, and a match without href="..." is skipped.
		Matcher link = Pattern.compile(contentPagePattern).matcher(html);
		while (link.find()) {
			Matcher href = HREF.matcher(link.group());
			if (href.find()) {
				// Resolved against the list page URL, so a relative x.htm on .../fang1/ gives
				// .../fang1/x.htm. A page that cannot be read throws and ends the loop, keeping
				// the pages added so far.
				contentPages.add(new ContentPage(new URL(url, href.group(1))));
			}
		}
	}

	public ArrayList<ContentPage> getContentPages() {
		return contentPages;
	}

	/** 下一个列表页，内容页的正则不变 */
	public abstract ListPage getNextListPage(String url) throws MalformedURLException;

	/** 以 UTF-8 读取页面 */
	static String read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			// The whole body is held in memory, and the charset the server declares is not
			// consulted.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
