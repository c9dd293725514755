/*
 * Drives scripted scenes through the message window of the game hosted under Robolectric, then
 * checks both screen pixels and script state. Each test starts the game at its title with
 * Stage.start and swaps in its own scenario with play. It then steps the scenario with taps,
 * flings and Stage.next, waiting on the game's phase: 58 while a message is typing, 59 once it
 * waits for a tap, 6 at the title. Pixel checks use canvas coordinates, which pixel and count map
 * to screen pixels through the game's TScreenStatus.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fixed screen qualifiers keep the canvas offset and magnification the same on every run.
 * Native graphics mode makes the bitmaps hold really drawn pixels, which the colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest
{
    /**
     * Accepts a pixel whose red, green and blue are all above 200, so glyph edges that are
     * antialiased but close to white still count.
     */
    private static final IntPredicate White = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
    /**
     * The face checks compare against this colour with assertEquals, so any blending or offset at
     * the sampled points fails them.
     */
    private static final int Face = 0xff2060c0; // char0

    /** How many pixels of the canvas box x0..x1, y0..y1 (ends excluded) the test holds. */
    private static int count(Avg avg, int x0, int y0, int x1, int y1, IntPredicate test)
    {
        // The whole screen is read once; the loops then turn each canvas bound into a screen bound
        // as left or top plus the coordinate times magnification.
        Bitmap screen = AppHost.screen(avg);
        TScreenStatus s = avg.tScreenStatus;
        int n = 0;
        // Start bounds are truncated to int while end bounds stay fractional. With a hypothetical
        // top of 15 and magnification 1.5, rows 324 to 350 cover screen rows 501 through 539.
        for (int y = (int) (s.top + y0 * s.magnification); y < s.top + y1 * s.magnification; y++)
            for (int x = (int) (s.left + x0 * s.magnification); x < s.left + x1 * s.magnification; x++)
                if (test.test(screen.getPixel(x, y)))
                    n++;
        return n;
    }

    @Test
    public void windowAndNovelMessagesTypeFinishOnATapAdvanceHideAndGoOnByThemselvesInAuto() throws Exception
    {
        Avg avg = start();
        play(avg, "#bg room\n#face char0\n【Guide】\nHello there, traveller.\n*\n#mes clear\n#fontsize 32\nBig.\n*\n"
            + "#fontsize default\n#mesmode novel\nNovel one.\n*\nNovel two.\n*\n#title\n");
        // Phase 58 is reached while the first message is still being typed.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 58, 3000));
        // 150 ms is not enough for the text to type out, so the tap below lands mid-typing.
        AppHost.run(150);
        assertEquals(58, avg.getPhase()); // still typing
        // A tap while typing completes the text at once instead of advancing the script.
        AppHost.tap(avg, 400, 200);
        AppHost.run(60);
        assertEquals(59, avg.getPhase()); // the tap finished it
        // Sampled near the window's lower right, where a red-dominant pixel shows that the
        // key-wait mark is drawn.
        int keyWait = pixel(avg, 720, 408);
        assertTrue(Color.red(keyWait) > 80 && Color.blue(keyWait) < 60);
        assertEquals(Face, pixel(avg, 30, 170));
        assertTrue(Color.green(pixel(avg, 44, 256)) < 80); // the name plate
        // The first text line spans canvas rows 324 to 350 from x 60; more than 50 near-white
        // pixels there show the typed text.
        assertTrue(count(avg, 60, 324, 340, 350, White) > 50);

        // Kept to prove that the fling changes this point and that the later tap restores exactly
        // the same colour.
        int window = pixel(avg, 600, 360);
        AppHost.fling(avg, 0, -200); // hides the window
        // Hiding must set both the game's mes-off flag and the window's own visibility.
        assertTrue(avg.isMesOffFlag() && !avg.tMessage.meswin.getVisible());
        assertNotEquals(window, pixel(avg, 600, 360));
        AppHost.tap(avg, 400, 200); // brings it back, nothing more
        AppHost.run(200);
        assertEquals(window, pixel(avg, 600, 360));
        // The tap that restores the window is used up there: the phase is still 59 and the message
        // below is unchanged, so the script did not advance.
        assertEquals(59, avg.getPhase());
        // The stored message joins the speaker line and the text with a newline and has no
        // trailing newline in window mode.
        assertEquals("【Guide】\nHello there, traveller.", avg.localdata.script.getMessage());

        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals("Big.", avg.localdata.script.getMessage());
        // The size set by #fontsize stays in the script state while Big. is shown.
        assertEquals(32, avg.localdata.script.getFontSize());
        AppHost.fling(avg, -200, 0); // auto
        assertTrue(avg.getAutoFlag());
        // In novel mode each message is appended with its own newline. Seeing both lines proves
        // that auto advanced through Big. and Novel one. with no tap, and the 30 s limit leaves
        // room for auto's waits.
        assertTrue(AppHost.runUntil(() -> "Novel one.\nNovel two.\n".equals(avg.localdata.script.getMessage()), 30000));
        // Mode 1 follows #mesmode novel.
        assertEquals(1, avg.tMessage.meswin.getMode());
        assertTrue(Color.red(pixel(avg, 600, 200)) < 50); // novel mode darkens the whole screen
        // Auto goes on past Novel two. to #title, whose phase is 6.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 30000));
    }

    @Test
    public void mesOffHidesTheNovelWindowWithEffectsOffAndTheNextTextShowsItAgain() throws Exception
    {
        Avg avg = start();
        play(avg, "#bg room\n#mesmode novel\nOne.\n*\n#mes off\nTwo.\n*\n#mes off\n#keywait\n#mes on\nThree.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // The novel window's colour at this point is the reference for the window being shown.
        int window = pixel(avg, 600, 200);
        next(avg); // the window fades out, then Two shows it again
        // endsWith is used because novel mode may keep earlier text in front of Two.
        assertTrue(AppHost.runUntil(() -> avg.localdata.script.getMessage().endsWith("Two.\n") && avg.getPhase() == 59, 3000));
        assertEquals(window, pixel(avg, 600, 200));
        // Effects are turned off before the second #mes off, which is followed by #keywait.
        avg.globaldata.environment.setEffectMode(false);
        next(avg);
        // The script holds at #keywait in phase 54, and the window must already be hidden there.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 54, 3000));
        assertFalse(avg.tMessage.meswin.getVisible());
        // The tap ends the key wait; #mes on and Three. then bring the window back to the same
        // colour.
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals(window, pixel(avg, 600, 200));
    }

    @Test
    public void escapesBreakTheLineColourWaitAndDrawGlyphsWithoutShowingTheBackslash() throws Exception
    {
        Avg avg = start();
        // Each doubled backslash in the literal is one backslash in the script, which reads
        // A\nB\c0xffff0000C\001 and then \w9ABCD.
        play(avg, "#bg room\nA\\nB\\c0xffff0000C\\001\n*\n\\w9ABCD\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // line 1 at y 324, line 2 at 350; half-width letters 12 wide from x 60
        assertEquals(0, count(avg, 76, 324, 100, 350, White)); // no backslash after A
        assertTrue(count(avg, 60, 350, 72, 376, White) > 10); // B
        // The colour escape makes C red, which shows as high red and low green.
        assertTrue(count(avg, 72, 350, 84, 376, c -> Color.red(c) > 200 && Color.green(c) < 80) > 10); // red C
        assertTrue(count(avg, 84, 350, 108, 376, White) > 10); // exch001
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 58, 3000));
        // runUntil must fail here, because after 600 ms the message is still typing.
        assertFalse(AppHost.runUntil(() -> avg.getPhase() == 59, 600)); // every letter waits 10 ticks
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertTrue(count(avg, 96, 324, 108, 350, White) > 10); // ABCD typed to its D
    }

    @Test
    public void theFaceStaysInPlaceThroughAShakeAndTheNamePlateHoldsTheWholeName() throws Exception
    {
        Avg avg = start();
        // #mesmode window 1 after #mesmode novel returns to window mode with frame set 1, whose
        // name plate the count below checks.
        play(avg, "#bg room\n#mesmode novel\n#mesmode window 1\n#face char0\n【Guide】\nHello.\n*\n#wipe shakeh\nAgain.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertTrue(count(avg, 52, 268, 112, 284, White) > 20); // the name's lower half (meswinnamec1 is 4x40)
        // The tap moves on to #wipe shakeh, and the wait lasts until the canvas reports a wipe in
        // progress.
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.tcanvas.isWipe(), 1000));
        avg.tMessage.meswin.faceimage = null; // as after the window was hidden: reloaded during the shake
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // Both sampled face points must show the exact face colour after the shake, so the
        // reloaded face is drawn at its usual place.
        assertEquals(Face, pixel(avg, 26, 166));
        assertEquals(Face, pixel(avg, 85, 209));
    }

    @Test
    public void mesmodeWindowNSwitchesTheFrameSetInWindowMode() throws Exception
    {
        Avg avg = start();
        play(avg, "#bg room\nFrame zero.\n*\n#mesmode window 1\nFrame one.\n*\n#mesmode window\nZero again.\n*\n"
            + "#mesmode novel\n#mesmode window 1\n#mesmode window\nZero once more.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // The window colour at 600, 360 under frame set 0 is the reference.
        int zero = pixel(avg, 600, 360);
        next(avg);
        assertTrue(AppHost.runUntil(() -> "Frame one.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        // Frame set 1 draws a different colour at the same point.
        assertNotEquals(zero, pixel(avg, 600, 360));
        next(avg);
        assertTrue(AppHost.runUntil(() -> "Zero again.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        // Plain #mesmode window goes back to set 0.
        assertEquals(zero, pixel(avg, 600, 360));
        next(avg);
        assertTrue(AppHost.runUntil(() -> "Zero once more.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        // Even with novel mode and set 1 in between, plain #mesmode window lands on set 0.
        assertEquals(zero, pixel(avg, 600, 360));
    }

    @Test
    public void skipStopsAtUnreadTextUnlessSetToSkipAllAndALongStarLineIsCounted() throws Exception
    {
        Avg avg = start();
        // The line *---------- end of one, a star with trailing text, still ends One. as its own
        // message; the exact checks for One. and Two. below depend on that.
        play(avg, "#kidoku 0\n#label top\nOne.\n*---------- end of one\nTwo.\n*\n#select top more\nAgain\nOn\n"
            + "#label more\nThree.\n*\nFour.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // Flinging right turns skip on while One. is shown.
        AppHost.fling(avg, 200, 0); // skip
        assertTrue(AppHost.runUntil(() -> "Two.".equals(avg.localdata.script.getMessage()), 3000));
        AppHost.run(300);
        // Skip stops at Two., which has not been read, and its flag goes off.
        assertFalse(avg.getSkipFlag()); // Two is unread
        assertEquals(59, avg.getPhase());
        next(avg);
        // Phase 30 is the #select choice.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        // Canvas point 384, 94 is on the first choice, Again, which jumps back to label top.
        AppHost.tap(avg, 384, 94); // Again
        assertTrue(AppHost.runUntil(() -> "One.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        AppHost.fling(avg, 200, 0);
        // On this pass One. and Two. have both been read, so skip runs through them to the choice
        // without stopping.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000)); // both read: skipped to the choice

        // With skip mode on, skip also passes text that has not been read.
        avg.globaldata.environment.setSkipMode(true); // skip all
        AppHost.tap(avg, 384, 154); // On
        assertTrue(AppHost.runUntil(() -> "Three.".equals(avg.localdata.script.getMessage()) && avg.getPhase() == 59, 3000));
        AppHost.fling(avg, 200, 0);
        // Three. and Four. have not been read, yet skip still reaches the title.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 5000));
    }
}
