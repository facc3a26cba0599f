/*
 * Turns off automatic redirects in Apache HttpClient by reporting every response as not
 * redirected, so 3xx responses reach the caller unchanged.
 */
package cn.melneria.r.client;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class NotRedirectStrategy extends DefaultRedirectStrategy {
	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		return false;
	}
}
