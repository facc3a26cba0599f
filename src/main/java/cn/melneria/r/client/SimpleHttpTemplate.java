/*
 * Sends GET and POST requests through Apache HttpClient, optionally spreading them over servers
 * picked by a Route and retrying on another server when the failure allows it. init builds one
 * shared pooled client from the configured timeouts and limits, so setter values only reach it if
 * they are set before init. get and post resolve a selector, rewrite the uri for the chosen
 * RServer and call execute, which records the outcome on that RServer, sets headers, and either
 * hands the response to a ResponseExtractor or signals a retry with RetryException. Network
 * failures that are not retried become synthetic 500, 502 or 504 responses passed to the same
 * extractor.
 */
package cn.melneria.r.client;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Route;
import cn.melneria.r.route.Selector;
import cn.melneria.r.route.UriUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 简单模版类.
 */
public class SimpleHttpTemplate {

    static final Log LOG = LogFactory.getLog(SimpleHttpTemplate.class);

    /**
     * Milliseconds; used by init and by every temporary client built in getHttpClient.
     */
    int connectTimeout = 10000;// 默认连接超时时间：10s

    /**
     * Milliseconds; it also decides whether getHttpClient may reuse the shared client, so a
     * per-call timeout equal to this value shares the pool.
     */
    int readTimeout = 60000;// 默认读超时时间：60s

    /**
     * The pool limits here and below are read only in init; changing them afterwards leaves the
     * existing client unchanged.
     */
    int maxTotalConnections = 300;

    int maxPerRoute = 3;

    /**
     * Set by init; while it is still null, every request gets its own temporary client.
     */
    HttpClient httpClient;

    String clientUri; // 客户端的Host, 生成的Referer是ClientUri + refererUri

