/*
 * Checks the script's flag commands and expression evaluation by playing a script up to a "Done."
 * message and reading local flags 0 to 9. Other flag kinds are read from global, title-menu and
 * extended local storage. The cases cover arithmetic and bit commands, jumps and blocks from
 * `#if`, operator priority, values read from the game state, and growing a global save that has
 * smaller flag counts.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlagTest
{
    /** Plays the script up to its first message and returns the local flags there. */
    private static int[] flags(Avg avg, String script) throws Exception
    {
        play(avg, script + "Done.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // Only local flags 0 to 9 are read; the scripts use no others.
        int[] f = new int[10];
        for (int i = 0; i < f.length; i++)
            f[i] = avg.localdata.flags.getLocalFlag(i);
        return f;
    }

    @Test
    public void flagCommandsAndIfJumpsAndBlocks() throws Exception
    {
        Avg avg = start();
        int[] f = flags(avg, "#set f1 7\n#add f1 5\n#sub f1 2\n#mul f1 3\n#set s3 f1\n#and s3 28\n#or s3 3\n#xor s3 1\n"
            + "#set t2 1\n#set w4 s3\n#rnd f5 6\n#dmg f6 10\n#if f1==30&&t2 yes\n#set f7 1\n#label yes\n"
            + "#if w4==s3\n#set f8 1\n#else\n#set f8 2\n#endif\n#set f9 47\n#div f9 5\n");
        // f1 is 7 + 5 = 12, less 2 is 10, times 3 is 30.
        assertEquals(30, f[1]);
        // s3 starts at 30; 30 & 28 = 28, then | 3 = 31, then ^ 1 = 30.
        assertEquals(30, avg.globaldata.flags.getGlobalFlag(3));
        assertTrue(avg.globaldata.flags.getTitleMenuFlag(2));
        // A w flag is stored past the local flags, at localFlagSize + 4.
        assertEquals(30, avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + 4));
        assertTrue(f[5] >= 0 && f[5] < 6);
        // `#dmg f6 10` must land between 10 and 109.
        assertTrue(f[6] >= 10 && f[6] < 110);
        // The true `#if` jumps to the label yes, so the `#set f7 1` before it never runs.
        assertEquals(0, f[7]);
        assertEquals(1, f[8]);
        // 47 / 5 truncates to 9.
        assertEquals(9, f[9]);
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
    }

    @Test
    public void expressionsKeepPriorityBracketsAndBothOperandsOfLogic() throws Exception
    {
        Avg avg = start();
        StringBuilder ifs = new StringBuilder();
        String[] tests = {"5-1==5", "0||1&&0", "2*(3+4)==14", "(f9+1)", "1==(0||1)"};
        for (int i = 0; i < tests.length; i++)
            ifs.append("#if " + tests[i] + "\n#set f" + (i + 2) + " 1\n#endif\n");
        int[] f = flags(avg, ifs + "#cg 1 ev01a 2*(3+4)+(0||1&&0) (1+5-1==5)\n#cg 2 ev01a 1==(0||1) 0\n");
        // && binds tighter than ||, so "0||1&&0" is 0; "(f9+1)" is 1 because f9 is 0; so f2 to f6
        // read 0, 0, 1, 1, 1.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1}, Arrays.copyOfRange(f, 2, 7));
        // #cg places its layer by the other evaluator, getExpression.
        assertEquals(14, avg.localdata.image[2].getX());
        assertEquals(1, avg.localdata.image[2].getY());
        assertEquals(1, avg.localdata.image[3].getX());
    }

    @Test
    public void valuesReadTheGameState() throws Exception
    {
        Avg avg = start();
        avg.globaldata.environment.setDownloadedFiles(7);
        // The value d reads the downloaded-file count, 7.
        int[] f = flags(avg, "#set f1 d\n");
        assertEquals(7, f[1]);
    }

    @Test
    public void aGlobalSaveOfSmallerFlagCountsLoadsGrownToTheSettings() throws Exception
    {
        Avg avg = start();
        avg.globaldata.flags.setGlobalFlag(3, 4);
        // Shrinks the counts so the save is written with the smaller sizes.
        avg.globaldata.flags.resize(10, 10, 10, 10, 10, 11); // an older version's counts
        avg.tstorage.saveGlobalData();
        avg.tstorage.loadGlobalData(); // as Avg's start reads it
        int[] f = flags(avg, "#set s999 5\n#set f1 s999\n#set f2 s3\n");
        // s999 exists only once the loaded flags have grown back to the settings' counts, and
        // global flag 3 keeps its 4 through the round trip.
        assertEquals(5, f[1]);
        assertEquals(4, f[2]);
    }

    @Test
    public void aFalseIfBlockRunsItsElseBlockAndBlocksSkipOneLineIfs() throws Exception
    {
        Avg avg = start();
        // f9 is 0, so the whole block is skipped, including its one-line `#if`, whose jump is not
        // taken; the else block then sets f1 to 2.
        int[] f = flags(avg, "#if f9\n#if 1 somewhere\n#set f1 1\n#else\n#set f1 2\n#endif\n"
            + "#if 1\n#set f2 6\n#else\n#if 1 somewhere\n#set f3 1\n#endif\n");
        assertEquals(2, f[1]);
        assertEquals(6, f[2]);
        // The outer `#if 1` is true, so its else block, with the line that sets f3, is skipped and
        // f3 stays 0.
        assertEquals(0, f[3]);
    }
}
