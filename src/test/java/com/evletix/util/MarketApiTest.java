/*
 * Tests MarketApi's category-list call against an HttpServer on a free loopback port, which the
 * client finds through the market.server system property. The server records each request's path,
 * JSON body, Content-Encoding and Content-Type in shared lists. It answers with CATEGORIES or
 * "error" depending on status. The tests then check both what the client sent and what it parsed.
 */
package com.evletix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evletix.model.ItemGroup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MarketApi as the category screens call it, against a small market server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MarketApiTest {
	/**
	 * The one category the server returns on status 200; tests expect cateid 801 as the item's key
	 * and the name as its value.
	 */
	private static final String CATEGORIES =
			"{\"ret\":\"1\",\"category\":[{\"cateid\":\"801\",\"id\":\"11\",\"name\":\"游戏\"}]}";

	private HttpServer server;
	private final List<String> paths = new ArrayList<String>();
	private final List<JSONObject> bodies = new ArrayList<JSONObject>();
	private final List<String> codings = new ArrayList<String>();
	private final List<String> types = new ArrayList<String>();
	/**
	 * Status the handler replies with: 200 sends CATEGORIES, any other value sends the body
	 * "error".
	 */
	private int status = 200;
	private Context context;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the market.server URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				// The handler runs on a server thread, so the recording lists are guarded by the
				// test instance's lock.
				synchronized (this) {
					paths.add(exchange.getRequestURI().getPath());
					bodies.add(new JSONObject(body.toString("UTF-8")));
					codings.add(exchange.getRequestHeaders().getFirst("Content-Encoding"));
					types.add(exchange.getRequestHeaders().getFirst("Content-Type"));
				}
			} catch (Exception e) {
				// The handler may only throw IOException, so JSON parse failures are wrapped in
				// one.
				throw new java.io.IOException(e);
			}
			byte[] answer = (status == 200 ? CATEGORIES : "error").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		// The base URL ends with "/"; the first test expects the client to add
		// "marketThreeUnion/market" after it.
		System.setProperty("market.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		// Cleared so a later test does not reach a server that is stopped.
		System.clearProperty("market.server");
		server.stop(0);
	}

	/**
	 * Depth 0 is passed here, which the first test checks arrives as "0" in the body.
	 */
	private List<ItemGroup> categories(String cateid) {
		return MarketApi.getInstance(context).getCategoryList(context, cateid, 0, "");
	}

	@Test
	public void categoryListIsPostedToTheMarketServerAndParsed() throws Exception {
		List<ItemGroup> result = categories("801");

		assertEquals(1, paths.size());
		assertEquals("/marketThreeUnion/market", paths.get(0));
		assertEquals("categoryList", bodies.get(0).getString("action"));
		assertEquals("801", bodies.get(0).getString("cateid"));
		assertEquals("0", bodies.get(0).getString("depth"));
		assertEquals(1, result.size());
		assertEquals("801", result.get(0).getKey());
		assertEquals("游戏", result.get(0).getValue());
	}

	@Test
	public void theBodyNamesItsCharsetInItsTypeAndNoContentCoding() {
		categories("801");

		assertEquals("application/json; charset=UTF-8", types.get(0));
		assertNull(codings.get(0));
	}

	@Test
	public void serverErrorOrUnreachableServerGivesNoCategories() throws Exception {
		// The request is still recorded at 500, so exactly one path appears.
		status = 500;
		List<ItemGroup> onError = categories("802");
		assertEquals(1, paths.size());
		assertTrue(onError == null || onError.isEmpty());

		int closedPort;
		// Binding port 0 and closing it yields a port with nothing listening, so the call fails to
		// connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("market.server", "http://127.0.0.1:" + closedPort + "/");
		List<ItemGroup> unreachable = categories("803");
		assertTrue(unreachable == null || unreachable.isEmpty());
	}

	@Test
	public void fetchOrCacheAnswersFromTheCacheWhenOffline() {
		assertEquals(1, categories("804").size());

		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the second call must not reach the server, so paths stays at 1,
		// and it must answer from the result cached for cateid 804.
		shadowOf(manager).setActiveNetworkInfo(null);
		List<ItemGroup> offline = categories("804");

		assertEquals(1, paths.size());
		assertEquals(1, offline.size());
		assertEquals("游戏", offline.get(0).getValue());
	}
}
