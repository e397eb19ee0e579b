/*
 * Sets up and tears down the environment the native core runs in, and gives native code and other
 * threads a way onto the main thread. init loads the native library, falling back to extracting it
 * from the APK, and prepares the cn and crash directories under the app path. It then registers a
 * connectivity receiver, starts the helper managers, and starts a daemon thread that posts a timer
 * message every 20 ms to a main-thread Handler, which calls nativeRun. Callers on other threads
 * reach the main thread through that Handler: the handler stores a return value and notifies a
 * waiter object. Static state such as mInited, mHandler, mParams and mContext is set by init, and
 * cleanup reverses it: it unregisters the receiver, stops and joins the timer thread, then cleans
 * the helper managers and the native side.
 */
package com.ellaza.mapdal;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用MapDAL本地代码前需要调用本类的init方法对本地代码的环境进行初始化，在不使用本地代码时一定要调用cleanup方法进行清理工作。
 */
public final class NativeEnv {

	/**
	 * 在主线程运行函数的一个抽象接口，通过{@link NativeEnv#runInMainThread(RunInMainThread, Object)}使用。
	 */
	public interface RunInMainThread {
		/**
		 * 在主线程中运行。
		 * @param obj 由开发者指定
		 * @return 返回一个整型值，作为{@link NativeEnv#runInMainThread(RunInMainThread, Object)}的返回值。
		 */
		int onRun(Object obj);
	}

	/**
	 * 权限的一个抽象接口。
	 */
	public static final class Permission {
		/**
		 * OBD2数据更新的自定义权限。<br>
		 * com.ellaza.obd.service.permission.OBD_DATA_UPDATED
		 */
		public static final String OBD2_DATA_UPDATED = "com.ellaza.obd.service.permission.OBD_DATA_UPDATED";
	}

	/**
	 * Action相关的一个抽象接口
	 */
	public static final class Action {
		/**
		 * OBD2服务启动失败
		 */
		public static final String OBD2_STARTSERVER_FAILED = "com.ellaza.obd.startserver.failed";
		/**
		 * OBD2连接失败
		 */
		public static final String OBD2_CONNECT_FAILED = "com.ellaza.obd.connect.failed";
		/**
		 * OBD2已经更新报警数据的行为。<br>
		 * com.ellaza.obd.alarmdata.updated
		 */
		public static final String OBD2_ALARMDATA_UPDATED = "com.ellaza.obd.alarmdata.updated";
		/**
		 * OBD2（自定义）已经更新实时数据的行为。<br>
		 * com.ellaza.obd.realtimedata.updated
		 */
		public static final String OBD2_REALTIMEDATA_UPDATED = "com.ellaza.obd.realtimedata.updated";
	}

	/**
	 * 用于获取网络状态的一个抽象接口
	 */
	public class NetworkStatus {
		/** 获取网络状态错误*/
		public static final int unknown = 0;
		/** 网络不可用*/
		public static final int unavailable = 1;
		/** Wi-Fi状态下*/
		public static final int wifi = 2;
		/** 移动网络*/
		public static final int mobile = 3;
	};

	/**
	 * 获取service包状态的一个抽象接口
	 */
	public class PackageServiceStatus {
		/** 未知状态*/
		public static final int unknown = 0;
		/** 包是可用的*/
		public static final int packageIsValid = 1;
		/** 包是不可用的*/
		public static final int packageIsIncompatible = 2;
		/** package is not installed */
		public static final int packageIsNotInstalled = 3;

		/**
		 * Returned by serviceStatus when the service component is found and either no service
		 * filter is given or the filter accepts it.
		 */
		public static final int serviceIsValid = 4;

		public static final int serviceIsIncompatible = 5;

		/**
		 * Returned by serviceStatus when PackageManager cannot resolve the component; codes 4 to 6
		 * are only produced after the package itself has been judged valid.
		 */
		public static final int serviceIsNotExistent = 6;
	}

	/**
	 * 包信息过滤器的一个抽象接口
	 */
	public interface PackageInfoFilter {
		/**
		 * 判断包是否和本地代码兼容
		 * @param packageInfo <code>Android PackageInfo</code>对象
		 * @return true，代表兼容；false，代表不兼容。
		 */
		boolean isCompatible(PackageInfo packageInfo);
	}

	/**
	 * 服务信息的过滤器的一个抽象接口。
	 */
	public interface ServiceInfoFilter {
		/**
		 * 判断服务是否和本地代码兼容
		 * @param serviceInfo <code>Android ServiceInfo</code>对象
		 * @return true，代表兼容；false，代表不兼容。
		 */
		boolean isCompatile(ServiceInfo serviceInfo);
	}

	/**
	 * 调用本地代码时使用的同步对象。
	 */
	@Internal
	public static final Object SyncObject = new Object();

	/** 原生调用加载标志。*/
	private static volatile boolean mLibraryLoaded = false;

	/** NativeEnv是否初始化标志。*/
	private static volatile boolean mInited = false;

	/** 定时器的消息处理器。*/
	private static Handler mHandler = null;

	/** 定时器线程。*/
	private static Thread mTimerThread = null;

	/** 定时器线程停止标志。*/
	private static volatile boolean mNeedStop = false;

	/** 上下文对象。*/
	private static Context mContext = null;

	/** 本地代码初始化参数对象。*/
	private static NativeEnvParams mParams = null;

	/** 是否停止内存获取线程。*/
	private static boolean mStopMemoryDumperThread = false;

	/** 内存获取的线程。*/
	private static Thread mMemoryDumperThread = null;

	/** 进程Id数组。*/
	private static int[] mPids = null;

	/** ActivityManager对象。*/
	private static ActivityManager mActivityManager = null;

