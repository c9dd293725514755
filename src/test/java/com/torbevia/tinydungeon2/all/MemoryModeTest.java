/*
 * Checks that a row of the memory list unlocks once its scene has been played, and that replaying
 * the row runs in memory mode and returns to the list. memories opens the list from the title and
 * returns the ListView that is shown. caption reads the second child of a row's view as its
 * TextView.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryModeTest
{
    private static ListView memories(Avg avg)
    {
        button(avg, Right, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 1000));
        AppHost.run(300);
        return shown(avg, ListView.class);
    }

    private static String caption(ListView list, int row)
    {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void aSeenSceneUnlocksItsRowAndReplaysInMemoryModeBackToTheList() throws Exception
    {
        Avg avg = start();
        button(avg, Left, Row6);
        ListView list = memories(avg);
        // Before any scene has been seen, both rows are disabled and row 1 shows a full-width
        // question mark instead of its caption.
        assertEquals(2, list.getCount());
        assertFalse(list.getAdapter().isEnabled(0) || list.getAdapter().isEnabled(1));
        assertEquals("\uff1f", caption(list, 1));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tmemorymode.getVisibility(), 1000));

        button(avg, Right, Row4); // start1: #setmemory 1
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        AppHost.run(500);
        list = memories(avg);
        // Playing start1 unlocks only row 1; row 0 stays disabled.
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
        assertEquals("Scene 2", caption(list, 1));

        tapRow(avg, list, 1);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // The replay runs with the memory mode flag on and shows the scene's own message.
        assertTrue(avg.isMemorymodeFlag());
        assertEquals("The second placeholder scene.", avg.localdata.script.getMessage());
        next(avg); // #endmemory
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 3000));
        // After #endmemory, the game is back at phase 6 with the list open and the flag cleared.
        assertEquals(6, avg.getPhase());
        assertFalse(avg.isMemorymodeFlag());

        // Closed, the list leaves the title's second page: BACK there goes to the first page.
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tmemorymode.getVisibility(), 1000));
        AppHost.key(avg, 4);
        AppHost.run(300);
        // Still not finishing after two BACK presses shows that the second press was used to
        // change the title page rather than to end the activity.
        assertFalse(avg.isFinishing());
    }
}
