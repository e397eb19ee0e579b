/*
 * Downloads data over HTTP for native code and reports every outcome through nativeCallback,
 * passing along the two native callback handles held by each instance. Requests enter through get
 * or post: when mUseNaviCoreNet is set they become URLTask runnables on an executor; otherwise
 * createTaskUseNet builds a WGetHttpHandler and queues it. doNextTask then starts queued handlers
 * while fewer than mThreadNumber are running. Each handler's listener reports the response, may
 * store it in DataCache, frees its slot and calls doNextTask again. init must run first, because
 * mContext is handed to SelectHost and to every handler.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ellaza.android.net.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 下载器。用于从网络上下载数据
 */
@Internal
final class WGet {
	/**
	 * Fallback tag used when the constructor's type is not map, navi or poiquery; the tag is given
	 * to HttpHandler as its network name and also selects the caching rules in createTaskUseNet.
	 */
	private static final String DOWNLOAD_TAG = "WGet";
	
	private static final String MAP_TAG = "map";
	
	private static final String NAVI_TAG = "navi";
	
	private static final String POIQUERY_TAG = "poiquery";

	/**
	 * @Description: 一个小时秒数
	 */
	private static final long ONE_HOUR_IN_SECONDS = 60 * 60;

	/** 请求类型 */
	private class Type {
		/**
		 * Values of the constructor's type argument; none, like any unknown value, falls through
		 * to DOWNLOAD_TAG.
		 */
		public static final int none = 0;
		public static final int map = 1;
		public static final int navi = 2;
		public static final int poiquery = 3;
	}

	/** 请求结果 */
	private class Result {
		/**
		 * First argument of nativeCallback; responseReceived is used for every HTTP status, not
		 * only 200.
		 */
		public static final int responseReceived = 0; // 收到了HTTP报头，可能成功也可能失败
		public static final int failed = 1; // 出错
		public static final int canceled = 2; // 取消
	}

	/**
	 * Milliseconds of the last handler start or 200 response; getNetWorkIdleTime subtracts it from
	 * the current time.
	 */
	private static long lastRequestTimestamp = 0;
	private static Object mTimestampMutex = new Object();
	
	private static File mFile = null;
	
	private static FileOutputStream mOutputStream = null;

	private static final String TAG = "[WGet]";
	/**
	 * Passed by get and post as the cache flag, so map requests look in DataCache before going to
	 * the network.
	 */
	private static final boolean USE_CACHE = true;
	private static final boolean USE_NEW_POLICY = false;

	/**
	 * When both are set, every occurrence of mDefaultHost in a request URL is replaced by the host
	 * SelectHost currently picks.
	 */
	private SelectHost mSelectHost = null;
	private String mDefaultHost = null;
	private String mDownloadTag = DOWNLOAD_TAG;
	
	/**
	 * URLTask lists, both guarded by the mUrlTasks lock; run moves a task from mUrlTasks to
	 * mDownloadingTasks.
	 */
	private List<URLTask> mDownloadingTasks = new ArrayList<URLTask>();
	private List<URLTask> mUrlTasks = new ArrayList<URLTask>();
	private LinkedBlockingQueue<CallbackTask> mCallbackTaskQueue = new LinkedBlockingQueue<CallbackTask>();
	
	/**
	 * Queued and running handlers, both guarded by the mWGetHttpHandlerTasks lock.
	 */
	private ArrayList<WGetHttpHandler> mWGetHttpHandlerTasks = new ArrayList<WGetHttpHandler>();
	private ArrayList<WGetHttpHandler> mDownloadingWGetHttpHandlerTasks = new ArrayList<WGetHttpHandler>();
	
	/**
	 * Cap on running handlers; with 0, doNextTask never starts anything.
	 */
	private int mThreadNumber = 0;

	/**
	 * The boolean result is treated as native acceptance of the data: false drops a cache entry or
	 * prevents caching.
	 */
	private static native boolean nativeCallback(int result, int responseCode, long userData, String url, byte[] responseContent, long callback, long callback3);