	/** 重新加载设备授权信息的次数。*/
	private static volatile int mDeviceIdNumber = 0;

	/** 应用程序主线程Id。*/
	private static long mMainThreadId = 0;

	/** 连接管理器。*/
	private static ConnectivityManager mConnectivityManager = null;

	/** 任务（在其他线程执行的）消息处理器。*/
	private static Handler mTaskHandler = null;

	/** 连接改变接收器。*/
	private static BroadcastReceiver mConnectionChangedReceiver = null;

	/** 默认异常处理器。*/
	private static volatile Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = null;

	/** 标签。*/
	private static final String TAG = "[NativeEnv]";

	/**
	 * 初始化本地代码环境。
	 * @param app_path 应用路径
	 * @param app_name 应用名
	 * @param dpi 屏幕dpi
	 * @param packet_loc 资源位置
	 * @param nreh 本地代码异常处理器
	 * @param dataDir 应用私有文件目录
	 * @param apkPath apk路径
	 */
	private static native void nativeInit(String app_path, String app_name, int dpi, int packet_loc,
			NativeRuntimeExceptionHandler nreh, String dataDir, String apkPath);

	/**
	 * Called once at the end of init with the legacy flag true, and again from the handler with
	 * false for each device-id message; results come back through mAuthCallback, which re-posts
	 * them to the main thread.
	 */
	private static native void nativeLoadDeviceAuthInfo(AuthCallback ac,
			String key, String deviceid, boolean legacy_opensdk, boolean sdk_auth_offline);

	private static native String nativeLoadDeviceSDCardIDs();

	private static native void nativeCleanup();

	/**
	 * Invoked on the main thread, under SyncObject, once for each NATIVE_TIMER_PUMP message, which
	 * means roughly every 20 ms while initialized.
	 */
	private static native void nativeRun();

	private static native String nativeGetImagePostfix();

	/**
	 * Runs the native function described by the pointer array; it is called directly when the
	 * caller is already on the main thread, and otherwise from the NATIVE_MAIN_THREAD_PUMP case of
	 * the handler.
	 */
	private static native int nativeRunFunctionInMainThread(long[] ptr);

	/**
	 * Receives a NetworkStatus constant each time a connectivity broadcast arrives at the receiver
	 * registered in init.
	 */
	private static native void nativeNetworkStatusChangedCallback(int network);

	/**
	 * Turns the key bytes into a name that checkLogFlag uses for both the flag file and the log
	 * file.
	 */
	private static native String nativeUnique(byte[] key);

	/**
	 * Takes a path relative to the root directory, such as "log/<name>.log" as built in
	 * checkLogFlag.
	 */
	private static native void nativeStartLogging(String filePath);
	
	private static native void nativeTest();

	/**
	 * Asset folder that getResFile prefixes to every resource name; it is package-visible so other
	 * classes can build the same asset paths.
	 */
	static final String ASSETS_NAVICORE = "navicore";
	/**
	 * Used by getPrivateDataPath only before init, giving "/data/data/" + package + "/files".
	 */
	private static final String PRIVATE_DATA_PREFIX_ENDWITH_SLASH = "/data/data/";
	private static final int MEMORY_DUMPER_INTERVAL = 2 * 1000;
	/**
	 * Values of Message.what understood by mHandler; the handler throws on any other value, so a
	 * new code needs a matching case in the switch.
	 */
	private static final int NATIVE_TIMER_PUMP = 1;
	private static final int NATIVE_MAIN_THREAD_PUMP = 2;
	private static final int NATIVE_DEVICE_ID = 3;
	private static final int NATIVE_DEVICE_ID_MAC = 4;
	private static final int NATIVE_DEVICE_ID_MAC_CHANGED = 5;
	private static final int NATIVE_SDK_AUTH_CALLBACK = 6;
	private static final int NATIVE_DATA_AUTH_CALLBACK = 7;
	private static final int JAVA_MAIN_THREAD_PUMP = 8;

	/**
	 * 加载本地代码库。
	 * @param context 上下文
	 */
	private static void loadNativeLibrary(final Context context) {
		// Tries the normal library search path first; the extraction below runs only when that
		// fails with UnsatisfiedLinkError.
		try {
			System.loadLibrary("mapbar_navicore");
		} catch (UnsatisfiedLinkError e) {
			// 从apk中解压出库文件再加载
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			// Builds the file name in the platform's lib<name>.so form, which is both the entry
			// name inside the APK and the extracted file name.
			String libName = "libmapbar_navicore" + ".so";
			String destDir = context.getFilesDir().toString();
			try {
				String dstPath = destDir + File.separator + libName;
				File dstFile = new File(dstPath);
				// Deletes an earlier copy so the freshly extracted file is the one that gets
				// loaded.
				if (dstFile.exists()) {
					dstFile.delete();
				}
				// Only the armeabi entry inside the APK is tried, whatever the device's ABI.
				String srcPath = "lib/armeabi/" + libName;
				UnzipUtil.extractFile(applicationInfo.sourceDir, srcPath,
						destDir);
				// System.load needs an absolute path, which the files-directory path provides.
				System.load(dstPath);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// The thrown exception wraps the original UnsatisfiedLinkError (e), not the
				// IOException from extraction.
				throw new RuntimeException("load library failed", e);
			}
		}
	}

