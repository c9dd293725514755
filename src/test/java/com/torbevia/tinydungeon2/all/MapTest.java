/*
 * Plays the area maps (#map0 and #map1, phase 31) and the general map (#map commands, phase 33).
 * Items are picked with taps and with hand-built touch sequences, then the test checks where the
 * pick lands: a flag value, and phase 59 once the script continues. finger sends one MotionEvent
 * at a time that shares a down time, so a down, a move and an up form one gesture. That lets a
 * test slide off an item before lifting.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
    /**
     * The down time of the current gesture, set on ACTION_DOWN and reused by the move and up
     * events that follow, as MotionEvent expects within one gesture.
     */
    private static long down;

    /** A finger going down, moving or lifting at a canvas point, slowly (no fling), with the loop running. */
    private static void finger(Avg avg, int action, int x, int y)
    {
        if (action == MotionEvent.ACTION_DOWN)
            down = SystemClock.uptimeMillis();
        AppHost.touch(avg, down, action, AppHost.onScreen(avg, x, y));
        // Running the loop after each event lets the game handle it before the next one arrives.
        AppHost.run(300);
    }

    /** Waits for the map's phase with its wipe done. */
    private static void shows(Avg avg, int phase)
    {
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == phase && !avg.tcanvas.isWipe(), 3000));
        // The extra 100 ms lets the first frame after the wipe draw before any pixels are read.
        AppHost.run(100);
    }

    @Test
    public void theAreaMapShowsTheIconsItsFlagsGiveAndAPickGoesToFlag19() throws Exception
    {
        Avg avg = start();
        play(avg, "#set f27 2\n#map1\nAfter.\n*\n");
        shows(avg, 31);
        // OR-ing in 0xff000000 forces full alpha, so only the RGB values are compared.
        assertEquals(Color.rgb(32, 160, 160), pixel(avg, 170, 62) | 0xff000000); // slot 0: flag 2 draws char1
        assertNotEquals(Color.rgb(32, 160, 160), pixel(avg, 358, 66) | 0xff000000); // slot 1: flag 0
        AppHost.tap(avg, 180, 70);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // With f27 set to 2, picking slot 0 stores 7 in f19.
        assertEquals(7, avg.localdata.flags.getLocalFlag(19));
    }

    @Test
    public void aTapOffTheIconsOrAFingerSlidOffOneLeavesTheAreaMapUnchosen() throws Exception
    {
        Avg avg = start();
        play(avg, "#set f27 2\n#map1\nAfter.\n*\n");
        shows(avg, 31);
        // A tap on empty space, then a press on the slot-0 icon that slides to 400,400 before
        // lifting. Neither counts as a pick, so the phase stays 31.
        AppHost.tap(avg, 400, 400);
        finger(avg, MotionEvent.ACTION_DOWN, 180, 70);
        finger(avg, MotionEvent.ACTION_MOVE, 400, 400);
        finger(avg, MotionEvent.ACTION_UP, 400, 400);
        AppHost.run(300);
        assertEquals(31, avg.getPhase());
    }

    @Test
    public void anyShownSlotOfTheAreaMapCanBePickedAfterASlotWithFlag0AndTheLastOneTurnsThePage() throws Exception
    {
        Avg avg = start();
        // Sets f20 and f22–f29 to 1 but leaves f21 at 0. That puts a flag-0 slot ahead of the
        // later slots, which must still be pickable.
        play(avg, "#set f20 1\n#set f22 1\n#set f23 1\n#set f24 1\n#set f25 1\n#set f26 1\n"
            + "#set f27 1\n#set f28 1\n#set f29 1\n#map0\nAfter.\n*\n");
        shows(avg, 31);
        AppHost.tap(avg, 336, 16); // slot 6: the page switch
        shows(avg, 31);
        AppHost.tap(avg, 520, 126); // page 1, slot 2
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // After the page switch, page 1 slot 2 stores 9 in f19.
        assertEquals(9, avg.localdata.flags.getLocalFlag(19));
    }

    @Test
    public void theGeneralMapOffersItsEnabledItemsWithTheirMessagesAndAPickGoesToFlag0() throws Exception
    {
        Avg avg = start();
        // Items 0 and 1 are disabled, then item 1 is enabled again. The window is placed at
        // 100,300 in colour 0xffff0000.
        play(avg, "#map clean\n#map bg room\n#map set 0 thum_cg00 100 100 1 Zero\n#map set 1 thum_cg01 300 100 1 One\n"
            + "#map set 2 thum_cg00 500 100 0 Two\n#map disabled 0\n#map disabled 1\n#map enabled 1\n"
            + "#map window 100 300 0xffff0000\n#map start\nAfter.\n*\n");
        shows(avg, 33);
        AppHost.tap(avg, 110, 110); // disabled
        AppHost.tap(avg, 510, 110); // not set: its expression is false
        assertEquals(33, avg.getPhase());
        finger(avg, MotionEvent.ACTION_DOWN, 310, 110);
        boolean red = false;
        // Scans a 60x40 area at the window's position while the finger is still down. A red pixel
        // there shows the window appeared during the press.
        for (int x = 100; x < 160; x++)
            for (int y = 300; y < 340; y++)
                red |= (pixel(avg, x, y) & 0xffffff) == 0xff0000;
        assertTrue(red);
        finger(avg, MotionEvent.ACTION_UP, 310, 110);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // Lifting on item 1 stores 1 in f0.
        assertEquals(1, avg.localdata.flags.getLocalFlag(0));
    }

    @Test
    public void aFingerSlidOffAGeneralMapItemLeavesItUnchosen() throws Exception
    {
        Avg avg = start();
        play(avg, "#map clean\n#map bg room\n#map set 1 thum_cg01 300 100 1\n#map start\nAfter.\n*\n");
        shows(avg, 33);
        finger(avg, MotionEvent.ACTION_DOWN, 310, 110);
        // The finger slides well below the item before lifting, so the phase stays 33.
        finger(avg, MotionEvent.ACTION_MOVE, 310, 300);
        finger(avg, MotionEvent.ACTION_UP, 310, 300);
        AppHost.run(300);
        assertEquals(33, avg.getPhase());
    }
}
