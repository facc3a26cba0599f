package cn.melneria.r.route;

import org.apache.commons.codec.digest.DigestUtils;

public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * @return host[:port] of an absolute uri, as the Host header carries it
	 */
	public static String getDomain(String uri) {
		int start = domainStart(uri);
		return uri.substring(start, domainEnd(uri, start));
	}

	/**
	 * @return the uri with its host[:port] replaced by the address of r
	 */
	public static String buildRUri(String uri, RServer r) {
		int start = domainStart(uri);
		return uri.substring(0, start) + r.address + uri.substring(domainEnd(uri, start));
	}

	/**
	 * @return the memcached key of the uri: the hex MD5 of it
	 */
	public static String buildKey(String uri) {
		return DigestUtils.md5Hex(uri);
	}

	static int domainStart(String uri) {
		return uri.indexOf("://") + 3;
	}

	static int domainEnd(String uri, int start) {
		int end = start;
		while (end < uri.length() && "/?#".indexOf(uri.charAt(end)) < 0)
			end++;
		return end;
	}
}
