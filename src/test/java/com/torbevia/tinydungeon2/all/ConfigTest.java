/*
 * Checks the settings screen: each row's tap changes its setting and shows the choice, the volume
 * bars set the player volumes, reset restores the defaults, and the row set follows the voice,
 * store and other-menu switches. The `row` helper scrolls a row into view and reads its caption
 * and the option drawn in the bright colour. `change` taps and reads back, and `slide` converts a
 * SeekBar's screen position into the canvas point `AppHost.tap` expects. Indices are list
 * positions in a 16-row list, or 13 rows when the switches are changed.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest
{
    /** The row's caption and the option it shows chosen (in the bright colour), if any. */
    private static String[] row(ListView list, int row)
    {
        // Rows outside the view have no child, so the row is scrolled in first and its child index
        // is counted from the first visible position.
        list.setSelection(row);
        AppHost.run(60);
        ViewGroup line = (ViewGroup) ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(0);
        String chosen = null;
        // A line with one child has only a caption, and a SeekBar in the second child marks a
        // volume row; both leave `chosen` null.
        if (line.getChildCount() > 1 && !(((ViewGroup) line.getChildAt(1)).getChildAt(0) instanceof SeekBar))
            for (View option : children((ViewGroup) line.getChildAt(1)))
                if (((TextView) option).getCurrentTextColor() == 0xffe0e0e0)
                    chosen = ((TextView) option).getText().toString();
        return new String[] {((TextView) line.getChildAt(0)).getText().toString(), chosen};
    }

    private static View[] children(ViewGroup group)
    {
        View[] views = new View[group.getChildCount()];
        for (int i = 0; i < views.length; i++)
            views[i] = group.getChildAt(i);
        return views;
    }

    /** Taps a row and returns what it then shows chosen. */
    private static String change(Avg avg, ListView list, int row)
    {
        tapRow(avg, list, row);
        return row(list, row)[1];
    }

    /** Taps a volume bar at three quarters of its length. */
    private static void slide(Avg avg, ListView list, int row)
    {
        list.setSelection(row);
        AppHost.run(60);
        SeekBar bar = (SeekBar) ((ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(0)).getChildAt(1)).getChildAt(0);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        TScreenStatus screen = avg.tScreenStatus;
        // This reverses the canvas-to-screen mapping: subtract the screen offset, then divide by
        // the magnification. With left 0 and magnification 1, a bar at x 300 and 200 wide is
        // tapped at 450.
        AppHost.tap(avg, (int) ((at[0] + bar.getWidth() * 3 / 4 - screen.left) / screen.magnification),
            (int) ((at[1] + bar.getHeight() / 2 - screen.top) / screen.magnification));
    }

    @Test
    public void everyRowChangesItsSettingAndShowsItAndResetTakesThemBack() throws Exception
    {
        Avg avg = start();
        GlobalData.Environment settings = avg.globaldata.environment;
        button(avg, Left, Row3);
        ListView list = shown(avg, ListView.class);
        // Sixteen rows when voice and the other menu are both in use.
        assertEquals(16, list.getCount());

        assertEquals(avg.getString(R.string.config_speed_fast), change(avg, list, 1));
        assertEquals(2, settings.getMessageSpeed());
        assertEquals(avg.getString(R.string.config_speed_fast2), change(avg, list, 2));
        assertEquals(2, settings.getAutoSpeed());
        assertEquals(avg.getString(R.string.config_skip_midoku), change(avg, list, 3));
        assertTrue(settings.getSkipMode());
        assertEquals(avg.getString(R.string.config_disabled), change(avg, list, 5));
        assertFalse(settings.getEffectMode());
        assertEquals(avg.getString(R.string.config_enabled), change(avg, list, 6));
        assertTrue(settings.getVibrationMode());
        // Rows 8 to 10 are the three volume bars and row 7 is not tapped, so the toggles resume at
        // 11.
        assertEquals(avg.getString(R.string.config_disabled), change(avg, list, 11));
        assertFalse(settings.getVoiceMode());
        assertEquals(avg.getString(R.string.config_enabled), change(avg, list, 12));
        assertTrue(settings.getVoiceCut());
        assertEquals(avg.getString(R.string.config_other_switch1), change(avg, list, 14));
        assertEquals(1, avg.globaldata.flags.getGlobalFlag(avg.settings.otherMenuFlagNum));

        slide(avg, list, 8);
        slide(avg, list, 9);
        slide(avg, list, 10);
        assertTrue(settings.getBGMVolume() > 70 && settings.getSEVolume() > 70 && settings.getVoiceVolume() > 70);
        // Player 0 plays the BGM, and its left volume is the BGM setting over 100.
        assertEquals(settings.getBGMVolume() / 100f, shadowOf(players.get(0)).getLeftVolume(), 0.001);

        tapRow(avg, list, 15);
        // The reset row asks for confirmation, and the positive button accepts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(avg.getString(R.string.config_speed_normal), row(list, 1)[1]);
        assertEquals(1, settings.getMessageSpeed());
        assertFalse(settings.getSkipMode() || !settings.getEffectMode() || !settings.getVoiceMode());
        assertEquals(50, settings.getBGMVolume());
        // Reset brings the BGM back to 50, and the player follows at 0.5.
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001);

        tap(avg, shown(avg, Button.class));
        // The only Button closes the settings screen.
        assertTrue(AppHost.runUntil(() -> !avg.tconfig.getVisible(), 1000));
    }

    @Test
    public void rowsFollowVoiceUseTheStorePackageAndOtherMenuUse() throws Exception
    {
        Avg avg = start();
        avg.settings.voiceUse = false;
        avg.settings.otherMenuUse = false;
        avg.storePackageFlag = true;
        button(avg, Left, Row3);
        ListView list = shown(avg, ListView.class);
        // Thirteen rows: the 16 rows, less three voice rows and the other-menu row, plus the store
        // row.
        assertEquals(13, list.getCount());
        assertEquals(avg.getString(R.string.config_caption_se_volume), row(list, 9)[0]);
        assertEquals(avg.getString(R.string.config_caption_reset), row(list, 12)[0]);
        assertEquals(avg.getString(R.string.config_caption_store), row(list, 11)[0]);
        // Tapping the store row shows yes and sets store mode to 1.
        assertEquals(avg.getString(R.string.config_yes), change(avg, list, 11));
        assertEquals(1, avg.globaldata.environment.getStoreMode());
    }
}
