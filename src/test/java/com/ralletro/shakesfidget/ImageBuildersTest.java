/*
 * Robolectric tests for the portrait, overlay, crest and item image builders, each of which draws
 * layers taken from bundled assets, from the on-disk cache under sfApplication.downloadImagesPath,
 * or from the local ImageServer. setUp makes AsyncTask work run inline and marks external storage
 * as usable, so downloads and cache writes finish during execute. Only the results posted to the
 * main looper are still pending, and shown() idles the looper before it reads the drawable. The
 * tests check pixels, sizes, the server's asked list and the cached files, and tearDown undoes the
 * static state that later tests share.
 */
package com.ralletro.shakesfidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageBuildersTest {
	/**
	 * Opaque ARGB values, in the same form that Bitmap.getPixel returns, so they can be compared
	 * directly.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
	private ImageServer server;
	/**
	 * One view is shared by the calls within a test, and shown() reads whatever drawable the most
	 * recent builder left on it.
	 */
	private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws IOException {
		// Running tasks on the calling thread makes background loading finish inside execute,
		// which keeps the order of the server's asked list equal to the order of the calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both flags are static and are set together by one chained assignment.
		sfApplication.mExternalStorageAvailable = sfApplication.mExternalStorageWriteable = true;
		// Each test gets a fresh server, so files and asked start empty; the server binds IMGURL's
		// port, so tearDown must stop it before the next test binds that port again.
		server = new ImageServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// Density is static and shared, so it is reset to 1 after tests that raise it to 2 or 1.5.
		sfApplication.metrics.density = 1;
	}

	/**
	 * Cache paths mirror the server paths and keep escapes such as %20, for example
	 * "res/gfx/crest/layer1_0.png".
	 */
	private static File cached(String path) {
		return new File(sfApplication.downloadImagesPath, path);
	}

	private static void cache(String path, byte[] png) throws IOException {
		cached(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached(path))) {
			out.write(png);
		}
	}

	/**
	 * A missing drawable gives a NullPointerException and a drawable that is not a BitmapDrawable
	 * gives a ClassCastException, so each caller expects a bitmap result.
	 */
	private static Bitmap shown(ImageView v) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * With reuse true the portrait is read from and stored in sfApplication.charBitmap, as
	 * portraitIsCachedAndReused shows.
	 */
	private Bitmap portrait(boolean reuse, int modify) {
		CharImgBuilder b = new CharImgBuilder();
		b.setDataSrc(reuse, view);
		b.execute(CharImgBuilder.MODE_CHARIMG, modify);
		return shown(view);
	}

	@Test
	public void portraitStacksFaceLayersFromAssetsCacheAndServer() throws IOException {
		sfData d = sfApplication.sfData;
		d.playerCharData = new String[] {"1", "1", "1"};
		// mouth from assets, beard from the cache, nose (green and blue halves, drawn last) from the server
		d.playerCharFace = new String[] {"1", null, null, null, "3", "4", null, null, null};
		cache("res/gfx/char/human%20m/human_bart3.png", ImageServer.png(RED, RED));
		server.files.put("res/gfx/char/human%20m/human_nase4.png", ImageServer.png(GREEN, BLUE));
		sfApplication.metrics.density = 2;

		Bitmap b = portrait(false, CharImgBuilder.MODIFY_NONE);
		// At density 2 the portrait is 300 pixels wide. The 10-pixel nose is stretched across it,
		// so x=20 lies in its green left half and x=280 lies in its blue right half.
		assertEquals(300, b.getWidth());
		assertEquals(GREEN, b.getPixel(20, 150));
		assertEquals(BLUE, b.getPixel(280, 150));
		// Only the nose goes to the server; the mouth and the beard never reach it.
		assertEquals("[res/gfx/char/human%20m/human_nase4.png]", server.asked.toString());
		assertTrue(cached("res/gfx/char/human%20m/human_nase4.png").exists());

		Bitmap mirrored = portrait(false, CharImgBuilder.MODIFY_MIRROR);
		// the host's legacy graphics records the mirror without moving pixels
		assertTrue(shadowOf(mirrored).getDescription().endsWith("using matrix Matrix[pre=[scale -1.0 1.0], set={}, post=[]]"));
		assertFalse(shadowOf(b).getDescription().contains("matrix"));
		assertEquals(1, server.asked.size());
	}

	@Test
	public void portraitGenderPicksFemaleNamesAndVariants() {
		sfApplication.sfData.playerCharData = new String[] {"1", "1", "2"};
		sfApplication.sfData.playerCharFace = new String[] {"1", "203", null, null, null, null, null, null, "7"};
		portrait(false, CharImgBuilder.MODIFY_NONE);
		// A "2" in the third field of the character data leads to the female folder and names, and
		// the requests come in the order mouth, hair, special. None of them is served.
		assertEquals("[res/gfx/char/human%20f/human_female_mund1.png, res/gfx/char/human%20f/human_female_haare_2_3.png, "
				+ "res/gfx/char/human%20f/human_female_special27.png]", server.asked.toString());
	}

	@Test
	public void portraitIsCachedAndReused() {
		Bitmap first = portrait(true, CharImgBuilder.MODIFY_NONE);
		assertSame(first, sfApplication.charBitmap);
		Bitmap given = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// Replacing the cached bitmap shows that reuse returns whatever is stored, while reuse
		// false always renders a new bitmap.
		sfApplication.charBitmap = given;
		assertSame(given, portrait(true, CharImgBuilder.MODIFY_NONE));
		assertNotSame(given, portrait(false, CharImgBuilder.MODIFY_NONE));
	}

	@Test
	public void overlayShowsEachShardThatIsSet() {
		CharImgOverlay o = new CharImgOverlay();
		// The middle shard is false, so nothing is loaded or requested for it.
		o.setDataSrc(new boolean[] {true, false, true});
		o.setOutput(view);
		o.execute();
		// mirror1 (white) from assets; mirror3 is nowhere and skipped
		assertEquals(Color.WHITE, shown(view).getPixel(75, 75));
		assertEquals("[res/gfx/scr/char/mirror/mirror3.png]", server.asked.toString());
	}

	private FrameLayout crest(String mode, int views) {
		FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < views; i++) box.addView(new ImageView(box.getContext()));
		CrestImgBuilder c = new CrestImgBuilder();
		c.setDataSrc(new sfData.Crest("1.0.0.2-ffffff.ffffff.ff0000.00ff00"));
		c.setOutput(box);
		c.execute(mode);
		return box;
	}

	@Test
	public void crestIsCompositedTintedScaledAndCached() throws IOException {
		sfApplication.metrics.density = 1.5f;
		// layers 0 and 3 (white) from assets, layer 1 from the server, layer 2 nowhere
		server.files.put("res/gfx/crest/layer1_0.png", ImageServer.png(GREEN, BLUE));
		Bitmap b = shown((ImageView) crest("onePiece", 1).getChildAt(0));
		// 360 pixels is 240 times a density of 1.5; layer 2 is asked for, gets a 404 and is left
		// out.
		assertEquals(360, b.getWidth());
		assertEquals(Color.WHITE, b.getPixel(20, 180));
		assertTrue(cached("res/gfx/crest/layer1_0.png").exists());
		assertEquals("[res/gfx/crest/layer1_0.png, res/gfx/crest/layer2_0.png]", server.asked.toString());

		File saved = cached("rendered/crests/1.0.0.2-ffffff.ffffff.ff0000.00ff00.png");
		assertTrue(saved.exists());
		// The saved render is overwritten with a blue image, and the next build shows that image
		// at 240 pixels instead of compositing the layers again.
		cache("rendered/crests/1.0.0.2-ffffff.ffffff.ff0000.00ff00.png", ImageServer.png(BLUE, BLUE));
		Bitmap again = shown((ImageView) crest("onePiece", 1).getChildAt(0));
		assertEquals(240, again.getWidth());
		assertEquals(BLUE, again.getPixel(120, 120));
	}

	@Test
	public void crestLayersArePublishedOneByOne() {
		server.files.put("res/gfx/crest/layer1_0.png", ImageServer.png(GREEN, BLUE));
		// In "layers" mode the four child views each receive their own result.
		FrameLayout box = crest("layers", 4);
		assertEquals(Color.WHITE, shown((ImageView) box.getChildAt(0)).getPixel(10, 10));
		assertEquals(GREEN, shown((ImageView) box.getChildAt(1)).getPixel(10, 10));
		assertEquals(240, shown((ImageView) box.getChildAt(2)).getWidth());
		assertNull(((ImageView) box.getChildAt(3)).getDrawable());
	}

	private ItemLoaderFromAssets item(int slot, String klasse) {
		ItemLoaderFromAssets l = new ItemLoaderFromAssets();
		l.setOutput(view);
		l.setModification(ItemLoaderFromAssets.MODE_INVENTORY);
		l.setSlot(slot);
		l.setClass(klasse);
		return l;
	}

	/**
	 * Four inventory calls produce only three requests, and the last three calls show the npc/,
	 * shops/ and locations/ prefixes expanded into their full server paths.
	 */
	@Test
	public void itemLoaderExpandsPrefixesAndMapsEmptySlots() {
		ItemLoaderFromAssets l = new ItemLoaderFromAssets();
		l.setOutput(view);
		l.execute("monster/monster5.jpg");
		assertEquals(10, shown(view).getWidth());

		item(0, "2").execute("res/gfx/itm/itm0-0.png");
		// An empty slot is drawn grey and tagged item_empty TRUE.
		assertEquals(0xFF808080, shown(view).getPixel(5, 5));
		assertEquals(Boolean.TRUE, view.getTag(R.id.item_empty));
		item(8, "2").execute("res/gfx/itm/itm0-0.png");
		item(9, "2").execute("res/gfx/itm/itm0-0.png");
		item(9, "1").execute("res/gfx/itm/itm0-0.png");
		item(10, "1").execute("res/gfx/itm/itm0-0.png");
		new ItemLoaderFromAssets().execute("npc/a.png");
		new ItemLoaderFromAssets().execute("shops/b.png");
		new ItemLoaderFromAssets().execute("locations/c.jpg");
		assertEquals("[res/gfx/scr/char/slot9_2.png, res/gfx/scr/char/itm0-0.png, res/gfx/scr/char/slot10.png, "
				+ "res/gfx/npc/a.png, res/gfx/scr/shops/b.png, res/gfx/scr/quest/locations/c.jpg]", server.asked.toString());
		// a missing image clears the slot
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());
		assertEquals(Boolean.TRUE, view.getTag(R.id.item_empty));
	}

	@Test
	public void itemLoaderCachesServerImagesAndModifiesThem() {
		server.files.put("res/gfx/npc/x.png", ImageServer.png(GREEN, BLUE));
		ItemLoaderFromAssets l = new ItemLoaderFromAssets();
		l.setOutput(view);
		l.setModification(ItemLoaderFromAssets.MODIFY_MIRROR);
		l.execute("npc/x.png");
		// The mirror appears as a -1 x-scale in the bitmap's description, and a shown image gets
		// item_empty FALSE.
		assertTrue(shadowOf(shown(view)).getDescription().contains("scale -1.0 1.0"));
		assertEquals(Boolean.FALSE, view.getTag(R.id.item_empty));
		assertTrue(cached("res/gfx/npc/x.png").exists());

		l = new ItemLoaderFromAssets();
		l.setOutput(view);
		l.setScale(20);
		l.setRotation(90);
		// The second load reads the cached file, so the server still has only one request.
		l.execute("npc/x.png");
		Bitmap b = shown(view);
		assertEquals(20, b.getWidth());
		assertTrue(shadowOf(b).getDescription().contains("rotate 90.0"));
		assertEquals(1, server.asked.size());

		l = new ItemLoaderFromAssets();
		l.setOutput(view);
		l.setColorMatrix(new sfData.Crest("1-ff0000").getColorMatrix(0));
		l.execute("npc/x.png");
		// Applying a colour matrix produces a new bitmap object.
		assertNotSame(b, shown(view));

		ImageView bg = new ImageView(view.getContext());
		l = new ItemLoaderFromAssets();
		// setView places the bitmap as the background, so x=2 falls in the unscaled green left
		// half.
		l.setView(bg);
		l.execute("npc/x.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GREEN, ((BitmapDrawable) bg.getBackground()).getBitmap().getPixel(2, 5));
	}
}
