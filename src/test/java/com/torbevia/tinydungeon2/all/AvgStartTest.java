/*
 * Starts Avg with every http request refused and no game data. Checks that it stops at the title's
 * data check with an error dialog.
 */
package com.torbevia.tinydungeon2.all;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.TextView;

import com.torbevia.download.commitmsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AvgStartTest
{
    @Test
    public void startsAndReachesTheTitleDataCheck() throws Exception
    {
        AppHost.pointHttpAt(AppHost.closedPort());
        Avg avg = AppHost.startAvg().get();
        // The first dialog marks the end of the check, given up to 5000 ms of looper time.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));

        // The title's data check found the game data missing and the order server unreachable.
        assertEquals(6, avg.getPhase());
        assertEquals(-1, avg.commit.status);
        // The user id is filled in even though no request succeeded.
        assertFalse(commitmsg.UserID.equals(""));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message names the missing game files.
        assertTrue(message, message.contains("游戏文件缺失"));
    }
}