    /**
     * The default route yields no selector, so requests go to the uri as given, with no retries,
     * and outcomes are recorded on RServer.EMPTY_RSERVER.
     */
    Route route = new Route() {
        @Override
        public Selector<RServer> route(String uri) {
            return null;
        }
    };

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setClientUri(String clientUri) {
        this.clientUri = clientUri;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    /**
     * Builds the shared client: read and connect timeouts, a thread-safe pool capped at
     * maxTotalConnections overall and maxPerRoute per host, cookies ignored and redirects not
     * followed.
     */
    public void init() {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();
        cm.setMaxTotal(maxTotalConnections);
        cm.setDefaultMaxPerRoute(maxPerRoute);
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
        httpClient = new DefaultHttpClient(cm, params);
        ((DefaultHttpClient) httpClient).setRedirectStrategy(new NotRedirectStrategy());
    }

    /**
     * Closes the shared pool; init must have run first, otherwise httpClient is null.
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * 查询操作
     *
     * @param <T>               实体类型
     * @param uri               查询路径
     * @param refererUri        引用路径
     * @param responseExtractor 响应注射器 {@linkplain ResponseExtractor}
     * @return 查询到的实体
     */
    public <T> T get(String uri, String refererUri, ResponseExtractor<T> responseExtractor) {
        return get(uri, refererUri, null, responseExtractor, readTimeout);
    }

    public <T> T get(String uri, String refererUri, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor) {
        return get(uri, refererUri, requestCallback, responseExtractor, readTimeout);
    }

    /**
     * 查询操作
     *
     * @param <T>               实体类型
     * @param uri               查询路径
     * @param requestCallback   请求回调
     * @param responseExtractor 响应注射器 {@linkplain ResponseExtractor}
     * @return 查询到的实体
     */
    public <T> T get(String uri, String refererUri, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, int readTimeout) {
        RServer r = RServer.EMPTY_RSERVER;
        String ruri = uri;
        // A null selector, or a selector that returns index -1, leaves ruri as the plain uri and
        // retry at 0, so execute never asks for a retry.
        Selector<RServer> selector = route.route(uri);
        int retry = 0;
        int selIndex = -1;
        if (selector != null) {
            selIndex = selector.selectIndex();
            if (selIndex != -1) {
                r = selector.select(selIndex);
                ruri = UriUtils.buildRUri(uri, r);
                // The retry budget is one less than the server count: with 3 servers, attempts run
                // with retry 2, 1, 0, which is three tries in total.
                retry = selector.size() - 1;
            }
        }
        try {
            HttpGet get = new HttpGet(ruri);
            return execute(retry, r, ruri, get, uri, refererUri, requestCallback, responseExtractor, readTimeout);
        } catch (RetryException ex) {
            // execute itself only throws RetryException while retry is above 0, and that can only
            // happen when a selector exists. Falling out of the loop therefore means the last
            // attempt still signalled a retry, which is reported as a logic error.
            retry--;
            while (retry >= 0) {
                // Passes the previous index back so the selector can choose a server for the next
                // attempt.
                selIndex = selector.selectIndex(selIndex);
                r = selector.select(selIndex);
                ruri = UriUtils.buildRUri(uri, r);
                HttpGet get = new HttpGet(ruri);
                try {
                    return execute(retry, r, ruri, get, uri, refererUri, requestCallback, responseExtractor, readTimeout);
                } catch (RetryException ignore) {
                    retry--;
                }
            }
            // 程序的bug, 或者client冲突导致的.
            throw new IllegalStateException("Program Logic Error.");
        }
    }

    /**
     * 创建操作.
     *
     * @param <T>               实体类型
     * @param uri               创建路径
     * @param responseExtractor 响应注射器 {@linkplain ResponseExtractor}
     * @param entity            提交内容
     * @return 创建出的实体
     */
    public <T> T post(String uri, String refererUri, ResponseExtractor<T> responseExtractor, HttpEntity entity) {
        return post(uri, refererUri, null, responseExtractor, entity, readTimeout);
    }

    public <T> T post(String uri, String refererUri, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, HttpEntity entity) {
        return post(uri, refererUri, requestCallback, responseExtractor, entity, readTimeout);
    }

    public <T> T post(String uri, String refererUri, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, HttpEntity entity, int readTimeout) {
        RServer r = RServer.EMPTY_RSERVER;
        String ruri = uri;
        Selector<RServer> selector = route.route(uri);
        int retry = 0;
        int selIndex = -1;
        if (selector != null) {
            selIndex = selector.selectIndex();
            if (selIndex != -1) {
                r = selector.select(selIndex);
                ruri = UriUtils.buildRUri(uri, r);
                // Here the budget starts at the full server count: with 3 servers, attempts run
                // with retry 3, 2, 1, 0.
                retry = selector.size();
            }
        }
        try {
            HttpPost post = new HttpPost(ruri);
            // The same entity object is set on every retried HttpPost.
            post.setEntity(entity);
            return execute(retry, r, ruri, post, uri, refererUri, requestCallback, responseExtractor, readTimeout);
        } catch (RetryException ex) {
            retry--;
            while (retry >= 0) {
                selIndex = selector.selectIndex(selIndex);
                r = selector.select(selIndex);
                ruri = UriUtils.buildRUri(uri, r);
                HttpPost post = new HttpPost(ruri);
                post.setEntity(entity);
                try {
                    return execute(retry, r, ruri, post, uri, refererUri, requestCallback, responseExtractor, readTimeout);
                } catch (RetryException ignore) {
                    retry--;
                }
            }
            // 程序的bug, 或者client冲突导致的.
            throw new IllegalStateException("Program Logic Error.");
        }
    }

    <T> T execute(int retry, RServer r, String ruri, HttpUriRequest request, String uri, String refererUri, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor, int readTimeout) throws RetryException {
        HttpClient hc = getHttpClient(readTimeout);
        T result = null;
        // Stamps the server with the attempt time before any outcome counter is bumped below.
        r.setAt(System.currentTimeMillis());
        String method = request.getMethod();
        try {
            // 设置请求头
            addHeaders(request, refererUri, UriUtils.getDomain(uri));
            if (requestCallback != null) {
                requestCallback.doWithRequest(request);
            }
            HttpResponse response = hc.execute(request);
            final StatusLine statusLine = response.getStatusLine();
            int sc = statusLine.getStatusCode();
            // Only statuses outside 200–499 count against the server. Those that are not retried
            // still reach the extractor below.
            if (sc >= 200 && sc < 500) {
                r.addOk();
            } else {
                LOG.warn(uri + ':' + ruri + ' ' + method + " retry:" + retry + " with statusLine " + statusLine);
                switch (sc) {
                    // A 502 is retried for any method while budget remains.
                    case HttpStatus.SC_BAD_GATEWAY:
                        r.addRc();
                        if (retry > 0) {
                            throw new RetryException();
                        }
                        break;
                    // 504 and the other bad statuses are retried only for GET, so a POST body is
                    // not sent twice after the server may have acted on it.
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                        r.addTc();
                        if (retry > 0 && "GET".equalsIgnoreCase(method)) {
                            throw new RetryException();
                        }
                        break;
                    default:
                        r.addEc();
                        if (retry > 0 && "GET".equalsIgnoreCase(method)) {
                            throw new RetryException();
                        }
                        break;
                }
            }
            //==>handle response...
            result = responseExtractor.extractData(response);
        } catch (RetryException retryEx) {
            // RetryException is unchecked, so without this clause the generic Exception handler
            // below would swallow it and turn it into a 500.
            throw retryEx;
        } catch (HttpHostConnectException ex) { //==1==>连接r拒绝, 可以重试.
            r.addRc();
            return handleException(ex, uri, ruri, method, responseExtractor, retry, HttpStatus.SC_BAD_GATEWAY, retry > 0);
        } catch (ConnectTimeoutException ex) { //==2==>连接r超时, 可以重试.
            r.addTc();
            // A connect timeout maps to 502 but is retried only for GET.
            return handleException(ex, uri, ruri, method, responseExtractor, retry, HttpStatus.SC_BAD_GATEWAY, retry > 0 && "GET".equalsIgnoreCase(method));
        } catch (SocketTimeoutException ex) { //==3==>读超时, 看情况重试.
            r.addTc();
            // A read timeout maps to 504. The request may already have been processed, so only GET
            // retries.
            return handleException(ex, uri, ruri, method, responseExtractor, retry, HttpStatus.SC_GATEWAY_TIMEOUT, retry > 0 && "GET".equalsIgnoreCase(method));
        } catch (Exception ex) { //==4==>其它异常, 如果上传数据不能重试.
            r.addEc();
            // This also catches failures thrown by requestCallback or the extractor, which then
            // get a synthetic 500.
            return handleException(ex, uri, ruri, method, responseExtractor, retry, HttpStatus.SC_INTERNAL_SERVER_ERROR, retry > 0 && "GET".equalsIgnoreCase(method));
        } finally {
            // Releases the connection back to the pool whether or not the response was consumed.
            request.abort();
            // A client built by getHttpClient for a custom timeout is per-call, so its connection
            // manager is closed here.
            if (hc != httpClient) {
                hc.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    <T> T handleException(Exception ex, String uri, String ruri, String method, ResponseExtractor<T> responseExtractor, int retry, int sc, boolean isRetry) throws RetryException {
        // Logs every failure before deciding between a retry and a synthetic response.
        LOG.warn(uri + ':' + ruri + ' ' + method + " with " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        if (isRetry) {
            throw new RetryException();
        }
        try {
            // The extractor receives the synthetic status instead of an exception. If it fails,
            // its checked exception is wrapped as unchecked.
            return responseExtractor.extractData(buildResponse(sc));
        } catch (Exception ex2) {
            throw new RuntimeException(ex2);
        }
    }

    /**
     * Builds an HTTP/1.1 response with a reason phrase for 500, 502 and 504. Any other code gets
     * an empty phrase.
     */
    HttpResponse buildResponse(int statusCode) {
        String desc = "";
        switch (statusCode) {
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                desc = "Internal Server Error";
                break;
            case HttpStatus.SC_BAD_GATEWAY:
                desc = "Bad Gateway";
                break;
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                desc = "Gateway Timeout";
                break;
        }
        HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), statusCode, desc));
        try {
            // The empty body keeps getEntity non-null for extractors that read it.
            response.setEntity(new StringEntity(""));
        } catch (UnsupportedEncodingException ignore) {
        }
        return response;
    }

    public String get(String uri, String refererUri) {
        return get(uri, refererUri, readTimeout);
    }

    /**
     * The extractor decodes the body as GBK only on 200. Every other status, synthetic error
     * responses included, yields null.
     */
    public String get(String uri, String refererUri, int readTimeout) {
        return get(uri, refererUri, null, new ResponseExtractor<String>() {
            @Override
            public String extractData(HttpResponse response) throws IOException {
                int sc = response.getStatusLine().getStatusCode();
                if (sc == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity(), "GBK");
                }
                return null;
            }
        }, readTimeout);
    }

    HttpClient getHttpClient(int readTimeout) {
        // Reuses the pool only when the timeout matches the configured one and init has run. For
        // example, readTimeout 60000 reuses it, while 5000 builds a new client.
        if (readTimeout == this.readTimeout && httpClient != null) {
            return httpClient;
        }
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
        // The temporary client has its own default connection manager, the shared connect timeout,
        // ignored cookies and no redirects, matching init apart from the read timeout.
        DefaultHttpClient client = new DefaultHttpClient(params);
        client.setRedirectStrategy(new NotRedirectStrategy());
        return client;
    }

    /**
     * 设置一些公用的User-Agent和Referer属性
     *
     * @param request    目标请求
     * @param refererUri 相对referer只有uri路径
     */
    void addHeaders(HttpUriRequest request, String refererUri, String host) {
        request.setHeader("User-Agent", "cn.melneria.r.client.SimpleHttpTemplate");
        // Overrides the Host that HttpClient would derive from ruri.
        request.setHeader("Host", host);
        request.setHeader("Pragma", "no-cache");
        request.setHeader("Cache-Control", "no-cache");
        // The Referer is sent only when clientUri is set; with clientUri "C" and refererUri "/p"
        // it becomes "C/p", and a null refererUri gives just "C".
        if (clientUri != null) {
            if (refererUri != null) {
                request.setHeader("Referer", clientUri + refererUri);
            } else {
                request.setHeader("Referer", clientUri);
            }
        }
    }

    /**
     * 用于重试的异常.
     */
    static class RetryException extends RuntimeException {
    }

}