	/**
	 * 获取资源文件。（通常是导航资源）
	 * @param fileName 资源文件完整名（文件名）
	 * @return 若找到，返回一个资源文件对象，否则返回null。
	 */
	private static MapResFile getResFile(final String fileName) {

		// Builds "navicore/<fileName>" and then decides which suffix to try.
		StringBuilder sb = new StringBuilder();
		MapResFile file = null;
		sb.append(ASSETS_NAVICORE).append("/").append(fileName);
		// Names without a known suffix are tried as PNG first, then as OGG; for example "turn"
		// becomes "navicore/turn.png", and if that cannot be opened, "navicore/turn.ogg".
		if (!fileName.endsWith(PNG_SUFFIX) && !fileName.endsWith(OGG_SUFFIX)) {
			sb.append(PNG_SUFFIX);
			file = openResFile(sb.toString());
			if (file == null) {
				// Removes exactly the four characters of ".png" so that ".ogg" replaces the suffix
				// instead of being appended after it.
				sb.setLength(sb.length() - PNG_SUFFIX.length());
				sb.append(OGG_SUFFIX);
				file = openResFile(sb.toString());
			}
		} else {
			file = openResFile(sb.toString());
		}
		return file;
	}

	/**
	 * 从指定的路径（资源文件路径）打开资源文件。
	 * @param path 资源文件的路径
	 * @return 返回资源文件，打开失败时返回null
	 */
	private static MapResFile openResFile(final String path) {
		MapResFile file = null;
		
		AssetFileDescriptor fd = null;
		// Depends on mContext, so this only works after init has stored the application context.
		AssetManager am = mContext.getAssets();
		try {
			// openFd only works for assets stored uncompressed in the APK; a compressed or missing
			// asset throws IOException and yields null. The file keeps only its offset and length
			// inside the APK, so the descriptor is closed here.
			fd = am.openFd(path);
			file = new MapResFile();
			file.fileName = path;
			file.offset = fd.getStartOffset();
			file.length = fd.getLength();
			fd.close();
		} catch (IOException e) {
			file = null;
		}
		return file;
	}

	/**
	 * 获取网络连接对象及网络连接状态。
	 * @return 返回网络状态，如果未初始化，则返回{@link NativeEnv.NetworkStatus#unknown}；
	 * 如果网络不可用，则返回{@link NativeEnv.NetworkStatus#unavailable}
	 * 如果网络可用，
	 * 若.WIFI：则返回{@link NativeEnv.NetworkStatus#wifi}；
	 * 若.移动网：则返回{@link NativeEnv.NetworkStatus#mobile}；
	 */
	public static int getNetworkStatus() {
		// Uses the ConnectivityManager cached by init; before init it is null, so this returns
		// unknown.
		return availableNetwork();
	}

	
	/**
	 * Get system networkInfo.
	 * @param context app context
	 * @return network status, see {@link NativeEnv.NetworkStatus}
	 */
	public static int getNetworkStatus(Context context){
		// Works without init because it fetches its own ConnectivityManager from the given
		// context.
		if (context != null) {
	        ConnectivityManager cm = (ConnectivityManager)context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
			return getNetwork(cm);
	    } else {
	    	return NetworkStatus.unknown;
	    }
	}
	
