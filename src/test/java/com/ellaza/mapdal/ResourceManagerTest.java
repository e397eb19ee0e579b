/*
 * Exercises ResourceManager's static state over its whole life. Before init it hands back nulls,
 * -1 and a white default colour; after init it serves the given context's resources. Switching to
 * an APK's resources changes what strings, colours, animations and layouts resolve to, and those
 * resources can be pushed into a context and popped out again. tearDown calls
 * ResourceManager.cleanup, so each test starts uninitialised.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

	/**
	 * Package name of the resources in custom-res.apk; customId resolves names against whatever
	 * ResourceManager currently serves, so it needs that APK switched in first.
	 */
	private static final String PACKAGE = "com.ellaza.mapdal.testres";

	@After
	public void tearDown() {
		ResourceManager.cleanup();
	}

	/**
	 * Before init getResources returns null, so this helper can only be used after init.
	 */
	private static int customId(String name, String type) {
		return ResourceManager.getResources().getIdentifier(name, type, PACKAGE);
	}

	@Test
	public void givesDefaultsBeforeInitThenTheAppsResources() {
		assertNull(ResourceManager.getResources());
		assertNull(ResourceManager.getString(android.R.string.ok));
		assertNull(ResourceManager.getDrawable(android.R.drawable.btn_default));
		// Before init the colour lookup falls back to opaque white even for black's id, which
		// shows the value is a default and not a lookup.
		assertEquals(0xFFFFFFFF, ResourceManager.getColor(android.R.color.black));
		// Switching fails before init, even to "default".
		assertFalse(ResourceManager.switchToResources("default"));
		// A name that names a real android.R field still gives -1 before init; after init the same
		// name gives the field's id, and an unknown field name gives -1.
		assertEquals(-1, ResourceManager.getInnerRIdValue("android.R.string.ok"));

		Application app = TestEnv.app();
		ResourceManager.init(app);
		assertSame(app.getResources(), ResourceManager.getResources());
		assertEquals(app.getString(android.R.string.ok), ResourceManager.getString(android.R.string.ok));
		assertEquals(0xff000000, ResourceManager.getColor(android.R.color.black));
		assertTrue(ResourceManager.getDrawable(android.R.drawable.btn_default) != null);
		assertEquals(android.R.string.ok, ResourceManager.getInnerRIdValue("android.R.string.ok"));
		assertEquals(-1, ResourceManager.getInnerRIdValue("android.R.string.noSuchString"));

		// A path to a missing package still reports success, but the manager stays on the default
		// resources.
		assertTrue(ResourceManager.switchToResources("/no/such/package.apk"));
		assertTrue(ResourceManager.isUsingDefault());
	}

	@Test
	public void loadsAnimationsAndInflatesLayouts() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ResourceManager.init(activity);
		assertTrue(ResourceManager.loadAnimation(activity, android.R.anim.fade_in) instanceof AlphaAnimation);
		assertTrue(ResourceManager.loadInterpolator(activity, android.R.anim.linear_interpolator) instanceof LinearInterpolator);
		// An animation id passed where an interpolator is expected gives null.
		assertNull(ResourceManager.loadInterpolator(activity, android.R.anim.fade_in));
		View view = ResourceManager.inflate(activity, android.R.layout.simple_list_item_1, null);
		assertTrue(view instanceof TextView);

		Resources.Theme theme = activity.getResources().newTheme();
		Dialog dialog = new Dialog(activity);
		// After dialogApplyTheme returns true, the dialog's context reports the passed theme as
		// its own.
		assertTrue(ResourceManager.dialogApplyTheme(dialog, theme));
		assertSame(theme, dialog.getContext().getTheme());
	}

	@Test
	public void switchesToAPackagesResourcesAndBack() {
		// custom-res.apk is a test resource that holds the string, colour, animations and layouts
		// looked up by name below.
		String apk = getClass().getResource("/custom-res.apk").getPath();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ResourceManager.init(activity);
		assertTrue(ResourceManager.switchToResources(apk));
		assertFalse(ResourceManager.isUsingDefault());
		// These values come from the APK and not from the app, so lookups go through the switched
		// resources.
		assertEquals("custom", ResourceManager.getString(customId("greeting", "string")));
		assertEquals(0xff00ff00, ResourceManager.getColor(customId("tint", "color")));

		// Layout-animation resources yield controllers whose delays come from the APK; the grid
		// one also carries separate column and row delays.
		LayoutAnimationController controller = ResourceManager.loadLayoutAnimation(activity,
				customId("layout_animation", "anim"));
		assertEquals(0.5f, controller.getDelay(), 1e-6);
		GridLayoutAnimationController grid = (GridLayoutAnimationController) ResourceManager
				.loadLayoutAnimation(activity, customId("grid_layout_animation", "anim"));
		assertEquals(0.25f, grid.getColumnDelay(), 1e-6);
		assertEquals(0.75f, grid.getRowDelay(), 1e-6);

		Resources own = activity.getResources();
		// switchToCustomResources puts the manager's resources into the activity's base context,
		// and restoreDefaultResources puts back the ones the activity had.
		assertTrue(ResourceManager.switchToCustomResources(activity));
		assertSame(ResourceManager.getResources(), activity.getBaseContext().getResources());
		assertTrue(ResourceManager.restoreDefaultResources(activity));
		assertSame(own, activity.getResources());
		// A second restore has nothing left to undo and returns false.
		assertFalse(ResourceManager.restoreDefaultResources(activity));

		// The same push and pop works on a plain base context, not only on an activity.
		Context base = TestEnv.app().getBaseContext();
		Resources appOwn = base.getResources();
		assertTrue(ResourceManager.switchToCustomResources(base));
		assertTrue(ResourceManager.restoreDefaultResources(base));
		assertSame(appOwn, base.getResources());

		// A layout that fails to inflate leaves the resources as they were, and the next inflates.
		assertNull(ResourceManager.inflate(activity, customId("broken", "layout"), null));
		assertSame(own, activity.getResources());
		assertEquals("custom", ((TextView) ResourceManager.inflate(activity, customId("label", "layout"), null)).getText());
		assertNull(ResourceManager.inflate((Context) base, customId("broken", "layout"), null));
		assertSame(appOwn, base.getResources());
		assertEquals("custom", ((TextView) ResourceManager.inflate((Context) base, customId("label", "layout"), null)).getText());

		// The keyword is matched regardless of case, so "DEFAULT" also returns to the app's
		// resources.
		assertTrue(ResourceManager.switchToResources("DEFAULT"));
		assertTrue(ResourceManager.isUsingDefault());
	}
}
