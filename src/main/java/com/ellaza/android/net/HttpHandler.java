/*
 * Runs one HTTP GET or POST as a background task and can serve and store the response body through
 * a disk cache whose key carries a time stamp. Callers must call setRequest before execute, or
 * doInBackground throws. Cache mode, headers, form or file parameters, raw post data and a
 * listener are optional. doInBackground checks the cache, then connectivity, then builds a fresh
 * client per attempt, applies the mobile proxy, headers and body, and makes up to three attempts
 * before giving the listener a status code, status line and bytes. Custom headers are cleared once
 * the final attempt finishes, so they apply to one request only.
 */
package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ellaza.android.net.cache.HttpDataCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Abstract task whose onReceive reacts to connectivity broadcasts; doInBackground reads the
 * request from fields set beforehand, not from its params.
 */
@SuppressWarnings("deprecation")
public abstract class HttpHandler extends AsyncTaskEx<Object, Integer, Object>
		implements ConnectionListener {

	/**
	 * Sets how coarse the time stamp in the cache key is; ONE_DAY and TODAY give the same key, and
	 * NOCACHE turns the cache off.
	 */
	public static enum CacheType {
		ONE_MONTH, ONE_HOUR, ONE_DAY, TODAY, NOCACHE
	}

	/**
	 * Called from doInBackground with 200 and the cached bytes on a cache hit, 503 and null data
	 * when there is no active network, otherwise the final attempt's code.
	 */
	public interface HttpHandlerListener {
		void onResponse(int responseCode, String statusLine, byte[] data);
	}

	/**
	 * Stored in METHOD as its name and parsed back with valueOf for each attempt.
	 */
	public static enum HttpRequestType {
		GET, POST
	}

	private HttpHandlerListener httpHandlerListener;
	/**
	 * Set by onCancelled; it stops only the final callback, not the cache-hit or no-network
	 * callbacks.
	 */
	private boolean bCancelled = false;

	private Context mContext;
	private ConnectedReceiver mConnectedReceiver;
	private ConnectivityManager mConnMgr;
	private String mMapbarSpace;
	/**
	 * Static, so it is built on the first getUserAgentString call and then shared by every
	 * instance unchanged.
	 */
	private static StringBuffer MAPBAR_USER_AGENT = null;
	private static String USER_AGENT = null;

	/**
	 * Stays null unless setCache picked a type other than NOCACHE and the cache directory could be
	 * obtained.
	 */
	private HttpDataCache mCache;
	/**
	 * False by default, so nothing is cached until setCache is called.
	 */
	private boolean USE_CACHE;
	/**
	 * Only asks for compressed data; the body is unzipped only if the response's Content-Encoding
	 * contains "gzip".
	 */
	private boolean USE_GZIP = true;
	private String URL;
	/**
	 * Null until setCache runs; valueOf then throws inside formatCacheUrl, and the key is just the
	 * URL, possibly with "?" added.
	 */
	private String CACHE_TYPE;
	private String METHOD;
	/**
	 * Sent only for POST, and only when no form or file parameters were added.
	 */
	private byte[] POST_DATA;

	/**
	 * Total attempts, not retries after the first.
	 */
	private final static int NUM_RETRY = 3;
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private final static int CONNECT_TIMEOUT = 10 * 1000;

	/**
	 * Extra headers for the next request; cleared after the final attempt.
	 */
	private HashMap<String, String> headerMap = new HashMap<String, String>();
	private HashMap<String, String> hmPostParam;
	private HashMap<String, FileBody> hmPostParamForByte;
	// 缓存时间
	private static SimpleDateFormat mSdfDay = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat mSdfHour = new SimpleDateFormat("yyyyMMddHH");
	private static SimpleDateFormat mSdfMonth = new SimpleDateFormat("yyyyMM");
	private TelephonyManager telMgr;

	/**
	 * Gets the connectivity manager from the shared receiver; the telephony manager supplies the
	 * device id and SIM serial used in the headers.
	 */
	public HttpHandler(String tag, Context context) {
		super(tag);
		mContext = context;
		mConnectedReceiver = ConnectedReceiver.getInstance(context);
		mConnMgr = mConnectedReceiver.getConnectivityManager();
		mMapbarSpace = null;

		telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	protected void onCancelled() {
		bCancelled = true;
		super.onCancelled();
	}

	@Override
	public Object doInBackground(Object... params) {

		byte[] responseByte = null;
		// Precondition: setRequest must have set both URL and METHOD.
		if (URL == null || METHOD == null) {
			throw new NullPointerException(
					"Must call HttpHandler.setRequest(String url, HttpRequestType requestType). "
							+ "url=" + URL + "; HttpRequestType=" + METHOD);
		}

		String url = formatCacheUrl(URL);
		if (USE_CACHE && mCache != null) {
			responseByte = (byte[]) mCache.loadData(url);
			// An empty cached array counts as a miss and falls through to the network.
			if (httpHandlerListener != null && responseByte != null
					&& responseByte.length > 0) {
				httpHandlerListener.onResponse(200, "Http catch 200 OK.",
						responseByte);
				return null;
			}
		}
		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		// With no active network the listener gets 503 and no request is sent.
		if (networkInfo == null && httpHandlerListener != null) {
			httpHandlerListener.onResponse(503, "Network Close", null);
			return null;
		}
		String statusLine = null;
		for (int i = 0; i < NUM_RETRY; i++) {
			int responseCode = 0;
			responseByte = null;
			// Each attempt gets a new client and request object, so a failed attempt leaves no
			// state behind.
			DefaultHttpClient httpClient = getHttpClient();
			HttpRequestBase method = null;
			switch (HttpRequestType.valueOf(METHOD)) {
			case GET:
				method = new HttpGet(URL);
				break;
			case POST:
				method = new HttpPost(URL);
				break;
			}
			// 设置代理，仅针对CMNET，CMWAP
			setProxy(httpClient, networkInfo);
			// Headers and body are rebuilt on every attempt from the same fields.
			setParameter(method);

			try {
				HttpResponse response = httpClient.execute(method);
				responseCode = response.getStatusLine().getStatusCode();
				statusLine = response.getStatusLine().toString();
				// 非200且还有重试次数时重试
				if (responseCode != 200 && i < (NUM_RETRY - 1)) {
					// The continue still runs the finally below, which shuts the manager down a
					// second time; a non-200 on the last attempt is read and reported like any
					// other response.
					httpClient.getConnectionManager().shutdown();
					continue;
				}

				// Content-Length only sizes the read buffer. With no Content-Encoding header,
				// getValue throws on null, and the length read before that is kept. An unknown
				// length of -1 becomes 2048.
				int lenHeader = 0;
				String gzip = null;
				try {
					lenHeader = (int) response.getEntity().getContentLength();
					gzip = response.getEntity().getContentEncoding()
							.getValue();
				} catch (Exception ex) {
					if (lenHeader <= 0) {
						lenHeader = 2 * 1024;
					}
				} finally {
					if (lenHeader < 0) {
						lenHeader = 2 * 1024;
					}
				}

				// Checks by substring, so values such as "x-gzip" also count.
				boolean isGzip = gzip != null && gzip.indexOf("gzip") > -1;
				InputStream is = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					if (isGzip) {
						is = new GZIPInputStream(response.getEntity()
								.getContent());
					} else {
						is = response.getEntity().getContent();
					}
					// Reads chunk by chunk until read returns -1 or 0; for gzip the length is the
					// compressed size, so the output can exceed it.
					byte[] b = new byte[lenHeader];
					int len = is.read(b);
					while (len > 0) {
						bos.write(b, 0, len);
						len = is.read(b);
					}
					responseByte = bos.toByteArray();
				} finally {
					try {
						bos.close();
					} catch (Exception ex) {
					}
					try {
						is.close();
					} catch (Exception ex) {
					}
					bos = null;
					is = null;
				}
			} catch (Exception err) {
				// The exception text takes the status line's place and the next attempt starts;
				// after the last attempt the listener gets 202 and null bytes.
				statusLine = err.toString();
				if (i < (NUM_RETRY - 1)) {
					continue;
				}
				responseCode = 202;
				err.printStackTrace();
				method.abort();
			} finally {
				// Runs after every attempt, including those ended by continue.
				httpClient.getConnectionManager().shutdown();
			}
			headerMap.clear();
			// 保存缓存
			if (USE_CACHE && mCache != null && responseCode == 200
					&& responseByte != null && responseByte.length > 0) {
				// Only non-empty 200 bodies are stored, so errors never poison the cache.
				mCache.saveData(url, responseByte);
			}
			// 回调
			if (!bCancelled && httpHandlerListener != null) {
				// Cancellation drops the callback, but the response may already have been cached
				// above.
				httpHandlerListener.onResponse(responseCode, statusLine,
						responseByte);
			}
			// Ends after the first attempt that is not retried.
			return null;
		}
		// The last attempt always returns above, so this line is not reached.
		return null;
	}

	/**
	 * For http and unknown schemes this uses default settings and relies on the timeouts
	 * setParameter puts on the request; https gets an explicit scheme registry, UTF-8, timeouts
	 * and a thread-safe manager.
	 */
	private DefaultHttpClient getHttpClient() {
		if (URL.startsWith("http://")) {
			return new DefaultHttpClient();
		} else if (URL.startsWith("https://")) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			// Waits at most one second for a pooled connection.
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, CONNECT_TIMEOUT);
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// https 支持
			try {
				schReg.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);
			return new DefaultHttpClient(conMgr, params);
		} else {
			return new DefaultHttpClient();
		}
	}

	/**
	 * 主机名到IP的缓存：ipCache里不存、存入缓存 ipCache里存在、直接读
	 */
	public static HashMap<String, String> ipCache = new HashMap<String, String>();

	private String getIPAddress(String url) {
		String hostName = null;
		String urlTmp = url.replace("http://", "");
		int indexOf = urlTmp.indexOf("/");
		if (indexOf > -1) {
			hostName = urlTmp.substring(0, indexOf);
		}
		// A cached host skips the ping entirely.
		if (ipCache.get(hostName) != null) {
			return url.replace(hostName, ipCache.get(hostName));
		}
		Process process = null;
		try {
			process = Runtime.getRuntime()
					.exec("ping -nc 1 " + hostName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);
			String line;
			String ip = null;
			line = reader.readLine();
			int count = 0;
			while (line != null && count < 5) {
				line = reader.readLine();
				int fromIndex = line.indexOf("from");
				if (fromIndex > 0) {
					int colonIndex = line.indexOf(":", fromIndex);
					if (colonIndex > 0) {
						try {
							ip = line.substring(fromIndex + 4, colonIndex)
									.trim();
						} catch (Exception ex) {
						}
					}
				}
				count++;
			}
			if (ip == null) {
				return url;
			} else {
				ipCache.put(hostName, ip);
				return url.replace(hostName, ipCache.get(hostName));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return url;
	}

	/**
	 * A null name or value is ignored; a repeated name overwrites the earlier value.
	 */
	public void setHeader(String header, String value) {
		if (header != null && value != null) {
			headerMap.put(header, value);
		}
	}

	/**
	 * Replaces all pending headers with a copy; a null or empty map leaves the current ones.
	 */
	public void setHeader(HashMap<String, String> headerMap) {
		if (headerMap != null && headerMap.size() > 0) {
			this.headerMap = new HashMap<String, String>(headerMap);
		}
	}

	/**
	 * Sets timeouts and fixed headers first and then the custom ones. Custom headers are added,
	 * not set, so a name that already exists is sent twice. For POST it attaches the body last.
	 */
	private void setParameter(HttpRequestBase method) {
		BasicHttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(param, CONNECT_TIMEOUT);
		method.setParams(param);
		// getMapTag returns a fixed non-empty value, so this header is always sent.
		if (getMapTag() != null && getMapTag().trim().length() > 0) {
			method.addHeader("maptag", getMapTag());
		}
		if (USE_GZIP) {
			method.setHeader("Accept-Encoding", "gzip, deflate");
		}
		if (mMapbarSpace != null) {
			method.addHeader("MapbarSpace", mMapbarSpace);
		}
		method.addHeader("Version", getSoftVersion());
		method.addHeader("IMEI", getIMEI());
		method.setHeader("User-Agent", getUserAgentString());
		// The same agent string is sent under a second header name.
		method.addHeader("s_n", getUserAgentString());
		String host = null;
		String urlTmp = null;
		if (URL.startsWith("http://")) {
			urlTmp = URL.replace("http://", "");
		} else if (URL.startsWith("https://")) {
			urlTmp = URL.replace("https://", "");
		}
		int indexOf = urlTmp.indexOf("/");
		if (indexOf > -1) {
			host = urlTmp.substring(0, indexOf);
		} else {
			host = urlTmp;
		}
		System.out.println("host=" + host);
		method.setHeader("Host", host);
		Set<String> set = headerMap.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String nextKey = it.next();
			String value = headerMap.get(nextKey);
			method.addHeader(nextKey, value);
		}
		// Form or file parameters take precedence; POST_DATA is used only when getPostEntity
		// returns null.
		if (METHOD.equals(HttpRequestType.POST.name())) {
			HttpEntity entity = getPostEntity(hmPostParam, hmPostParamForByte);
			if (entity != null) {
				// A multipart entity carries its own boundary content type, so it is not
				// overwritten.
				if (!(entity instanceof MultipartEntity)) {
					method.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
				}
				((HttpPost) method).setEntity(entity);
			} else {
				if (POST_DATA != null) {
					method.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					((HttpPost) method).setEntity(new ByteArrayEntity(POST_DATA));
				}
			}
		}
	}

	/**
	 * Changes only mobile connections: it routes through the system default proxy, using port 80
	 * when none is set, or clears the proxy when there is no host. Other network types keep the
	 * client's default route.
	 */
	private void setProxy(HttpClient httpClient, NetworkInfo networkInfo) {
		try {
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String proxyHost = Proxy.getDefaultHost();
				int port = Proxy.getDefaultPort() == -1 ? 80 : Proxy
						.getDefaultPort();
				if (proxyHost != null) {
					HttpHost proxy = new HttpHost(proxyHost, port, "http");
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				} else {
					httpClient.getParams().removeParameter(
							ConnRoutePNames.DEFAULT_PROXY);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the URL field for the "?" check but appends to the parameter; both hold the same value
	 * at the one call site.
	 */
	private String formatCacheUrl(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		try {
			// Adds "?" when the URL has no query, so "&ct=" always lands in a query string.
			if (URL.indexOf("?") < 0) {
				sb.append("?");
			}
			switch (CacheType.valueOf(CACHE_TYPE)) {
			case ONE_MONTH:
				sb.append("&ct=").append(mSdfMonth.format(System.currentTimeMillis()));
				break;
			case ONE_HOUR:
				sb.append("&ct=").append(mSdfHour.format(System.currentTimeMillis()));
				break;
			case ONE_DAY:
			case TODAY:
				sb.append("&ct=").append(mSdfDay.format(System.currentTimeMillis()));
				break;
			case NOCACHE:
				// A time plus a random fraction makes each key unique, though NOCACHE also turns
				// caching off.
				sb.append("&ct=").append(System.currentTimeMillis() + Math.random());
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Post参数
	 * 
	 * @param key
	 * @param value
	 */
	public void addPostParamete(String key, String value) {
		// The map is created lazily; repeating a key replaces its value.
		if (hmPostParam == null) {
			hmPostParam = new HashMap<String, String>();
		}
		hmPostParam.put(key, value);
	}

	/**
	 * A null MIME type leaves FileBody to its default type.
	 */
	public void addPostParamete(String key, File value) {
		addPostParamete(key, value, null);
	}

	/**
	 * Post参数
	 * 
	 * @param key
	 * @param value
	 */
	public void addPostParamete(String key, File value, String mimeType) {
		FileBody fb = null;
		if (mimeType != null) {
			fb = new FileBody(value, mimeType);
		} else {
			fb = new FileBody(value);
		}
		if (hmPostParamForByte == null) {
			hmPostParamForByte = new HashMap<String, FileBody>();
		}
		// Repeating a key replaces the earlier file.
		hmPostParamForByte.put(key, fb);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the broadcast reports no connectivity, the shared receiver is told to stop its
		// network feature.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				mConnectedReceiver.stopUsingNetworkFeature();
			}
		}
	}

	/**
	 * Ensures a directory under the app cache dir, deleting a plain file that holds the name. It
	 * returns the File even if mkdirs failed, and null only when an exception is thrown.
	 */
	private File getCachePath(Context context, String id) {
		try {
			File cacheDir = new File(context.getCacheDir(), id);
			if (cacheDir.exists()) {
				if (!cacheDir.isDirectory()) {
					cacheDir.delete();
					cacheDir.mkdirs();
				}
			} else {
				cacheDir.mkdirs();
			}
			return cacheDir;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds "platform_product_version;deviceId;simSerial;brand;model;sdk" once. Missing values
	 * appear as "null".
	 */
	protected String getUserAgentString() {
		if (MAPBAR_USER_AGENT == null) {
			try {
				MAPBAR_USER_AGENT = new StringBuffer();
				MAPBAR_USER_AGENT.append(getPlatform()).append("_")
						.append(getProduct()).append("_")
						.append(getSoftVersion()).append(";")
						.append(getIMEI()).append(";").append(getIMSI())
						.append(";").append(Build.BRAND).append(";")
						.append(Build.MODEL).append(";")
						.append(Build.VERSION.SDK);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return MAPBAR_USER_AGENT.toString();
	}

	/**
	 * Any file parameter makes a multipart entity, and string parameters are added to it as text
	 * parts. With only strings it builds a UTF-8 URL-encoded form. With neither it returns null.
	 */
	private HttpEntity getPostEntity(HashMap<String, String> hmPostParams,
			HashMap<String, FileBody> hmPostParamsForByte) {
		HttpEntity httpEntity = null;
		if (hmPostParamsForByte != null && hmPostParamsForByte.size() > 0) {
			httpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			for (Map.Entry<String, FileBody> hmParam : hmPostParamsForByte
					.entrySet()) {
				((MultipartEntity) httpEntity).addPart(hmParam.getKey(),
						hmParam.getValue());
			}
		}
		if (hmPostParams != null && hmPostParams.size() > 0) {
			if (httpEntity != null && httpEntity instanceof MultipartEntity) {
				for (Map.Entry<String, String> hmParam : hmPostParams.entrySet()) {
					try {
						((MultipartEntity) httpEntity).addPart(
								hmParam.getKey(),
								new StringBody(hmParam.getValue()));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				return httpEntity;
			} else {
				List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
				for (Map.Entry<String, String> hmParam : hmPostParams.entrySet()) {
					postData.add(new BasicNameValuePair(hmParam.getKey(),
							hmParam.getValue()));
				}
				try {
					httpEntity = new UrlEncodedFormEntity(postData, "UTF-8");
					return httpEntity;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return httpEntity;
	}

	/**
	 * Passes URL as the only parameter, but doInBackground reads the fields instead.
	 */
	public void execute() {
		super.execute(URL);
	}

	/**
	 * ONE_MONTH uses its own "net_m" directory and cache instance, and the other types share
	 * "net". NOCACHE only clears USE_CACHE and leaves any earlier mCache in place.
	 */
	public void setCache(CacheType cacheType) {
		USE_CACHE = cacheType != CacheType.NOCACHE;
		CACHE_TYPE = cacheType.name();
		if (USE_CACHE) {
			if (cacheType == CacheType.ONE_MONTH) {
				File cacheDirM = getCachePath(mContext, "net_m");
				if (cacheDirM != null) {
					mCache = HttpDataCache.getInstance_m(cacheDirM);
				}
			} else {
				File cacheDir = getCachePath(mContext, "net");
				if (cacheDir != null) {
					mCache = HttpDataCache.getInstance(cacheDir);
				}
			}
		}
	}

	/**
	 * Disabling is the same as setCache(NOCACHE).
	 */
	public void setCache(boolean enable, CacheType cacheType) {
		setCache(enable ? cacheType : CacheType.NOCACHE);
	}

	public void setGzip(boolean enable) {
		this.USE_GZIP = enable;
	}

	/**
	 * Trims the URL and strips every CR and LF. A null url makes trim throw, which is swallowed,
	 * so URL becomes null and doInBackground later throws.
	 */
	public void setRequest(String url, HttpRequestType requestType) {
		try {
			url = url.trim().replaceAll("\r\n", "").replaceAll("\r", "")
					.replaceAll("\n", "");
		} catch (Exception ex) {
		}
		this.URL = url;
		this.METHOD = requestType.name();
	}

	public void setPostData(byte[] data) {
		this.POST_DATA = data;
	}

	public void setHttpHandlerListener(HttpHandlerListener httpHandlerListener) {
		this.httpHandlerListener = httpHandlerListener;
	}

	public void setMapbarSapce(String mapbarSpace) {
		this.mMapbarSpace = mapbarSpace;
	}

	/**
	 * Returns null if the package lookup fails, so the Version header and agent string can hold
	 * null.
	 */
	private String getSoftVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception ex) {
			return null;
		}
	}

	private String getPlatform() {
		return "Android";
	}

	/**
	 * The app label is URL-encoded as UTF-8, so it fits in the agent string; spaces become "+".
	 */
	private String getProduct() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			String appName = packageInfo.applicationInfo.loadLabel(
					mContext.getPackageManager()).toString();
			return URLEncoder.encode(appName, "utf-8");
		} catch (Exception ex) {
			return null;
		}
	}

	private String getMapTag() {
		return "mapbar";
	}

	private String getIMEI() {
		return telMgr.getDeviceId();
	}

	private String getIMSI() {
		return telMgr.getSimSerialNumber();
	}

	/**
	 * Appends a timestamped line, encoded as GBK, to a fixed file on external storage and swallows
	 * any failure.
	 */
	private void writeDebug(String info) {
		OutputStream os = null;
		long t1 = System.currentTimeMillis();
		SimpleDateFormat mSdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			File file = new File("/sdcard/mapbar/flow.txt");
			os = new FileOutputStream(file, true);
			StringBuilder sb = new StringBuilder();
			sb.append(mSdfLog.format(t1)).append(" ");
			sb.append(info).append("\n");
			os.write(sb.toString().getBytes("GBK"));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
					os = null;
				} catch (IOException e) {
				}
			}
		}
	}
}
