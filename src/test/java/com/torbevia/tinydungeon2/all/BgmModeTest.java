/*
 * Checks BGM mode from the title menu: opening it lists the tracks, a tapped row switches the
 * music, and closing it brings the title music back. The `playing` helper decides what is playing
 * from the player's state and from which track files exist in the files directory. The test drives
 * everything through `Stage`'s buttons and rows and through `AppHost`'s clock.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgmModeTest
{
    /** True while channel 0 plays the track: the player copies it out of the pack to play it. */
    private static boolean playing(Avg avg, String track, String other)
    {
        // Requiring the other track's file to be absent means the previous track's copy must be
        // gone, not just the new one present.
        return avg.tmediaplayer.isPlayingBGM() && new File(avg.getFilesDir(), track + ".snd").exists()
            && !new File(avg.getFilesDir(), other + ".snd").exists();
    }

    @Test
    public void aTapPlaysTheTrackAndClosingBringsTheTitleMusicBack() throws Exception
    {
        Avg avg = start();
        assertTrue(playing(avg, "bgm01", "bgm02"));
        // Left Row6 and then Right Row2 are the title buttons that open BGM mode; the same Right
        // Row2 reopens it at the end.
        button(avg, Left, Row6);
        button(avg, Right, Row2);
        assertTrue(AppHost.runUntil(() -> avg.tbgmmode.getVisibility(), 1000));
        ListView list = shown(avg, ListView.class);
        assertEquals(2, list.getCount());
        // Each list row's first child holds the track's caption, so row 1 is the second track.
        assertEquals("Daily Life", ((TextView) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());

        tapRow(avg, list, 1);
        assertTrue(AppHost.runUntil(() -> playing(avg, "bgm02", "bgm01"), 2000));
        // The only Button on screen is the close button, and closing restores the title track,
        // bgm01.
        tap(avg, shown(avg, Button.class));
        assertTrue(AppHost.runUntil(() -> playing(avg, "bgm01", "bgm02") && !avg.tbgmmode.getVisibility(), 2000));

        button(avg, Right, Row2);
        assertTrue(AppHost.runUntil(() -> avg.tbgmmode.getVisibility(), 1000));
        // Key code 4 is Android's back key; it closes the mode without the button.
        AppHost.key(avg, 4);
        assertTrue(AppHost.runUntil(() -> !avg.tbgmmode.getVisibility(), 1000));
    }
}