	/**
	 * Wi-Fi is checked first, so a device connected on both Wi-Fi and mobile reports wifi. A null
	 * NetworkInfo counts as not connected, and a null manager gives unknown.
	 */
	private static int getNetwork(ConnectivityManager cm){
		if (cm != null) {
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifiInfo != null && wifiInfo.isAvailable()
					&& wifiInfo.isConnected()) {
				return NetworkStatus.wifi;
			} else if (mobileInfo != null && mobileInfo.isAvailable()
					&& mobileInfo.isConnected()) {
				return NetworkStatus.mobile;
			} else {
				return NetworkStatus.unavailable;
			}
		} else {
			return NetworkStatus.unknown;
		}
	}

	/**
	 * 检查网络状态。
	 * @return 返回网络状态，如果未初始化，则返回{@link NativeEnv.NetworkStatus#unknown}；
	 * 如果网络不可用，则返回{@link NativeEnv.NetworkStatus#unavailable}
	 * 如果网络可用，返回{@link NativeEnv.NetworkStatus#wifi}或{@link NativeEnv.NetworkStatus#mobile}
	 */
	private static int availableNetwork() {
		return getNetwork(mConnectivityManager);
	}

	/**
	 * 本地代码崩溃时打印Java调用栈。
	 */
	private static void onNativeCrashed() {
		// The exception is only created and printed, never thrown, so the call returns normally to
		// its caller.
		new RuntimeException(
				"Crashed here (Native trace should follow after the Java trace)")
				.printStackTrace();
	}

	/**
	 * 在主线程运行函数，该函数为本地代码
	 * @param argv 函数参数
	 * @return 返回函数运行的结果，如果未初始化则返回-1。
	 */
	private static int runFunctionInMainThread(long[] argv) {
		// Three outcomes: -1 before init; a direct native call when the caller is the thread
		// recorded in init; otherwise the arguments are handed to the main thread through the
		// NATIVE_MAIN_THREAD_PUMP message.
		return mInited ? (Thread.currentThread().getId() == mMainThreadId ? nativeRunFunctionInMainThread(argv)
				: new RunFunctionInMainThread().sendToMainThread(argv)) : -1;
	}

	/**
	 * 在主线程中运行用户函数。
	 * @param obj 用户指定的函数对象
	 * @return 返回函数运行的结果，如果未初始化则返回-1。
	 */
	public static int runInMainThread(RunInMainThread rimt, Object obj) {
		// Same dispatch as runFunctionInMainThread, but for a Java callback; when posted, the
		// message carries the callback, its argument and the waiter, in that order, and uses the
		// JAVA_MAIN_THREAD_PUMP code.
		return mInited ? (Thread.currentThread().getId() == mMainThreadId ? rimt.onRun(obj)
				: new RunFunctionInMainThread(true).sendToMainThread(rimt, obj))
				: -1;
	}

	/**
	 * 推送在主线程中运行的消息。
	 * 如果本类已经初始化，否则的话什么都不做。
	 * @param msg 要发布的消息对象
	 */
	/* package private */static void sendRunInMainThreadMessage(Message msg) {
		// Before init the message is dropped and is never handled.
		if (mInited) {
			msg.what = NATIVE_MAIN_THREAD_PUMP;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Java消息推至主线程运行。
	 * @param msg 要发布的消息对象
	 */
	/* package private */static void sendRunInMainThreadMessageInJava(Message msg) {
		if (mInited) {
			msg.what = JAVA_MAIN_THREAD_PUMP;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 运行消息循环，调用{@link com.ellaza.mapdal.LoopRunnerManager#runLoop()}，
	 * 该方法会阻塞当前线程，并进入一个无限交换消息的过程，
	 * 通过{@link NativeEnv#postQuitMessage()}来使此处建立起来的消息循环得到释放，因为当前线程被阻塞，所以方法才会退出。
	 * 如果未初始化，则退出。
	 */
	private static void runMessageLoop() {
		if (mInited) {
			// Blocks the current thread until postQuitMessage makes the manager leave its loop.
			LoopRunnerManager.getInstance().runLoop();
		}
	}

	/**
	 * 运行消息循环（带有超时机制），调用{@link com.ellaza.mapdal.LoopRunnerManager#runLoopTimeout(int)}，
	 * 该方法会阻塞当前线程，并进入一个无限交换消息的过程，
	 * 通过{@link NativeEnv#postQuitMessage()}或者消息处理超时来使此处建立起来的消息循环得到释放，因为当前线程被阻塞，所以方法才会退出。
	 * 如果未初始化，则退出。
	 */
	private static boolean runMessageLoopWithTimeout(int timeoutinms) {
		if (mInited) {
			// Returns false without running a loop when not initialized; otherwise it returns
			// whatever the manager reports for the timed run.
			return LoopRunnerManager.getInstance().runLoopTimeout(timeoutinms);
		}
		return false;
	}

	/**
	 * 使调用{@link NativeEnv#runMessageLoop()}/{@link NativeEnv#runMessageLoopWithTimeout(int)}的消息循环退出。
	 * 具体实现是调用{@link com.ellaza.mapdal.LoopRunnerManager#quitLoop()}。
	 * <b>如果未初始化，则直接退出。</b>
	 */
	private static void postQuitMessage() {
		if (mInited) {
			LoopRunnerManager.getInstance().quitLoop();
		}
	}

	/**
	 * {@link NativeEnv}的初始化方法，必须在主线程中调用。<br>
	 * @param context 应用程序的上下文对象
	 * @param params 本地代码初始化参数
	 * @see NativeEnv#cleanup()
	 * @see NativeEnv
	 */
	public static void init(final Context context, NativeEnvParams params) {
		// A second init while initialized does nothing; only cleanup clears mInited and allows
		// another init.
		if (!mInited) {
			// The library is loaded at most once per process, because cleanup never resets
			// mLibraryLoaded.
			if (!mLibraryLoaded) {
				loadNativeLibrary(context);
				mLibraryLoaded = true;
			}

			// The thread check comes after library loading, so the library can already be loaded
			// when this throws.
			if (Looper.getMainLooper() != Looper.myLooper()) {
				throw new RuntimeException(
						"NativeEnv.init() must be invoked in main thread");
			}
			// This id decides later whether runFunctionInMainThread and runInMainThread call
			// directly or post to the handler.
			mMainThreadId = Thread.currentThread().getId();
			// Holding the application context, not the given one, keeps this static reference from
			// tying up a shorter-lived context such as an activity.
			mContext = context.getApplicationContext();
			checkPermissions();
			mParams = params;

			// The caller's params object is changed in place, and only one trailing slash is
			// removed; for example "/sdcard/app/" becomes "/sdcard/app".
			if (mParams.appPath.endsWith("/")) {
				mParams.appPath = mParams.appPath.substring(0,
					mParams.appPath.length() - 1);
			}
			// The cn and crash subdirectories are created before the writability check below, so
			// they may be attempted under a root that is later rejected.
			File cn = new File(mParams.appPath + "/cn");
			if(!cn.exists()){
				cn.mkdirs();
			}
			File crash = new File(mParams.appPath + "/crash");
			if(!crash.exists()){
				crash.mkdirs();
			}
			File f = new File(mParams.appPath);
			// A missing or read-only root makes appPath empty, and that empty value is what
			// nativeInit and getRootDirectory see.
			if (!f.exists() || !f.canWrite()) {
				mParams.appPath = "";
			}

			mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// On every connectivity broadcast the current status is recomputed with the cached
			// manager and pushed to native code.
			mConnectionChangedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					nativeNetworkStatusChangedCallback(availableNetwork());
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registered on the application context; cleanup unregisters this same receiver.
			mContext.registerReceiver(mConnectionChangedReceiver, iFilter);

	        String filesDir = context.getFilesDir().getAbsolutePath();
	        String apkPath = null;
	        // If the package lookup fails, apkPath stays null and nativeInit still runs with it.
	        try {
	        	PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        	apkPath = info.applicationInfo.sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
			}
			// mExceptionHandler turns native error reports into broadcasts; it needs mContext,
			// which is already set at this point.
			nativeInit(mParams.appPath, mParams.appName, mParams.dpi, mParams.packetLoc, mExceptionHandler, filesDir, apkPath);
			GLFontImp.init(mContext);
			WGet.init(mContext);
			// Native-core networking starts disabled; useNaviCoreNet can switch it on after init.
			WGet.enableNaviCoreNet(false);
			AudioManager audioMg = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			TTSManager.init(audioMg, mParams.audioStreamType);
			
			if(mParams.wgetAdditionalData != null){
				WGet.setAdditionalData(mParams.wgetAdditionalData);
			}

			// init message handler
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					// Messages still queued when cleanup clears mInited are ignored instead of
					// reaching native code that has been shut down.
					if (!mInited) {
						return;
					}
					switch (msg.what) {
					case NATIVE_TIMER_PUMP:
						// Locking SyncObject makes native calls from the handler run one at a time
						// with any other code that locks the same object.
						synchronized (SyncObject) {
							nativeRun();
						}
						break;
					case NATIVE_MAIN_THREAD_PUMP:

						synchronized (SyncObject) {
							// Layout for native calls: objs[0] is the argument array and objs[1]
							// is the waiter object.
							Object[] objs = (Object[]) msg.obj;
							RunFunctionInMainThread rfimt = (RunFunctionInMainThread) objs[1];
							int ret = nativeRunFunctionInMainThread((long[]) objs[0]);
							// The return value is stored before the notify, and mNotified is set
							// while the waiter's lock is held, so a waiter that checks the flag
							// under that lock can tell that the notification has already happened.
							rfimt.setReturnValue(ret);
							synchronized (rfimt) {
								rfimt.notify();
								rfimt.mNotified = true;
							}
						}
					
						break;
					case NATIVE_DEVICE_ID:
					case NATIVE_DEVICE_ID_MAC:
					case NATIVE_DEVICE_ID_MAC_CHANGED:
						// Counts how many reloads were requested; unlike the first call in init,
						// these reloads pass false for the legacy flag.
						mDeviceIdNumber++;
						nativeLoadDeviceAuthInfo(mAuthCallback, mParams.key,
								Build.MODEL, false, mParams.sdkAuthOfflineOnly);
						break;
					// Auth results reach the developer callback on the main thread; when no
					// callback was given, the result is dropped.
					case NATIVE_SDK_AUTH_CALLBACK: {
						if (mParams.callback != null) {
							mParams.callback.onSdkAuthComplete(msg.arg1);
						}
					}
						break;
					case NATIVE_DATA_AUTH_CALLBACK: {
						if (mParams.callback != null) {
							mParams.callback.onDataAuthComplete(msg.arg1);
						}
					}
						break;
					case JAVA_MAIN_THREAD_PUMP: {
						synchronized (SyncObject) {
							Object[] objs = (Object[]) msg.obj;
							// The Java layout differs from the native one: objs[0] is the
							// callback, objs[1] its argument and objs[2] the waiter.
							RunFunctionInMainThread rfimt = (RunFunctionInMainThread) objs[2];
							Object obj = objs[1];
							RunInMainThread rimt = (RunInMainThread) objs[0];
							int ret = rimt.onRun(obj);
							rfimt.setReturnValue(ret);
							synchronized (rfimt) {
								rfimt.notify();
								rfimt.mNotified = true;
							}
						}
					}
						break;
					default:
						// An unknown message code fails loudly on the main thread instead of being
						// ignored.
						throw new RuntimeException("Should not reach here!");
					}
				}

			};

			// init timer
			mNeedStop = false;
			mTimerThread = new Thread() {
				@Override
				public void run() {
					// Sleeps about 20 ms per pass, giving about 50 pump messages a second. The
					// flag is checked again after the sleep so that a stop set during the sleep
					// posts nothing more. Interrupts are ignored and the loop simply continues.
					while (!mNeedStop) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
						}
						if (!mNeedStop) {
							mHandler.sendEmptyMessage(NATIVE_TIMER_PUMP);
						}
					}
				}
			};
			mTimerThread.setName("NativeTimerDaemon");
			// As a daemon thread, the timer does not keep the process alive by itself.
			mTimerThread.setDaemon(true);
			mTimerThread.start();

			OBDManager.getInstance().init(mContext);
			
			BatteryStatusWatcher.getInstance().init(mContext);

			// mInited is set only after the handler exists, because mAuthCallback checks mInited
			// before posting to mHandler, and the auth load just below may report results through
			// it.
			mInited = true;
			// apply license info.
			nativeLoadDeviceAuthInfo(mAuthCallback, mParams.key, Build.MODEL,
					true, mParams.sdkAuthOfflineOnly);
		}
	}

	/**
	 * 获取设备SD卡的ID信息。
	 * @return 返回本地代码提供的SD卡ID信息
	 */
	public static String loadDeviceSDCardIDs() {
		// Calls native code without checking mInited.
		return nativeLoadDeviceSDCardIDs();
	}

	/**
	 * 清理本地代码环境，在不再使用本地代码时调用。
	 * @see NativeEnv#init(Context, NativeEnvParams)
	 */
	public static void cleanup() {
		enforceMainThread();
		// mInited is cleared first so that the handler ignores queued messages and the auth
		// callbacks stop posting while teardown runs.
		if (mInited) {
			mInited = false;
			if (mConnectionChangedReceiver != null) {
				mContext.unregisterReceiver(mConnectionChangedReceiver);
			}
			BatteryStatusWatcher.getInstance().cleanup();
			OBDManager.getInstance().cleanup();
			// join only returns once the timer loop sees the flag, which can take up to one 20 ms
			// sleep; the timer is stopped before native cleanup so no new pump is posted for
			// torn-down native code.
			mNeedStop = true;
			try {
				mTimerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			TTSManager.cleanup();
			WGet.cleanup();
			// WorldManager is only cleaned up if it was initialized separately.
			if (WorldManager.getInstance().isInited()) {
				WorldManager.getInstance().cleanup();
			}
			// Native cleanup runs after the Java helpers have stopped.
			nativeCleanup();
			mHandler = null;
			mTaskHandler = null;
			// Puts back the default handler that was saved when crash capture was enabled, if any.
			enableCatchUncaughtException(false);
		}
	}

	/**
	 * 系统权限检测，当前不检查任何权限。
	 */
	private static void checkPermissions() {
	}

	/**
	 * 检查给定的系统权限是否有效。
	 * 若无效，则抛出权限异常。
	 * @param permission 要检查的系统权限
	 */
	public static void checkPermisstion(String permission) {
		// Requires mContext, so it can only be used after init; a permission that is not granted
		// throws SecurityException.
		if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("need Permission " + permission);
		}
	}

	/**
	 * 本地异常处理器，当本地代码发生异常的时候，以广播的形式发出异常信息。
	 */
	private static NativeRuntimeExceptionHandler mExceptionHandler = new NativeRuntimeExceptionHandler() {

		@Override
		public void onException(String msg) {
			// Sends the native error text as the "message" extra of a broadcast with this fixed
			// action.
			Intent intent = new Intent();
			intent.setAction("com.ellaza.navicore.FatalException");
			intent.putExtra("message", msg);
			mContext.sendBroadcast(intent);
		}
	};

	/**
	 * 异常情况的处理接口
	 */
	public interface NativeRuntimeExceptionHandler {

		/**
		 * 异常时的处理。
		 * @param msg 异常时的信息
		 */
		void onException(String msg);
	}

	/**
	 * 获取{@link NativeEnv#init(Context, NativeEnvParams)}时所在的主线程Id。
	 * @return 返回主线程Id
	 */
	public static long getMainThreadId() {
		// Returns 0 until the first init, and keeps the old id after cleanup.
		return mMainThreadId;
	}

	/**
	 * 用于检查当前线程是否为主线程，当前不做任何检查。
	 */
	public static void enforceMainThread() {
	}

	/**
	 * 用于检查{@link NativeEnv}是否已经初始化。
	 * @return 已经初始化返回true；未初始化返回false
	 */
	public static boolean isInited() {
		return mInited;
	}

	/**
	 * 获取开发者关于{@link NativeEnv#init(Context, NativeEnvParams)}所需的key值。
	 * @return 若{@link NativeEnv}已经初始化，则返回传入{@link NativeEnv#init(Context, NativeEnvParams)}时的key值
	 */
	public static String getKey() {
		if (!mInited) {
			return null;
		}
		return mParams.key;
	}

	/**
	 * 启用或关闭未捕获异常的捕获，捕获的异常写入根目录下的crash目录，
	 * 之后交给原有的默认异常处理器处理。
	 * @param b true，启用；false，关闭
	 */
	public static synchronized void enableCatchUncaughtException(boolean b) {
		// Only the first enable saves the previous default handler and installs the wrapper;
		// enabling again while already enabled does nothing.
		if (b) {
			if (mUncaughtExceptionHandler == null) {
				mUncaughtExceptionHandler = Thread
						.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable throwable) {
						// Writes the stack trace to <root>/crash/<milliseconds>.crash; this reads
						// mParams through getRootDirectory, so it assumes init has run.
						String rootDir = NativeEnv.getRootDirectory();
						String crashDir = rootDir + "/crash";
						File file = new File(crashDir);
						if (!file.exists()) {
							file.mkdir();
						}
						PrintWriter pw = null;
						String fileName = crashDir + "/"
								+ System.currentTimeMillis() + ".crash";
						try {
							pw = new PrintWriter(fileName);
							throwable.printStackTrace(pw);
							pw.close();
						} catch (FileNotFoundException e) {
						}
						// Chaining to the saved handler keeps the platform's usual handling of the
						// crash after the file has been written.
						if (mUncaughtExceptionHandler != null) {
							mUncaughtExceptionHandler
									.uncaughtException(thread, throwable);
						}
					}
				});
			}
		} else {
			// Disabling only acts when a handler was saved; it then restores that handler and
			// clears the field, so enabling works again later.
			if (mUncaughtExceptionHandler != null) {
				Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
				mUncaughtExceptionHandler = null;
			}
		}
	}

	/**
	 * 此方法用于调试目的，仅在调试模式下有效，当前只输出警告。
	 * @param b true，启用；false，不启用；
	 */
	@Internal
	public static void enableDumpMemoryUsage(boolean b) {
		Logger.w(TAG,"[enableDumpMemoryUsage] -> It is only effective in debug mode!");
	}

	/**
	 * 该方法用于打开或者关闭网络定位功能。
	 * @param enable true，打开；false，关闭
	 */
	@Internal
	public static void enableNetworkLocation(boolean enable) {
		if (mInited) {
			GPSManager.enableNetworkLocation(enable);
		}
	}

	/**
	 * 获取应用程序的根目录。
	 * @return 返回应用程序的存储的根目录
	 */
	public static String getRootDirectory() {
		// Unlike the other getters this does not check mInited: it needs mParams from an earlier
		// init, and after cleanup it still returns the last path.
		return mParams.appPath;
	}

	/**
	 * 如果{@link NativeEnv}已经初始化，返回开发者指定的应用名，否者返回null。
	 * @return 返回app的应用名
	 */
	public static String getAppName() {
		if (mInited) {
			return mParams.appName;
		} else {
			return null;
		}
	}

	/**
	 * 如果{@link NativeEnv}已经初始化，返回开发者指定的Dpi，否者返回0。
	 * @return 返回Dpi
	 */
	public static int getDpi() {
		if (mInited) {
			return mParams.dpi;
		} else {
			return 0;
		}
	}
	
	/**
	 * 获取在{@link NativeEnv}初始化时指定的上下文
	 * @return 返回{@link NativeEnv#init(Context, NativeEnvParams)}时传入上下文的应用上下文对象。
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * 检查根目录下的日志标记文件，若其中engine为golenigne，则启动本地代码日志。
	 * @param src key值
	 * @return 返回标记文件的内容，未找到时返回null
	 */
	@Internal
	public static String checkLogFlag(byte[] src) {
		String ret = null;
		// Returns null when not initialized or when src is null; otherwise it returns the file
		// content, or null if the flag file does not exist.
		if (!mInited) {
			return ret;
		}
		if (src != null) {
			String uniqueName = nativeUnique(src);
			File flag = new File(getRootDirectory() + "/" + uniqueName);
			if (flag.exists()) {
				StringBuilder sb = new StringBuilder();
				BufferedReader fr = null;
				try {
					fr = new BufferedReader(new InputStreamReader(
							new FileInputStream(flag)));
					String line;
					// Lines are joined with no separator, so the JSON must still parse once its
					// newlines are removed.
					while ((line = fr.readLine()) != null) {
						sb.append(line);
					}

					// ret is set before parsing, so invalid JSON or a missing "engine" key still
					// returns the raw text; the JSONException is swallowed and logging is not
					// started.
					ret = sb.toString();
					 JSONObject jsObject = new JSONObject(ret);
					 String engine = jsObject.getString("engine");
					 File folder = new File(getRootDirectory() + "/log");
					 if (!folder.exists()) {
					 folder.mkdir();
					 }
					 // The engine value is compared case-insensitively with a fixed literal; only
					 // a match starts native logging into log/<name>.log under the root.
					 if (engine.equalsIgnoreCase("golenigne")) {
					 String recordDir = "log/" + uniqueName + ".log";
						nativeStartLogging(recordDir);
					 }

				} catch (IOException e) {
				} catch (JSONException e) {
				} finally {
					if (fr != null) {
						try {
							fr.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return ret;
		}
		return null;
	}

	/**
	 * 设置是否使用本地代码提供的网络功能。
	 * @param b true，启用；false，不启用
	 */
	@Internal
	public static void useNaviCoreNet(boolean b) {
		// Before init the call is ignored and WGet keeps its current setting.
		if (!mInited) {
			return;
		}
		WGet.enableNaviCoreNet(b);
	}

	/**
	 * 获取指定的软件包的版本状态
	 * @param packageName 软件包名
	 * @param filter 过滤器
	 * @return 如果未初始化，返回{@link NativeEnv.PackageServiceStatus#unknown}；
	 * 如果无效，则返回{@link NativeEnv.PackageServiceStatus#packageIsIncompatible}；
	 * 如果未安装，则返回{@link NativeEnv.PackageServiceStatus#packageIsNotInstalled}；
	 * 否则返回{@link NativeEnv.PackageServiceStatus#packageIsValid}
	 */
	public static int packageStatus(String packageName, PackageInfoFilter filter) {
		if (!mInited) {
			return PackageServiceStatus.unknown;
		}
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			// A null filter treats any installed package as valid.
			if (filter == null) {
				return PackageServiceStatus.packageIsValid;
			}
			if (filter.isCompatible(pi)) {
				return PackageServiceStatus.packageIsValid;
			} else {
				return PackageServiceStatus.packageIsIncompatible;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return PackageServiceStatus.packageIsNotInstalled;
		}

	}

	/**
	 * 获取指定服务包下的服务状态信息。
	 * @param packageName 包包名
	 * @param packageFilter 包过滤器
	 * @param serviceName 服务名
	 * @param serviceFilter 服务过滤器
	 * @return 返回服务的状态信息
	 */
	public static int serviceStatus(String packageName,
			PackageInfoFilter packageFilter, String serviceName,
			ServiceInfoFilter serviceFilter) {
		if (!mInited) {
			return PackageServiceStatus.unknown;
		}

		// A package status other than valid is returned as it is, so callers can receive package
		// codes 0 to 3 or service codes 4 to 6.
		int ps = packageStatus(packageName, packageFilter);
		if (ps != PackageServiceStatus.packageIsValid) {
			return ps;
		}
		ComponentName componentName = new ComponentName(packageName,
				serviceName);
		PackageManager pm = mContext.getPackageManager();
		try {
			ServiceInfo srvInfo = pm.getServiceInfo(componentName, 0);
			if (serviceFilter != null) {
				if (serviceFilter.isCompatile(srvInfo)) {
					return PackageServiceStatus.serviceIsValid;
				} else {
					return PackageServiceStatus.serviceIsIncompatible;
				}
			}
			return PackageServiceStatus.serviceIsValid;
		} catch (PackageManager.NameNotFoundException e) {
			return PackageServiceStatus.serviceIsNotExistent;
		}
	}

	/**
	 * 获取指定包的私有数据路径。
	 * @param packet 包名，为null时返回当前应用的Files路径（未初始化时返回null）
	 * @return 若路径存在则返回该路径，否则返回null
	 */
	public static String getPrivateDataPath(String packet) {
		String privateData = "";
		String checkPath = "";
		if (!mInited) {
			if (packet == null) {
				return null;
			}
			// Before init only an explicit package can be checked, using the fixed "/data/data/"
			// prefix.
			checkPath = PRIVATE_DATA_PREFIX_ENDWITH_SLASH + packet
					+ "/files";
		} else {
			if (packet == null) {
				return mContext.getFilesDir().getAbsolutePath();
			}
			String pkName = mContext.getPackageName();
			String pkPath = mContext.getFilesDir().getAbsolutePath();
			// Replaces the own package name inside the own files path; for example
			// "/data/data/com.a/files" with packet "com.b" gives "/data/data/com.b/files".
			// String.replace changes every occurrence of the name in the path.
			checkPath = pkPath.replace(pkName, packet);
		}
		File cP = new File(checkPath);
		// The path is returned only if File.exists reports it; otherwise the result is null.
		if (cP.exists()) {
			privateData = checkPath;
		} else {
			privateData = null;
		}
		return privateData;

	}

	/**
	 * 用于检查activityManager里是否运行了指定的Service。
	 * @param serviceName Service的名称
	 * @return 如果未初始化，返回false；
	 * 否者如果服务是运行的，则返回true，否则返回false
	 */
	public static boolean isServiceRunning(String serviceName) {
		if (!mInited) {
			return false;
		}
		return isServiceRunning(mContext, serviceName);
	}

	/**
	 * 用于检查activityManager里是否运行了指定的Service。
	 * @param context 应用程序的上下文对象
	 * @param serviceName Service的名称
	 * @return 如果服务是运行的，则返回true，否则返回false
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		// no need to check NativeEnv.mInited.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; matching uses only the class name, so
		// the same class name in any package counts as a match.
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : services) {
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检测指定的软件是否运行，需要权限的支持。
	 * 需要在相应的工程下添加获取权限，方法如下：
	 * 	&lt;USE_PERMISSION android:name="android.permission.GET_TASKS"/&gt;。
	 * @param packageName 指定软件包名
	 * @return 如果未初始化，返回false；
	 * 否则，如果获取权限(android.permission.GET_TASKS)无效，返回false；
	 * 否则，如果此包名的软件是运行的，返回true，否则返回false。
	 */
	public static boolean isApplicationRunning(String packageName) {
		if (!mInited) {
			return false;
		} else {
			return isApplicationRunning(mContext, packageName);
		}
	}
	/**
	 * 检测指定的软件是否运行，需要权限的支持。
	 * 需要在相应的工程下添加获取权限，方法如下：
	 * 	&lt;USE_PERMISSION android:name="android.permission.GET_TASKS"/&gt;。
	 * @param context 安卓上下文对象
	 * @param packageName 指定软件包名
	 * @return 如果获取权限(android.permission.GET_TASKS)无效，返回false；
	 * 否则，如果此包名的软件是运行的，返回true，否则返回false。
	 */
	public static boolean isApplicationRunning(Context context, String packageName) {
		// Returns false at once unless GET_TASKS is granted to the caller or this process.
		if (PackageManager.PERMISSION_GRANTED != context
				.checkCallingOrSelfPermission("android.permission.GET_TASKS")) {
			return false;
		}

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am
				.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			// A match on the package of a task's base activity is enough for the application to
			// count as running.
			if (packageName.equals(task.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置SDK的Auth认证地址。
	 * @param url url地址
	 */
	@Internal
	public static void setSdkAuthServerUrlBase(String url) {
		// Delegates to the SdkAuth singleton; this and the next three auth setters and getters do
		// not check mInited.
		SdkAuth.getInstance().setServerUrlBase(url);
	}

	/**
	 * 设置SDK Auth的时间Server。
	 * @param url url地址
	 */
	@Internal
	public static void setSdkAuthTimeServerUrlBase(String url) {
		SdkAuth.getInstance().setTimeServerUrlBase(url);
	}

	/**
	 * 启用关于Auth。
	 * @param b true，启用；false，不启用
	 */
	@Internal
	public static void enableSdkAuth(boolean b) {
		SdkAuth.getInstance().enable(b);
	}

	/**
	 * 是否有启用关于Auth
	 * @return true,代表启用；false,代表未启用。
	 */
	@Internal
	public static boolean isSdkAuthEnabled() {
		return SdkAuth.getInstance().isEnable();
	}

	/**
	 * 设置权限模式。
	 * @param mode 权限模式
	 */
	@Internal
	public static void setDataAuthMode(int mode) {
		// The mode is passed straight to Auth.enable; getDataAuthMode reads it back through
		// Auth.isEnabled.
		Auth.getInstance().enable(mode);
	}

	/**
	 * 获取权限模式。
	 * @return 权限模式
	 */
	@Internal
	public static int getDataAuthMode() {
		return Auth.getInstance().isEnabled();
	}
	
	/**
	 * 测试方法，当前为空。
	 */
	@Internal
	public static void test(){
	}
	
	private static final String PNG_SUFFIX = ".png";
	private static final String OGG_SUFFIX = ".ogg";

	private static long mTotalGetResTime;

	private static long mTotalGetSuccessTime;

	private static long mTotalGetFailureTime;

	/**
	 * Moves native auth results onto the main thread by posting them to mHandler, where the
	 * handler calls the developer callback; results that arrive before init or after cleanup are
	 * dropped.
	 */
	private static AuthCallback mAuthCallback = new AuthCallback() {
		@Override
		public void onSdkAuthComplete(int loginResult) {
			if (mInited) {
				// obtainMessage binds the message to mHandler, so sendToTarget queues it on the
				// main looper.
				Message message = mHandler.obtainMessage();
				message.what = NATIVE_SDK_AUTH_CALLBACK;
				message.arg1 = loginResult;
				message.sendToTarget();
			}
		}

		@Override
		public void onDataAuthComplete(int loginResult) {
			if (mInited) {
				Message message = mHandler.obtainMessage();
				message.what = NATIVE_DATA_AUTH_CALLBACK;
				message.arg1 = loginResult;
				message.sendToTarget();
			}
		}
	};

	/**
	 * sdk 授权结果回调。
	 */
	public interface AuthCallback {
		void onSdkAuthComplete(int result);
		void onDataAuthComplete(int result);
	}
	/**
	 * 本地资源位置
	 */
	public class PacketLocation{
		// 从apk内置资源取资源
		public static final int inAPK = 0;
		// 从外部SD卡目录取资源
		public static final int inSDCard = 1;
		public static final int auto = 2;
	}
	
}
