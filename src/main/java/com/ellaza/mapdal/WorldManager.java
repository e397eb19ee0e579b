/*
 * Process-wide entry point to the native map data layer, reached through a lazily created
 * singleton. init starts the native side once and sets the static mInited flag, and cleanup tears
 * it down and clears the flag, after which init may run again. Each query method checks mInited
 * first. Before init or after cleanup it returns a default (INVALID_ID, null, false or
 * DataState.uninitialized) without calling native code. The lookups take coordinates, admin codes,
 * keywords or ids and return WmrObject ids or native-built objects, which WmrObject can then
 * navigate.
 */
package com.ellaza.mapdal;

import android.graphics.Point;
import android.graphics.Rect;

public class WorldManager {

	/**
	 * Bit flags, so levels combine with OR: province|city is 0x03. all is 0xff, so it also carries
	 * the pedAdmin bit 0x08.
	 */
	public class DistrictLevel {
		
		/* 行政代码 */
		public final static int province	= 0x01; /* 省行政级别 */
		public final static int city		= 0x02; /* 市行政级别 */
		public final static int village		= 0x04; /* 区县行政级别 */
		
		/* 步行行政代码查询标记 */
		public final static int pedAdmin	= 0x08; /* 步行行政级别 */
		public final static int all			= 0xff;
	}
	
	/**
	 * Status codes for getDataState; uninitialized (-1) is the value getDataState returns before
	 * init and stays distinct from the codes 0 to 5.
	 */
	public class DataState {
		
		public final static int uninitialized	= -1; // 未初始化
		public final static int ok				= 0; // 状态正常
		public final static int invalidWmrObjId	= 1; // 无效的ID
		public final static int notExists		= 2; // 不存在
		public final static int invalid			= 3; // 无效
		public final static int notAuthorized	= 4; // 没有被授权
		public final static int guidMissmatch	= 5; // guid验证.
	}
	
	@SuppressWarnings("unused")
	private final static String TAG = "[WorldManager]";
	
	/**
	 * Static, so one flag governs the single instance and decides for every query whether native
	 * calls are made.
	 */
	private static boolean mInited = false;
	
	private WorldManager() { }
	
	/**
	 * 单例的内部类
	 */
	private static class SingletonHolder {
		/**
		 * Created when SingletonHolder is first loaded, which happens on the first getInstance
		 * call; JVM class initialisation runs this creation only once.
		 */
		public static final WorldManager instance = new WorldManager();
	}
	
	/**
	 * 单例的获取方法
	 */
	public static WorldManager getInstance() {
		return SingletonHolder.instance;
	}

    private static native void 			nativeInit();
    private static native void 			nativeCleanup();
    private static native int 			nativeGetRoot();
    private static native int 			nativeGetIdByAdminCode(int adminCode);
    private static native int[] 		nativeQueryAvfObjects(int left, int top, int right, int bottom, int level);
    private static native int[] 		nativeQueryPoiObjects(int left, int top, int right, int bottom, int level);

    private static native PoiWmrObj[] 	nativeQueryPoiWmrObj(int x , int y, int level, int radius);
    private static native String 		nativeGetCompleteRegionName(int x , int y, int level);
    private static native String 		nativeGetDataFileWithoutExt(int id);
    private static native Rect 			nativeGetWorldBound();
    private static native int 			nativeGetIdByPosition(int x , int y);

    private static native boolean 		nativeDataExits(int id);

    private static native int 			nativeGet0achinaNode();
    private static native int[] 		nativeQueryByKeywordOrPY(int level, String keyword, int maxNode, int skipped);
    private static native String 		nativeGetRegionName(int x , int y, int flag);
    private static native String 		nativeGetPedAdminRegionName(int x , int y);
    private static native int 			nativeGetWmrIdByAdminCodeStr(String code);
	// 获取子行政级别结构对象
    private static native DistrictInfo 	nativeGetPedObjArray(int sid);
    private static native int 			nativeGetPedIdByPosition(int x , int y);
    private static native int 			nativeGetDataState(int id);
    
    /** 
     * 初始化WMR层，要在其他wmr接口之前被调用
     */
    public void init() {
    	// Repeated calls are ignored while initialised, so nativeInit runs once per init and
    	// cleanup cycle.
    	if (!mInited) {
	    	nativeInit();
	    	mInited = true;
    	}
    }
    
    public void cleanup() {
    	// Does nothing if init never ran. Afterwards the queries fall back to their defaults until
    	// init is called again.
    	if (mInited) {
	    	nativeCleanup();
	    	mInited = false;
    	}
    }
    
	/**
	 * 获取树根ID
	 * 
	 * @return
	 */
	public int getRoot() {
		
		// INVALID_ID means not initialised or no root.
		int ret = WmrObject.INVALID_ID;
		
		if(mInited) {
			
			ret = nativeGetRoot();
		}
		
		return ret;
	}
	
	/**
	 * 根据行政区划代码 获取ID
	 * @param code	行政区划代码
	 * @return
	 */
    public int getIdByAdminCode(int code) {
		
		int ret = WmrObject.INVALID_ID;
		
		if(mInited) {
			
			ret = nativeGetIdByAdminCode(code);
			
		}
		
		return ret;
	}
    
