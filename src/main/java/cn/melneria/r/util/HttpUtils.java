package cn.melneria.r.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpUtils {

	static final String PC_MESSAGE_HEADER = "X-Pc-Message";
	static final String PC_USER_IP = "X-Pc-User-Ip";

	static final Pattern REQ_ENCODING_PATTERN = Pattern
			.compile("(?:&|)req(?:-|_)enc=([^&]+)");
	static final Pattern RESP_ENCODING_PATTERN = Pattern
			.compile("(?:&|)resp(?:-|_)enc=([^&]+)");

	private HttpUtils() {
	}

	public static void setHeaderMessage(HttpServletResponse response,
			int statusCode, String message) {
		response.setStatus(statusCode);
		try {
			response.setHeader(PC_MESSAGE_HEADER, URLEncoder.encode(
					message, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			response.setHeader(PC_MESSAGE_HEADER, message);
		}
	}

	public static void setHeaderMessage(HttpServletResponse response,
			String headerName, String message) {
		try {
			response.setHeader(headerName, URLEncoder.encode(message,
					"utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			response.setHeader(headerName, message);
		}
	}

	public static String getHeaderMessage(HttpResponse response) {
		return getHeaderMessage(response, PC_MESSAGE_HEADER);
	}

	public static String getHeaderMessage(HttpResponse response,
			String headerName) {
		Header header = response.getFirstHeader(headerName);
		if (header != null) {
			try {
				return URLDecoder.decode(header.getValue(), "utf-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
				return header.getValue();
			}
		}
		return null;
	}

	public static String getRequestEncoding(HttpServletRequest request,
			String defaultEnc) {
		if (request == null)
			return defaultEnc;
		return getRequestEncoding(request.getQueryString(), defaultEnc);
	}

	public static String getRequestEncoding(String queryString, String defaultEnc) {
		if (queryString == null)
			return defaultEnc;
		Matcher m = REQ_ENCODING_PATTERN.matcher(queryString);
		if (m.find()) {
			return m.group(1);
		}
		return defaultEnc;
	}

	public static String getResponseEncoding(HttpServletRequest request,
			String defaultEnc) {
		if (request == null)
			return defaultEnc;
		return getResponseEncoding(request.getQueryString(), defaultEnc);
	}

	public static String getResponseEncoding(String queryString,
			String defaultEnc) {
		if (queryString == null)
			return defaultEnc;
		Matcher m = RESP_ENCODING_PATTERN.matcher(queryString);
		if (m.find()) {
			return m.group(1);
		}
		return defaultEnc;
	}

	public static boolean isInteranlIp(HttpServletRequest request,
			Inetnum[] inetnums) {
		// 1. 如果Socket连接信息里没有X-Forwarded-For信息，则从Socket里取IP地址。
		// 2. 如果Socket连接信息里有X-Forwarded-For信息并且和X-Real-IP相同，则从X-Real-IP取值。
		// 3. 如果Socket连接信息里有X-Forwarded-For信息但和X-Real-IP不同，则都不可信。
		// The headers count only when the socket address is itself internal (our proxy); else the socket address decides.

		String ip = request.getHeader("X-Forwarded-For");
		if (ip == null || !Inetnum.contains(inetnums, request.getRemoteAddr())) {
			ip = request.getRemoteAddr();
		} else {
			if (!ip.equals(request.getHeader("X-Real-IP")))
				return false;
		}

		return Inetnum.contains(inetnums, ip);
	}

	public static void setUserIp(HttpUriRequest proxy, HttpServletRequest request) {
		proxy.setHeader(PC_USER_IP, getRequestIp(request));
	}

	public static String getUserIp(HttpServletRequest request) {
		return request.getHeader(PC_USER_IP);
	}

	public static String getRequestIp(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		String forwarded = request.getHeader("X-Forwarded-For");
		String realIp = request.getHeader("X-Real-IP");

		String ip = null;
		if (realIp == null) {
			if (forwarded == null) {
				ip = remoteAddr;
			} else {
				ip = remoteAddr + '/' + forwarded;
			}
		} else if (forwarded == null || realIp.equals(forwarded)) {
			ip = realIp;
		} else {
			ip = realIp + '/' + forwarded.replaceAll(", " + realIp, "");
		}

		return ip;
	}

	public static String getRequestBody(HttpServletRequest request, String defaultEncoding) throws IOException {

		String enc = defaultEncoding;
		int len = request.getContentLength();
		if (len > 128000) {
			throw new IllegalArgumentException("Request content length is too large! max support 128000, but recive " + len);
		}

		// An unknown length (-1, e.g. a chunked body) is read up to one byte over the limit.
		byte[] buf = new byte[len < 0 ? 128001 : len];
		ServletInputStream stream = null;
		int total = 0;
		try {
			stream = request.getInputStream();
			for (int once; total < buf.length && (once = stream.read(buf, total, buf.length - total)) >= 0; total += once);
		} finally {
			if (stream != null) stream.close();
		}
		if (total > 128000) {
			throw new IllegalArgumentException("Request content length is too large! max support 128000, but recive more");
		}

		String contentType = request.getHeader("Content-Type");
		if (contentType != null) {
			int pos = contentType.indexOf("charset=");
			if (pos > -1) enc = contentType.substring(pos + 8);
		}

		return new String(buf, 0, total, enc);
	}

}
