/*
 * Checks what the canvas draws by reading screen pixels. AppHost.screen captures the view as a
 * Bitmap, and color and area map canvas coordinates to screen pixels through TScreenStatus's left,
 * top and magnification. Each test plays a script with Stage's play, waits for each message with
 * shown, inspects pixels or layer states, and then calls next to advance.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest
{
	/** The colour at a canvas point of the screen, each channel rounded to 0 or 255. */
	private static int color(Avg avg, Bitmap screen, int x, int y)
	{
		TScreenStatus s = avg.tScreenStatus;
		int c = screen.getPixel((int) (s.left + x * s.magnification), (int) (s.top + y * s.magnification));
		// Each channel is divided by 128 and multiplied by 255, so 0–127 become 0 and 128–255
		// become 255. JPEG noise such as 250,3,2 therefore still equals Color.RED.
		return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
	}

	/** The screen's pixels over a canvas rectangle. */
	private static int[] area(Avg avg, int x, int y, int w, int h)
	{
		TScreenStatus s = avg.tScreenStatus;
		Bitmap screen = AppHost.screen(avg);
		// The rectangle is scaled too: at magnification 1.5, a 140x50 canvas area reads 210x75
		// screen pixels.
		int sw = (int) (w * s.magnification), sh = (int) (h * s.magnification);
		int[] pixels = new int[sw * sh];
		screen.getPixels(pixels, 0, sw, (int) (s.left + x * s.magnification), (int) (s.top + y * s.magnification), sw, sh);
		return pixels;
	}

	/** Waits for the message shown to wait for a tap (a wipe may take seconds first). */
	private static void shown(Avg avg)
	{
		// The limit is 8000 ms, longer than elsewhere, because a wipe can run before the message
		// waits.
		assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 8000));
	}

	@Test
	public void layersTextsAndWipesMakeThePicture() throws Exception
	{
		Avg avg = start();
		play(avg, "#bgc gray\n#cg 0 ev01a 0 0\n#text 007 40 600 150 white\n#mtext 1/2\n#wipe flash\nOne.\n*\n"
			+ "#cleartext\n#clearmtext\n#textf1 %03d 7 40 600 150 white\n#mtextf2 %d/%d 1 2\n"
			+ "#cgposadd 0 0 200\n#cg 1 ev02a 0 200\n#cgpriority 10\n#wipe2 fade\nTwo.\n*\n#title\n");
		shown(avg);
		assertEquals(Color.RED, color(avg, AppHost.screen(avg), 100, 100));
		assertEquals(0xff808080, pixel(avg, 650, 250)); // the table's gray
		int[] text = area(avg, 600, 110, 140, 50), mtext = area(avg, 405, 330, 80, 45);
		// More than one colour in the text rectangle shows that the "007" text was actually drawn.
		assertTrue(Arrays.stream(text).anyMatch(c -> c != text[0]));
		next(avg);
		shown(avg);
		// CG 0 was moved 200 down, so the gray background shows at 100,100. CG 1, placed at y 200
		// with priority 10, covers 100,250 in blue.
		assertEquals(0xff808080, pixel(avg, 100, 100));
		assertEquals(Color.BLUE, color(avg, AppHost.screen(avg), 100, 250));
		// The format commands rebuild the same strings: "%03d" of 7 gives "007" and "%d/%d" of 1 2
		// gives "1/2". Their pixels must therefore equal the literal texts from the first page.
		assertArrayEquals(text, area(avg, 600, 110, 140, 50));
		assertArrayEquals(mtext, area(avg, 405, 330, 80, 45));
	}

	@Test
	public void theWaitFormsHoldTheScriptUntilTheirLayersStop() throws Exception
	{
		Avg avg = start();
		play(avg, "#bgc black\n#cg 0 ev01a 0 0\n#wipe flash\n#move cg 0 384 0 1000\n#move cg 0 wait\nA.\n*\n"
			+ "#zoom cg 0 2 1000\n#zoom wait\nB.\n*\n#alpha bg 128 1000\n#alpha bg wait\nC.\n*\n"
			+ "#move bg 0 100 1000\n#alpha cg 0 0 1000\n#anime wait\nD.\n*\n#title\n");
		// There are four messages, A to D. After each one, none of layers 0 to 6 may still be
		// moving, zooming or fading, which shows the wait before it held the script until its
		// animation ended.
		for (int message = 0; message < 4; message++)
		{
			shown(avg);
			for (int i = 0; i < 7; i++)
				assertFalse("message " + message + " layer " + i,
					avg.tcanvas.isMove(i) || avg.tcanvas.isZoom(i) || avg.tcanvas.isAlpha(i));
			next(avg);
		}
	}

	/**
	 * Every name of TScript's wipe table ends on the whole new picture: a new colour for most, a
	 * quarter of a background twice the canvas for the scrolls, the picture in place after a shake.
	 */
	@Test
	public void everyWipeInTheTableEndsOnTheNewPicture() throws Exception
	{
		String[] names = {"flash", "fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob", "btot",
			"ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin", "boxout",
			"rrotate", "lrotate", "scrollup 16", "scrolldown 16", "scrollleft 16", "scrollright 16", "shake",
			"shakev", "shakeh", "shake2", "shakev2", "shakeh2"};
		int[] colors = new int[names.length];
		int[] quarters = {Color.BLUE, Color.RED, Color.GREEN, Color.RED};
		StringBuilder script = new StringBuilder();
		for (int i = 0; i < names.length; i++)
		{
			// Worked values: i 0 (flash) expects red and i 1 (fade) expects blue, each after a
			// matching #bgc. The scroll values are blue, red, green and red, the quarters the four
			// scrolls are expected to end on. Every shake from i 24 on expects red.
			colors[i] = i < 20 ? (i % 2 == 0 ? Color.RED : Color.BLUE) : i < 24 ? quarters[i - 20] : Color.RED;
			// "#bg quad" is issued once, just before the first scroll; the later scrolls and the
			// shakes keep using it.
			script.append(i < 20 ? (i % 2 == 0 ? "#bgc red\n" : "#bgc blue\n") : i == 20 ? "#bg quad\n" : "");
			script.append("#wipe ").append(names[i]).append("\nW.\n*\n");
		}
		Avg avg = start();
		Bitmap quad = Bitmap.createBitmap(1536, 864, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(quad);
		int[] fills = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
		for (int q = 0; q < 4; q++)
		{
			Paint paint = new Paint();
			paint.setColor(fills[q]);
			// q % 2 picks the column and q / 2 the row. For example, q 3 fills 768..1536 by
			// 432..864 in white.
			canvas.drawRect(q % 2 * 768, q / 2 * 432, q % 2 * 768 + 768, q / 2 * 432 + 432, paint);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		quad.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		GameData.putPack(avg, "bg", Collections.singletonMap("quad.jpg", jpeg.toByteArray()));
		play(avg, script + "#title\n");
		for (int i = 0; i < names.length; i++)
		{
			shown(avg);
			Bitmap screen = AppHost.screen(avg);
			// Samples a grid of 9 columns (x 3 to 747) and 8 rows (y 3 to 262). It skips the
			// top-right corner where x is 520 or more and y is 60 or less.
			for (int x = 3; x < 768; x += 93)
				for (int y = 3; y < 285; y += 37)
					if (x < 520 || y > 60)
						assertEquals(names[i] + " at " + x + "," + y, colors[i], color(avg, screen, x, y));
			next(avg);
		}
	}
}