	/**
	 * Returns true when the request was answered from DataCache and no handler was made; returns
	 * false when a handler was queued and the caller must call doNextTask. The cache is checked
	 * only for map-tag GETs that carry a tag.
	 */
	private boolean createTaskUseNet(RequestData data, boolean cache) {
		if (cache && mDownloadTag.equals(MAP_TAG) && data.postData == null && data.tag != null) {
			byte[] bytes = DataCache.get(data.tag, data.url);
			if (bytes != null) {
				boolean ret = nativeCallback(Result.responseReceived, 200, data.userData, data.url, bytes, mCallback, mCallback3);
				if (!ret) {
					DataCache.remove(data.tag, data.url);
				}
				// True is returned even if native rejected the cached bytes; the entry is removed,
				// so the next identical request reaches the network.
				return true;
			}
		}
		WGetHttpHandler handler;
		// String.replace swaps every occurrence, e.g. default host h1 and selected host h2 turn
		// h1/x into h2/x. The listener still receives the unmodified data.url, so callbacks and
		// cache keys use the original URL.
		if (mSelectHost!=null && mDefaultHost!=null) {
			String newurl = data.url.replace(mDefaultHost, mSelectHost.getSelectedHost());
			handler = new WGetHttpHandler(mDownloadTag, newurl, data.userData, mContext);
		} else {
			handler = new WGetHttpHandler(mDownloadTag, data.url, data.userData, mContext);
		}
		WGetHttpHandlerListener listener = new WGetHttpHandlerListener(WGet.this, handler, data.url, data.userData, mCallback);
		handler.setHttpHandlerListener(listener);
		// Only poiquery requests with a positive cache value use HttpHandler's same-day cache
		// together with listener-side caching.
		if (mDownloadTag.equals(POIQUERY_TAG) && data.cache>0) {
			// POIQUERY，使用HttpHandler的当日缓存
			handler.setCache(HttpHandler.CacheType.TODAY);
			listener.setNeedCache(data.cache, data.tag);
		} else {
			listener.setNeedCache(0);
			handler.setCache(HttpHandler.CacheType.NOCACHE);
		}
		// Runs after the if/else, so map requests get listener caching for data.cache hours even
		// though HttpHandler caching was set to NOCACHE.
		if (mDownloadTag.equals(MAP_TAG)) {
			listener.setNeedCache(data.cache, data.tag);
		}
		if (data.postData != null) {
			handler.setPostData(data.postData);
			handler.setRequest(handler.url, HttpHandler.HttpRequestType.POST);
		} else {
			handler.setRequest(handler.url, HttpHandler.HttpRequestType.GET);
		}
		// Headers arrive as CRLF-separated lines, e.g. "A: 1\r\nB:2" gives {A=" 1", B="2"}. Values
		// keep their leading space, limit 2 keeps further colons in the value, and lines without a
		// colon are dropped.
		if (data.headers!=null && !TextUtils.isEmpty(data.headers)) {
			String[] list = data.headers.split("\r\n");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String str : list) {
				String nvp[] = str.split(":", 2);
				if (nvp.length == 2) {
					map.put(nvp[0], nvp[1]);
				}
			}
			handler.setHeader(map);
		}
		// Only queued here; doNextTask starts it.
		synchronized (mWGetHttpHandlerTasks) {
			mWGetHttpHandlerTasks.add(handler);
		}
		return false;
	}
	
	/**
	 * The task is listed before submission so that find and clear can see it before its run
	 * begins.
	 */
	private void createTask(String url, long userData, byte[] postData) {
		URLTask task = new URLTask(url, postData, userData, mCallback, this);
		synchronized (mUrlTasks) {
			mUrlTasks.add(task);
		}
		mService.execute(task);
	}

	/**
	 * A null context is ignored. Otherwise the HttpHandler path is selected by resetting
	 * mUseNaviCoreNet.
	 */
	static void init(Context context) {
		if (context != null) {
			mContext = context;
			mUseNaviCoreNet = false;
			DataCache.init(context);
		}
	}
	
	/**
	 * @Description: 反初始化，清除缓存等数据。
	 */
	static void cleanup() {
		DataCache.cleanup();
		mContext = null;
	}
	
	/**
	 * @Description: 获得下载网络空闲时间，即距上一次请求的时间
	 * @return: 网络空闲时间，精确到毫秒
	 */
	private static long getNetWorkIdleTime() {
		// E.g. last request at 1000 ms and now 4500 ms gives 3500. Before any request the
		// timestamp is 0, so the full epoch time is returned.
		long returnValue;
		synchronized (mTimestampMutex) {
			returnValue = System.currentTimeMillis() - lastRequestTimestamp;
		}
		return returnValue;
	}
	
	String getCacheRoot() {
		return DataCacheEnvironment.getPrefix();
	}
	
	/**
	 * @Description: 清除缓存
	 * @param: tag 数据缓存区，避免不同缓存管理区域互相删除文件
	 *         {@link DataCacheEnvironment}
	 */
	private void clearCache(String tag) {
		DataCache.destroy(tag);
	}
	
	/**
	 * Only logs a warning; the argument is ignored and mUseNaviCoreNet is unchanged.
	 */
	static void enableNaviCoreNet(boolean enable) {
		Logger.w(1, TAG, "You are invoking a debug interface!");
	}


	/**
	 * @param: numberOfThread 线程数
	 */
	private WGet(int numberOfThread, long callback) {
		// This constructor sets no hosts and leaves mCallback3 at 0.
		mCallback = callback;
		mDownloadTag = DOWNLOAD_TAG;
		// In HttpHandler mode only the concurrency cap is stored and mService stays null.
		if (mUseNaviCoreNet) {
			mService = Executors.newFixedThreadPool(numberOfThread);
		} else {
			mThreadNumber = numberOfThread;
		}
	}

	/**
	 * @Description: 构造函数
	 * @param: hosts String[] 地址组.
	 * @param: currentHost String 默认请求地址.
	 * @param: type int 下载类型.
	 * @param: numberOfThread 线程数.
	 * @param: callback 回调地址.
	 * @param: callback3 回调地址.
	 */
	private WGet(String[] hosts, String currentHost, int type, int numberOfThread, long callback, long callback3) {
		switch (type) {
		case Type.map:
			mDownloadTag = MAP_TAG;
			break;
		case Type.navi:
			mDownloadTag = NAVI_TAG;
			break;
		case Type.poiquery:
			mDownloadTag = POIQUERY_TAG;
			break;
		default:
			mDownloadTag = DOWNLOAD_TAG;
			break;
		}

		// hosts is read only when currentHost is non-empty, because of short-circuit evaluation,
		// so it may be null only in that case.
		if (!TextUtils.isEmpty(currentHost) && hosts.length !=0) {
			// The numeric type is turned into a string key, e.g. type 2 becomes "2".
			mSelectHost = new SelectHost(mContext, type+"", currentHost, hosts);
		} else {
			mSelectHost = null;
		}
		mDefaultHost = TextUtils.isEmpty(currentHost) ? null : currentHost;
		mCallback = callback;
		mCallback3 = callback3;
		mThreadNumber = numberOfThread;
		// The pool exists only in URLTask mode; stopService checks mService for null before
		// shutting it down.
		if (mUseNaviCoreNet) {
			mService = Executors.newFixedThreadPool(numberOfThread);
		}
	}
	
	private void useCallback3(long callback) {
		mCallback3 = callback;
	}
	
	/**
	 * Appended to each handler's user agent after a ';' when non-empty.
	 */
	static void setAdditionalData(String data) {
		mAdditionalData = data;
	}
	
	static String getAdditionalData() {
		return mAdditionalData;
	}
	
	private void get(String url, long userData, int cache) {
		get(url, userData, null, cache, null);
	}
	
	/**
	 * cache is a lifetime in hours for listener-side caching; 0 disables it.
	 */
	private void get(String url, long userData, String tag, int cache, String headers) {
		if (mUseNaviCoreNet) {
			createTask(url, userData, null);
		} else {
			// doNextTask is needed only when a handler was queued; a cache hit has already called
			// back.
			if (!createTaskUseNet(new RequestData(url, userData, null, tag, cache, headers), USE_CACHE)) {
				doNextTask();
			}
		}
	}
	
	/**
	 * Starts at most one handler per call. Cancelled handlers are skipped but left queued. The
	 * break right after remove also prevents iterating a modified list. E.g. with mThreadNumber 2
	 * and three gets, two start at once and the third waits until a response calls doNextTask.
	 */
	private void doNextTask() {
		synchronized (mWGetHttpHandlerTasks) {
			if (!mWGetHttpHandlerTasks.isEmpty() && mDownloadingWGetHttpHandlerTasks.size() < mThreadNumber) {
				for (WGetHttpHandler handler :mWGetHttpHandlerTasks) {
					if (handler.isCancelled()) {
						continue;
					}
					handler.execute();
					lastRequestTimestamp = System.currentTimeMillis();
					mDownloadingWGetHttpHandlerTasks.add(handler);
					mWGetHttpHandlerTasks.remove(handler);
					break;
				}
			}
		}
	}

	private void post(String url, byte[] postData, long userData, int cache) {
		post(url, postData, userData, null, cache, null);
	}
	
	private void post(String url, byte[] postData, long userData, String tag, int cache, String headers) {
		if (mUseNaviCoreNet) {
			createTask(url, userData, postData);
		} else {
			if (!createTaskUseNet(new RequestData(url, userData, postData, tag, cache, headers), USE_CACHE)) {
				doNextTask();
			}
		}
	}

	/**
	 * Cancels and reports only queued requests; running handlers continue. In URLTask mode tasks
	 * are merely flagged, and run checks the flag when it starts.
	 */
	private void clear() {
		if (mUseNaviCoreNet) {
			synchronized (mUrlTasks) {
				for (URLTask task : mUrlTasks) {
					task.cancel();
				}
				mUrlTasks.clear();
			}
		} else {
			synchronized (mWGetHttpHandlerTasks) {
				for (WGetHttpHandler handler : mWGetHttpHandlerTasks) {
					handler.cancel(true);
				}
				for (WGetHttpHandler handler : mWGetHttpHandlerTasks) {
					nativeCallback(Result.canceled, 0, handler.userData, handler.url, null, mCallback, mCallback3);
				}
				mWGetHttpHandlerTasks.clear();
			}
		}
	}
	
	/**
	 * Case-insensitive match against queued and running requests; in handler mode it compares the
	 * host-substituted URL.
	 */
	private boolean find(String url) {
		if (mUseNaviCoreNet) {
			synchronized (mUrlTasks) {
				for (URLTask task : mUrlTasks) {
					if (task.getUrl().equalsIgnoreCase(url)) {
						return true;
					}
				}
				for (URLTask task : mDownloadingTasks) {
					if (task.getUrl().equalsIgnoreCase(url)) {
						return true;
					}
				}
			}
		} else {
			synchronized (mWGetHttpHandlerTasks) {
				for (WGetHttpHandler handler : mWGetHttpHandlerTasks) {
					if (handler.url.equalsIgnoreCase(url)) {
						return true;
					}
				}
				for (WGetHttpHandler handler : mDownloadingWGetHttpHandlerTasks) {
					if (handler.url.equalsIgnoreCase(url)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Moves a task from queued to downloading in one locked step, so find never misses it in
	 * between.
	 */
	void addDownloadingTask(URLTask task) {
		synchronized (mUrlTasks) {
			mDownloadingTasks.add(task);
			mUrlTasks.remove(task);
		}
	}

	void removeDownloadingTask(URLTask task) {
		synchronized (mUrlTasks) {
			mDownloadingTasks.remove(task);
		}
	}
	
	private void removeWGetHttpHandler(WGetHttpHandler handler) {
		synchronized (mWGetHttpHandlerTasks) {
			mDownloadingWGetHttpHandlerTasks.remove(handler);
		}
	}

	/**
	 * URLTask mode: stop makes read loops end and suppresses callbacks, and the executor then
	 * accepts no new tasks. Handler mode: only running handlers are cancelled and reported as
	 * canceled; queued ones stay.
	 */
	private void stopService() {
		if (mUseNaviCoreNet) {
			synchronized (mDownloadingTasks) {
				for (URLTask task : mDownloadingTasks) {
					task.stop();
				}
				mDownloadingTasks.clear();
				if (mService!=null) {
					mService.shutdown();
				}
			}
		} else {
			synchronized (mWGetHttpHandlerTasks) {
				for (WGetHttpHandler handler : mDownloadingWGetHttpHandlerTasks) {
					handler.cancel(true);
				}
				for (WGetHttpHandler handler : mDownloadingWGetHttpHandlerTasks) {
					nativeCallback(Result.canceled, 0, handler.userData, handler.url, null, mCallback, mCallback3);
				}
				mDownloadingWGetHttpHandlerTasks.clear();
			}
		}
	}

	/**
	 * cache holds hours of lifetime, tag the DataCache area, and headers a CRLF-separated header
	 * block.
	 */
	private class RequestData {
		public String url;
		public long userData;
		public byte[] postData;
		public String tag;
		public int cache;
		public String headers;

		public RequestData(String url, long userData, byte[] postData, String tag, int cache, String headers) {
			this.url = url;
			this.userData = userData;
			this.postData = postData;
			this.tag = tag;
			this.cache = cache;
			this.headers = headers;
		}
	}

	private class WGetHttpHandler extends HttpHandler {
		/**
		 * Holds the URL actually requested, after host substitution.
		 */
		public String url = null;
		public long userData;
		
		public WGetHttpHandler(String network, String url, long userData, Context context) {
			super(network, context);
			this.url = url;
			this.userData = userData;
		}
		@Override
		protected String getUserAgentString() {
			// E.g. a base agent A with additional data X yields "A;X".
			String agent = super.getUserAgentString();
			if (mAdditionalData != null && mAdditionalData.length() > 0) {
				agent += ";" + mAdditionalData;
			}
			return agent;
		}
		
		
	}
	
	private class WGetHttpHandlerListener implements HttpHandler.HttpHandlerListener {
		private static final String TAG = "[HttpHandlerListener]";

		private WGet mParent = null;
		private WGetHttpHandler mWGetHttpHandler = null;
		private String mUrl;
		private long mUserData;
		private long mCallback;
		/**
		 * Cache lifetime in hours; 0 or a null mTag disables storing.
		 */
		private long mNeedCache;
		private String mTag;
		
		public WGetHttpHandlerListener(WGet parent, WGetHttpHandler handler, String url, long userData, long callback) {
			mParent = parent;
			mWGetHttpHandler = handler;
			mUrl = url;
			mUserData = userData;
			mCallback = callback;
			mNeedCache = 0;
			mTag = null;
		}
		
		public void setNeedCache(long cache) {
			mNeedCache = cache;
		}
		
		public void setNeedCache(long cache, String tag) {
			mNeedCache = cache;
			mTag = tag;
		}

		/**
		 * A handler cancelled before its response returns here at once, so it neither reports nor
		 * calls doNextTask.
		 */
		@Override
		public void onResponse(int code, String response, byte[] data) {
			if (mWGetHttpHandler.isCancelled()) {
				return;
			}
			if (code == 200) {
				synchronized (mTimestampMutex) {
					lastRequestTimestamp = System.currentTimeMillis();
				}
				boolean ret = nativeCallback(Result.responseReceived, 200, mUserData, mUrl, data, mCallback, mCallback3);
				// Stored only when native accepted the data. E.g. mNeedCache 24 at now = 5,000,000
				// ms gives expiry 5000 + 86400 = 91400 epoch seconds.
				if (ret && mNeedCache != 0 && mTag != null) {
					long now = System.currentTimeMillis();
					long durationSeconds = mNeedCache * ONE_HOUR_IN_SECONDS;
					long expireSeconds = now / 1000 + durationSeconds;
					DataCache.put(mTag, mUrl, data, expireSeconds);
				}
			} else {
				// Non-200 responses go to native with their code and are never cached.
				nativeCallback(Result.responseReceived, code, mUserData, mUrl, data, mCallback, mCallback3);
			}
			// Cancelling and removing the handler frees its running slot, so the doNextTask below
			// can start a queued request.
			if (!mWGetHttpHandler.isCancelled()) {
				mWGetHttpHandler.cancel(true);
				mParent.removeWGetHttpHandler(mWGetHttpHandler);
				mWGetHttpHandler = null;
			}
			mParent.doNextTask();
		}

	}
	

	/**
	 * Replays a request through the main-thread handler. The no-argument constructor builds an
	 * invalid instance that makes CallbackTaskThread exit.
	 */
	private class CallbackTask {

		private static final String TAG = "[CallbackTask]";

		private int mResult;

		private int mResponseCode;

		private long mCallback;

		private RequestData mRequestData;

		private long mCallback3;

		private boolean mIsValid = false;

		public CallbackTask(int result, int responseCode, long callback, long callback3, RequestData data) {
			mResult = result;
			mResponseCode = responseCode;
			mCallback = callback;
			mCallback3 = callback3;
			mRequestData = data;
			mIsValid = true;
		}

		public CallbackTask() {
			mResult = Result.canceled;
			mResponseCode = 0;
			mCallback = 0;
			mCallback3 = 0;
			mRequestData = null;
			mIsValid = false;
		}

		public boolean isValid() {
			return mIsValid;
		}

		/**
		 * Cached bytes are delivered with the stored result and code. Otherwise the request is
		 * posted to mHandler, whose WGetHandler re-creates it with the cache bypassed.
		 */
		public void execute() {
			byte[] bytes = DataCache.get(mRequestData.tag, mRequestData.url);
			if (bytes != null) {
				boolean ret = nativeCallback(mResult, mResponseCode,
						mRequestData.userData, mRequestData.url, bytes,
						mCallback, mCallback3);
				// A rejected cache entry is removed so that later requests fetch fresh data.
				if (mRequestData.tag != null && !ret) {
					DataCache.remove(mRequestData.tag, mRequestData.url);
				}
			} else {
				WGetHandlerData handlerData = new WGetHandlerData(WGet.this,
						mRequestData);
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.obj = handlerData;
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * States move READY to RUNNING to FINISH, or READY to CANCELED to FINISH. stop forces FINISH
	 * at any time.
	 */
	@Internal
	private class URLTask implements Runnable {
		private static final String TAG = "[URLTask]";

		public static final int URLTASK_STATE_READY = 0; //没开始运行
		public static final int URLTASK_STATE_CANCELED = 1; //被取消
		public static final int URLTASK_STATE_RUNNING = 2; //运行中
		public static final int URLTASK_STATE_FINISH = 3; //执行完成退出

		protected WGet mParent;

		protected String mUrl;

		protected long mUserData;

		protected byte[] mPostData;

		protected long mCallback;
		
		protected volatile int mState;

		public URLTask(String url, byte[] postData, long userData, long callback, WGet parent) {
			mUrl = url;
			mUserData = userData;
			mCallback = callback;
			mState = URLTASK_STATE_READY;
			mParent = parent;
			mPostData = postData;
		}

		@Override
		public void run() {
			// Registers as downloading before checking the cancel flag; a cancelled task finishes
			// without any callback.
			mParent.addDownloadingTask(this);
			if (mState == URLTASK_STATE_CANCELED) {
				// 取消状态，不需要运行了
				mState = URLTASK_STATE_FINISH;
				mParent.removeDownloadingTask(this);
				return;
			}
			mState = URLTASK_STATE_RUNNING;
			int responseCode = 0;
			// mBytes stays null for non-200 codes and on errors, so native then receives the code
			// with null data.
			mBytes = null;

			// "https" must be tested first because it also starts with "http". URLs with any other
			// scheme produce no request and no callback.
			if (mUrl.startsWith("https")) {

				HttpsURLConnection httpsConnection = null;
				try {
					httpsConnection = (HttpsURLConnection) (new URL(mUrl)).openConnection();
					if (mPostData != null) {
						httpsConnection.setRequestMethod("POST"); // 设置请求方法为post
						httpsConnection.setDoInput(true); // 表示从服务器获取数据
						httpsConnection.setDoOutput(true); // 表示向服务器写数据
						httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					} else {
						httpsConnection.setRequestMethod("GET");
					}
					httpsConnection.setConnectTimeout(10 * 1000);
					httpsConnection.setReadTimeout(10 * 1000);
					if (mPostData != null) {
						// 将上传数据转为字符串后写出
						String tmpStr = new String(mPostData, "UTF-8");
						OutputStreamWriter out = new OutputStreamWriter(httpsConnection.getOutputStream(), "UTF-8");
						out.write(tmpStr);
						out.flush();
						out.close();
					}

					// 获得结果码
					responseCode = httpsConnection.getResponseCode();

					if (responseCode == 200) {
						// 请求成功
						// 获得返回的信息
						InputStream is = httpsConnection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1024);
						byte data[] = new byte[1024];
						int current;

						// Reading stops early if stop sets FINISH, and the partial buffer is then
						// discarded below.
						while ((current = is.read(data)) != -1 && mState != URLTASK_STATE_FINISH) {
							baf.append(data, 0, current);
						}
						is.close();
						if (mState != URLTASK_STATE_FINISH) {
							mBytes = baf.toByteArray();
						}
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				} finally {
					if (httpsConnection != null) {
						// 关闭连接
						httpsConnection.disconnect();
					}
					// Runs even after an exception, so failures before a status arrives reach
					// native with responseCode 0; only a stopped task stays silent.
					if (mState != URLTASK_STATE_FINISH) {
						nativeCallback(Result.responseReceived, responseCode, mUserData, mUrl, mBytes, mCallback,
								mCallback3);
					}
				}
			} else if (mUrl.startsWith("http")) {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) (new URL(mUrl)).openConnection();
					if (mPostData != null) {
						conn.setRequestMethod("POST"); // 设置请求方法为post
						conn.setDoInput(true); // 表示从服务器获取数据
						conn.setDoOutput(true); // 表示向服务器写数据
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					} else {
						conn.setRequestMethod("GET");
					}
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					if (mPostData != null) {
						// 将上传数据转为字符串后写出
						String tmpStr = new String(mPostData, "UTF-8");
						OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
						out.write(tmpStr);
						out.flush();
						out.close();
					}

					// 获得结果码
					responseCode = conn.getResponseCode();

					if (responseCode == 200) {
						// 请求成功
						// 获得返回的信息
						InputStream is = conn.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1024);
						byte data[] = new byte[1024];
						int current;

						while ((current = is.read(data)) != -1 && mState != URLTASK_STATE_FINISH) {
							baf.append(data, 0, current);
						}
						is.close();
						if (mState != URLTASK_STATE_FINISH) {
							mBytes = baf.toByteArray();
						}
					}
				} catch (MalformedURLException e) {
					// Errors are only printed; the finally block still reports to native.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						// 关闭连接
						conn.disconnect();
					}
					if (mState != URLTASK_STATE_FINISH) {
						nativeCallback(Result.responseReceived, responseCode, mUserData, mUrl, mBytes, mCallback,
								mCallback3);
					}
				}
			}
			// Reached on every scheme branch, so the task always leaves the downloading list.
			mState = URLTASK_STATE_FINISH;
			mParent.removeDownloadingTask(this);
		}

		/**
		 * Has effect only before run begins; a running task checks only for FINISH, so it
		 * completes normally.
		 */
		public void cancel() {
			mState = URLTASK_STATE_CANCELED;
		}

		/**
		 * 强制结束该任务
		 */
		public void stop() {
			mState = URLTASK_STATE_FINISH;
		}

		public String getUrl() {
			return mUrl;
		}

		protected byte[] mBytes = null;

	}

	/**
	 * @Description: 回调任务执行线程
	 */
	private class CallbackTaskThread extends Thread {

		/** 每个回调之间间隔时间 */
		private static final long SLEEP_TIME = 50L;

		/** 是否要求立即退出 */
		private volatile boolean mNeedQuit; // 同步为真时则要求线程退出.

		/**
		 * Consumes mCallbackTaskQueue one task at a time, sleeping SLEEP_TIME between tasks.
		 */
		@Override
		public void run() {
			// 初始化值
			mNeedQuit = false;

			while (!mNeedQuit) {
				try {
					// 阻塞等待任务
					CallbackTask task = mCallbackTaskQueue.take();
					// An invalid task, or a quit request seen after take returns, ends the thread.
					if (mNeedQuit || task == null || !task.isValid()) {
						mNeedQuit = true;
						return;
					}
					task.execute();
					// 每个任务之间间隔一段时间
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					// 被中断则退出线程
					mNeedQuit = true;
					return;
				}
			}
		}

		/**
		 * @Description: 退出控制
		 */
		public void quit() {
			// take blocks, so the thread notices this only after the next task arrives or an
			// interrupt.
			mNeedQuit = true;
		}

	}
	
	/**
	 * Rebuilds a replayed request with caching off, so DataCache is skipped, and starts it if it
	 * was queued.
	 */
	private static class WGetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			WGetHandlerData handlerData = (WGetHandlerData) msg.obj;
			if (!handlerData.wGet.createTaskUseNet(handlerData.requestData, false)) {
				handlerData.wGet.doNextTask();
			}
		}
	}
	
	private class WGetHandlerData {
		public WGet wGet;
		public RequestData requestData;
		public WGetHandlerData(WGet wGet, RequestData requestData) {
			this.wGet = wGet;
			this.requestData = requestData;
		}
	}

	private CallbackTaskThread mCallbackTaskThread;

	private ExecutorService mService;

	private long mCallback = 0;

	private long mCallback3 = 0;

	/**
	 * Handler that CallbackTask.execute posts replay messages to, with what = 0.
	 */
	private static Handler mHandler = null;

	private static String mAdditionalData = null;

	private static Context mContext = null;

	/**
	 * Selects URLTask mode; constructors read it to decide on creating mService, and each request
	 * method reads it at call time.
	 */
	private static boolean mUseNaviCoreNet = false;

	
}
