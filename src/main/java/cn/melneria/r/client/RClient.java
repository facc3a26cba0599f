/*
 * Fetches text over HTTP through a per-URI server selector, caching results in memcached and
 * optionally persisting them through an RClientHelper. Each cache value is either a
 * three-character marker ("0-0" while fetching, "0-1" for blank) or a "seconds-lifeSeconds,"
 * header followed by the body, the same format R.mcContent produces. On a miss, get reserves the
 * key with memcached add so that only one caller submits doGet to the thread pool and waits up to
 * its timeout, while the others get blank or the persisted copy. httpGet retries across the
 * selector's servers, and doGet caches either the body or a blank or stale fallback. The setters
 * must run before init, and init must run before get.
 */
package cn.melneria.r.client;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Route;
import cn.melneria.r.route.Selector;
import cn.melneria.r.route.UriUtils;

import com.whalin.MemCached.MemCachedClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RClient {
	static final Log LOG = LogFactory.getLog(RClient.class);

	/**
	 * A separate logger, used only for successful responses that took longer than slowMillis.
	 */
	static final Log SLOW_LOG = LogFactory.getLog("cn.melneria.r.client.RClient.SlowLog");

	/**
	 * 缺省HttpGet重试次数
	 */
	static final int DEFAULT_RETRY = 3;

	/**
	 * 缺省线程池大小
	 */
	static final int DEFAULT_HTTP_THREADS = 10;

	/**
	 * 缺省每主机最大连接次
	 */
	static final int DEFAULT_MAX_PER_ROUTE = DEFAULT_RETRY;

	/**
	 * 缺省超时
	 */
	static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;

	/**
	 * 缺省读超时
	 */
	static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	
	/**
	 * 缺省缓存失效时间
	 */
	static final int DEFAULT_CACHE_MILLIS = 60 * 60 * 4 * 1000;

	/**
	 * 错误情况下缺省缓存失效时间
	 */
	static final int DEFAULT_ERROR_CACHE_MILLIS = 60 * 5 * 1000;

	/**
	 * 正在获取中
	 */
	public static final String CACHE_FETCHING = "0-0";

	/**
	 * 缺省缓存
	 */
	public static final String CACHE_BLANK = "0-1";

	public static final String BLANK = "";

	/**
	 * 超过该毫秒数视为访问响应太慢
	 */
	static final int DEFAULT_SLOW_MILLIS = 5000;

	/**
	 * 重试次数
	 */
	int maxRetry = DEFAULT_RETRY;

	/**
	 * 线程池大小
	 */
	int httpThreads = DEFAULT_HTTP_THREADS;

	/**
	 * 每主机最到连接数
	 */
	int maxPerRoute = DEFAULT_MAX_PER_ROUTE;

	/**
	 * read time out
	 */
	int soTimeout = DEFAULT_SOCKET_TIMEOUT;

	/**
	 * connection time out
	 */
	int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

	/**
	 * 正常结果缓存时间
	 */
	int cacheMillis = DEFAULT_CACHE_MILLIS;

	/**
	 * 错误情况下缓存时间
	 */
	int errorCacheMillis = DEFAULT_ERROR_CACHE_MILLIS;

	/**
	 * 超过该毫秒数视为访问响应太慢
	 */
	int slowMillis = DEFAULT_SLOW_MILLIS;

	/**
	 * 路由表
	 */
	Route route;

	/**
	 * http访问componet
	 */
	DefaultHttpClient httpClient;

	/**
	 * 缓存
	 */
	MemCachedClient memCachedClient;

	/**
	 * A fixed-size pool created in init. Its threads run doGet, so a fetch keeps going after the
	 * caller's wait has timed out.
	 */
	ExecutorService executorService;

	/**
	 * which uri use to access the service
	 */
	String clientUri;

	/**
	 * R缓存持久化
	 */
	RClientHelper helper = new RClientHelper() {
		public void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis) {
		}

		// The default helper returns BLANK_R, whose lifeMillis is 0. With persistence on, get
		// therefore never serves from it and always falls through to fetching, and blankOrStale
		// caches its "0-1" marker.
		public R get(String uri, String key) {
			return R.BLANK_R;
		}
	};

	/**
	 * Reads the timeout, thread and per-route fields once, so later setter calls do not change the
	 * built client or pool. httpClient and executorService stay null until this runs.
	 */
	public void init() {
		LOG.info("initing...");
		HttpParams params = new BasicHttpParams();

		LOG.info("set sockect timeout " + soTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);

		LOG.info("set connect timeout " + connectTimeout);
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();

		LOG.info("set max total connections " + httpThreads * DEFAULT_RETRY);
		// The total uses the DEFAULT_RETRY constant, so with defaults 10 threads give 30
		// connections, whatever setMaxRetry sets.
		cm.setMaxTotal(httpThreads * DEFAULT_RETRY);
		cm.setDefaultMaxPerRoute(maxPerRoute);

		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);

		httpClient = new DefaultHttpClient(cm, params);
		// The Host header comes from the context attribute that httpGet sets to the domain of the
		// original URI, so requests to a routed server address still carry the logical host. A
		// Referer is sent only when clientUri is set.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
				hr.setHeader("User-Agent", "cn.melneria.r.client.RClient");
				hr.setHeader("Host", (String) hc.getAttribute("Host"));
				hr.setHeader("Pragma", "no-cache");
				hr.setHeader("Cache-Control", "no-cache");
				String refererUri = (String) hc.getAttribute("RefererUri");
				if (clientUri != null) {
					if (refererUri != null)
						hr.setHeader("Referer", clientUri + refererUri);
					else
						hr.setHeader("Referer", clientUri);
				}
			}
		});

		LOG.info("set http thread pool size " + httpThreads);

		executorService = Executors.newFixedThreadPool(httpThreads);

		LOG.info("inited.");
	}

	public void shutdown() {
		LOG.info("shutdown...");
		executorService.shutdown();
		httpClient.getConnectionManager().shutdown();
		LOG.info("shutdowned.");
	}

	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setHelper(RClientHelper helper) {
		this.helper = helper;
	}

	public void setClientUri(String clientUri) {
		this.clientUri = clientUri;
	}

	public void setErrorCacheMillis(int errorCacheMillis) {
		this.errorCacheMillis = errorCacheMillis;
	}

	public void setCacheMillis(int cacheMillis) {
		this.cacheMillis = cacheMillis;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	public void setHttpThreads(int httpThreads) {
		this.httpThreads = httpThreads;
	}

	public void setMaxPerRoute(int maxPerRoute) {
		this.maxPerRoute = maxPerRoute;
	}

	public void setSlowMillis(int slowMillis) {
		this.slowMillis = slowMillis;
	}

	/**
	 * maxAge 0 means the cache life comes from the response. The overloads without persistence
	 * pass false.
	 */
	public String get(final String uri, final String refererUri, final int timeout, final TimeUnit timeUnit) {
		return get(uri, refererUri, false, timeout, timeUnit, 0);
	}

	public String get(final String uri, final String refererUri, final int timeout, final TimeUnit timeUnit, final int maxAge) {
		return get(uri, refererUri, false, timeout, timeUnit, maxAge);
	}

	public String get(final String uri, final String refererUri, final boolean persistence, final int timeout, final TimeUnit timeUnit) {
		return get(uri, refererUri, persistence, timeout, timeUnit, 0);
	}

	/**
	 * 如果缓存命中，则直接返回缓存；否则提交一个线程后台获取，并在超时时间内等待结果，失败或超时则返回R（如果R不存在则返回缺省值）
	 */
	public String get(final String uri, final String refererUri, final boolean persistence, final int timeout, final TimeUnit timeUnit, final int maxAge) {
		// The memcached key is derived from the URI, and the helper is queried with both the URI
		// and the key.
		final String key = UriUtils.buildKey(uri);
		String result = (String) memCachedClient.get(key);
		long now = System.currentTimeMillis();
		R hard = null;
		if (result != null) {
			// 明确状态（正在获取，缺省值）
			if (result.length() == 3 && result.charAt(0) == '0' && result.charAt(1) == '-') {
				if (result.charAt(2) == '1')
					return RClient.BLANK;
				else if (result.charAt(2) == '0') {
					if (persistence)
						return helper.get(uri, key).content;
					return RClient.BLANK;
				}
			}
			// Strips the cache header, for example "120-14400,abc" gives "abc". If there is no
			// comma, or the comma is at index 0, the whole value is returned.
			int pos = result.indexOf(',');
			if (pos > 0 && pos < result.length())
				return result.substring(pos + 1);
			else
				return result;
		} else {
			// A persisted copy still inside its life is re-cached to expire when that life ends.
			// For example, stored with cacheLife 14400000 and read 400000 ms after its resource
			// time, it gets an expiry of now + 14000000. An expired copy stays in hard as the
			// fallback.
			if (persistence) {
				hard = helper.get(uri, key);
				long life = hard.lifeMillis();
				if (life > 0) {
					memCachedClient.set(key, hard.mcContent(), new Date(now + life));
					return hard.content;
				}
			}

			if (LOG.isDebugEnabled())
				LOG.debug("apply to http get uri:" + uri + " for key:" + key);
			// add succeeds only when the key is absent, so concurrent misses race and just one
			// fetches. The "0-0" marker expires after the constant five minutes, not
			// errorCacheMillis.
			if (memCachedClient.add(key, RClient.CACHE_FETCHING, new Date(now + DEFAULT_ERROR_CACHE_MILLIS))) {
				if (LOG.isDebugEnabled())
					LOG.debug("apply ok, read result with another thread, uri:" + uri + " for key:" + key);
				Future<String> future = executorService.submit(new Callable<String>() {
					public String call() throws Exception {
						return doGet(uri, refererUri, key, persistence, maxAge);
					}
				});
				try {
					if (LOG.isDebugEnabled())
						LOG.debug("try to read result with timeout: " + timeout + " " + timeUnit);
					// If this wait fails, the fallback below overwrites the marker with blank or
					// stale content. A doGet that later succeeds overwrites it again with the real
					// body.
					result = future.get(timeout, timeUnit);
					if (LOG.isDebugEnabled())
						LOG.debug("try to read result sucessce.");
				} catch (InterruptedException ex) {
					LOG.info(uri + " get with InterruptedException " + ex.getMessage(), ex);
					// hard is non-null only when persistence read an expired copy. In that case
					// stale content is cached for errorCacheMillis; otherwise "0-1" is cached.
					result = blankOrStale(uri, key, now, hard);
				} catch (ExecutionException ex) {
					LOG.info(uri + " get with ExecutionException " + ex.getMessage(), ex);
					result = blankOrStale(uri, key, now, hard);
				} catch (TimeoutException ex) {
					LOG.info(uri + " get with TimeoutException");
					result = blankOrStale(uri, key, now, hard);
				}
				return result;
			} else {
				if (LOG.isDebugEnabled())
					LOG.debug("apply failed");
				// Another caller holds the fetch reservation, so this caller does not wait for it.
				if (persistence)
					return helper.get(uri, key).content;
				else
					return BLANK;
			}
		}
	}

	/**
	 * Runs on a pool thread. It caches every outcome itself, so the result survives even when the
	 * caller has stopped waiting.
	 */
	String doGet(final String uri, final String refererUri, String key, boolean persistence, int maxAge) {
		if (LOG.isDebugEnabled())
			LOG.debug("into to thread pool to run doGet " + uri);
		HttpResult httpResult = httpGet(uri, refererUri);
		long now = System.currentTimeMillis();
		String result;
		// null means every attempt in httpGet failed.
		if (httpResult == null) {
			LOG.error(uri + " get failed, set cache to CACHE_BLANK with millis: " + errorCacheMillis);
			result = blankOrStale(uri, key, now, persistence);
		} else {
			long _cacheMillis = httpResult.cacheMillis;
			// maxAge is given in seconds and overrides the response-derived life, for example 60
			// gives 60000 ms.
			if (maxAge > 0)
				_cacheMillis = maxAge * 1000;
			result = httpResult.responseText;
			if (result != null) {
				if (LOG.isDebugEnabled())
					LOG.debug("set content for cache key:" + key + ", with millis " + _cacheMillis);
				// The header has the same layout as R.mcContent, so get strips both alike. For
				// example, now 120500 ms with a life of 14400000 gives "120-14400,".
				String header = now / 1000 + "-" + _cacheMillis / 1000 + ',';
				memCachedClient.set(key, header + result, new Date(now + _cacheMillis));
				// The fetch time and life are stored so that a later R.lifeMillis can compute the
				// remaining life.
				if (persistence)
					helper.update(uri, key, result, now, _cacheMillis);
			} else {
				// responseText is null when decoding the entity failed inside HttpResult.
				LOG.error(uri + " get failed, set cache to CACHE_BLANK with millis: " + errorCacheMillis);
				result = blankOrStale(uri, key, now, persistence);
			}
		}
		return result;
	}

	/**
	 * With persistence on, the helper is always consulted, and its content is cached even if
	 * expired, for errorCacheMillis.
	 */
	String blankOrStale(String uri, String key, long now, boolean persistence) {
		if (persistence) {
			R r = helper.get(uri, key);
			memCachedClient.set(key, r.mcContent(), new Date(now + errorCacheMillis));
			return r.content;
		} else {
			memCachedClient.set(key, CACHE_BLANK, new Date(now + errorCacheMillis));
			return RClient.BLANK;
		}
	}

	/**
	 * Same fallback as the method above, but reuses an R already read by get instead of querying
	 * the helper again.
	 */
	String blankOrStale(String uri, String key, long now, R hard) {
		if (hard != null) {
			memCachedClient.set(key, hard.mcContent(), new Date(now + errorCacheMillis));
			return hard.content;
		} else {
			memCachedClient.set(key, CACHE_BLANK, new Date(now + errorCacheMillis));
			return RClient.BLANK;
		}
	}

	/**
	 * Only a header starting with "max-age=" counts. "max-age=3600" gives 3600000 ms, while
	 * "max-age=30" gives 30000, which is below 100000, so cacheMillis is used. A missing header or
	 * text such as "max-age=60, public" throws, and the exception is caught, leaving cacheMillis.
	 */
	int calcCacheMillis(HttpResponse response) {
		int result = cacheMillis;
		String cacheControl = null;
		try {
			cacheControl = response.getLastHeader("Cache-Control").getValue();
			if (cacheControl != null && cacheControl.indexOf("max-age=") == 0) {
				result = Integer.parseInt(cacheControl.substring(8)) * 1000;
				if (result < 100000)
					result = cacheMillis;
			}
		} catch (Exception ex) {
			LOG.info("Cache-Control format error: " + cacheControl + " " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Attempts are min(selector size, maxRetry), for example 5 servers with maxRetry 3 gives 3.
	 * With no selector there is a single attempt at the original URI.
	 */
	HttpResult httpGet(String uri, String refererUri) {
		Selector<RServer> selector = route.route(uri);
		return httpGet(uri, refererUri, selector, -1, selector == null ? 1 : selector.size() > maxRetry ? maxRetry : selector.size());
	}

	HttpResult httpGet(String uri, String refererUri, int retry) {
		Selector<RServer> selector = route.route(uri);
		return httpGet(uri, refererUri, selector, -1, selector == null ? retry : selector.size() > retry ? retry : selector.size());
	}

	/**
	 * Retries recurse, passing the previous index to selectIndex(int). If the selector yields -1,
	 * the request goes to the original URI with EMPTY_RSERVER, whose counters absorb the outcome.
	 */
	HttpResult httpGet(final String uri, String refererUri, final Selector<RServer> selector, int selIndex, int retry) {
		RServer r = RServer.EMPTY_RSERVER;
		String ruri = uri;
		if (selector != null) {
			if (selIndex == -1)
				selIndex = selector.selectIndex();
			else
				selIndex = selector.selectIndex(selIndex);
			if (selIndex != -1) {
				r = selector.select(selIndex);
				ruri = UriUtils.buildRUri(uri, r);
			}
		}
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(ruri);
			long startAt = System.currentTimeMillis();
			// The chosen server records the start time and each outcome. Connect and socket
			// timeouts record no counter.
			r.setAt(startAt);
			HttpContext context = new BasicHttpContext();
			context.setAttribute("Host", UriUtils.getDomain(uri));
			context.setAttribute("RefererUri", refererUri);
			if (LOG.isDebugEnabled())
				LOG.debug("start get uri " + uri + ':' + ruri + " with retry " + retry);
			HttpResponse httpResponse = httpClient.execute(httpGet, context);
			if (LOG.isDebugEnabled())
				LOG.debug("finish get uri " + uri + ':' + ruri);
			StatusLine statusLine = httpResponse.getStatusLine();
			switch (statusLine.getStatusCode()) {
				case HttpStatus.SC_OK:
					r.addOk();
					// The body is read into HttpResult before the finally block aborts the
					// request.
					HttpResult result = new HttpResult(httpResponse);
					long tu = System.currentTimeMillis() - startAt;
					if (tu > slowMillis)
						SLOW_LOG.info(tu + " millis used get " + uri + " with " + ruri);
					return result;
				case HttpStatus.SC_BAD_GATEWAY:
					r.addRc();
					LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
					break;
				case HttpStatus.SC_GATEWAY_TIMEOUT:
					r.addTc();
					LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
					break;
				default:
					r.addEc();
					LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
					break;
			}
		} catch (HttpHostConnectException ex) {
			r.addRc();
			LOG.warn(uri + ':' + ruri + " get with HttpHostConnectException: " + ex.getMessage(), ex);
		} catch (ConnectTimeoutException ex) {
			LOG.warn(uri + ':' + ruri + " get with ConnectTimeoutException: " + ex.getMessage(), ex);
		} catch (SocketTimeoutException ex) {
			LOG.warn(uri + ':' + ruri + " get with SocketTimeoutException: " + ex.getMessage(), ex);
		} catch (Exception ex) {
			r.addEc();
			LOG.warn(uri + ':' + ruri + " get with Exception: " + ex.getMessage(), ex);
		} finally {
			// Runs after every attempt, including a success, releasing the connection since the
			// body has already been consumed.
			if (httpGet != null)
				httpGet.abort();
		}
		// The counter is decremented before the test, so a retry of 3 allows at most 3 attempts in
		// total.
		if (--retry > 0) {
			LOG.info(uri + ':' + ruri + " get retry, left times: " + retry);
			return httpGet(uri, refererUri, selector, selIndex, retry);
		} else {
			LOG.info(uri + ':' + ruri + " get finished with null!");
			return null;
		}
	}

	/**
	 * Built only for 200 responses. It uses the outer calcCacheMillis, and decodes the body as
	 * GBK, leaving responseText null if decoding throws.
	 */
	class HttpResult {
		long cacheMillis;
		String responseText;

		public HttpResult(HttpResponse response) {
			if (LOG.isDebugEnabled())
				LOG.debug("start parse response for cacheMillis and responseText");
			this.cacheMillis = calcCacheMillis(response);
			try {
				this.responseText = EntityUtils.toString(response.getEntity(), "GBK");
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
			if (LOG.isDebugEnabled())
				LOG.debug("finish parse http response for cachedMillis: " + this.cacheMillis + " and responseText");
		}
	}
}
