package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds a small region tree from a text file and checks WorldManager's lookups on it: by admin
 * code, position, rectangle and keyword, plus names, bounds and data state. It also checks the
 * empty answers given before init and after NativeEnv.cleanup. WmrObject instances created by id
 * read the same tree and walk its parent, child and sibling links. Each test that needs data calls
 * start, and tearDown shuts the library down.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldManagerTest {

	private static final int PROVINCE = WorldManager.DistrictLevel.province;
	private static final int CITY = WorldManager.DistrictLevel.city;
	private static final int VILLAGE = WorldManager.DistrictLevel.village;
	/**
	 * Coordinates are degrees times 100000; this point lies inside Dongcheng's box, and so also
	 * inside Beijing's and China's.
	 */
	private static final Point DONGCHENG = new Point(11641000, 3990000);

	private final WorldManager world = WorldManager.getInstance();

	@After
	public void tearDown() {
		TestEnv.cleanup();
	}

	private void start() throws Exception {
		File root = TestEnv.init();
		// Each row is id, parent id, level, admin code, name, then the bound's left, top, right
		// and bottom, with top above bottom; row 5 has no admin code.
		Files.write(new File(root, "cn/regions.txt").toPath(), ("1,-1,1,100000,China,7300000,5400000,13500000,1800000\n"
				+ "2,1,2,110000,Beijing,11550000,4100000,11750000,3950000\n"
				+ "3,2,4,110101,Dongcheng,11639000,3993000,11643000,3988000\n"
				+ "4,1,2,310000,Shanghai,12100000,3150000,12200000,3100000\n"
				+ "5,1,2,,Islands,11000000,2000000,11100000,1900000\n").getBytes());
		world.init();
	}

	@Test
	public void queriesGiveDefaultsBeforeInit() {
		// Before init every query returns its empty value: -1, null, false or uninitialized.
		assertFalse(world.isInited());
		assertEquals(-1, world.getRoot());
		assertEquals(-1, world.getIdByAdminCode(110000));
		assertEquals(-1, world.getIdByPosition(DONGCHENG));
		assertNull(world.queryAvfObjectIds(new Rect(), CITY));
		assertNull(world.getRegionNameByPosition(DONGCHENG, CITY));
		assertNull(world.getWorldBound());
		assertFalse(world.dataExist(1));
		assertEquals(WorldManager.DataState.uninitialized, world.getDataState(1));
		assertNull(new WmrObject(WmrObject.INVALID_ID).getChildren());
		assertEquals(WmrObject.INVALID_ID, new WmrObject(WmrObject.INVALID_ID).getParentId());
	}

	@Test
	public void regionsByCodePositionBoundAndName() throws Exception {
		start();
		assertEquals(1, world.getRoot());
		assertEquals(1, world.has0achinaNode());
		assertEquals(2, world.getIdByAdminCode(110000));
		assertEquals(4, world.getIdByAdminCodeStr("310000"));
		assertEquals(-1, world.getIdByAdminCodeStr("999999"));
		// A point inside several boxes resolves to the deepest region that contains it, which is
		// Dongcheng.
		assertEquals(3, world.getIdByPosition(DONGCHENG));
		assertEquals(3, world.getPedIdByPosition(DONGCHENG));
		assertEquals(-1, world.getIdByPosition(new Point(0, 0)));
		// The rectangle meets the boxes of both cities, so ids 2 and 4 come back.
		assertArrayEquals(new int[] { 2, 4 }, world.queryAvfObjectIds(new Rect(11700000, 3120000, 12150000, 4000000), CITY));
		assertArrayEquals(new int[] { 4 }, world.queryPoiObjectIds(new Rect(12000000, 3000000, 12500000, 3200000), CITY));
		// Beijing's point is the centre of its box, (11650000, 4025000), so a search there within
		// 50000 finds only Beijing, at distance 0.
		PoiWmrObj[] near = world.queryPoiWmrObj(new Point(11650000, 4025000), CITY, 50000);
		assertEquals(1, near.length);
		assertEquals(2, near[0].id);
		assertEquals(0, near[0].distance);

		// The level flags are combined with OR, and the names come out from the top down, joined
		// by spaces.
		assertEquals("China Beijing Dongcheng", world.getCompleteRegionName(DONGCHENG, PROVINCE | CITY | VILLAGE));
		assertEquals("Beijing", world.getRegionNameByPosition(DONGCHENG, CITY));
		// Adding pedAdmin to the flags takes the name from the deeper Dongcheng instead of
		// Beijing.
		assertEquals("Dongcheng", world.getRegionNameByPosition(DONGCHENG, WorldManager.DistrictLevel.pedAdmin | CITY));
		// The data file path is the country folder plus the admin code, without an extension.
		assertEquals("cn/110000", world.getDataFileWithoutExt(2));
		assertEquals(new Rect(7300000, 5400000, 13500000, 1800000), world.getWorldBound());
		assertTrue(world.dataExist(2));
		assertEquals(WorldManager.DataState.ok, world.getDataState(2));
		// An unknown id reports invalidWmrObjId rather than a missing-data state.
		assertEquals(WorldManager.DataState.invalidWmrObjId, world.getDataState(99));

		DistrictInfo children = world.getPedObjArray(1);
		// All three children of China are listed, including row 5 without an admin code; index
		// numbers them from 0, and cityNames joins their names with commas.
		assertArrayEquals(new int[] { 2, 4, 5 }, children.ids);
		assertArrayEquals(new int[] { 0, 1, 2 }, children.index);
		assertEquals("Beijing,Shanghai,Islands", children.cityNames);
		// A leaf region has no children and gives null.
		assertNull(world.getPedObjArray(3));
		// Keyword "ng" matches Beijing and Shanghai; the third argument caps the count, and the
		// fourth skips that many hits.
		assertArrayEquals(new int[] { 2, 4 }, world.queryByKeywordOrPY(CITY, "ng", 5, 0));
		assertArrayEquals(new int[] { 4 }, world.queryByKeywordOrPY(CITY, "ng", 5, 1));
		assertArrayEquals(new int[] { 2 }, world.queryByKeywordOrPY(CITY, "ng", 1, 0));

		// Cleanup through NativeEnv also resets WorldManager.
		NativeEnv.cleanup();
		assertFalse(world.isInited());
		assertEquals(-1, world.getRoot());
	}

	@Test
	public void wmrObjectsWalkTheTree() throws Exception {
		start();
		WmrObject beijing = new WmrObject(2);
		assertEquals("Beijing", beijing.chsName);
		assertEquals(CITY, beijing.level);
		// pos is the centre of the region's bound.
		assertEquals(new Point(11650000, 4025000), beijing.pos);
		assertFalse(beijing.isVirtualObj);
		assertEquals(1, beijing.getParentId());
		assertEquals(3, beijing.getFirstChildId());
		assertEquals(4, beijing.getNextSiblingId());
		// Islands has no admin code and counts as a virtual node, so Shanghai has no next sibling
		// in the plain walk.
		assertEquals(WmrObject.INVALID_ID, new WmrObject(4).getNextSiblingId());
		assertEquals(3, beijing.getChildIdByName("Dongcheng"));
		assertEquals(110000, beijing.getAdminCode());
		// Row 5 has no admin code, so it reports -1.
		assertEquals(-1, new WmrObject(5).getAdminCode());

		WmrObject china = new WmrObject(1);
		assertEquals(2, china.getChildrenNumber());
		// Counting with virtual nodes adds Islands, giving 3 instead of 2.
		assertEquals(3, china.getChildrenNumberWithVirtualNode(true));
		assertEquals(2, china.getFirstChildIdWithVirtualNode(true));
		assertEquals(2, china.getChildren().length);
		WmrObject[] all = china.getChildrenWithVirtualNode(true);
		assertEquals("Islands", all[2].chsName);
		assertTrue(all[2].isVirtualObj);
		assertEquals(4, all[1].getId());

		AdminBorder border = beijing.getAdminBorder();
		// The border is the bound's four corners as one edge, and the third point is the
		// right-bottom corner.
		assertEquals(1, border.edgeNum);
		assertEquals(4, border.points.length);
		assertEquals(new Point(11750000, 3950000), border.points[2]);
		// getRegionName climbs from the region, itself included, to the one at the level asked;
		// Beijing has nothing at the village level on that path and gets null.
		assertEquals("China", new WmrObject(3).getRegionName(PROVINCE));
		assertEquals("Dongcheng", new WmrObject(3).getRegionName(VILLAGE));
		assertNull(beijing.getRegionName(VILLAGE));
		// An unknown id leaves the name null instead of failing.
		assertNull(new WmrObject(99).chsName);
	}
}
