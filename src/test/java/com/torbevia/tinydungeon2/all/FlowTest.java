/*
 * Drives the script interpreter through its flow commands on a running Avg. Each test loads
 * scripts into the script pack with GameData, starts play, and then advances one message at a time
 * with next. After each step it checks which script is current and which local flags were set. The
 * at helper reads the status name only once phase 59 is reached, so every script check happens at
 * a message that is waiting for a tap.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest
{
    /**
     * Polls the game loop for up to 3000 ms and fails the test if phase 59 never comes.
     */
    private static String at(Avg avg)
    {
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        return avg.localdata.script.getStatus().getName();
    }

    @Test
    public void callReturnsBelowItsLineAndGotoNextAndNext2MoveOnUntilTitle() throws Exception
    {
        Avg avg = start();
        Map<String, byte[]> scripts = new HashMap<String, byte[]>();
        // "#call other:sub" runs other's sub label, which adds 1 to f1, and "#return" resumes at
        // "#goto past". That skips "#set f3 1", so the expected values are f1 1 and f3 0.
        scripts.put("start.src", GameData.script("#call other:sub\n#goto past\n#set f3 1\n#label past\nStart.\n*\n#next other\n"));
        scripts.put("other.src", GameData.script("#goto main\n#label sub\n#add f1 1\n#return\n#label main\nOther.\n*\n#next2 last\n"));
        scripts.put("last.src", GameData.script("Last.\n*\n#title\n#set f3 1\n"));
        GameData.putPack(avg, "script", scripts);
        button(avg, Left, Row1);

        assertEquals("start", at(avg));
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertEquals(0, avg.localdata.flags.getLocalFlag(3));
        next(avg);
        assertEquals("other", at(avg));
        // f1 is still 1 because entering other through #next starts at its "#goto main", which
        // jumps past sub.
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        next(avg);
        assertEquals("last", at(avg));
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        // The "#set f3 1" that follows "#title" in last.src never took effect, so f3 is still 0.
        assertEquals(0, avg.localdata.flags.getLocalFlag(3));
    }

    @Test
    public void aMissingScriptAsksAndGoesBackToTheTitle() throws Exception
    {
        Avg avg = start();
        // The #goto names something no loaded script defines. The test expects phase 70 with a
        // dialog whose positive button leads on to phase 6.
        play(avg, "Start.\n*\n#goto nosuch\n");
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 70, 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
    }
}
