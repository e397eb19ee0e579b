/*
 * Java view of one node in a native-held region tree, addressed by an integer id. The public
 * constructor hands the new object to nativeCreate, and native code can also build instances
 * through the private constructor, which copies every value through set. The navigation methods
 * (sibling, first child, parent, child by name, child counts, children arrays, border, region
 * name, admin code) each pass mWmrObjId to a native call. When the id is INVALID_ID they skip
 * native code and return a neutral default instead.
 */
package com.ellaza.mapdal;

import android.graphics.Point;
import android.graphics.Rect;

public class WmrObject {

	/**
	 * Sentinel for "no object", also used by WorldManager; the id-returning methods here give it
	 * back when this object has no valid id.
	 */
	public final static int INVALID_ID = -1;

	/**
	 * Stays INVALID_ID unless a constructor receives a valid id or native code supplies one
	 * through set; every native lookup in this class is keyed by it.
	 */
	private int 		mWmrObjId = INVALID_ID;//sid

	public short 		level;
	public boolean 		specialAdmin;
	public Rect 		area;
	public Point 		pos;
	public String 		chsName;
	public String 		adminCode;
	public boolean 		isVirtualObj;
	
	@SuppressWarnings("unused")
	private static final String TAG = "[WmrObject]";
	
	/**
	 * With INVALID_ID nothing is stored and nativeCreate is skipped, so the public fields keep
	 * their defaults and every query returns its default. Otherwise the id is stored before
	 * nativeCreate runs, because nativeCreate receives both the id and this object; its boolean
	 * result is not checked.
	 */
	public WmrObject(int id) {
		
		if(id != INVALID_ID) {
			
			this.mWmrObjId = id;
			nativeCreate(this.mWmrObjId, this);
		}
	}

	// Called from native code
	@SuppressWarnings("unused")
	private WmrObject(int id, short level, boolean specialAdmin, int left, int top, int right, int bottom, 
					  int x, int y, String chsName, String adminCode, boolean isVirtualObj) {
		
		set(id, level, specialAdmin, left, top, right, bottom, 
				x, y, chsName, adminCode, isVirtualObj);
	}

	/**
	 * Builds a new Rect from the four edge values and a new Point from x and y, so each call
	 * replaces area and pos rather than updating the old objects in place.
	 */
	private void set(int id, short level, boolean specialAdmin, int left, int top, int right, int bottom, 
					 int x, int y, String chsName, String adminCode, boolean isVirtualObj) {
		
		this.mWmrObjId 		= id;
		this.level 			= level;
		this.specialAdmin 	= specialAdmin;
		
		this.area 			= new Rect(left, top, right, bottom);
		this.pos 			= new Point(x, y);
		
		this.chsName 		= chsName;
		this.adminCode 		= adminCode;
		this.isVirtualObj 	= isVirtualObj;
	}

	private static native boolean nativeCreate	(int id, WmrObject object);
	
	/**
	 * SID 遍历同级别的相邻对象
	 * @param sid	
	 * @return 同级别的相邻对象sid
	 */
	private static native int nativeGetNextSibling(int sid);
	
	/**
	 * SID 获取子对象的sid
	 * @param sid
	 * @return
	 */
	private static native int nativeGetFirstChild(int sid);
	private static native int nativeGetFirstChildWithVirtualNode(int sid,
    		boolean isContainVirtualObj);
	
	/**
	 * SID 获取父对象的sid
	 * @param sid
	 * @return
	 */
	private static native int nativeGetParent(int sid);
	
	private static native int nativeFindChild(int sid, String chsNameLocalCoding);
	private static native int nativeGetChildrenNumber(int sid);
    private static native int nativeGetChildrenNumberWithVirtualNode(
    		int sid, boolean isContainVirtualObj);
	private static native int nativeGetAdminCodeByWmrId(int sid);
    private static native AdminBorder nativeGetBorderById(int sid);
    
	//根据区域级别 获取区域名称
	private static native String nativeGetRegionNameById(int sid, int level);
	
	private static native WmrObject[] nativeGetChildrenWithVirtualNode(
    		int sid, boolean isContainVirtualObj);
	/**
	 * 获取ID
	 * 
	 * @return
	 */
	public int getId() {
		return mWmrObjId;
	}
	
	/**
	 * 获取下一个同级对象Id
	 * 
	 * @return
	 */
	public int getNextSiblingId() {
		
		int ret = INVALID_ID;
		
		// Example: new WmrObject(INVALID_ID).getNextSiblingId() returns -1 and never reaches
		// native code; the other id getters follow the same guard.
		if(mWmrObjId != INVALID_ID) {
			
			ret = nativeGetNextSibling(mWmrObjId);
		}
		
		return ret;
	}
	
