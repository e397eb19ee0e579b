/*
 * Stand-in for the native navigation engine's region tree, not the engine: the regions are read
 * from <data root>/cn/regions.txt, one a line "id,parentId,level,adminCode,name,left,top,right,bottom".
 */
package com.ellaza.stubs;

import android.graphics.Rect;

import com.ellaza.mapdal.DistrictInfo;
import com.ellaza.mapdal.PoiWmrObj;
import com.ellaza.mapdal.WorldManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric runs these static methods in place of WorldManager's native ones: nativeInit refills
 * the shared regions list that every query here and in ShadowWmrObject scans, and nativeCleanup
 * empties it. Lines without exactly nine fields are skipped, and a missing file leaves the list
 * empty, but a field that is not a number throws. Point lookups collect every rectangle holding
 * the point and sort them by depth from the root, so nativeGetIdByPosition returns the deepest;
 * for a point inside both a province and one of its cities, it gives the city.
 */
@Implements(WorldManager.class)
public class ShadowWorldManager {

	/** One region of the table. */
	static final class Region {
		int id;
		int parentId;
		int level;
		String adminCode;
		String name;
		Rect rect;

		boolean isVirtual() {
			return adminCode.isEmpty();
		}

		boolean holds(int x, int y) {
			return x >= rect.left && x <= rect.right && y >= Math.min(rect.top, rect.bottom)
					&& y <= Math.max(rect.top, rect.bottom);
		}

		int depth() {
			Region parent = find(parentId);
			return parent == null ? 0 : parent.depth() + 1;
		}
	}

	/** The regions in table order. */
	static final List<Region> regions = new ArrayList<Region>();

