/*
 * Java front for the native navigation data store: it lists data entities, refreshes the store,
 * applies or deletes data and reports progress through events. init hands native code one internal
 * listener, which passes each Event code and its argument to every listener registered here. All
 * state is static and guarded by mInited. Before init on the main thread, queries return null, -1
 * or false and commands do nothing. The underscore-prefixed methods call native code without that
 * check.
 */
package com.ellaza.mapdal;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 导航数据更新器
 */
public class NaviDataManager {

    private static final String TAG = "[NaviDataManager]";

    /**
     * Callbacks run while the internal listener holds the lock on mListenerList, so a slow
     * listener delays registration from other threads.
     */
    public static interface Listener {
        void onNaviDataManagerEvent(int eventType, Object arg);
    }

    public class Event {
        public static final int datastoreRefreshCancel = 0;
        public static final int datastoreRefreshed = 1;
        public static final int datastoreRefreshFailed = 2;
        public static final int dataEntitiesChanged = 3;
        public static final int applyStarted = 4;
        public static final int applyProgressChanged = 5;
        public static final int applySucceed = 6;
        public static final int applyFailed = 7;
    }
    
    // 错误码 @{
    public class ApplyErrorCode {
        public static final int noError = 0;
        public static final int noTmpFile = 1; // (path)
        public static final int fileLengthError = 2; // (path)
        public static final int md5Error = 3; // (path)
        
        public static final int noTarget = 4; // (historyDb)
        public static final int noSource = 5; // (path)
        public static final int openDestFailed = 6; // (historyDb)
        public static final int attachPatchFailed = 7; // (patchDb)
        public static final int commitTransactionFailed = 8; // (null)
        public static final int noOperationColumn = 9; // (destTableName)
        public static final int copyTableFailed = 10; // (destTableName)
        public static final int insertOrUpdateFailed = 11; // (destTableName)
        public static final int deleteFailed = 12; // (destTableName)
        public static final int tableNameError = 13; // (destTableName)
    }
    // @}

    private static boolean mInited = false;
    private static Listener mInternalListener = null;
    /**
     * Also serves as the lock for every add, remove, clear and event dispatch.
     */
    private static ArrayList<Listener> mListenerList = null;

    public static NaviDataManager getInstance() {
        // The holder class is initialized on the first call, so the JVM's class-initialization
        // rules create the single instance lazily and only once.
        return SingletonHolder.instance;
    }

    public NaviDataManager() {
        mListenerList = new ArrayList<NaviDataManager.Listener>();
    }

    private native static void nativeInit(Listener listener);

    private native static void nativeSetUrlBase(String urlBase);

    private native static String nativeGetUrlBase();

    private native static int nativeGetEntityNumber();

    private native static NaviDataEntity nativeGetEntityByIndex(int index);

    private native static NaviDataEntity nativeGetEntityByDataId(String dataId);

    private native static void nativeRefreshDataStore();

    private native static boolean nativeApplyDataById(String dataId);

    private native static boolean nativeApplyDataByIndex(int index);

    private native static void nativeSetPurchasedDataIds(String dataIds);

    private native static void nativeDeleteLocalDataByIndex(int index);

    private native static void nativeDeleteLocalDataById(String dataId);

    private native static int _nativeGetProvinceId(String provinceName);

    private native static int _nativeGetTableId(String tableName);

    private native static Rect _nativeGetBoundingBox(int provinceId, int tableId);
    
    private native static void _nativeLoadDataStoreFromFile(String file);

    private native static void _nativeSetVersionLimit(int version);

    private native static int _nativeGetVersionLimit();

    private native static void nativeCleanup();

    public void init() throws Exception {
        // init must run on the main thread and after NativeEnv is initialized, or it throws. A
        // second call after a successful one does nothing.
        NativeEnv.enforceMainThread();
        if (NativeEnv.isInited() == false) {
            throw new InitializationException(
                    "NativeEnv is not initialized, so that BusQuery cann't be initialized!");
        }
        if (mInited == false) {
            mInternalListener = new Listener() {
                public void onNaviDataManagerEvent(int type, Object arg) {
                    synchronized (mListenerList) {
                        // Dispatching over a copy lets a listener register or unregister during
                        // its callback. The lock is reentrant for the same thread, and the copy
                        // keeps the loop free of ConcurrentModificationException.
                        for (Iterator<Listener> iterator = new ArrayList<Listener>(mListenerList).iterator(); iterator
                                .hasNext();) {
                            Listener listener = iterator.next();
                            listener.onNaviDataManagerEvent(type, arg);
                        }
                    }
                }
            };

            nativeInit(mInternalListener);
            // Set only after nativeInit returns, so if the native init throws, the manager stays
            // uninitialized and init can be tried again.
            mInited = true;
        }
    }

