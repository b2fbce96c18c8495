import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The message over HTTP through TBIMidlet running in the emulator with News-URL set to a server on
 * this machine, then the rules of HttpFetcher against the same server.
 */
public class NewsTest
{

	private static final byte text[] = { 'N', 'e', 'w', 's', ' ', (byte)0xe9, (byte)0xff };
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /length sends a Content-Length, /chunked none, /accepted a 202, /slow answers late.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if(path.equals("/slow"))
				try
				{
					Thread.sleep(3000);
				}
				catch(InterruptedException exception) { }
			exchange.sendResponseHeaders(path.equals("/accepted") ? 202 : 200, path.equals("/chunked") ? 0 : text.length);
			OutputStream out = exchange.getResponseBody();
			out.write(text);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		File jad = File.createTempFile("news", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("News-URL: " + base + "/chunked\n");
		writer.close();
		Handset.start("--rms", "memory", "--propertiesjad", jad.getPath());
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	@Test
	public void messageIsFetchedAndShown() throws Exception
	{
		// The message line as it should look, drawn the way the game draws text.
		Image expected = Image.createImage(176, 204);
		Graphics g = expected.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0x000000);
		g.drawString(new String(text), 2, 16, 20);
		int line[] = new int[176 * 14];
		expected.getRGB(line, 0, 176, 0, 16, 176, 14);
		Handset.waitFor(() -> {
			int screen[] = Handset.screen();
			for(int i = 0; i < line.length; i++)
				if(screen[176 * 16 + i] != line[i])
					return false;
			return true;
		});
	}

	private static HttpFetcher fetch(String url, int limit) throws Exception
	{
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.start();
		fetcher.request(url, limit);
		Handset.waitFor(() -> fetcher.state == 5 || fetcher.state == 6);
		return fetcher;
	}

	@Test
	public void fetcherRules() throws Exception
	{
		// With or without a length the bytes come back as sent; "http://" may be left out.
		assertArrayEquals(text, fetch(base + "/length", 0).data);
		assertArrayEquals(text, fetch(base + "/chunked", 0).data);
		HttpFetcher plain = fetch(base.substring(7) + "/length", 0);
		assertEquals(6, plain.state);

		// The limit holds in both branches: as many bytes as the limit pass, one more fails.
		assertEquals(6, fetch(base + "/length", text.length).state);
		assertEquals(5, fetch(base + "/length", text.length - 1).state);
		assertEquals(6, fetch(base + "/chunked", text.length).state);
		assertEquals(5, fetch(base + "/chunked", text.length - 1).state);

		// A status other than 200 fails, and keeps the data.
		HttpFetcher accepted = fetch(base + "/accepted", 0);
		assertEquals(5, accepted.state);
		assertArrayEquals(text, accepted.data);

		// The watchdog fails a fetch that outlasts the timeout.
		HttpFetcher slow = new HttpFetcher();
		slow.start();
		slow.request(base + "/slow", 0);
		Handset.waitFor(() -> slow.state == 2);
		slow.tick(30000);
		assertEquals(2, slow.state);
		slow.tick(30001);
		assertEquals(5, slow.state);
		// Its time starts over: the late answer is kept, and the next tick does not fail it again.
		Handset.waitFor(() -> slow.state == 6);
		slow.tick(50);
		assertEquals(6, slow.state);
	}
}
