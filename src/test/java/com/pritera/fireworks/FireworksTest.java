/*
 * Robolectric tests that start the fireworks activity through its launch intent and then check the
 * panel it shows. Taps are sent as motion events and physics ticks are driven by hand, so timing
 * is counted in updatePhysics() calls. Private panel and activity state is read by reflection, and
 * drawn frames are checked by sampling pixels. Tests share the static MyApp flags and the
 * "fireworks" preferences, so each test sets the flags it relies on after launch, because launch
 * reloads them from preferences.
 */
package com.pritera.fireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FireworksTest {

	/**
	 * MyApp's flavour flags are statics that outlive a test, so each test starts again as the free
	 * build.
	 */
	@Before
	public void freeVersion() {
		MyApp.proVersion = false;
		MyApp.amazonVersion = false;
	}

	/** Starts the activity that the launch intent names, as the app starts. */
	static ActivityController<Fireworks> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Fireworks.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the panel and its render thread are live when
		// this returns.
		return Robolectric.buildActivity(Fireworks.class, intent).setup();
	}

	static RelativeLayout root(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The activity's single content child is the RelativeLayout. The panel is its child 0 and
		// the banner is child 1 when ads are shown.
		return (RelativeLayout) content.getChildAt(0);
	}

	static Fireworks.Panel panel(Activity activity) {
		return (Fireworks.Panel) root(activity).getChildAt(0);
	}

	/** Touches the panel at screen coordinates. */
	static void touch(Fireworks.Panel panel, int action, float x, float y) {
		// The arguments are downTime, eventTime, action, x, y and metaState. The event is recycled
		// once dispatch returns, because nothing keeps it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		panel.dispatchTouchEvent(event);
		event.recycle();
	}

	static float screenWidth() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	static float screenHeight() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
	}

	/** Taps "Background" (left) or "Settings" (right) in the button strip. */
	static void tapStrip(Fireworks.Panel panel, boolean right) {
		// Five pixels above the bottom edge lands in the button strip. A quarter or three quarters
		// of the width picks the left or right half.
		touch(panel, MotionEvent.ACTION_DOWN, screenWidth() * (right ? 0.75f : 0.25f), screenHeight() - 5);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static Fireworks.Panel.bits[] bits(Fireworks.Panel panel) throws Exception {
		return field(panel, "_bits");
	}

	static int liveCount(Fireworks.Panel panel) throws Exception {
		int live = 0;
		for (Fireworks.Panel.bits b : bits(panel)) {
			if (b.live) {
				live++;
			}
		}
		return live;
	}

	/** Draws a frame as the render loop does and returns the panel's 480x800 frame. */
	static Bitmap frame(Fireworks.Panel panel) throws Exception {
		// The canvas is a throwaway of screen size. The panel renders into its own bitmap, frame1,
		// which is what gets checked.
		panel.draw(new Canvas(Bitmap.createBitmap((int) screenWidth(), (int) screenHeight(), Bitmap.Config.ARGB_8888)));
		return field(panel, "frame1");
	}

	static int skyColor(int index) {
		Context context = RuntimeEnvironment.getApplication();
		int id = context.getResources().getIdentifier("back" + index, "drawable", context.getPackageName());
		// Pixel (0,0) of drawable back<index> stands for the sky colour of that background.
		return BitmapFactory.decodeResource(context.getResources(), id).getPixel(0, 0);
	}

	static void assertColor(int expected, int actual) {
		// A tolerance of 8 per colour channel absorbs scaling and decoding drift, and alpha is not
		// compared.
		assertTrue(String.format("expected %08x, got %08x", expected, actual),
				Math.abs(Color.red(expected) - Color.red(actual)) <= 8
						&& Math.abs(Color.green(expected) - Color.green(actual)) <= 8
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
	}

	static boolean bangPlayed(Fireworks.Panel panel) {
		ShadowSoundPool sounds = shadowOf(panel.soundPool);
		boolean played = false;
		// Any of the five bang sounds counts, since which one plays is not fixed.
		for (int id : new int[] { R.raw.bang1, R.raw.bang2, R.raw.bang3, R.raw.bang4, R.raw.bang5 }) {
			played |= sounds.wasResourcePlayed(id);
		}
		return played;
	}

	static int pleaseWait(Fireworks.Panel panel) throws Exception {
		return field(panel, "ad_showPleaseWait");
	}

	static void ticks(Fireworks.Panel panel, int n) {
		for (int i = 0; i < n; i++) {
			panel.updatePhysics();
		}
	}

	@Test
	public void startShowsPanelSkyLabelsAdsAndSavedSettings() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("fireworks", 0).edit()
				.putBoolean("sound", false).putBoolean("auto", true).putInt("sky", 3).commit();
		Fireworks activity = launch().get();

		assertTrue(activity.getApplication() instanceof MyApp);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Fireworks.Panel panel = panel(activity);
		assertFalse(MyApp.soundOn);
		assertTrue(MyApp.autoOn);
		assertTrue(MyApp.backOn);

		Bitmap frame = frame(panel);
		// With the sky background on, the centre pixel must match sky 3 from the saved
		// preferences.
		assertColor(skyColor(3), frame.getPixel(240, 400));
		boolean labelLeft = false;
		boolean labelRight = false;
		for (int x = 0; x < 480; x++) {
			for (int y = 770; y < 795; y++) {
				// A label pixel is any pixel in rows 770 to 794 that differs from the pixel in the
				// same column at row 5. Drawing is expected in both halves, one for each strip
				// label.
				if (frame.getPixel(x, y) == frame.getPixel(x, 5)) {
					continue;
				}
				labelLeft |= x < 240;
				labelRight |= x >= 240;
			}
		}
		assertTrue(labelLeft && labelRight);

		AdView banner = (AdView) root(activity).getChildAt(1);
		// The banner's loadAd sets loaded and calls onAdLoaded at once, so both ads are ready
		// right after setup.
		assertTrue((Boolean) field(banner, "loaded"));
		InterstitialAd interstitial = field(activity, "interstitial");
		assertTrue(interstitial.isLoaded());
	}

	@Test
	public void proVersionHasNoAdsAndNoCountdown() throws Exception {
		MyApp.proVersion = true;
		Fireworks activity = launch().get();
		Fireworks.Panel panel = panel(activity);

		assertEquals(1, root(activity).getChildCount());
		assertNull(field(activity, "interstitial"));
		// 1400 ticks is past the 1351 at which the free build starts its countdown, yet the pro
		// build must not start one.
		ticks(panel, 1400);
		assertEquals(0, pleaseWait(panel));
	}

	@Test
	public void tapSkyBurstsFireworkWithBangThatGrowsAndDies() throws Exception {
		Fireworks.Panel panel = panel(launch().get());
		MyApp.soundOn = true;
		MyApp.autoOn = false;

		touch(panel, MotionEvent.ACTION_DOWN, 100, 200);
		Rect rect = bits(panel)[0].destRec;
		// A tap makes a zero-size rect at the point scaled to the 480x800 frame. For example,
		// x=100 on a 720-pixel-wide screen gives (int) 66.67 = 66.
		assertEquals(new Rect((int) (100 * 480 / screenWidth()), (int) (200 * 800 / screenHeight()),
				(int) (100 * 480 / screenWidth()), (int) (200 * 800 / screenHeight())), rect);
		assertTrue(bangPlayed(panel));

		int width = rect.width();
		ticks(panel, 1);
		// The rect widens from the first tick. Being live after 25 ticks but dead after 40 bounds
		// the lifetime to that range.
		assertTrue(rect.width() > width);
		ticks(panel, 24);
		assertTrue(bits(panel)[0].live);
		ticks(panel, 15);
		assertFalse(bits(panel)[0].live);
	}

	@Test
	public void soundOffIsSilentAndSixteenthFireworkReusesOldestSlot() throws Exception {
		Fireworks.Panel panel = panel(launch().get());
		MyApp.soundOn = false;
		MyApp.autoOn = false;

		for (int i = 0; i < 16; i++) {
			touch(panel, MotionEvent.ACTION_DOWN, 10 + i * 10, 100);
		}
		assertFalse(bangPlayed(panel));
		// Sixteen taps leave fifteen live. Tap i is at x=10+10i, so the sixteenth (x=160)
		// overwrote slot 0, while the second (x=20) still sits in slot 1.
		assertEquals(15, liveCount(panel));
		assertEquals((int) (160 * 480 / screenWidth()), bits(panel)[0].destRec.left);
		assertEquals((int) (20 * 480 / screenWidth()), bits(panel)[1].destRec.left);
	}

	@Test
	public void backgroundTapStepsSkyWrapsAndTurnsBackgroundOn() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("fireworks", 0).edit()
				.putBoolean("back", false).putBoolean("auto", false).putInt("sky", 27).commit();
		Fireworks.Panel panel = panel(launch().get());
		// With the background off, the sky is drawn black whatever index is saved.
		assertEquals(Color.BLACK, frame(panel).getPixel(240, 400));

		tapStrip(panel, false);
		assertTrue(MyApp.backOn);
		// A left strip tap turns the background on and steps 27 to 28. A second tap wraps to 0.
		assertColor(skyColor(28), frame(panel).getPixel(240, 400));
		tapStrip(panel, false);
		assertColor(skyColor(0), frame(panel).getPixel(240, 400));
		// Strip taps are taken as buttons, so they launch no firework.
		assertEquals(0, liveCount(panel));
	}

	@Test
	public void settingsTapOpensSettings() {
		Fireworks activity = launch().get();
		tapStrip(panel(activity), true);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(settings.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void autoFireworksLaunchAboveTheStripOnlyWhenOn() throws Exception {
		Fireworks.Panel panel = panel(launch().get());
		// A fixed seed makes the automatic launch positions repeat from run to run.
		panel.rand = new Random(7);
		MyApp.autoOn = false;
		ticks(panel, 100);
		assertEquals(0, liveCount(panel));

		MyApp.autoOn = true;
		for (int i = 0; i < 200; i++) {
			ticks(panel, 1);
			for (Fireworks.Panel.bits b : bits(panel)) {
				if (b.live) {
					int x = b.destRec.centerX();
					int y = b.destRec.centerY();
					// Every live auto firework must centre within x 50..479 and y 150..549 of the
					// 480x800 frame, which keeps clear of the bottom strip.
					assertTrue(x >= 50 && x <= 479 && y >= 150 && y <= 549);
				}
			}
		}
		assertTrue(liveCount(panel) > 0);
	}

	@Test
	public void idleScreenShowsPleaseWaitThenInterstitialAndReloads() throws Exception {
		Fireworks activity = launch().get();
		Fireworks.Panel panel = panel(activity);
		MyApp.autoOn = false;
		final InterstitialAd interstitial = field(activity, "interstitial");
		final AdListener appListener = field(interstitial, "listener");
		final boolean[] shown = new boolean[1];
		// The activity's own listener is wrapped. isLoaded() being false inside onAdClosed shows
		// that show() used up the ad, and forwarding lets the app react to the close, as the
		// reload check at the end expects.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				shown[0] = !interstitial.isLoaded();
				appListener.onAdClosed();
			}
		});

		ticks(panel, 1350);
		assertEquals(0, pleaseWait(panel));
		ticks(panel, 1);
		// Tick 1351 with no input starts the "please wait" counter at 120.
		assertEquals(120, pleaseWait(panel));
		Bitmap frame = frame(panel);
		boolean white = false;
		for (int x = 100; x < 380 && !white; x++) {
			for (int y = 250; y < 300 && !white; y++) {
				// Any pure white pixel in this central band counts as the drawn "please wait"
				// text.
				white = frame.getPixel(x, y) == Color.WHITE;
			}
		}
		assertTrue(white);
		touch(panel, MotionEvent.ACTION_DOWN, 100, 200);
		// A tap while the countdown runs launches nothing.
		assertEquals(0, liveCount(panel));

		ticks(panel, 119);
		assertFalse(shown[0]);
		ticks(panel, 1);
		// The interstitial shows on the 120th countdown tick, not before. It is loaded again once
		// it closes.
		assertTrue(shown[0]);
		assertTrue(interstitial.isLoaded());
	}

	@Test
	public void touchResetsIdleCountSoNoCountdownWhileInUse() throws Exception {
		Fireworks.Panel panel = panel(launch().get());
		MyApp.autoOn = false;
		ticks(panel, 1300);
		// Without the move, the countdown would begin 51 ticks later. With it, the countdown
		// starts only on the 211th tick after the move.
		touch(panel, MotionEvent.ACTION_MOVE, 100, 200);
		ticks(panel, 210);
		assertEquals(0, pleaseWait(panel));
		ticks(panel, 1);
		assertEquals(120, pleaseWait(panel));
	}

	@Test
	public void pauseSavesSettingsAndNextStartRestoresThem() throws Exception {
		ActivityController<Fireworks> controller = launch();
		Fireworks.Panel panel = panel(controller.get());
		assertTrue(panel.running);
		tapStrip(panel, false);
		MyApp.soundOn = false;
		MyApp.autoOn = true;
		MyApp.backOn = false;
		controller.pause();
		// Pause clears running and the render thread has ended, so the state below can be read
		// without a race.
		assertFalse(panel.running);
		assertFalse(((Thread) field(panel, "_thread")).isAlive());

		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fireworks", 0);
		// One Background tap from a fresh install's sky gives index 1, and pause saved it.
		assertEquals(1, prefs.getInt("sky", -1));
		// The statics are flipped to the opposite values so that a relaunch that restores them
		// from preferences shows up.
		MyApp.soundOn = true;
		MyApp.autoOn = false;
		MyApp.backOn = true;
		Fireworks.Panel next = panel(launch().get());
		assertFalse(MyApp.soundOn);
		assertTrue(MyApp.autoOn);
		assertFalse(MyApp.backOn);
		assertEquals(1, (int) (Integer) field(next, "background"));
	}
}
