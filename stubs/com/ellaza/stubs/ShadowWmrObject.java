/*
 * Stand-in for the native navigation engine's region objects, not the engine: it walks the region
 * table of ShadowWorldManager in table order.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.AdminBorder;
import com.ellaza.mapdal.WmrObject;
import com.ellaza.stubs.ShadowWorldManager.Region;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric runs these static methods in place of WmrObject's native ones, and each call rescans
 * ShadowWorldManager.regions, so it answers only after nativeInit has filled that list. Sibling,
 * child-count and find-by-name queries leave out virtual regions (empty admin code) unless a
 * with-virtual flag asks for them. An unknown id gives INVALID_ID, false or null, except
 * nativeGetAdminCodeByWmrId, which catches the resulting exception and returns -1, as it does for
 * a code that is not a number.
 */
@Implements(WmrObject.class)
public class ShadowWmrObject {

	/** The 12 parameters of WmrObject's private constructor and set(). */
	private static ClassParameter<?>[] fields(Region r) {
		return new ClassParameter<?>[] { ClassParameter.from(int.class, r.id),
				ClassParameter.from(short.class, (short) r.level),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(int.class, r.rect.left), ClassParameter.from(int.class, r.rect.top),
				ClassParameter.from(int.class, r.rect.right), ClassParameter.from(int.class, r.rect.bottom),
				ClassParameter.from(int.class, r.rect.centerX()),
				ClassParameter.from(int.class, r.rect.centerY()),
				ClassParameter.from(String.class, r.name), ClassParameter.from(String.class, r.adminCode),
				ClassParameter.from(boolean.class, r.isVirtual()) };
	}

	private static List<Region> children(int sid, boolean withVirtual) {
		List<Region> children = new ArrayList<Region>();
		for (Region r : ShadowWorldManager.regions) {
			if (r.parentId == sid && (withVirtual || !r.isVirtual())) {
				children.add(r);
			}
		}
		return children;
	}

	@Implementation
	protected static boolean nativeCreate(int id, WmrObject object) {
		Region r = ShadowWorldManager.find(id);
		if (r == null) {
			return false;
		}
		ReflectionHelpers.callInstanceMethod(object, "set", fields(r));
		return true;
	}

	@Implementation
	protected static int nativeGetNextSibling(int sid) {
		Region r = ShadowWorldManager.find(sid);
		if (r != null) {
			List<Region> siblings = children(r.parentId, false);
			int i = siblings.indexOf(r);
			if (i >= 0 && i + 1 < siblings.size()) {
				return siblings.get(i + 1).id;
			}
		}
		return WmrObject.INVALID_ID;
	}

	@Implementation
	protected static int nativeGetFirstChild(int sid) {
		return nativeGetFirstChildWithVirtualNode(sid, false);
	}

	@Implementation
	protected static int nativeGetFirstChildWithVirtualNode(int sid, boolean isContainVirtualObj) {
		List<Region> children = children(sid, isContainVirtualObj);
		return children.isEmpty() ? WmrObject.INVALID_ID : children.get(0).id;
	}

	@Implementation
	protected static int nativeGetParent(int sid) {
		Region r = ShadowWorldManager.find(sid);
		return r == null ? WmrObject.INVALID_ID : r.parentId;
	}

	@Implementation
	protected static int nativeFindChild(int sid, String chsNameLocalCoding) {
		for (Region r : children(sid, false)) {
			if (r.name.equals(chsNameLocalCoding)) {
				return r.id;
			}
		}
		return WmrObject.INVALID_ID;
	}

	@Implementation
	protected static int nativeGetChildrenNumber(int sid) {
		return children(sid, false).size();
	}

	@Implementation
	protected static int nativeGetChildrenNumberWithVirtualNode(int sid, boolean isContainVirtualObj) {
		return children(sid, isContainVirtualObj).size();
	}

	@Implementation
	protected static int nativeGetAdminCodeByWmrId(int sid) {
		Region r = ShadowWorldManager.find(sid);
		try {
			return Integer.parseInt(r.adminCode);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected static AdminBorder nativeGetBorderById(int sid) {
		Region r = ShadowWorldManager.find(sid);
		if (r == null) {
			return null;
		}
		int[] corners = { r.rect.left, r.rect.top, r.rect.right, r.rect.top, r.rect.right,
				r.rect.bottom, r.rect.left, r.rect.bottom };
		return ReflectionHelpers.callConstructor(AdminBorder.class, ClassParameter.from(int.class, sid),
				ClassParameter.from(int.class, 1), ClassParameter.from(int[].class, new int[] { 4 }),
				ClassParameter.from(int[].class, corners));
	}

	@Implementation
	protected static String nativeGetRegionNameById(int sid, int level) {
		for (Region r = ShadowWorldManager.find(sid); r != null; r = ShadowWorldManager.find(r.parentId)) {
			if ((r.level & level) != 0) {
				return r.name;
			}
		}
		return null;
	}

	@Implementation
	protected static WmrObject[] nativeGetChildrenWithVirtualNode(int sid, boolean isContainVirtualObj) {
		List<WmrObject> objects = new ArrayList<WmrObject>();
		for (Region r : children(sid, isContainVirtualObj)) {
			objects.add(ReflectionHelpers.callConstructor(WmrObject.class, fields(r)));
		}
		return objects.toArray(new WmrObject[0]);
	}
}