	/**
	 * 获取范围内重点对象ID
	 *
	 * @param bound	范围
	 * @param scale	比例尺
	 * @return
	 */
	public int[] queryAvfObjectIds(Rect bound, int scale) {
		
		int ids[] = null;
		
		// The Rect is read only after init, so a null bound throws NullPointerException only when
		// initialised. The scale argument fills the native level parameter.
		if(mInited) {
			
			ids = nativeQueryAvfObjects(bound.left, bound.top, 
										bound.right, bound.bottom, scale);
		}
		
		return ids;
	}
	
    public int[] queryPoiObjectIds(Rect bound, int scale) {
		
		int ret[] = null;
		
		if(mInited) {
			
			ret = nativeQueryPoiObjects(bound.left, bound.top, 
					 					bound.right, bound.bottom, scale);
		}
		
		return ret;
	}
	
	/*
     * 查询范围内POI对象信息
     * @param pos	查询的点
     * @param scale 比例尺
     * @param radius 查询范围
     * @return
     */
	public PoiWmrObj[] queryPoiWmrObj(Point pos, int scale, int radius) {
		
		PoiWmrObj[] ret = null;
		
		if(mInited) {
			
			// pos is read only after init, so a null point is accepted beforehand; scale fills the
			// native level parameter, with radius after it.
			ret = nativeQueryPoiWmrObj(pos.x, pos.y, scale, radius);
		}
		
		return ret;
    }
	
	/**
	 * 获取修饰后的地区名
	 * 
	 * @param point	点
	 * @param level	行政级别 参考 DistrictLevel
	 * @return 修饰后的名字(不包含外文名)
	 */
	public String getCompleteRegionName(Point point, int level) {
		
		String ret = null;
		
		if(mInited) {

			ret = nativeGetCompleteRegionName(point.x, point.y, level);
		}

		return ret;
	}
	
    public String getDataFileWithoutExt(int id) {
		
		String ret = null;
		
		if(mInited) {
			
			ret = nativeGetDataFileWithoutExt(id);
		}
		
		return ret;
	}
    
    /**
     * 获取全局范围
     * 
     * @return
     */
	public Rect getWorldBound() {
		
		Rect ret = null;
		
		if(mInited) {

			ret = nativeGetWorldBound();
		}

		return ret;
	}
	
	public int getIdByPosition(Point point) {
		
		int ret = WmrObject.INVALID_ID;
		
		if(mInited) {
			
			ret = nativeGetIdByPosition(point.x, point.y);
		}
		
		return ret;
	}
	
	public boolean dataExist(int id) {
		
		boolean ret = false;
		
		if(mInited) {
			
			ret = nativeDataExits(id);
		}
		
		return ret;
	}
	
	/**
	 * Returns the node id from get0achinaNode, not a flag, so the result is INVALID_ID before
	 * init.
	 */
	public int has0achinaNode() {
		return get0achinaNode();
	}

	public int get0achinaNode() {

		int ret = WmrObject.INVALID_ID;
		
		if(mInited) {
			
			ret = nativeGet0achinaNode();
		}
		return ret;
	}
	
    public int[] queryByKeywordOrPY(int level, String keywordOrPY, int maxResult, int skipped) {
		
		int ret[] = null;
		
		if(mInited) {
			
			ret = nativeQueryByKeywordOrPY(level, keywordOrPY, maxResult, skipped);
		}
		
		return ret;
	}
    
    public String getRegionNameByPosition(Point point, int flag) {
    	String ret = null;
    	
    	if(mInited) {
    		
    		// The pedAdmin bit wins: when it is set, the other level bits are ignored and the
    		// pedestrian lookup runs. Example: all (0xff) & 0x08 gives 0x08, so the pedestrian
    		// path runs, while province|city (0x03) & 0x08 gives 0, so nativeGetRegionName
    		// receives 0x03.
    		if ((flag & DistrictLevel.pedAdmin) == DistrictLevel.pedAdmin) {
    			
    			ret = nativeGetPedAdminRegionName(point.x, point.y);
    			
    		}else {
    			ret = nativeGetRegionName(point.x, point.y, flag);
    		}
    		
    		
    	}
    	
    	return ret;
    }
    
    public int getIdByAdminCodeStr(String code) {
    	int ret = WmrObject.INVALID_ID;
    	
    	if(mInited) {
    		
    		ret = nativeGetWmrIdByAdminCodeStr(code);
    		
    	}
    	
    	return ret;
    }
    
	/**
	 * 根据行政区域id  获取其字区域的 信息
	 * @param id
	 * @return
	 */
	public DistrictInfo getPedObjArray(int id) {
		
		DistrictInfo ret = null;
		
		if(mInited) {
			
			ret = nativeGetPedObjArray(id);
		}
		
		return ret;
	}
	
	/**
	 * 根据给定经纬度，获取该点的某个行政区域id
	 * @param point
	 * @return
	 */
	public int getPedIdByPosition(Point point) {
		int ret = WmrObject.INVALID_ID;
		
		if(mInited) {
			
			ret = nativeGetPedIdByPosition(point.x, point.y);
		}
		
		return ret;
	}
	
	public int getDataState(int id) {
		
		// Starts as DataState.uninitialized, so callers can tell an uninitialised layer apart from
		// a status reported by native code.
		int ret = DataState.uninitialized;
		
		if(mInited) {
			
			ret = nativeGetDataState(id);
		}
		
		return ret;
	}
	
	public boolean isInited() {
		
		// Reads the static flag, so it reports true for any caller from init until cleanup.
		return 	mInited;
	}
}