	static Region find(int id) {
		for (Region r : regions) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	/** The regions holding the point, the top first. */
	private static List<Region> holding(int x, int y) {
		List<Region> found = new ArrayList<Region>();
		for (Region r : regions) {
			if (r.holds(x, y)) {
				found.add(r);
			}
		}
		found.sort((a, b) -> a.depth() - b.depth());
		return found;
	}

	@Implementation
	protected static void nativeInit() {
		regions.clear();
		try {
			for (String line : Files.readAllLines(new File(ShadowNativeEnv.appPath, "cn/regions.txt").toPath())) {
				String[] f = line.split(",", -1);
				if (f.length == 9) {
					Region r = new Region();
					r.id = Integer.parseInt(f[0].trim());
					r.parentId = Integer.parseInt(f[1].trim());
					r.level = Integer.decode(f[2].trim());
					r.adminCode = f[3].trim();
					r.name = f[4].trim();
					r.rect = new Rect(Integer.parseInt(f[5].trim()), Integer.parseInt(f[6].trim()),
							Integer.parseInt(f[7].trim()), Integer.parseInt(f[8].trim()));
					regions.add(r);
				}
			}
		} catch (IOException e) {
		}
	}

	@Implementation
	protected static void nativeCleanup() {
		regions.clear();
	}

	@Implementation
	protected static int nativeGetRoot() {
		for (Region r : regions) {
			if (r.parentId == -1) {
				return r.id;
			}
		}
		return -1;
	}

	@Implementation
	protected static int nativeGet0achinaNode() {
		return nativeGetRoot();
	}

	@Implementation
	protected static int nativeGetIdByAdminCode(int adminCode) {
		return nativeGetWmrIdByAdminCodeStr(String.valueOf(adminCode));
	}

	@Implementation
	protected static int nativeGetWmrIdByAdminCodeStr(String code) {
		for (Region r : regions) {
			if (!r.isVirtual() && r.adminCode.equals(code)) {
				return r.id;
			}
		}
		return -1;
	}

	@Implementation
	protected static int nativeGetIdByPosition(int x, int y) {
		List<Region> found = holding(x, y);
		return found.isEmpty() ? -1 : found.get(found.size() - 1).id;
	}

	@Implementation
	protected static int nativeGetPedIdByPosition(int x, int y) {
		return nativeGetIdByPosition(x, y);
	}

	@Implementation
	protected static int[] nativeQueryAvfObjects(int left, int top, int right, int bottom, int level) {
		Rect bound = new Rect(left, Math.min(top, bottom), right, Math.max(top, bottom));
		List<Integer> ids = new ArrayList<Integer>();
		for (Region r : regions) {
			Rect rect = new Rect(r.rect.left, Math.min(r.rect.top, r.rect.bottom), r.rect.right,
					Math.max(r.rect.top, r.rect.bottom));
			if ((r.level & level) != 0 && Rect.intersects(bound, rect)) {
				ids.add(r.id);
			}
		}
		return toArray(ids);
	}

	@Implementation
	protected static int[] nativeQueryPoiObjects(int left, int top, int right, int bottom, int level) {
		return nativeQueryAvfObjects(left, top, right, bottom, level);
	}

	@Implementation
	protected static PoiWmrObj[] nativeQueryPoiWmrObj(int x, int y, int level, int radius) {
		List<PoiWmrObj> found = new ArrayList<PoiWmrObj>();
		for (Region r : regions) {
			int distance = ShadowNaviCoreUtil.distance(x, y, r.rect.centerX(), r.rect.centerY());
			if ((r.level & level) != 0 && distance <= radius) {
				found.add(ReflectionHelpers.callConstructor(PoiWmrObj.class,
						ClassParameter.from(int.class, r.id),
						ClassParameter.from(int.class, r.rect.left),
						ClassParameter.from(int.class, r.rect.top),
						ClassParameter.from(int.class, r.rect.right),
						ClassParameter.from(int.class, r.rect.bottom),
						ClassParameter.from(int.class, distance)));
			}
		}
		return found.toArray(new PoiWmrObj[0]);
	}

	@Implementation
	protected static String nativeGetRegionName(int x, int y, int flag) {
		StringBuilder sb = new StringBuilder();
		for (Region r : holding(x, y)) {
			if ((r.level & flag) != 0) {
				sb.append(sb.length() > 0 ? " " : "").append(r.name);
			}
		}
		return sb.toString();
	}

	@Implementation
	protected static String nativeGetCompleteRegionName(int x, int y, int level) {
		return nativeGetRegionName(x, y, level);
	}

	@Implementation
	protected static String nativeGetPedAdminRegionName(int x, int y) {
		Region r = find(nativeGetIdByPosition(x, y));
		return r == null ? null : r.name;
	}

	@Implementation
	protected static String nativeGetDataFileWithoutExt(int id) {
		Region r = find(id);
		return r == null ? null : "cn/" + r.adminCode;
	}

	@Implementation
	protected static Rect nativeGetWorldBound() {
		Region root = find(nativeGetRoot());
		return root == null ? null : new Rect(root.rect);
	}

	@Implementation
	protected static boolean nativeDataExits(int id) {
		return find(id) != null;
	}

	@Implementation
	protected static int nativeGetDataState(int id) {
		return find(id) != null ? WorldManager.DataState.ok : WorldManager.DataState.invalidWmrObjId;
	}

	@Implementation
	protected static DistrictInfo nativeGetPedObjArray(int sid) {
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> index = new ArrayList<Integer>();
		StringBuilder names = new StringBuilder();
		for (Region r : regions) {
			if (r.parentId == sid) {
				index.add(ids.size());
				ids.add(r.id);
				names.append(names.length() > 0 ? "," : "").append(r.name);
			}
		}
		if (ids.isEmpty()) {
			return null;
		}
		return ReflectionHelpers.callConstructor(DistrictInfo.class,
				ClassParameter.from(int[].class, toArray(ids)),
				ClassParameter.from(int[].class, toArray(index)),
				ClassParameter.from(String.class, names.toString()));
	}

	@Implementation
	protected static int[] nativeQueryByKeywordOrPY(int level, String keyword, int maxNode, int skipped) {
		List<Integer> ids = new ArrayList<Integer>();
		int matches = 0;
		for (Region r : regions) {
			if ((r.level & level) != 0 && r.name.contains(keyword) && matches++ >= skipped
					&& ids.size() < maxNode) {
				ids.add(r.id);
			}
		}
		return toArray(ids);
	}

	static int[] toArray(List<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}
}
