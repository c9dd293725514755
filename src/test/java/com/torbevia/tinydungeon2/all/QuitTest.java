/*
 * Checks how the game ends and how the floating shop button and the shop activity behave. Stage
 * starts the game and plays scripts, and the shop button is found among the window manager's root
 * views.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.torbevia.taobaoad.Taobao_HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest
{
    @Test
    public void backWithNothingOpenAsksAndEndsTheGame() throws Exception
    {
        Avg avg = start();
        // Left, Row1 starts a new game on the listed scenario, so back is pressed during play and
        // not at the title.
        button(avg, Left, Row1);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // Key code 4 is Android's BACK key, which brings up the quit question instead of leaving
        // at once.
        AppHost.key(avg, 4);
        assertEquals("是否结束该游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button keeps the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        assertFalse(avg.isFinishing());
        AppHost.key(avg, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void theScriptsStoreDialogOpensTheShopAndTakesTheShopButtonAway() throws Exception
    {
        Avg avg = start();
        play(avg, "#storedialog\nAfter the shop.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // #storedialog starts the shop activity, and the script then goes on to After. the shop.
        assertEquals(Taobao_HomePage.class.getName(), shadowOf(avg).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shopButtonShown());
    }

    @Test
    public void theShopButtonGoesWithTheGame() throws Exception
    {
        // Without Stage.start, HTTP is pointed at a closed port here, so the game's requests find
        // no server.
        AppHost.pointHttpAt(AppHost.closedPort());
        ActivityController<Avg> game = AppHost.startAvg();
        assertTrue(shopButtonShown());
        // Pausing, stopping and destroying the activity must remove the shop button window.
        game.pause().stop().destroy();
        AppHost.run(100);
        assertFalse(shopButtonShown());
    }
}
