package cn.melneria.r.client;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Route;
import cn.melneria.r.route.Selector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A real HTTP back-end on 127.0.0.1 for the tests: answers with its status, headers and GBK body,
 * and keeps what it received last.
 */
class Backend implements HttpHandler {
	final HttpServer server;
	int status = 200;
	String body = "ok";
	final Map<String, String> headers = new HashMap<String, String>();
	final AtomicInteger hits = new AtomicInteger();
	volatile Headers lastHeaders;
	volatile String lastUri, lastBody;

	Backend() throws IOException {
		// Port 0 makes the system pick a free port; address() reads the chosen one back after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		hits.incrementAndGet();
		lastHeaders = exchange.getRequestHeaders();
		lastUri = exchange.getRequestURI().toString();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b = in.read(); b >= 0; b = in.read())
			received.write(b);
		// ISO-8859-1 maps each byte to one char, so lastBody keeps the bytes as sent, such as
		// percent-encoded form data, for the test to decode in its own charset.
		lastBody = received.toString("ISO-8859-1");
		for (Map.Entry<String, String> header : headers.entrySet())
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		// The length sent must be in bytes, not chars: "你好" is 2 chars but 4 GBK bytes, and that
		// byte count becomes the response length.
		byte[] bytes = body.getBytes("GBK");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * @return an address on 127.0.0.1 where nothing listens
	 */
	static String refusedAddress() throws IOException {
		// The port is bound and then closed at once, so nothing listens on it afterwards and a
		// connection to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "127.0.0.1:" + socket.getLocalPort();
	}

	/**
	 * @return a route table that sends every uri to the addresses, the first one first
	 */
	static Route route(String... addresses) {
		final List<RServer> servers = new ArrayList<RServer>();
		for (String address : addresses)
			servers.add(new RServer(address));
		// Each call builds a new Selector whose counter starts at 0, so selectIndex gives 0 first
		// and the first address is tried first; the RServer objects are shared by all calls, so
		// their counts add up.
		return uri -> new Selector<RServer>(servers);
	}
}
