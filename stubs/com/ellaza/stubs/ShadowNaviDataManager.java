/*
 * Stand-in for the native navigation engine's data store, not the engine: the entities are read
 * from a data store file, one a line "dataId,name,version,size,left,top,right,bottom"; nothing is
 * downloaded, and applying data only marks it local.
 */
package com.ellaza.stubs;

import android.graphics.Rect;

import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NaviDataManager.class)
public class ShadowNaviDataManager {

	/** Each entity as its line's fields. */
	private static final List<String[]> entities = new ArrayList<String[]>();
	private static final Set<String> purchased = new HashSet<String>();
	private static final Set<String> local = new HashSet<String>();
	private static String storeFile;
	private static NaviDataManager.Listener listener;
	private static String urlBase;
	private static int versionLimit;

	private static void event(int type, Object arg) {
		if (listener != null) {
			listener.onNaviDataManagerEvent(type, arg);
		}
	}

	private static int indexOf(String dataId) {
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i)[0].equals(dataId)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean load(String file) {
		storeFile = file;
		entities.clear();
		try {
			for (String line : Files.readAllLines(new File(file).toPath())) {
				String[] f = line.split(",", -1);
				if (f.length == 8) {
					entities.add(f);
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	private static NaviDataEntity entity(int index) {
		String[] f = index >= 0 && index < entities.size() ? entities.get(index) : null;
		return ReflectionHelpers.callConstructor(NaviDataEntity.class,
				ClassParameter.from(String.class, f == null ? null : f[1]),
				ClassParameter.from(String.class, f == null ? null : f[0]),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, f != null && purchased.contains(f[0])),
				ClassParameter.from(boolean.class, f != null && local.contains(f[0])),
				ClassParameter.from(int.class, f == null ? 0 : Integer.parseInt(f[2].trim())),
				ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, f == null ? 0 : Integer.parseInt(f[3].trim())),
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
				ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(NaviDataEntity.NaviDataDownload[].class,
						f == null ? null : new NaviDataEntity.NaviDataDownload[0]));
	}

	@Implementation
	protected static void nativeInit(NaviDataManager.Listener l) {
		listener = l;
	}

	@Implementation
	protected static void nativeCleanup() {
		listener = null;
		entities.clear();
		purchased.clear();
		local.clear();
		storeFile = null;
		urlBase = null;
		versionLimit = 0;
	}

	@Implementation
	protected static void _nativeLoadDataStoreFromFile(String file) {
		load(file);
	}

	@Implementation
	protected static void nativeSetUrlBase(String url) {
		urlBase = url;
	}

	@Implementation
	protected static String nativeGetUrlBase() {
		return urlBase;
	}

	@Implementation
	protected static void _nativeSetVersionLimit(int version) {
		versionLimit = version;
	}

	@Implementation
	protected static int _nativeGetVersionLimit() {
		return versionLimit;
	}

	@Implementation
	protected static int nativeGetEntityNumber() {
		return entities.size();
	}

	@Implementation
	protected static NaviDataEntity nativeGetEntityByIndex(int index) {
		return entity(index);
	}

	@Implementation
	protected static NaviDataEntity nativeGetEntityByDataId(String dataId) {
		return entity(indexOf(dataId));
	}

	@Implementation
	protected static void nativeRefreshDataStore() {
		if (storeFile != null && load(storeFile)) {
			event(NaviDataManager.Event.datastoreRefreshed, null);
			event(NaviDataManager.Event.dataEntitiesChanged, null);
		} else {
			event(NaviDataManager.Event.datastoreRefreshFailed, null);
		}
	}

	@Implementation
	protected static boolean nativeApplyDataByIndex(int index) {
		if (index < 0 || index >= entities.size()) {
			return false;
		}
		String dataId = entities.get(index)[0];
		event(NaviDataManager.Event.applyStarted, dataId);
		event(NaviDataManager.Event.applyProgressChanged, 100);
		local.add(dataId);
		event(NaviDataManager.Event.applySucceed, dataId);
		return true;
	}

	@Implementation
	protected static boolean nativeApplyDataById(String dataId) {
		return nativeApplyDataByIndex(indexOf(dataId));
	}

	@Implementation
	protected static void nativeSetPurchasedDataIds(String dataIds) {
		purchased.clear();
		if (dataIds != null) {
			purchased.addAll(Arrays.asList(dataIds.split(",")));
		}
	}

	@Implementation
	protected static void nativeDeleteLocalDataByIndex(int index) {
		if (index >= 0 && index < entities.size()) {
			local.remove(entities.get(index)[0]);
		}
		event(NaviDataManager.Event.dataEntitiesChanged, null);
	}

	@Implementation
	protected static void nativeDeleteLocalDataById(String dataId) {
		nativeDeleteLocalDataByIndex(indexOf(dataId));
	}

	@Implementation
	protected static int _nativeGetProvinceId(String provinceName) {
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i)[1].equals(provinceName)) {
				return i;
			}
		}
		return -1;
	}

	@Implementation
	protected static int _nativeGetTableId(String tableName) {
		return -1;
	}

	@Implementation
	protected static Rect _nativeGetBoundingBox(int provinceId, int tableId) {
		if (provinceId < 0 || provinceId >= entities.size()) {
			return null;
		}
		String[] f = entities.get(provinceId);
		return new Rect(Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
				Integer.parseInt(f[6].trim()), Integer.parseInt(f[7].trim()));
	}
}
