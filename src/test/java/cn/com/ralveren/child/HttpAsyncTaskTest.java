/*
 * Runs HttpAsyncTask against a local HttpServer that records each request and answers 201 with a
 * UTF-8 body. It then checks the method, Cookie, Content-Type, query and body for each method
 * code. call waits until the callback fires, so each assertion reads the request just made.
 */
package cn.com.ralveren.child;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {

	private HttpServer http;

	private String url;

	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String seen;

	@Before
	public void setUp() throws Exception {
		Session.getInstance().destroy();
		// Port 0 takes any free port, and url is built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestURI().getRawQuery() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			byte[] out = "好".getBytes(UTF_8);
			exchange.sendResponseHeaders(201, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/child/rest/x";
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private HttpAsyncTask.Response call(int method, String url, Map<String, List<File>> files, String... params) throws Exception {
		final HttpAsyncTask.Response[] got = new HttpAsyncTask.Response[1];
		new HttpAsyncTask(method, url, response -> got[0] = response).setFileMap(files).execute(params);
		TestServer.waitFor(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void methodsBodiesAndSessionCookie() throws Exception {
		HttpAsyncTask.Response response = call(1, url, null);
		assertEquals(201, response.code);
		assertEquals("好", response.content);
		// Without a session id no Cookie header is sent, which the handler records as null.
		assertTrue(seen, seen.startsWith("GET null "));

		Session.getInstance().setId("s1");
		// A null value is sent as the bare key "none", and other values are form-encoded as UTF-8
		// with spaces as +.
		call(2, url, null, "name", "王 老师", "none", null);
		assertTrue(seen, seen.startsWith("POST rsessionid=s1 application/x-www-form-urlencoded"));
		assertTrue(seen, seen.endsWith("\nname=%E7%8E%8B+%E8%80%81%E5%B8%88&none"));

		File file = File.createTempFile("pic", ".png");
		Files.write(file.toPath(), "PICTURE".getBytes(UTF_8));
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		files.put("pic", Arrays.asList(file, file));
		call(3, url, files, "title", "标题", "none", null);
		assertTrue(seen, seen.startsWith("PUT rsessionid=s1 multipart/form-data"));
		assertTrue(seen, seen.contains("name=\"title\"") && seen.contains("标题"));
		// Two files under one key give two "pic" parts. Splitting on PICTURE yields three pieces,
		// which means two file bodies. The null "none" is left out of the multipart body.
		assertEquals(2, seen.split("name=\"pic\"").length - 1);
		assertEquals(3, seen.split("PICTURE").length);
		assertFalse(seen, seen.contains("name=\"none\""));

		call(4, url, null, "weiboId", "7", "name", "王 老师");
		// DELETE sends its parameters in the query, with no Content-Type and an empty body.
		assertTrue(seen, seen.startsWith("DELETE rsessionid=s1 null weiboId=7&name=%E7%8E%8B+%E8%80%81%E5%B8%88\n"));
	}

	@Test
	public void refusedConnectionStillCallsBack() throws Exception {
		// Binding port 0 and then closing the socket finds a port nothing listens on, so the
		// connection is refused. The callback still comes, with code 0 and null content.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		HttpAsyncTask.Response response = call(1, "http://127.0.0.1:" + port + "/child/rest/x", null);
		assertEquals(0, response.code);
		assertNull(response.content);
	}
}
