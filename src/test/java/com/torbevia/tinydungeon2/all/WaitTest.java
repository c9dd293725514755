/*
 * Runs scripts through the engine under Robolectric, stepping time with AppHost.run and runUntil
 * and feeding taps and flings, then checks the phase, message, skip flag and save files. One test
 * covers #wait and #wait2 ending by time or by a single tap, #keywait holding for a tap, and
 * #vibration; the other covers #savepoint with autosave, #savetitle, #menu, #offskip and #staff.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A landscape 800x480 mdpi screen, where dp equal pixels, so every tap at (400, 200) lands inside
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaitTest
{
    @Test
    public void waitsEndByTimeOrTapAndVibrationVibrates() throws Exception
    {
        Avg avg = start();
        // Turned on before play; the last assert reads the 300 ms of #vibration back from
        // Robolectric's shadow Vibrator.
        avg.globaldata.environment.setVibrationMode(true);
        play(avg, "#wait2 300\n#keywait\n#wait 1000\n#keywait\n#wait2 60000\n#keywait\n#vibration 300\nAfter.\n*\n#title\n");
        // Phase 52 is expected while the opening #wait2 300 runs, and 54 once it ends into the
        // first #keywait.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 52, 3000));
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 54, 10000)); // 300 ms of the wall clock
        AppHost.run(1000);
        assertEquals(54, avg.getPhase());
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 51, 1000));
        AppHost.run(300);
        assertEquals(51, avg.getPhase()); // for 3 s
        AppHost.tap(avg, 400, 200); // a tap ends one wait: #wait, then #wait2
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 54, 1000));
        AppHost.run(300); // no double tap
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 52, 1000));
        AppHost.run(300);
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 54, 1000));
        AppHost.run(300);
        assertEquals(54, avg.getPhase());
        AppHost.tap(avg, 400, 200);
        // This tap ends the last #keywait, so #vibration 300 runs and the engine rests at "After."
        // in phase 59.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 2000));
        assertEquals("After.", avg.localdata.script.getMessage());
        assertEquals(300, shadowOf((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void savepointMenuOffskipSavetitleAndTheStaffRoll() throws Exception
    {
        Avg avg = start();
        File auto = new File(GameData.storage(), "save/data00.save");
        play(avg, "#autosave off\n#savepoint\n#autosave on\n#savetitle chapter\nA.\n*\n#savepoint\n#menu off\nB.\n*\n"
            + "#menu on\nC.\n*\nD.\n*\n#offskip\nE.\n*\n#staff\nF.\n*\n#title\n");
        // The first #savepoint runs under #autosave off, so reaching A. must leave no autosave
        // file.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertFalse(auto.exists());
        next(avg);
        assertTrue(AppHost.runUntil(() -> "B.".equals(avg.localdata.script.getMessage()), 3000));
        // The second #savepoint, with autosave back on, writes data00.save; its second stored
        // string holds the #savetitle text.
        assertEquals("chapter", avg.tstorage.loadLocalDataStrings(avg.localdata, "save/data00.save")[1]);
        AppHost.fling(avg, 300, 0); // with the menu off, no skip
        assertFalse(avg.getSkipFlag());
        next(avg);
        assertTrue(AppHost.runUntil(() -> "C.".equals(avg.localdata.script.getMessage()), 3000));
        AppHost.fling(avg, 300, 0);
        // With the menu back on, the fling skips past C. and D., and the skip is expected to end
        // at E., after #offskip.
        assertTrue(AppHost.runUntil(() -> "E.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        AppHost.run(500);
        assertEquals(59, avg.getPhase());
        assertFalse(avg.getSkipFlag());
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 64, 3000));
        AppHost.run(16000); // the roll of raw staff scrolls up, then waits for a tap
        assertEquals(64, avg.getPhase());
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> "F.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
    }
}
