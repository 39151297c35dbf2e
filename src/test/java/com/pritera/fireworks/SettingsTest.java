/*
 * Robolectric tests for the settings screen, reached the way the app reaches it, through the
 * Settings strip tap on the fireworks screen. Buttons are found by their label and clicked, and
 * the next started activity's intent shows where each click leads. Promo tests run a local HTTP
 * server on port 80 before the screen opens, then pump the main looper until the fetched text has
 * been applied. The server is kept in a field so that @After can always free the port.
 */
package com.pritera.fireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private HttpServer promoServer;

	@Before
	public void freeVersion() {
		MyApp.proVersion = false;
		MyApp.amazonVersion = false;
	}

	@After
	public void stopPromoServer() {
		if (promoServer != null) {
			// A delay of 0 stops the server at once, freeing port 80 for the next test's server.
			promoServer.stop(0);
			promoServer = null;
		}
	}

	/** Opens settings as the app does: the "Settings" tap on the fireworks screen. */
	static settings open() {
		Fireworks fireworks = FireworksTest.launch().get();
		FireworksTest.tapStrip(FireworksTest.panel(fireworks), true);
		Intent intent = shadowOf(fireworks).getNextStartedActivity();
		return Robolectric.buildActivity(settings.class, intent).setup().get();
	}

	static View find(View view, String text) {
		// Depth-first search for the first view whose whole text equals the label, or null if
		// there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Intent click(settings activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		// This is null if the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void assertPair(boolean on, RadioButton onButton, RadioButton offButton) {
		assertEquals(on, onButton.isChecked());
		assertEquals(!on, offButton.isChecked());
	}

	@Test
	public void onOffPairsShowAndSetFlags() {
		RuntimeEnvironment.getApplication().getSharedPreferences("fireworks", 0).edit()
				.putBoolean("sound", true).putBoolean("back", false).putBoolean("auto", true).commit();
		settings activity = open();
		assertPair(true, activity.sOn, activity.sOff);
		assertPair(false, activity.bOn, activity.bOff);
		assertPair(true, activity.aOn, activity.aOff);

		activity.sOff.performClick();
		assertPair(false, activity.sOn, activity.sOff);
		assertFalse(MyApp.soundOn);
		activity.sOn.performClick();
		assertPair(true, activity.sOn, activity.sOff);
		assertTrue(MyApp.soundOn);
		activity.bOn.performClick();
		assertPair(true, activity.bOn, activity.bOff);
		assertTrue(MyApp.backOn);
		activity.bOff.performClick();
		assertPair(false, activity.bOn, activity.bOff);
		assertFalse(MyApp.backOn);
		activity.aOff.performClick();
		assertPair(false, activity.aOn, activity.aOff);
		assertFalse(MyApp.autoOn);
		activity.aOn.performClick();
		assertPair(true, activity.aOn, activity.aOff);
		assertTrue(MyApp.autoOn);
	}

	@Test
	public void proButtonOpensStorePageAndIsHiddenInPro() {
		settings activity = open();
		assertEquals(View.VISIBLE, activity.proButton.getVisibility());
		assertEquals("https://play.google.com/store/apps/details?id=com.pritera.fireworksPro",
				click(activity, "Pro Version").getDataString());
		MyApp.amazonVersion = true;
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.pritera.fireworksPro",
				click(activity, "Pro Version").getDataString());

		MyApp.proVersion = true;
		// Visibility is fixed when the screen is created, so a fresh screen is opened after
		// switching to pro.
		assertEquals(View.GONE, open().proButton.getVisibility());
	}

	@Test
	public void moreAppsWebAndShareOpenTheirLinks() {
		settings activity = open();
		assertEquals("https://play.google.com/store/apps/developer?id=StarlightApps",
				click(activity, "More Apps").getDataString());
		assertEquals("http://www.starlightapps.example", click(activity, "Web Site").getDataString());
		Intent chooser = click(activity, "Share");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
				.contains("https://play.google.com/store/apps/details?id=com.pritera.fireworks"));

		MyApp.amazonVersion = true;
		// amazonVersion is read on each click, so the same screen now links to the other store.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.pritera.fireworks&showAll=1",
				click(activity, "More Apps").getDataString());
		share = click(activity, "Share").getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.amazon.com/gp/mas/dl/android?p=com.pritera.fireworks"));
	}

	/** The tint of a drawable, or of the first of its layers that has one. */
	static ColorFilter colorFilter(Drawable drawable) {
		ColorFilter filter = drawable.getColorFilter();
		if (drawable instanceof LayerDrawable) {
			// Depth-first: the drawable's own filter wins, then the first layer, at any depth,
			// that has one.
			for (int i = 0; filter == null && i < ((LayerDrawable) drawable).getNumberOfLayers(); i++) {
				filter = colorFilter(((LayerDrawable) drawable).getDrawable(i));
			}
		}
		return filter;
	}

	/** Serves the promo text on this machine, opens settings and waits for the fetch. */
	private settings openWithPromo(String text) throws Exception {
		if (text != null) {
			final byte[] body = text.getBytes(StandardCharsets.UTF_8);
			promoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			promoServer.createContext("/myad.txt", exchange -> {
				if ("POST".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				} else {
					exchange.sendResponseHeaders(405, -1);
				}
			});
			promoServer.start();
		}
		settings activity = open();
		Button promo = activity.findViewById(R.id.myAd);
		// The loop polls for at most 40 x 50 ms, about 2 s, until the promo starts animating or is
		// hidden. Idling the main looper each pass runs the UI updates posted by the fetch. With
		// no server, it waits the full time.
		for (int i = 0; i < 40 && promo.getAnimation() == null && promo.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void promoButtonTakesLabelColourAndLink() throws Exception {
		// The promo text is label^RRGGBB^link on one line.
		settings activity = openWithPromo("Try Swarm^FF8800^https://starlightapps.example/swarm\n");
		Button promo = activity.findViewById(R.id.myAd);
		assertEquals(View.VISIBLE, promo.getVisibility());
		assertEquals("Try Swarm", promo.getText().toString());
		// The colour tints the button's background with MULTIPLY, found on the drawable itself or
		// on one of its layers.
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#FF8800"), PorterDuff.Mode.MULTIPLY),
				colorFilter(promo.getBackground()));
		assertTrue(promo.getAnimation() instanceof AlphaAnimation);
		assertEquals(Animation.INFINITE, promo.getAnimation().getRepeatCount());
		assertEquals("https://starlightapps.example/swarm", click(activity, "Try Swarm").getDataString());
	}

	@Test
	public void promoButtonHidesOnMalformedTextOrNonWebLink() throws Exception {
		// The saved link shows that a rejected answer leaves the static promo link unchanged.
		String link = settings.myAdURL;
		settings activity = openWithPromo("no separators");
		assertEquals(View.GONE, activity.findViewById(R.id.myAd).getVisibility());
		// The first server is stopped before the second bind on the same port.
		stopPromoServer();

		activity = openWithPromo("Go^FF8800^market://details?id=com.example");
		assertEquals(View.GONE, activity.findViewById(R.id.myAd).getVisibility());
		assertEquals(link, settings.myAdURL);
	}

	@Test
	public void promoButtonStaysAsLaidOutWithoutAnswer() throws Exception {
		String link = settings.myAdURL;
		settings activity = openWithPromo(null);
		Button promo = activity.findViewById(R.id.myAd);
		assertEquals(View.VISIBLE, promo.getVisibility());
		assertEquals("More Games", promo.getText().toString());
		// With no answer, the button keeps its laid-out label and the default promo link.
		assertEquals(link, click(activity, "More Games").getDataString());
	}

	@Test
	public void backFinishesAndExitGoesHome() {
		settings activity = open();
		click(activity, "Back");
		assertTrue(activity.isFinishing());

		activity = open();
		Intent home = click(activity, "Exit");
		assertTrue(activity.isFinishing());
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Exit sends the home screen intent in a new task and finishes settings.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void unopenableLinkShowsNoNetwork() {
		settings activity = open();
		// With checkActivities on, starting an intent that no activity resolves throws, so opening
		// the link fails and the screen shows its "No Network" dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(activity, "Web Site");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Network", shadowOf(dialog).getTitle().toString());
	}
}
