/*
 * Checks the debug features that a file named testfile in storage turns on: a status line during
 * play and a debug menu with flag lists. The test moves through the lists with rows and the back
 * key. It edits a global flag with the keypad dialog, where the positive button writes the entered
 * number and the negative button discards it.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;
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
public class DebugTest
{
    /** Presses the key of the debug keypad with that tag (0 to 9 are digits). */
    private static void keypad(int key)
    {
        // `findViewWithTag` compares tags with equals, so the keypad keys carry boxed Integer
        // tags.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(key).performClick();
    }

    private static String row(ListView list, int row)
    {
        // A row's text is its first child's; the index counts visible children, not list
        // positions.
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    @Test
    public void withTheTestFileTheStatusLineShowsAndTheMenuOpensTheDebugMenuAndItsFlagLists() throws Exception
    {
        GameData.storage().mkdirs();
        new File(GameData.storage(), "testfile").createNewFile();
        Avg avg = start();
        button(avg, Left, Row1);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        TextView status = null;
        for (int i = 0; i < avg.absoluteLayout.getChildCount(); i++)
            if (avg.absoluteLayout.getChildAt(i).getClass() == TextView.class)
                status = (TextView) avg.absoluteLayout.getChildAt(i);
        // The status line is a newline, "start: ", then two numbers around a slash.
        assertTrue(status.getText().toString(), status.getText().toString().matches("\nstart: \\d+/\\d+"));

        choose(avg, menu(avg, "debug"));
        ListView list = shown(avg, ListView.class);
        // The debug menu has nine rows, with the album flags in row 2.
        assertEquals(9, list.getCount());
        assertEquals("album flag", row(list, 2));
        avg.globaldata.flags.setAlbumFlag(1, true);
        tapRow(avg, list, 2);
        assertEquals(avg.settings.albumFlagSize, list.getCount());
        // Setting album flag 1 shows its row as "CG001 true ".
        assertEquals("CG001 true ", row(list, 1));
        // Key code 4 is Android's back key, which returns from a flag list to the menu.
        AppHost.key(avg, 4);
        assertEquals("memory flag", row(list, 3));
        tapRow(avg, list, 3);
        assertEquals("Memory00 true ", row(list, 0)); // the scenario began with #setmemory 0
        AppHost.key(avg, 4);
        tapRow(avg, list, 0); // global flag: a row opens the keypad, 确定 writes its number
        tapRow(avg, list, 3);
        // Digits append, so 4 then 2 enters 42.
        keypad(4);
        keypad(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(42, avg.globaldata.flags.getGlobalFlag(3));
        // The list may have scrolled, so the row is found by its offset from the first visible
        // position.
        assertEquals("g03 42", row(list, 3 - list.getFirstVisiblePosition()));
        tapRow(avg, list, 3);
        keypad(7);
        // The negative button discards the 7, so the flag stays 42.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        assertEquals(42, avg.globaldata.flags.getGlobalFlag(3));
        AppHost.key(avg, 4);
        AppHost.key(avg, 4);
        assertNull(shown(avg, ListView.class));
        // Two back presses close the lists, and play is again at its message.
        assertEquals(59, avg.getPhase());
    }
}
