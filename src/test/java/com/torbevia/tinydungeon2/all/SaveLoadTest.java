/*
 * Saves, overwrites, deletes and loads game slots through the save and load list screens. Each
 * step is checked through the row's label, message and thumbnail, the save files in storage, and
 * the scene and music that are restored. The helpers find a row by scrolling the ListView and
 * indexing its children from the first visible position. They read fixed child positions in the
 * row layout and answer dialogs with the positive button.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest
{
    /**
     * The first message has the red ev01a behind it with bgm 2, and the second has the blue ev02a
     * with bgm 1, so a loaded slot can be told apart by its colour and track.
     */
    static final String Scenario = "#bg ev01a\n#wipe flash\n#bgm 2\n【Guide】\nFirst line.\n*\n#bg ev02a\n#wipe flash\n#bgm 1\nSecond line.\n*\n#title\n";

    private static View slot(ListView list, int slot)
    {
        // setSelection scrolls the row into view, and the 60 ms run lets the list lay it out
        // before its child is read.
        list.setSelection(slot);
        AppHost.run(60);
        // Only visible rows are children, so the index is relative: with the first visible
        // position at 1, slot 2 is child 1.
        return list.getChildAt(slot - list.getFirstVisiblePosition());
    }

    /** The slot's label (name and date) and its last message. */
    private static String[] row(ListView list, int slot)
    {
        ViewGroup row = (ViewGroup) slot(list, slot);
        // The row's second child holds the thumbnail first and a text group second; that group's
        // second TextView carries the last message.
        ViewGroup text = (ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(1);
        return new String[] {((TextView) row.getChildAt(0)).getText().toString(), ((TextView) text.getChildAt(1)).getText().toString()};
    }

    private static int thumbnail(ListView list, int slot)
    {
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) slot(list, slot)).getChildAt(1)).getChildAt(0);
        android.graphics.Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre column, 4 pixels down, shows the background colour saved in the thumbnail.
        return bitmap.getPixel(bitmap.getWidth() / 2, 4);
    }

    private static void confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    private static ListView open(Avg avg, String item)
    {
        choose(avg, menu(avg, item));
        assertTrue(AppHost.runUntil(() -> shown(avg, ListView.class) != null, 1000));
        // The extra 300 ms lets the list fill its rows before they are read.
        AppHost.run(300);
        return shown(avg, ListView.class);
    }

    private static void close(Avg avg)
    {
        tap(avg, shown(avg, Button.class));
        assertTrue(AppHost.runUntil(() -> !avg.tSaveLoad.getVisible(), 1000));
        AppHost.run(100);
    }

    private static boolean red(int color)
    {
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    @Test
    public void savesToEmptyAndUsedSlotsDeletesOneAndLoadsOneBackIntoTheGame() throws Exception
    {
        Avg avg = start();
        play(avg, Scenario);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        ListView list = open(avg, "保存");
        assertTrue(row(list, 1)[0].contains("未使用"));
        // Both taps save at once: slot 2 still reads First line. before the later overwrite is
        // confirmed.
        tapRow(avg, list, 1);
        tapRow(avg, list, 2);
        assertTrue(new File(GameData.storage(), "save/data01.save").exists());
        String[] saved = row(list, 1);
        assertTrue(saved[0], saved[0].startsWith("DATA01") && !saved[0].contains("未使用"));
        assertEquals("【Guide】\nFirst line.", saved[1]);
        // The thumbnail shows the red ev01a background that was on screen when the game was saved.
        assertTrue(red(thumbnail(list, 1)));
        close(avg);

        next(avg);
        assertTrue(AppHost.runUntil(() -> "Second line.".equals(avg.localdata.script.getMessage()), 3000));
        list = open(avg, "保存");
        tapRow(avg, list, 2);
        assertEquals("【Guide】\nFirst line.", row(list, 2)[1]); // not before the dialog
        // Confirming the overwrite dialog saves the current message, Second line., over slot 2.
        confirm();
        assertEquals("Second line.", row(list, 2)[1]);
        View used = slot(list, 2);
        int[] at = new int[2];
        used.getLocationOnScreen(at);
        // Screen coordinates are turned back into canvas ones as (screen − left) / magnification,
        // 40 and 10 pixels inside the row. Held for 900 ms, the press brings up the delete dialog.
        AppHost.press(avg, (int) ((at[0] + 40 - avg.tScreenStatus.left) / avg.tScreenStatus.magnification),
            (int) ((at[1] + 10 - avg.tScreenStatus.top) / avg.tScreenStatus.magnification), 900);
        confirm();
        assertTrue(row(list, 2)[0].contains("未使用"));
        // Deleting also removes data02.save from the save folder.
        assertFalse(new File(GameData.storage(), "save/data02.save").exists());
        close(avg);

        list = open(avg, "读取");
        tapRow(avg, list, 2); // an unused slot does not load
        assertTrue(avg.tSaveLoad.getVisible());
        tapRow(avg, list, 1);
        // Slot 1 loads, and the game waits on First line. again.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        assertEquals("【Guide】\nFirst line.", avg.localdata.script.getMessage());
        // The track that played at save time, bgm 2, is restored.
        assertEquals("bgm/bgm02.snd", avg.tmediaplayer.getFilenamePlayingBGM());
        AppHost.run(500);
        // After 500 ms the restored red ev01a background shows at canvas point 400, 100.
        assertTrue(red(pixel(avg, 400, 100)));
        next(avg);
        assertTrue(AppHost.runUntil(() -> "Second line.".equals(avg.localdata.script.getMessage()), 3000));
    }

    @Test
    public void theAutosaveSlotTakesNoSaveAndSlotsOfAnotherDeviceShowUnused() throws Exception
    {
        Avg avg = start();
        button(avg, Left, Row1);
        next(avg); // the #select saves slot 0
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 30, 3000));
        assertTrue(new File(GameData.storage(), "save/data00.save").exists());
        ListView list = open(avg, "保存");
        String[] auto = row(list, 0);
        // Slot 0 holds the autosave: its label begins with AUTO, and its row is disabled so that
        // no save goes there.
        assertTrue(auto[0], auto[0].startsWith(" AUTO ") && !auto[0].contains("未使用"));
        assertFalse(list.getAdapter().isEnabled(0));
        // Slot 3 gets an ordinary save, which must later read as unused.
        tapRow(avg, list, 3);
        close(avg);

        // Changing imeienc makes the stored slots read as coming from another device.
        avg.settings.imeienc = "another device";
        list = open(avg, "读取");
        assertTrue(row(list, 0)[0].contains("未使用"));
        assertTrue(row(list, 3)[0].contains("未使用"));
        // On the load screen such a slot is disabled, so it cannot be loaded.
        assertFalse(list.getAdapter().isEnabled(3));
    }
}
