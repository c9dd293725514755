/*
 * Checks in-script choices: `#select` and `#fselect` show option rows on the canvas, a finger down
 * focuses one, lifting chooses it, and play jumps to that option's label. It also covers choosing
 * on a scaled screen and memory mode, which offers only the options already chosen. Points are
 * canvas coordinates, which `AppHost` maps to the screen. Phase 30 is the phase while a choice
 * waits.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoiceTest
{
    /** A finger down (or up) at the canvas point. */
    private static void touch(Avg avg, int action, int x, int y)
    {
        // `onScreen` turns a canvas point into a screen point, and the 150 ms run lets the redraw
        // land before the pixel is read.
        AppHost.touch(avg, SystemClock.uptimeMillis(), action, AppHost.onScreen(avg, x, y));
        AppHost.run(150);
    }

    @Test
    public void selectAndFselectFocusOnTouchChooseOnReleaseAndJumpToTheLabel() throws Exception
    {
        Avg avg = start();
        play(avg, "#bg room\n#select a b\nLeft\nRight\n#label a\n#title\n#label b\n"
            + "#fselect 13 9 c0 c1 c2 c3\nZero\nOne\nTwo\nThree\n#label c3\nDone.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        // x 250, y 160 lies inside the second row, which starts at 142.
        int plain = pixel(avg, 250, 160); // rows at 82 and 142
        touch(avg, MotionEvent.ACTION_DOWN, 384, 154);
        // The finger is down but not up, so the choice is still waiting.
        assertEquals(30, avg.getPhase());
        assertNotEquals(plain, pixel(avg, 250, 160)); // focused
        touch(avg, MotionEvent.ACTION_UP, 384, 154);
        // Choosing Right, the second of two rows, leaves local flag 0 at 1.
        assertEquals(1, avg.localdata.flags.getLocalFlag(0));

        // options 0, 2 and 3 shown (rows at 82, 122, 162), 0 and 3 enabled
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        AppHost.run(100);
        int disabled = pixel(avg, 250, 140);
        // Option 2 sits in the row at 122, and its pixel is dim; option 0's pixel at y 100 is
        // bright blue.
        assertTrue(Color.blue(disabled) < 80 && Color.blue(pixel(avg, 250, 100)) > 100);
        // y 134 falls in the disabled row, so the tap is ignored and the phase stays 30.
        AppHost.tap(avg, 384, 134);
        AppHost.run(300);
        assertEquals(30, avg.getPhase());
        // y 174 falls in the third shown row, c3, which jumps to the "Done." message; local flag 0
        // then holds 2, that row's place among the shown rows.
        AppHost.tap(avg, 384, 174);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals("Done.", avg.localdata.script.getMessage());
        assertEquals(2, avg.localdata.flags.getLocalFlag(0));
    }

    @Test
    @Config(qualifiers = "w1536dp-h864dp-land-mdpi")
    public void onAScaledScreenATapNearTheLeftEndOfAnOptionChoosesIt() throws Exception
    {
        Avg avg = start();
        play(avg, "#select a b\nLeft\nRight\n#label a\nA.\n*\n#title\n#label b\nB.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        // A 1536 dp wide screen against the 768 wide canvas gives magnification 2.
        assertEquals(2.0f, avg.tScreenStatus.magnification, 0.01f);
        assertTrue(Color.blue(pixel(avg, 200, 100)) > 100); // drawn there: the options span x 184 to 584
        // x 200 is only 16 canvas pixels past the options' left end at 184, and y 94 is inside the
        // first row, so Left is chosen.
        AppHost.tap(avg, 200, 94);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals("A.", avg.localdata.script.getMessage());
    }

    @Test
    public void aChoiceIsRecordedAndMemoryModeOffersOnlyTheOptionsChosen() throws Exception
    {
        Avg avg = start();
        // Scene 1 of xml_memorylist is start.src from #label mem00
        String scene = "#setmemory 0\n#label mem00\n#select a b\nLeft\nRight\n#label a\nLeft.\n*\n#endmemory\n#title\n"
            + "#label b\nRight.\n*\n#endmemory\n#title\n";
        play(avg, scene);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        AppHost.tap(avg, 384, 154); // Right
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // The global select flag keeps the choice for memory mode, with Right recorded as 2.
        assertEquals(2, avg.globaldata.flags.getSelectFlag(0));
        listed(avg);
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        AppHost.run(500);

        button(avg, Left, Row6);
        // Left Row6 then Right Row3 opens memory mode.
        button(avg, Right, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 1000));
        AppHost.run(300);
        // Memory mode replays the scene from start.src, so the script pack is replaced with the
        // scene under that name.
        GameData.putPack(avg, "script", Collections.singletonMap("start.src", GameData.script(scene)));
        tapRow(avg, shown(avg, ListView.class), 0);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        // The replay runs in memory mode, so the choice shows only the options chosen before.
        assertTrue(avg.isMemorymodeFlag());
        AppHost.tap(avg, 384, 134); // the one row left (top 122)
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals("Right.", avg.localdata.script.getMessage());
    }
}
