/*
 * Builds the next list-page address by raising the trailing oN/ page number, or by adding o2/ when
 * there is none, and copies this page's content-page pattern to the new page. The url argument,
 * not getUrl(), is the base.
 */
package com.selnotor.search.parser.ganji;

import com.selnotor.search.parser.ListPage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 赶集网的列表页：.../fang1/ 之后是 .../fang1/o2/，.../o2/ 之后是 .../o3/
 */
public class GanjiListPage extends ListPage {
	private static final Pattern PAGE = Pattern.compile("o(\\d+)/$");

	public ListPage getNextListPage(String url) throws MalformedURLException {
		Matcher page = PAGE.matcher(url);
		String next;
		if (page.find()) {
			next = url.substring(0, page.start()) + "o" + (Integer.parseInt(page.group(1)) + 1) + "/";
		} else {
			// A url without a trailing slash gets one first, e.g. .../fang1 becomes .../fang1/o2/.
			next = (url.endsWith("/") ? url : url + "/") + "o2/";
		}
		GanjiListPage nextPage = new GanjiListPage();
		nextPage.setUrl(new URL(next));
		nextPage.setContentPagePattern(getContentPagePattern());
		return nextPage;
	}
}
