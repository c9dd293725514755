/*
 * Exercises the activity's options menu in each state of the game: during play, at the title, on
 * the general map and during a memory replay. Tests reach items by their titles through Stage's
 * menu and choose. They answer the dialogs those items raise with click, which presses a button on
 * the most recent AlertDialog and runs the loop for 100 ms. That lets the handler act, and any
 * follow-up dialog appear, before the next click. offered requires an item to be both visible and
 * enabled, because some items stay visible while disabled.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest
{
    private static void click(int button)
    {
        // Always acts on the latest dialog, so a chain of confirmations is answered in the order
        // the dialogs appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.run(100);
    }

    private static boolean offered(MenuItem item)
    {
        return item.isVisible() && item.isEnabled();
    }

    @Test
    public void inTheGameItSavesLoadsConfiguresSharesInformsAndReturnsToTheTitle() throws Exception
    {
        Avg avg = start();
        button(avg, Left, Row1);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // These are the two items the title tests use, and neither is visible during play.
        assertFalse(menu(avg, "删除数据").isVisible() || menu(avg, "版本检查").isVisible());

        choose(avg, menu(avg, "保存"));
        assertTrue(AppHost.runUntil(() -> avg.tSaveLoad.getVisible(), 1000));
        // Key 4 is Android's KEYCODE_BACK. It closes the save screen, and play returns to phase 59
        // before the next item is chosen, so the screens never overlap.
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 1000));
        choose(avg, menu(avg, "读取"));
        assertTrue(AppHost.runUntil(() -> avg.tSaveLoad.getVisible(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 1000));
        choose(avg, menu(avg, "运行设置"));
        assertTrue(AppHost.runUntil(() -> avg.tconfig.getVisible(), 1000));
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tconfig.getVisible(), 1000));

        choose(avg, menu(avg, "游戏分享"));
        // ShareDialog holds its dialog in a static field, so the test reaches it there. It is
        // dismissed by hand because only the toast after the button press is checked.
        assertTrue(ShareDialog.sharedialog.isShowing());
        ShareDialog.sharedialog.findViewById(R.id.btn_qzone).performClick();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        ShareDialog.sharedialog.dismiss();
        choose(avg, menu(avg, "版本信息"));
        assertEquals("TinyDungeon2 Ver. 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);

        choose(avg, menu(avg, "返回标题"));
        assertEquals("返回标题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        // Back at phase 6, the in-play items are hidden again.
        assertFalse(menu(avg, "保存").isVisible() || menu(avg, "返回标题").isVisible());
    }

    @Test
    public void atTheTitleItDeletesTheGameDataThenEnds() throws Exception
    {
        Avg avg = start();
        assertTrue(offered(menu(avg, "版本检查")));
        choose(avg, menu(avg, "删除数据"));
        // The first dialog's positive button picks the game data. The negative button on the
        // second dialog then cancels, leaving the game at phase 6 with nothing deleted.
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_NEGATIVE); // not yet
        assertEquals(6, avg.getPhase());
        choose(avg, menu(avg, "删除数据"));
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        // With both confirmations given, the script pack file is gone but save/global.save
        // remains. One more positive click then finishes the activity.
        assertFalse(new File(GameData.storage(), "script.mkp").exists());
        assertTrue(new File(GameData.storage(), "save/global.save").exists());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void atTheTitleItDeletesTheSavesThenEnds() throws Exception
    {
        Avg avg = start();
        choose(avg, menu(avg, "删除数据"));
        // The neutral button on the first dialog picks the saves instead: the save folder is
        // removed while script.mkp stays.
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(GameData.storage(), "save").exists());
        assertTrue(new File(GameData.storage(), "script.mkp").exists());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void saveIsOffOnTheMap() throws Exception
    {
        Avg avg = start();
        // "#map start" leads to phase 33. There the save item stays visible but disabled, while
        // the load item is still offered.
        play(avg, "#map clean\n#map bg room\n#map set 0 thum_cg00 100 100 1\n#map start\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 33, 3000));
        MenuItem save = menu(avg, "保存");
        assertTrue(save.isVisible());
        assertFalse(save.isEnabled());
        assertTrue(offered(menu(avg, "读取")));
    }

    @Test
    public void inMemoryModeSaveAndLoadAreOffAndTheTitleItemLeadsBackToTheScenes() throws Exception
    {
        Avg avg = start();
        button(avg, Left, Row6);
        // Same sequence MemoryModeTest uses: play the start1 scene, return to phase 6, open the
        // memory list, and replay its row 1.
        button(avg, Right, Row4); // start1: #setmemory 1
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6, 3000));
        AppHost.run(500);
        button(avg, Right, Row3);
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 1000));
        AppHost.run(300);
        tapRow(avg, shown(avg, android.widget.ListView.class), 1);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));

        // During the replay neither save nor load is enabled. The title item asks through a
        // dialog, and its positive button returns to the memory list rather than to play.
        assertFalse(menu(avg, "保存").isEnabled() || menu(avg, "读取").isEnabled());
        choose(avg, menu(avg, "回想"));
        assertEquals("回想", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> avg.tmemorymode.getVisibility(), 3000));
    }
}
