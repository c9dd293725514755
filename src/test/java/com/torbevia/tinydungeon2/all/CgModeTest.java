/*
 * Checks the CG gallery: images a scenario shows unlock album entries, an unlocked entry opens a
 * viewer, drags page through its images, and a quick upward move closes it. `gallery` plays a
 * scenario up to its message, returns to the title and opens the grid. `drag` feeds a touch
 * gesture straight to the activity, and `color` reads one canvas pixel, snapped to pure colours,
 * to tell which image is shown. One test rewrites the album table by reflection, so it can page
 * through more images than the shipped table lists.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CgModeTest
{
    /** Plays the scenario to its message, then goes back to the title and opens the gallery. */
    private static GridView gallery(Avg avg, String scenario) throws Exception
    {
        // "Seen." is the message the wait below expects, and "#title" after it sends play back to
        // the title.
        play(avg, scenario + "Seen.\n*\n#title\n");
        // Phase 59 is reached once the message shows, so all image commands before it have run.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        listed(avg);
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        // After the title phase is reached, half a second passes before the menu buttons are
        // pressed.
        AppHost.run(500);
        button(avg, Left, Row6);
        button(avg, Right, Row1);
        assertTrue(AppHost.runUntil(() -> shown(avg, GridView.class) != null, 1000));
        AppHost.run(300);
        return shown(avg, GridView.class);
    }

    private static String count(GridView grid)
    {
        // The unlocked count, such as "2/3", is the first child of the second child of the grid's
        // parent.
        return ((TextView) ((ViewGroup) ((ViewGroup) grid.getParent()).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /**
     * A finger along the screen from one point to another; held still before it lifts, for the
     * viewer's 400 ms of its own (wall) clock, or lifted at once.
     */
    private static void drag(Avg avg, float x1, float y1, float x2, float y2, boolean hold) throws Exception
    {
        // Every event in the gesture carries the same down time, so the viewer sees a single
        // gesture.
        long down = SystemClock.uptimeMillis();
        avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Four equal moves; from 700 to 100 the finger passes x 550, 400, 250 and 100.
        for (int step = 1; step <= 4; step++)
            avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 4, y1 + (y2 - y1) * step / 4, 0));
        if (hold)
        {
            // Sleeps 450 ms of real time, past the viewer's 400, because the viewer measures the
            // hold on its own wall clock rather than the test clock; the move after it reports the
            // finger still at the end point.
            Thread.sleep(450);
            avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x2, y2, 0));
        }
        avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x2, y2, 0));
        AppHost.run(500);
    }

    private static int color(Avg avg)
    {
        int c = pixel(avg, 384, 200);
        // Each channel snaps to 0 or 255 at 128, so a pixel of (200, 30, 20) compares equal to
        // Color.RED.
        return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
    }

    @Test
    public void seenImagesUnlockTheirAlbumWhichOpensAndPagesThroughThem() throws Exception
    {
        Avg avg = start();
        // Both backgrounds are shown through a wipe, which unlocks album 0 (ev01a is red, ev01b
        // green) but not album 1.
        GridView grid = gallery(avg, "#bg ev01a\n#wipe flash\n#bg ev01b\n#wipe flash\n");
        assertEquals("2/3", count(grid));
        assertTrue(grid.getAdapter().isEnabled(0));
        assertFalse(grid.getAdapter().isEnabled(1));

        tap(avg, grid.getChildAt(1)); // locked
        assertNull(shown(avg, ViewFlipper.class));
        tap(avg, grid.getChildAt(0));
        AppHost.run(500);
        assertEquals(Color.RED, color(avg));
        // A held drag from right to left turns to the next image, and the opposite drag turns
        // back.
        drag(avg, 700, 240, 100, 240, true);
        assertEquals(Color.GREEN, color(avg));
        drag(avg, 100, 240, 700, 240, true);
        assertEquals(Color.RED, color(avg));
        drag(avg, 400, 300, 400, 200, false); // a quick move up closes the image
        assertTrue(AppHost.runUntil(() -> shown(avg, ViewFlipper.class) == null, 1000));

        tap(avg, shown(avg, Button.class));
        assertTrue(AppHost.runUntil(() -> shown(avg, GridView.class) == null, 1000));
        // Right Row2 opening BGM mode shows the title menu works again after the gallery closes.
        button(avg, Right, Row2);
        assertTrue(AppHost.runUntil(() -> avg.tbgmmode.getVisibility(), 1000));
    }

    @Test
    public void aQuickShortSwipePagesAndEachNewNeighbourShowsItsOwnImage() throws Exception
    {
        Avg avg = start();
        java.lang.reflect.Field rows = AlbumData.class.getDeclaredField("albumlist");
        rows.setAccessible(true);
        ((String[][]) rows.get(avg.albumdata))[0] = new String[] {"thum_cg00", "ev01a", "ev01b", "ev02a", "room"};
        // Album flags 0 to 3 are set directly, so the empty scenario is enough to open the album.
        for (int i = 0; i < 4; i++)
            avg.globaldata.flags.setAlbumFlag(i, true);
        tap(avg, gallery(avg, "").getChildAt(0));
        AppHost.run(500);
        // A 200 px swipe with no hold still pages once; the second swipe must show the next image,
        // not repeat the first.
        drag(avg, 500, 240, 300, 240, false);
        assertEquals(Color.GREEN, color(avg));
        drag(avg, 500, 240, 300, 240, false);
        assertEquals(Color.BLUE, color(avg));
    }

    @Test
    public void eachImageUnlocksItsOwnAlbumEntryAndAnImageOutsideTheListNone() throws Exception
    {
        Avg avg = start();
        // ev02a unlocks only album 1, and the room background belongs to no album, so the count
        // stays 1/3.
        GridView grid = gallery(avg, "#cg 0 ev02a\n#bg room\n#wipe flash\n");
        assertEquals("1/3", count(grid));
        assertFalse(grid.getAdapter().isEnabled(0));
        assertTrue(grid.getAdapter().isEnabled(1));
    }
}
