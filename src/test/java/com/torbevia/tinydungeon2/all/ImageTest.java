package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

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
		return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
	}

	/** The screen's pixels over a canvas rectangle. */
	private static int[] area(Avg avg, int x, int y, int w, int h)
	{
		TScreenStatus s = avg.tScreenStatus;
		Bitmap screen = AppHost.screen(avg);
		int sw = (int) (w * s.magnification), sh = (int) (h * s.magnification);
		int[] pixels = new int[sw * sh];
		screen.getPixels(pixels, 0, sw, (int) (s.left + x * s.magnification), (int) (s.top + y * s.magnification), sw, sh);
		return pixels;
	}

	/** Waits for the message shown to wait for a tap (a wipe may take seconds first). */
	private static void shown(Avg avg)
	{
		assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 8000));
	}

	@Test
	public void layersTextsAndWipesMakeThePicture() throws Exception
	{
		Avg avg = start();
		play(avg, "#bgc black\n#cg 0 ev01a 0 0\n#text 007 40 600 150 white\n#mtext 1/2\n#wipe flash\nOne.\n*\n"
			+ "#cleartext\n#clearmtext\n#textf1 %03d 7 40 600 150 white\n#mtextf2 %d/%d 1 2\n"
			+ "#cgposadd 0 0 200\n#cg 1 ev02a 0 200\n#cgpriority 10\n#wipe2 fade\nTwo.\n*\n#title\n");
		shown(avg);
		assertEquals(Color.RED, color(avg, AppHost.screen(avg), 100, 100));
		assertEquals(Color.BLACK, color(avg, AppHost.screen(avg), 650, 250));
		int[] text = area(avg, 600, 110, 140, 50), mtext = area(avg, 405, 330, 80, 45);
		assertTrue(Arrays.stream(text).anyMatch(c -> c != text[0]));
		next(avg);
		shown(avg);
		assertEquals(Color.BLACK, color(avg, AppHost.screen(avg), 100, 100));
		assertEquals(Color.BLUE, color(avg, AppHost.screen(avg), 100, 250));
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
		for (int message = 0; message < 4; message++)
		{
			shown(avg);
			for (int i = 0; i < 7; i++)
				assertFalse("message " + message + " layer " + i,
					avg.tcanvas.isMove(i) || avg.tcanvas.isZoom(i) || avg.tcanvas.isAlpha(i));
			next(avg);
		}
	}
}
