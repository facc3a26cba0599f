/*
 * Drives SimpleHttpTemplate against a Backend: a GBK string get, request callbacks and response
 * extractors, form posts built with URIBuilder and EntityBuilder, failover across routed servers,
 * redirects and the answer when every server is refused. A new template is set up with a client
 * uri for each test; the Referer the back-end sees is built from it.
 */
package cn.melneria.r.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLDecoder;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleHttpTemplateTest {
	/**
	 * Renders the status line as HttpClient formats it, a space, then the body decoded as GBK.
	 */
	static final ResponseExtractor<String> STATUS_AND_BODY = response -> response.getStatusLine() + " " + EntityUtils.toString(response.getEntity(), "GBK");

	static final String URI = "http://files.local/x";

	Backend backend;
	SimpleHttpTemplate template = new SimpleHttpTemplate();

	@Before
	public void start() throws Exception {
		backend = new Backend();
		template.setClientUri("http://client.local");
		template.init();
	}

	@After
	public void stop() {
		template.shutdown();
		backend.server.stop(0);
	}

	@Test
	public void getAsGbkString() {
		backend.body = "中文内容";
		// No route is set here, so the uri's own host:port is connected to and also sent as Host.
		assertEquals("中文内容", template.get("http://" + backend.address() + "/s", "/page"));
		assertEquals(backend.address(), backend.lastHeaders.getFirst("Host"));
		assertEquals("http://client.local/page", backend.lastHeaders.getFirst("Referer"));
	}

	@Test
	public void getWithCallbackAndExtractor() {
		template.setRoute(Backend.route(backend.address()));
		assertEquals("HTTP/1.1 200 OK ok", template.get(URI, null, request -> request.setHeader("X-Test", "yes"), STATUS_AND_BODY));
		assertEquals("yes", backend.lastHeaders.getFirst("X-Test"));
		// With a route the connection goes to the back-end, while Host keeps the uri's domain.
		assertEquals("files.local", backend.lastHeaders.getFirst("Host"));
	}

	@Test
	public void postFormToBuiltUri() throws Exception {
		template.setRoute(Backend.route(backend.address()));
		String uri = URIBuilder.uri("http://files.local/post", "utf-8").param("q", "搜索").param("none", null).build();
		assertEquals("HTTP/1.1 200 OK ok", template.post(uri, null, STATUS_AND_BODY,
				EntityBuilder.entity().param("name", "张三").params("tag", new Object[] { 1, 2 }).build()));
		// Expected: req-enc comes first, the null param is left out, and the value is
		// percent-encoded from its UTF-8 bytes.
		assertEquals("/post?req-enc=utf-8&q=%E6%90%9C%E7%B4%A2", backend.lastUri);
		// The form body is decoded as GBK here; an array param becomes the same name repeated.
		assertEquals("name=张三&tag=1&tag=2", URLDecoder.decode(backend.lastBody, "GBK"));
	}

	@Test
	public void failoverOnRefusedOrBadGateway() throws Exception {
		template.setRoute(Backend.route(Backend.refusedAddress(), backend.address()));
		assertEquals("HTTP/1.1 200 OK ok", template.get(URI, null, STATUS_AND_BODY));
		assertEquals("HTTP/1.1 200 OK ok", template.post(URI, null, STATUS_AND_BODY, EntityBuilder.entity().param("a", 1).build()));

		Backend bad = new Backend();
		bad.status = 502;
		template.setRoute(Backend.route(bad.address(), backend.address()));
		assertEquals("HTTP/1.1 200 OK ok", template.get(URI, null, STATUS_AND_BODY));
		assertEquals(1, bad.hits.get());
		// backend counts 3: the get and post after the refused server, then the get after the 502;
		// bad is hit once, so its 502 made the template move on.
		assertEquals(3, backend.hits.get());
		bad.server.stop(0);
	}

	@Test
	public void redirectIsHandedToTheExtractor() {
		backend.status = 302;
		backend.headers.put("Location", "http://" + backend.address() + "/elsewhere");
		String uri = "http://" + backend.address() + "/r";
		// The 302 reaches the extractor; two hits in total show /elsewhere on the same back-end
		// was never requested.
		assertEquals("HTTP/1.1 302 Temporary Redirect ok", template.get(uri, null, STATUS_AND_BODY));
		assertEquals("HTTP/1.1 302 Temporary Redirect ok", template.get(uri, null, null, STATUS_AND_BODY, 5000));
		assertEquals(2, backend.hits.get());
	}

	@Test
	public void everyServerRefusedGivesBuiltBadGateway() throws Exception {
		template.setRoute(Backend.route(Backend.refusedAddress(), Backend.refusedAddress()));
		// With no server reachable the extractor gets a built 502 with an empty body, while the
		// plain get returns null.
		assertEquals("HTTP/1.1 502 Bad Gateway ", template.get(URI, null, STATUS_AND_BODY));
		assertNull(template.get(URI, null));
	}
}
