/*
 * Tests SpecialBanner end to end under Robolectric against BannerServer, which serves a temporary
 * folder. Each test writes newgames/newgames.xml, builds the banner in a fresh Activity, and steps
 * the main looper until a SpecialBannerLog message reports that the list download (XMLDownload) or
 * the GIF download (GIFDownload) has ended. In these tests the suffix 2 marks a completed download
 * and 1 a failed one. Assertions then read the shown view, the AdvData preferences and the GIF
 * saved on external storage.
 */
package com.quaravan.specialbanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

import server.BannerServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialBannerTest {

	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	private HttpServer server;
	private Activity activity;
	private RelativeLayout root;
	private SpecialBanner banner;
	/**
	 * The place where the banner keeps its downloaded GIF; tests compare its bytes with the served
	 * file or delete it to force a fresh download.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "SpecialBanner/SpecialBanner.gif");
	/**
	 * The hash own matches the name given to SpecialBanner in start, and the tests expect such a
	 * game entry to be passed over in favour of the next one.
	 */
	private final String own = game("game", "own", "own.gif"), stars = game("game", "stars", "stars.gif");

	@Before
	public void setUp() throws Exception {
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		ShadowChoreographer.setPaused(true);
		server = BannerServer.start(site.getRoot());
		new File(site.getRoot(), "newgames").mkdir();
		new File(site.getRoot(), "games").mkdir();
		for (String name : new String[] { "own.gif", "stars.gif", "racer.gif" }) {
			Files.copy(new File("stubs/banners/games", name).toPath(), gif(name).toPath());
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String game(String tag, String hash, String gif) {
		return "<" + tag + "><hash>" + hash + "</hash><url>https://games.example/" + hash
				+ "</url><banner>http://banners.example/games/" + gif + "</banner></" + tag + ">";
	}

	private File gif(String name) {
		return new File(site.getRoot(), "games/" + name);
	}

	/**
	 * Only the android section holds the tested games; the ios entry is never expected in any
	 * preference.
	 */
	private void list(String... games) throws Exception {
		Files.writeString(new File(site.getRoot(), "newgames/newgames.xml").toPath(),
				"<newgames><ios>" + game("game", "ios", "ios.gif") + "</ios><android>" + String.join("", games) + "</android></newgames>");
	}

	/** Starts the banner in a new Activity and steps the looper until the download named by log ends. */
	private void start(String log) throws Exception {
		ShadowLog.clear();
		activity = Robolectric.setupActivity(Activity.class);
		root = new RelativeLayout(activity);
		activity.setContentView(root);
		banner = new SpecialBanner(activity, root, "own");
		// The log is cleared first so that a message from an earlier start cannot match. The loop
		// gives up after 3000 steps of 10 ms, that is 30 simulated seconds.
		for (int i = 0; i < 3000 && ShadowLog.getLogsForTag("SpecialBannerLog").stream().noneMatch(l -> l.msg.equals(log)); i++) {
			step(10);
		}
		assertTrue(log, ShadowLog.getLogsForTag("SpecialBannerLog").stream().anyMatch(l -> l.msg.equals(log)));
	}

	private void step(int ms) throws Exception {
		for (int i = 0; i < ms; i += 10) {
			Thread.sleep(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private ViewGroup shown() {
		return (ViewGroup) root.getChildAt(0);
	}

	private String pref(String key) {
		return activity.getSharedPreferences("AdvData", 0).getString(key, null);
	}

	@Test
	public void showsTheFirstOtherGameAndRemovesItAfterItsSlides() throws Exception {
		list(own, stars, game("game", "racer", "racer.gif"));
		start("GIFDownload - 2");
		// After a success, the chosen game's banner and game URLs are stored under kBannerURL and
		// kURL.
		assertEquals("http://banners.example/games/stars.gif", pref("kBannerURL"));
		assertEquals("https://games.example/stars", pref("kURL"));
		assertArrayEquals(Files.readAllBytes(gif("stars.gif").toPath()), Files.readAllBytes(saved.toPath()));
		step(100);
		ViewGroup view = shown();
		assertEquals(320, view.getWidth());
		assertEquals(50, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int colour = bitmap.getPixel(60, 40);
		// The pixel must be one of the two colours the GIF can show, and the far corner (319, 0)
		// must match it, which shows that FIT_XY stretches the image to the full 320 by 50.
		assertTrue(colour == 0xFF0040FF || colour == 0xFF00C040);
		assertEquals(colour, bitmap.getPixel(319, 0));
		assertEquals(0xFFA00000, bitmap.getPixel(1, 1));
		// At 14600 ms the banner is still up; by 15200 ms it has slid out and been removed.
		step(14500);
		assertTrue(shown() != null);
		step(600);
		assertNull(shown());
	}

	@Test
	public void reusesTheSavedBannerUntilItsFileOrTheListChanges() throws Exception {
		list(own, stars);
		start("GIFDownload - 2");
		// With the list unchanged and the saved file present, the banner is shown again from that
		// file without any new GIF download, so the deleted source file does not matter.
		gif("stars.gif").delete();
		start("XMLDownload - 2");
		assertTrue(shown() != null);
		// Losing the saved file forces a new download, which fails because stars.gif was deleted,
		// so nothing is shown.
		saved.delete();
		start("GIFDownload - 1");
		assertNull(shown());
		// A changed hash with a new banner URL triggers a download. When a later download fails,
		// kURL keeps stars2 from the last success.
		list(own, game("game", "stars2", "racer.gif"));
		start("GIFDownload - 2");
		assertEquals("http://banners.example/games/racer.gif", pref("kBannerURL"));
		list(own, game("game", "racer", "racer.gif"));
		gif("racer.gif").delete();
		start("GIFDownload - 1");
		assertEquals("https://games.example/stars2", pref("kURL"));
	}

	@Test
	public void takesGame2WhateverItsHashAndLetsLaterEntriesOverrideIt() throws Exception {
		// A game2 entry is taken even though its hash is own; a later game entry in the same list
		// replaces it.
		list(game("game2", "own", "own.gif"));
		start("GIFDownload - 2");
		assertEquals("http://banners.example/games/own.gif", pref("kBannerURL"));
		list(game("game2", "stars", "stars.gif"), game("game", "racer", "racer.gif"));
		start("GIFDownload - 2");
		assertEquals("http://banners.example/games/racer.gif", pref("kBannerURL"));
	}

	@Test
	public void aTapOnTheBannerOpensTheGame() throws Exception {
		list(own, stars);
		start("GIFDownload - 2");
		shown().performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://games.example/stars", intent.getDataString());
	}

	@Test
	public void aTapOnCloseSlidesTheBannerOut() throws Exception {
		list(own, stars);
		start("GIFDownload - 2");
		step(100);
		// Child 1 is the close control. The banner is still present 1500 ms after the tap and gone
		// by 2100 ms.
		shown().getChildAt(1).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		step(1500);
		assertTrue(shown() != null);
		step(600);
		assertNull(shown());
	}

	@Test
	public void stopTakesTheBannerDownAtOnce() throws Exception {
		list(own, stars);
		start("GIFDownload - 2");
		Animatable gif = (Animatable) ((ImageView) shown().getChildAt(0)).getDrawable();
		assertTrue(gif.isRunning());
		// No looper step follows, so both the stopped animation and the removed view happen within
		// Stop itself.
		banner.Stop();
		assertFalse(gif.isRunning());
		assertNull(shown());
	}

	@Test
	public void failsQuietlyWhenTheListOrTheGifCantBeDownloaded() throws Exception {
		start("XMLDownload - 1");
		assertNull(shown());
		// Well-formed XML without the expected sections still counts as a completed download but
		// shows nothing.
		Files.writeString(new File(site.getRoot(), "newgames/newgames.xml").toPath(), "<html>Moved</html>");
		start("XMLDownload - 2");
		assertNull(shown());
		list(own, game("game", "lost", "lost.gif"));
		start("GIFDownload - 1");
		assertNull(shown());
		assertFalse(saved.exists());
	}
}
