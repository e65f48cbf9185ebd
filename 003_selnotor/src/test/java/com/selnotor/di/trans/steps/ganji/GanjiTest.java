/*
 * Serves the files under the stubs site directory from a JDK HttpServer on a free local port, and
 * runs the example crawler transformation against it. crawl rewrites the example's fixed local
 * address to the served one, writes the result to a temporary ktr, and captures stdout and stderr
 * together into output while the transformation runs. The tests check the crawled rows, the
 * skipping of unreachable and optional URLs, the free edition's notice, the settings XML round
 * trip and ContentPage's field guessing.
 */
package com.selnotor.di.trans.steps.ganji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

import com.selnotor.license.VerifyLicense;
import com.selnotor.search.parser.ContentPage;
import com.sun.net.httpserver.HttpServer;

/** The crawler on the stand-in site, served here on a free local port, run as Pan runs it. */
public class GanjiTest {
	private static HttpServer site;
	private static String address;

	@BeforeClass
	public static void serveSite() throws Exception {
		System.setProperty("kettle.plugins", "..");
		// Port 0 lets the OS choose a free port, which is read back below to build address.
		site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/", exchange -> {
			Path file = Paths.get("../stubs/ganji-site" + exchange.getRequestURI().getPath());
			// A directory request is served its index.html. A missing file gets 404 with an empty
			// body, which is signalled by the length -1.
			file = Files.isDirectory(file) ? file.resolve("index.html") : file;
			byte[] page = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(Files.exists(file) ? 200 : 404, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
		address = "http://localhost:" + site.getAddress().getPort();
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	private static String output;

	/** Runs the example transformation on the site; the rows and what the log printed. */
	static List<Object[]> crawl(String ktr) throws Exception {
		Path file = Files.createTempFile("ganji", ".ktr");
		// Every occurrence of the example's fixed address is replaced, so all URLs in the ktr
		// point at the served site.
		Files.writeString(file, ktr.replace("http://localhost:8089", address));
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		// stderr shares the same capture, so lines from either stream land in output in the order
		// they were written.
		System.setErr(System.out);
		Trans trans = new Trans(new TransMeta(file.toString()));
		try {
			assertTrue(trans.execute());
		} finally {
			System.setOut(out);
			System.setErr(err);
			// output is set in finally, so it holds the log even when the execute assertion fails.
			output = log.toString("UTF-8");
		}
		return trans.getSteps().get(0).getOutputRows();
	}

	static String example() throws Exception {
		return Files.readString(Paths.get("../examples/ganji.ktr"));
	}

	@Test
	public void crawlsTwoListPagesAsTheFreeEdition() throws Exception {
		List<Object[]> rows = crawl(example());
		// Two list pages stop at ten rows in the free edition. Field index 5 of each row is the
		// detail page URL.
		assertEquals(10, rows.size());
		assertEquals("[2000元/月, 朝阳, 朝阳两居室出租 1, 2026-11-01 09:00, 010-654300XX, " + address + "/fang1/5000.htm]",
				Arrays.toString(rows.get(0)));
		assertEquals("[2150元/月, 海淀, 海淀两居室出租 2, 2026-11-02 09:04, 138123401XX, " + address + "/fang1/5037.htm]",
				Arrays.toString(rows.get(1)));
		assertEquals("the second list page", address + "/fang1/5333.htm", rows.get(9)[5]);
	}

	@Test
	public void skipsUrlsNotRequiredAndGoesOnAfterAnUnreachableOne() throws Exception {
		// The first URL refuses connections on port 1 and the second is not required, so all seven
		// rows come from the third URL's single list page, after the connection error has been
		// logged.
		String urls = "<url><address>http://localhost:1/fang1/</address><required>Y</required><list_page_count>1</list_page_count></url>"
				+ "<url><address>http://localhost:8089/fang1/o2/</address><required>N</required><list_page_count>1</list_page_count></url>"
				+ "<url><address>http://localhost:8089/fang1/</address><required>Y</required><list_page_count>1</list_page_count></url>";
		// The (?s) flag lets .* span lines, so the whole urls element is replaced.
		List<Object[]> rows = crawl(example().replaceAll("(?s)<urls>.*</urls>", "<urls>" + urls + "</urls>"));
		assertEquals(7, rows.size());
		assertEquals(address + "/fang1/5222.htm", rows.get(6)[5]);
		assertTrue(output, output.contains("ERROR An error occurred while crawling: java.net.ConnectException"));
	}

	@Test
	public void withoutLicenceFileTheFreeEditionRuns() throws Exception {
		crawl(example());
		assertTrue(output, output.contains("这是一个免费版的赶集网信息采集器，最多只能抽取 10 条数据"));

		PrintStream err = System.err;
		ByteArrayOutputStream refusal = new ByteArrayOutputStream();
		System.setErr(new PrintStream(refusal));
		try {
			// With no licence file, the verifier's main writes a refusal to stderr that names the
			// licence library's package.
			VerifyLicense.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(refusal.toString(), refusal.toString().contains("de.schlichtherle.license"));
	}

	@Test
	public void settingsRoundTripThroughXml() throws Exception {
		GanjiMeta meta = new GanjiMeta();
		meta.loadXML(XMLHandler.loadXMLFile("../examples/ganji.ktr").getElementsByTagName("step").item(0), null,
				new HashMap<String, Counter>());
		GanjiMeta loaded = new GanjiMeta();
		loaded.loadXML(XMLHandler.loadXMLString("<step>" + meta.getXML() + "</step>").getDocumentElement(), null, null);
		// The reloaded XML must match, and the key names and row limit read from the example must
		// survive the round trip.
		assertEquals(meta.getXML(), loaded.getXML());
		assertEquals("[价格, 区域]", Arrays.toString(loaded.getKeyNames()));
		assertEquals(100, loaded.getRowLimit());
	}

	@Test
	public void contentPageGuessesTimeAndPhone() throws Exception {
		Path page = Files.createTempFile("content", ".htm");
		Files.writeString(page, "<html><title> T </title><p>编号 123456789012，05-06 07:08 发布</p><p>电话 0755 2345678</p>"
				+ "<p>固话：0755-2345678</p></html>");
		// ContentPage reads the page through a file URL, so no server is needed.
		ContentPage contentPage = new ContentPage(page.toUri().toURL());
		assertEquals("T", contentPage.getTitle());
		// guessTime picks the month-day hour:minute text. guessPhone returns the hyphenated number
		// rather than the spaced one. getProperty reads the value after a label and its full-width
		// colon, and gives null when the label is absent.
		assertEquals("05-06 07:08", contentPage.guessTime());
		assertEquals("0755-2345678", contentPage.guessPhone());
		assertEquals("0755-2345678", contentPage.getProperty("固话"));
		assertEquals(null, contentPage.getProperty("地址"));
	}
}