	/**
	 * 获取第一个子对象的接口id
	 * 
	 * @return
	 */
	public int getFirstChildId() {
		
		int ret = INVALID_ID;
		
		if(mWmrObjId != INVALID_ID) {
			
			ret = nativeGetFirstChild(mWmrObjId);
		}
		
		return ret;
	}
	
	public int getFirstChildIdWithVirtualNode(boolean isContainVirtualObj) {
		
		int ret = INVALID_ID;
		
		if (mWmrObjId != INVALID_ID) {
			
			ret = nativeGetFirstChildWithVirtualNode(mWmrObjId, isContainVirtualObj);
		}
		
		return ret;
	}
	
	/**
	 * 获取父对象的接口Id
	 * 
	 * @return
	 */
	public int getParentId() {
		
		int ret = INVALID_ID;
		
		if(mWmrObjId != INVALID_ID) {
			
			ret = nativeGetParent(mWmrObjId);
		}
		
		return ret;
	}
	
	/**
	 * 获取节点地区 行政代码
	 * @return
	 */
	public int getAdminCode() {
		// Uses the literal -1, the same value as INVALID_ID, when there is no valid id; the native
		// result is an int, while the adminCode field holds a String.
		int ret = -1;
		if(mWmrObjId != INVALID_ID) {
			ret = nativeGetAdminCodeByWmrId(mWmrObjId);
		}
		return ret;
	}
	 

	/**
	 * 根据名称查找子节点ID
	 * 
	 * @return
	 */
	public int getChildIdByName(String name) {

		int ret = INVALID_ID;
		
		if(mWmrObjId != INVALID_ID) {
			
			ret = nativeFindChild(mWmrObjId, name);
		}
		
		return ret;
	}

    public int getChildrenNumber() {

		// Defaults to 0 rather than INVALID_ID, so an object without a valid id reports no
		// children instead of a negative count.
		int count = 0;
		
		if(mWmrObjId != INVALID_ID) {
			
			count = nativeGetChildrenNumber(mWmrObjId);
		}
		
		return count;
	}
	
	public int getChildrenNumberWithVirtualNode(boolean isContainVirtualObj) {
		
		int count = 0;
		
		if (mWmrObjId != INVALID_ID) {
			
			count = nativeGetChildrenNumberWithVirtualNode(mWmrObjId, isContainVirtualObj);
		}
		
		return count;
	}



    public AdminBorder getAdminBorder() {

		// Stays null when the id is invalid, so callers that dereference the border need a null
		// check.
		AdminBorder adminBorder = null;
		
        if (mWmrObjId != INVALID_ID) {
        	
            adminBorder = nativeGetBorderById(mWmrObjId);
        }
        
		return adminBorder;
	}
    
    public String getRegionName(int level) {
    	
		String ret = null;
		
		if(mWmrObjId != INVALID_ID) {
			
			ret = nativeGetRegionNameById(mWmrObjId, level);
		}
        
		return ret;
	}
    
    public WmrObject[] getChildren() {

		// Passes false for isContainVirtualObj; like the method it calls, it returns null rather
		// than an empty array when the id is invalid.
		return getChildrenWithVirtualNode(false);
	}
    
    public WmrObject[] getChildrenWithVirtualNode(boolean isContainVirtualObj) {
    	
		WmrObject[] objs = null;
		
		if(mWmrObjId != INVALID_ID) {
			
			objs = nativeGetChildrenWithVirtualNode(mWmrObjId, isContainVirtualObj);
		}
		
		return objs;
	}

	@Override
	public String toString() {
		
		// Null fields such as area or chsName appear as the text null, because
		// StringBuilder.append writes that for a null reference.
		StringBuilder builder = new StringBuilder();
		
		builder.append("WmrObject [mWmrObjId=");
		builder.append(mWmrObjId);
		builder.append(", level=");
		builder.append(level);
		builder.append(", specialAdmin=");
		builder.append(specialAdmin);
		builder.append(", area=");
		builder.append(area);
		builder.append(", pos=");
		builder.append(pos);
		builder.append(", chsName=");
		builder.append(chsName);
		builder.append(", adminCode=");
		builder.append(adminCode);
		builder.append(", isVirtualObj=");
		builder.append(isVirtualObj);
		builder.append("]");
		
		return builder.toString();
	}
}
