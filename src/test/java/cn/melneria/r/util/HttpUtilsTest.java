/*
 * Runs HttpUtils inside a Jetty servlet on a free local port and calls it over HTTP through one
 * SimpleHttpTemplate, each servlet path trying one helper and printing its result. Server and
 * template are static, started once before the class and stopped after it, and every answer is
 * read back as "status body". Inetnum parsing and range checks are tested directly.
 */
package cn.melneria.r.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.melneria.r.client.EntityBuilder;
import cn.melneria.r.client.RequestCallback;
import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;
import cn.melneria.r.client.URIBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilsTest {
	/**
	 * Includes loopback, so a direct request from the test counts as internal; OFFICE does not.
	 */
	static final Inetnum[] INTERNAL = Inetnum.parse("127.0.0.0/8,10.0.0.0/8");
	static final Inetnum[] OFFICE = Inetnum.parse("10.0.0.0/8");

	static final ResponseExtractor<String> STATUS_AND_BODY = response -> response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity(), "UTF-8");

	static Server server;
	static SimpleHttpTemplate template = new SimpleHttpTemplate();
	static String base;

	/**
	 * Calls HttpUtils on the servlet side, one path a job.
	 */
	public static class UtilsServlet extends HttpServlet {
		/**
		 * A path not listed here gets an empty 200.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain; charset=UTF-8");
			String path = req.getPathInfo();
			if ("/message".equals(path)) {
				// Sets the status together with a message, then a message under a named header;
				// headerMessagesAreReadBack reads both back.
				HttpUtils.setHeaderMessage(resp, 403, "拒绝访问");
				HttpUtils.setHeaderMessage(resp, "X-Reason", "非内部地址");
			} else if ("/enc".equals(path)) {
				resp.getWriter().print(HttpUtils.getRequestEncoding(req, "gbk") + ',' + HttpUtils.getResponseEncoding(req, "gbk"));
			} else if ("/ip".equals(path)) {
				resp.getWriter().print(HttpUtils.getRequestIp(req) + ',' + HttpUtils.isInteranlIp(req, INTERNAL) + ',' + HttpUtils.getUserIp(req));
			} else if ("/office".equals(path)) {
				resp.getWriter().print(HttpUtils.isInteranlIp(req, OFFICE));
			} else if ("/proxy".equals(path)) {
				// Calls /ip on the same server while setUserIp copies the caller's address onto
				// the outgoing request, so the inner answer shows it as the user ip.
				resp.getWriter().print(template.get(base + "/ip", null, outgoing -> HttpUtils.setUserIp(outgoing, req), STATUS_AND_BODY));
			} else if ("/body".equals(path)) {
				try {
					resp.getWriter().print(HttpUtils.getRequestBody(req, "gbk"));
				} catch (IllegalArgumentException ex) {
					// An over-limit body comes out of getRequestBody as IllegalArgumentException
					// and is answered as 413.
					HttpUtils.setHeaderMessage(resp, 413, ex.getMessage());
				}
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port; base is built from the connector's real port once the server
		// has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(UtilsServlet.class, "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		template.init();
	}

	@AfterClass
	public static void stop() throws Exception {
		template.shutdown();
		server.stop();
	}

	static String get(String uri, RequestCallback requestCallback) {
		return template.get(uri, null, requestCallback, STATUS_AND_BODY);
	}

	/**
	 * Sets both forwarding headers; the ip tests vary them to see which one getRequestIp takes.
	 */
	static RequestCallback forwarded(final String forwardedFor, final String realIp) {
		return request -> {
			request.setHeader("X-Forwarded-For", forwardedFor);
			request.setHeader("X-Real-IP", realIp);
		};
	}

	@Test
	public void headerMessagesAreReadBack() {
		ResponseExtractor<String> messages = response -> response.getStatusLine().getStatusCode() + " "
				+ HttpUtils.getHeaderMessage(response) + ' ' + HttpUtils.getHeaderMessage(response, "X-Reason");
		assertEquals("403 拒绝访问 非内部地址", template.get(base + "/message", null, messages));
		// Neither message was set on /enc, so both read back as null.
		assertEquals("200 null null", template.get(base + "/enc", null, messages));
	}

	@Test
	public void encodingsFromUriParameters() {
		// The encodings travel in the uri built by URIBuilder; without them both fall back to the
		// default passed in, gbk.
		assertEquals("200 utf-8,big5", get(URIBuilder.uri(base + "/enc", "utf-8").resultEncoding("big5").build(), null));
		assertEquals("200 gbk,gbk", get(base + "/enc", null));
	}

	@Test
	public void requestIpAndInternalCheck() {
		assertEquals("200 127.0.0.1,true,null", get(base + "/ip", null));
		assertEquals("200 192.0.2.1,false,null", get(base + "/ip", forwarded("192.0.2.1", "192.0.2.1")));
		assertEquals("200 127.0.0.5/10.1.2.3,false,null", get(base + "/ip", forwarded("10.1.2.3", "127.0.0.5")));
		assertEquals("200 200 127.0.0.1,true,10.1.2.3", get(base + "/proxy", forwarded("10.1.2.3", "10.1.2.3")));
		assertEquals("200 10.1.2.3,true,null", get(base + "/ip", request -> request.setHeader("X-Real-IP", "10.1.2.3")));
		// 127.0.0.1 is outside OFFICE: a caller that is not internal itself can't make itself internal by headers.
		assertEquals("200 false", get(base + "/office", forwarded("10.1.2.3", "10.1.2.3")));
	}

	@Test
	public void requestBodyInItsCharsetAndSizeLimit() throws IOException {
		assertEquals("200 正文 & 内容", template.post(base + "/body", null, STATUS_AND_BODY, new StringEntity("正文 & 内容", ContentType.create("text/plain", "UTF-8"))));
		// A form of 128000 NUL chars, each percent-encoded, goes over the body limit and gets a
		// 413 with an empty body.
		assertEquals("413 ", template.post(base + "/body", null, STATUS_AND_BODY, EntityBuilder.entity().param("big", new String(new char[128000])).build()));
		// Length -1 leaves the body length unknown to the server, so the limit is checked on a
		// body with no declared size too.
		assertEquals("200 分块正文", template.post(base + "/body", null, STATUS_AND_BODY, chunked("分块正文".getBytes("UTF-8"))));
		assertEquals("413 ", template.post(base + "/body", null, STATUS_AND_BODY, chunked(new byte[128001])));
	}

	static InputStreamEntity chunked(byte[] body) {
		return new InputStreamEntity(new ByteArrayInputStream(body), -1, ContentType.create("text/plain", "UTF-8"));
	}

	@Test
	public void inetnumSkipsMalformedItemsAndHoldsItsBounds() {
		// The malformed "bad" item is skipped, leaving two ranges; both ends of each are inside,
		// and the addresses just past them are outside.
		Inetnum[] inetnums = Inetnum.parse("10.0.0.0/8,bad,192.168.1.0/24");
		assertEquals(2, inetnums.length);
		for (String ip : Arrays.asList("10.0.0.0", "10.255.255.255", "192.168.1.0", "192.168.1.255"))
			assertTrue(ip, Inetnum.contains(inetnums, ip));
		for (String ip : Arrays.asList("9.255.255.255", "11.0.0.0", "192.168.0.255", "192.168.2.0"))
			assertFalse(ip, Inetnum.contains(inetnums, ip));
	}
}