    public void cleanup() {
        if (mInited == true) {
            NativeEnv.enforceMainThread();
            // mInited drops and the listener list empties before nativeCleanup, so events raised
            // while native code shuts down reach no listener.
            mInited = false;
            synchronized (mListenerList) {
                mListenerList.clear();
            }
            nativeCleanup();
        }
    }

    public boolean isInited() {
        return mInited;
    }

    public void registerListener(Listener listener) {
        // Calls before init, or with null, are ignored. ArrayList allows duplicates, so a listener
        // added twice hears each event twice, and one unregister removes only one copy.
        if ((mInited == true) && (listener != null)) {
            synchronized (mListenerList) {
                mListenerList.add(listener);
            }
        }
    }

    public void unregisterListener(Listener listener) {
        if ((mInited == true) && (listener != null)) {
            synchronized (mListenerList) {
                mListenerList.remove(listener);
            }
        }
    }

    public void setUrlBase(String urlBase) {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            nativeSetUrlBase(urlBase);
        }
    }

    public String getUrlBase() {
        if (mInited == true) {
            return nativeGetUrlBase();
        }
        return null;
    }

    public int getEntityNumber() {
        if (mInited == true) {
            return nativeGetEntityNumber();
        }
        // -1 marks the uninitialized case.
        return -1;
    }

    public NaviDataEntity getEntityByIndex(int index) {
        if (mInited == true) {
            final NaviDataEntity entity = nativeGetEntityByIndex(index);
            // An entity with both name and dataId null is the empty result and becomes null.
            if (entity.name != null || entity.dataId != null) {
                return entity;
            } else {
                return null;
            }
        }
        return null;
    }

    public NaviDataEntity getEntityByDataId(String dataId) {
        if (mInited == true) {
            final NaviDataEntity entity = nativeGetEntityByDataId(dataId);
            if (entity.name != null || entity.dataId != null) {
                return entity;
            } else {
                return null;
            }
        }
        return null;
    }

    public void refreshDataStore() {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            nativeRefreshDataStore();
        }
    }

    public boolean applyData(NaviDataEntity entity) {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            // Only the entity's dataId is used; a null entity throws NullPointerException.
            return nativeApplyDataById(entity.dataId);
        }
        return false;
    }

    public boolean applyDataByIndex(int index) {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            return nativeApplyDataByIndex(index);
        }
        return false;
    }

    public void setPurchasedDataIds(String dataIds) {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            nativeSetPurchasedDataIds(dataIds);
        }
    }

    public void deleteLocalData(NaviDataEntity entity) {
        if (mInited == true) {
            nativeDeleteLocalDataById(entity.dataId);
        }
    }

    public void deleteLocalDataByIndex(int index) {
        NativeEnv.enforceMainThread();
        if (mInited == true) {
            nativeDeleteLocalDataByIndex(index);
        }
    }

    public void _loadDataStoreFromFile(String file) {
        // The underscore methods skip both the init check and the main-thread check.
        _nativeLoadDataStoreFromFile(file);
    }

    public void _setVersionLimit(int version) {
        _nativeSetVersionLimit(version);
    }

    public int _getVersionLimit() {
        return _nativeGetVersionLimit();
    }
    
    public int _getProvinceId(String provinceName) {
        return _nativeGetProvinceId(provinceName);
    }
    
    public int _getTableId(String tableName) {
        return _nativeGetTableId(tableName);
    }
    
    public Rect _getBoundingBox(int provinceId, int tableId) {
        return _nativeGetBoundingBox(provinceId, tableId);
    }
    
    private static class SingletonHolder {
        public static final NaviDataManager instance = new NaviDataManager();
    }
}
