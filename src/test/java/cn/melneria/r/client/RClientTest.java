package cn.melneria.r.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Selector;
import cn.melneria.r.route.UriUtils;
import cn.melneria.r.util.MemCachedClientFactory;

import com.whalin.MemCached.MemCachedClient;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RClientTest {
	/**
	 * Static so the pool is set up once in startPool and shut down once in stopPool; the client
	 * made for each test shares it.
	 */
	static MemCachedClientFactory factory = new MemCachedClientFactory();
	static MemCachedClient memCachedClient;
	Backend backend;
	RClient client = new RClient();

	@BeforeClass
	public static void startPool() {
		factory.setPoolName("rclient-test");
		factory.setConfig("servers=127.0.0.1:11211");
		factory.init();
		memCachedClient = factory.getInstance();
	}

	@AfterClass
	public static void stopPool() {
		factory.shutdown();
	}

	@Before
	public void start() throws Exception {
		backend = new Backend();
		client.setMemCachedClient(memCachedClient);
		client.setClientUri("http://client.local");
		// Several tests call setRoute again after init and expect the new table to be used for
		// their next request.
		client.setRoute(Backend.route(backend.address()));
		client.init();
	}

	@After
	public void stop() {
		client.shutdown();
		backend.server.stop(0);
	}

	static String uri(String path) {
		// The nanoTime query makes the uri differ on every call, so nothing cached by an earlier
		// run or test is found under its key.
		return "http://files.local/" + path + "?run=" + System.nanoTime();
	}

	String get(String uri) {
		return client.get(uri, "/page", 5, TimeUnit.SECONDS);
	}

	String cached(String uri) {
		// Reads the raw value RClient stored, under the same key: the hex MD5 of the whole uri.
		return (String) memCachedClient.get(UriUtils.buildKey(uri));
	}

	@Test
	public void getFetchesOnceThenAnswersFromMemcached() {
		backend.body = "你好";
		String uri = uri("a");
		assertEquals("你好", get(uri));
		// The back-end receives only path and query; the host part was replaced by the route's
		// address.
		assertEquals(uri.substring("http://files.local".length()), backend.lastUri);
		// Host still carries the domain of the original uri, not the back-end's address.
		assertEquals("files.local", backend.lastHeaders.getFirst("Host"));
		assertEquals("http://client.local/page", backend.lastHeaders.getFirst("Referer"));
		// The stored value is "<digits>-<life>,<content>"; 14400 is the life expected when the
		// back-end sends no Cache-Control header.
		assertTrue(cached(uri), cached(uri).matches("\\d+-14400,你好"));

		assertEquals("你好", get(uri));
		// A single hit shows the second get was answered from memcached without calling the
		// back-end.
		assertEquals(1, backend.hits.get());
	}

	@Test
	public void refusedServerIsFollowedByTheNext() throws Exception {
		client.setRoute(Backend.route(Backend.refusedAddress(), backend.address()));
		assertEquals("ok", get(uri("b")));
		// The refused server never reaches a handler, so the one hit is the second server's.
		assertEquals(1, backend.hits.get());
	}

	@Test
	public void firstServerGoesRoundRobin() throws Exception {
		Backend other = new Backend();
		// One selector shared by both gets, so its counter moves on: 0 % 2 = 0 picks backend, then
		// 1 % 2 = 1 picks other, one hit each.
		final Selector<RServer> selector = new Selector<RServer>(Arrays.asList(new RServer(backend.address()), new RServer(other.address())));
		client.setRoute(uri -> selector);
		get(uri("s"));
		get(uri("t"));
		assertEquals(1, backend.hits.get());
		assertEquals(1, other.hits.get());
		other.server.stop(0);
	}

	@Test
	public void failureIsCachedAsBlankForErrorCacheMillis() throws Exception {
		client.setErrorCacheMillis(1000);
		client.setRoute(Backend.route(Backend.refusedAddress(), Backend.refusedAddress()));
		String uri = uri("c");
		// With both servers refused the answer is "" and the blank marker is what memcached holds
		// for the uri.
		assertEquals("", get(uri));
		assertEquals(RClient.CACHE_BLANK, cached(uri));

		client.setRoute(Backend.route(backend.address()));
		// The route now works, but the cached blank is still answered and the back-end gets no
		// hit.
		assertEquals("", get(uri));
		assertEquals(0, backend.hits.get());
		// Sleeps well past the 1000 ms set above, after which the blank entry is gone and the
		// back-end is fetched.
		Thread.sleep(2600);
		assertEquals("ok", get(uri));
	}

	@Test
	public void persistenceStoresFetchedAndAnswersWhileBackendFails() throws Exception {
		// The helper keeps records in this map by uri and answers R.BLANK_R for a uri it lacks.
		final Map<String, R> store = new ConcurrentHashMap<String, R>();
		client.setHelper(new RClientHelper() {
			public void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis) {
				store.put(uri, new R(resourceTimeMillis, cacheLifeMillis, content));
			}

			public R get(String uri, String key) {
				return store.containsKey(uri) ? store.get(uri) : R.BLANK_R;
			}
		});
		String fetched = uri("p");
		// With the flag set to true the fetched content is handed to update and lands in the map.
		assertEquals("ok", client.get(fetched, null, true, 5, TimeUnit.SECONDS));
		assertEquals("ok", store.get(fetched).content);

		String live = uri("q");
		store.put(live, new R(System.currentTimeMillis(), 600000, "live"));
		// A record stamped now with a life of 600000 ms is answered as is; hits stays at 1, the
		// fetch of the first uri.
		assertEquals("live", client.get(live, null, true, 5, TimeUnit.SECONDS));
		assertEquals(1, backend.hits.get());

		String stale = uri("r");
		// Stamped 20000 ms ago with a life of 10000 ms, the record is out of date; with the only
		// server refused, both the call with the flag and the plain get still answer its content.
		store.put(stale, new R(System.currentTimeMillis() - 20000, 10000, "stale"));
		client.setRoute(Backend.route(Backend.refusedAddress()));
		assertEquals("stale", client.get(stale, null, true, 5, TimeUnit.SECONDS));
		assertEquals("stale", get(stale));
	}

	@Test
	public void cacheLifeFromMaxAgeHeaderOrArgument() {
		backend.headers.put("Cache-Control", "max-age=600");
		String uri = uri("m");
		get(uri);
		// A max-age of 600 from the back-end becomes the stored life.
		assertTrue(cached(uri), cached(uri).matches("\\d+-600,ok"));

		uri = uri("n");
		client.get(uri, null, 5, TimeUnit.SECONDS, 30);
		// The life given as the last argument, 30, is stored although the back-end still sends
		// max-age=600.
		assertTrue(cached(uri), cached(uri).matches("\\d+-30,ok"));

		backend.headers.put("Cache-Control", "max-age=50");
		uri = uri("o");
		get(uri);
		// A max-age of 50 is not taken; the life falls back to 14400, as when no header is sent.
		assertTrue(cached(uri), cached(uri).matches("\\d+-14400,ok"));
	}
}
