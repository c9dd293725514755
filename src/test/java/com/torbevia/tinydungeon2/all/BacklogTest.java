/*
 * Plays a short script in Avg and opens the message log with a downward fling. It checks the rows,
 * the bold name lines and voice replay, then closes the log with its button and with BACK. start,
 * play, next, shown and tap come from Stage through the static import.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BacklogTest
{
    private static ListView open(Avg avg)
    {
        // A 200-pixel swipe down from the canvas middle, which TKey turns into a fling key.
        AppHost.fling(avg, 0, 200);
        assertTrue(AppHost.runUntil(() -> avg.tlog.getVisible(), 1000));
        // The extra 400 ms lets the log finish appearing before its list is read.
        AppHost.run(400);
        return shown(avg, ListView.class);
    }

    private static Object speaker(ViewGroup row)
    {
        // Child 1 of a row is the speaker image. The test reads its bitmap, which must be null for
        // an unvoiced row, as asserted below.
        return ((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap();
    }

    @Test
    public void flingDownShowsTheLastMessagesWithTheirNamesAndAVoicedRowReplaysItsVoice() throws Exception
    {
        Avg avg = start();
        Map<String, byte[]> voices = new HashMap<String, byte[]>();
        // A one-byte sound is enough to give the pack an entry named gui001.
        voices.put("gui001.snd", new byte[] {3});
        GameData.putPack(avg, "voicegui", voices);
        avg.globaldata.environment.setVoiceMode(false); // voices are logged, not played
        // Two messages, each ended by *. The second is voiced by gui001 from the pack put above,
        // and #title then leaves the script.
        play(avg, "【Guide】\nFirst line.\n*\n#voice gui001\n【Guide】\nVoiced line.\n*\n#title\n");
        next(avg);
        // The log is opened only once the phase reads 59, the same value checked again after the
        // log closes.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));

        ListView log = open(avg);
        // One row per message shown.
        assertEquals(2, log.getCount());
        ViewGroup first = (ViewGroup) log.getChildAt(0), voiced = (ViewGroup) log.getChildAt(1);
        CharSequence text = ((TextView) first.getChildAt(0)).getText();
        assertEquals("【Guide】\nFirst line.", text.toString());
        StyleSpan[] bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The bold span covers exactly the name line, matching the <b> that ExUtils.convertTag
        // puts around a leading 【 line.
        assertEquals("【Guide】", text.subSequence(((Spanned) text).getSpanStart(bold[0]), ((Spanned) text).getSpanEnd(bold[0])).toString());
        assertNull(speaker(first));
        assertNotNull(speaker(voiced));

        // Tapping the unvoiced row plays nothing; only the voiced row replays.
        tap(avg, first);
        assertFalse(avg.tmediaplayer.isPlayingVoice());
        tap(avg, voiced);
        assertTrue(avg.tmediaplayer.isPlayingVoice());

        // The log's only Button closes it.
        tap(avg, shown(avg, Button.class));
        assertTrue(AppHost.runUntil(() -> !avg.tlog.getVisible(), 1000));
        open(avg);
        // BACK (key 4) also closes the log and leaves the phase unchanged.
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tlog.getVisible(), 1000));
        assertEquals(59, avg.getPhase());
    }
}
