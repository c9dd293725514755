/*
 * Drives the title screen's two button pages by tapping Stage's button corners. It checks which
 * buttons are drawn, where each leads, and how the BACK key (code 4) closes screens and pages. A
 * button is detected by an exact pixel colour 4 pixels inside its corner. An opened screen is
 * detected by its visibility flag, a shown GridView, a started activity or the activity finishing.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.torbevia.taobaoad.Taobao_HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest
{
    /**
     * These are exact title colours for the backdrop, a drawn button and the trial logo, and every
     * page check compares points against them.
     */
    static final int Background = 0xff203040, ButtonColor = 0xff1f3f8f, TrialColor = 0xffa02020;

    @Test
    public void pageZeroShowsItsButtonsTheTrialLogoAndMusicAndEachEntryAnswers() throws Exception
    {
        Avg avg = start();
        assertEquals(Background, pixel(avg, 400, 420));
        // The trial logo is drawn at the settings' tryalLogoX, tryalLogoY while the game is not
        // bought.
        assertEquals(TrialColor, pixel(avg, avg.settings.tryalLogoX + 4, avg.settings.tryalLogoY + 4));
        assertEquals(ButtonColor, pixel(avg, Left + 4, Row1 + 4));
        assertEquals(Background, pixel(avg, Right + 4, Row1 + 4));
        assertEquals("bgm/bgm01.snd", avg.tmediaplayer.getFilenamePlayingBGM());

        button(avg, Right, Row1); // page 1's CG entry is not on this page
        assertNull(shown(avg, GridView.class));
        avg.authentication.bought = true; // from the next drawing on: no trial logo
        button(avg, Left, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tconfig.getVisible(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tconfig.getVisible(), 1000));
        // Closing the config screen redrew the title, now without the trial logo.
        assertEquals(Background, pixel(avg, avg.settings.tryalLogoX + 4, avg.settings.tryalLogoY + 4));
        button(avg, Left, Row2);
        assertTrue(AppHost.runUntil(() -> avg.tSaveLoad.getVisible(), 1000));
        AppHost.key(avg, 4);
        // Back from the save and load screen returns to the title, phase 6.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 1000));

        assertTrue(shopButtonShown());
        // Left, Row4 opens the shop activity and takes the shop button window away.
        button(avg, Left, Row4);
        assertEquals(Taobao_HomePage.class.getName(), shadowOf(avg).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shopButtonShown());
        // Left, Row5 ends the activity.
        button(avg, Left, Row5);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void extraPageShowsItsButtonsEachEntryAnswersAndBackLeavesPageByPage() throws Exception
    {
        Avg avg = start();
        // Left, Row6 switches to page 1, which draws its buttons in the right column only.
        button(avg, Left, Row6);
        assertEquals(ButtonColor, pixel(avg, Right + 4, Row1 + 4));
        assertEquals(Background, pixel(avg, Left + 4, Row1 + 4));
        // Back on page 1 returns to page 0 instead of quitting.
        AppHost.key(avg, 4);
        assertEquals(ButtonColor, pixel(avg, Left + 4, Row1 + 4));
        assertEquals(Background, pixel(avg, Right + 4, Row1 + 4));
        assertFalse(avg.isFinishing());

        button(avg, Left, Row6);
        button(avg, Left, Row1); // Start is not on this page
        assertEquals(6, avg.getPhase());
        button(avg, Right, Row1);
        // Right, Row1 on page 1 opens the CG grid.
        assertTrue(AppHost.runUntil(() -> shown(avg, GridView.class) != null, 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> shown(avg, GridView.class) == null, 1000));
        button(avg, Right, Row2);
        // Right, Row2 and Right, Row3 open the BGM and memory screens, and back closes each of
        // them again.
        assertTrue(AppHost.runUntil(() -> avg.tbgmmode.getVisibility(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tbgmmode.getVisibility(), 1000));
        button(avg, Right, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tmemorymode.getVisibility(), 1000));

        // Right, Row5 leads back to page 0, where Left, Row3 opens config.
        button(avg, Right, Row5);
        button(avg, Left, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tconfig.getVisible(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tconfig.getVisible(), 1000));
        // With config closed and page 0 showing, back quits.
        AppHost.key(avg, 4);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void start1AndStartBeginTheirScripts() throws Exception
    {
        Avg avg = start();
        button(avg, Left, Row6);
        button(avg, Right, Row4);
        // Right, Row4 on page 1 runs start1, and getStatus names the running script.
        assertTrue(AppHost.runUntil(() -> "The second placeholder scene.".equals(avg.localdata.script.getMessage()), 2000));
        assertEquals("start1", avg.localdata.script.getStatus().getName());

        next(avg); // #title: back on the page start1 left
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 2000));
        AppHost.run(500);
        // Right, Row5 then Left, Row1 goes to page 0 and starts the start script.
        button(avg, Right, Row5);
        button(avg, Left, Row1);
        assertTrue(AppHost.runUntil(() -> "【Guide】\nThis is the placeholder scenario.".equals(avg.localdata.script.getMessage()), 2000));
        assertEquals("start", avg.localdata.script.getStatus().getName());
    }
}
