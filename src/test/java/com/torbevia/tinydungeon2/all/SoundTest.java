/*
 * Checks that BGM, sound effects, voices and movies start, stop, loop, wait and resume as scripts
 * ask, using Robolectric's MediaPlayer shadow. That shadow takes durations from its media info
 * provider. Stage.start gives every sound 60 s and records each player made, the title music's
 * first. sound adds one single-byte .snd file to a pack of the running game. Tracks are checked
 * through the game's media player and through the copies written to the app's files directory,
 * such as bgm02.snd.
 */
package com.torbevia.tinydungeon2.all;

import static com.torbevia.tinydungeon2.all.Stage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest
{
    /** Puts one sound into a pack of the running game. */
    private static void sound(Avg avg, String pack, String name) throws Exception
    {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // The content is a single byte; the shadow player takes its duration from the media info
        // provider, not from the file.
        files.put(name + ".snd", new byte[] {4});
        GameData.putPack(avg, pack, files);
    }

    @Test
    public void bgmSeAndVoicePlayFromTheirPacksStopAndAreWaitedFor() throws Exception
    {
        Avg avg = start();
        sound(avg, "se", "chime");
        sound(avg, "voicegui", "gui001");
        play(avg, "#bgm 2\n#se chime\n#voice gui001\nFirst.\n*\n#se stop\n#voice stop\n#bgm stop\nSecond.\n*\n"
            + "#voice gui001\n#voice wait\n#se2 staff\n#se wait\nThird.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // bgm 2 plays from a copy named bgm02.snd in the app's files directory.
        assertTrue(avg.tmediaplayer.isPlayingBGM() && new File(avg.getFilesDir(), "bgm02.snd").exists());
        assertTrue(avg.tmediaplayer.isPlayingSE() && avg.tmediaplayer.isPlayingVoice());
        next(avg);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        // The three stop commands are polled for up to 2 s instead of checked at once.
        assertTrue(AppHost.runUntil(() -> !avg.tmediaplayer.isPlayingBGM() && !avg.tmediaplayer.isPlayingSE() && !avg.tmediaplayer.isPlayingVoice(), 2000));
        next(avg);
        // #voice wait holds the script in phase 56 while the voice, 60 s long, plays.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 56, 2000));
        AppHost.run(1000);
        // A second of play leaves the wait in place.
        assertEquals(56, avg.getPhase());
        assertTrue(avg.tmediaplayer.isPlayingVoice());
        // The tap ends the voice wait; #se2 staff then plays on TrackSE0, and #se wait holds phase
        // 55.
        AppHost.tap(avg, 400, 200);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 55, 2000));
        assertTrue(avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE0) && new File(avg.getFilesDir(), "staff.resogg").exists());
        AppHost.tap(avg, 400, 200);
        // The second tap ends the effect wait, and Third. is shown.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 2000));
        assertEquals("Third.", avg.localdata.script.getMessage());
        // Neither the effect nor the voice is still playing once Third. is up.
        assertFalse(avg.tmediaplayer.isPlayingSE() || avg.tmediaplayer.isPlayingVoice());
    }

    @Test
    public void aMovieThatCannotBeOpenedEndsAndTheScriptGoesOn() throws Exception
    {
        Avg avg = start();
        // The movie is written straight into the storage path as op.dat, which #movie op then
        // names.
        File movie = new File(avg.tstorage.storagePath + "op.dat");
        Files.write(movie.toPath(), new byte[] {5}); // a movie file the player cannot open
        // The shadow player throws this IOException when its data source is set to that path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(movie.getPath()), new IOException("not a movie"));
        play(avg, "#movie op\nAfter.\n*\nEnd.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> shown(avg, TMovie.TMovieView.class) != null, 3000));
        TMovie.TMovieView view = shown(avg, TMovie.TMovieView.class);
        view.surfaceCreated(view.getHolder()); // the device's part: the view's surface is made
        AppHost.run(300);
        // Within 300 ms the movie that failed to open has removed its view and stopped.
        assertNull(shown(avg, TMovie.TMovieView.class));
        assertFalse(avg.tmovie.isPlaying());
        next(avg);
        // The script went on: After. was shown and, after the tap, End.
        assertTrue(AppHost.runUntil(() -> "End.".equals(avg.localdata.script.getMessage()), 3000));
    }

    @Test
    public void aLoopCountOfTwoPlaysTheTrackTwiceThenStopsAndTheTitleMusicFollows() throws Exception
    {
        Avg avg = start();
        // At 600 ms per play, two passes last 1200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0)); // each play lasts 600 ms
        play(avg, "#bgm 2 2\nLine.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59 && avg.tmediaplayer.isPlayingBGM(), 3000));
        // At 900 ms the track is in its second pass, so it is still playing.
        AppHost.run(900);
        assertTrue(avg.tmediaplayer.isPlayingBGM());
        // After the second pass it stops instead of looping again.
        assertTrue(AppHost.runUntil(() -> !avg.tmediaplayer.isPlayingBGM(), 2000));
        AppHost.run(1500);
        // Another 1.5 s shows that it stayed stopped.
        assertFalse(avg.tmediaplayer.isPlayingBGM());
        // The title fades its music in on the player whose track has ended, which (as on a device)
        // takes no new source until it is reset.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Puts the listed script pack back so that the title's data check passes after #title.
        listed(avg);
        next(avg);
        // Reaching the title with bgm01.snd copied and playing shows that the ended player took
        // the new source.
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6 && avg.tmediaplayer.isPlayingBGM()
            && new File(avg.getFilesDir(), "bgm01.snd").exists(), 3000));
    }

    @Test
    public void aTrackPlayedAfterALoadIsTheOneAPauseResumes() throws Exception
    {
        Avg avg = start();
        // #savepoint writes the slot that the load below reads from row 0.
        play(avg, "#bgm 2\n#savepoint\nFirst.\n*\n#bgm 1\nSecond.\n*\n#title\n");
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        choose(avg, menu(avg, "读取"));
        assertTrue(AppHost.runUntil(() -> shown(avg, ListView.class) != null, 1000));
        AppHost.run(300);
        // Row 0 is loaded from the load screen opened through the menu.
        tapRow(avg, shown(avg, ListView.class), 0);
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59 && !avg.tSaveLoad.getVisible(), 3000));
        assertEquals("First.", avg.localdata.script.getMessage());
        // The second gives the load's fade-in of bgm02 time to play out.
        AppHost.run(1000);
        next(avg);
        assertTrue(AppHost.runUntil(() -> "Second.".equals(avg.localdata.script.getMessage()), 3000));
        // The load faded bgm02 in and #bgm 1 then played without a fade: a pause keeps what plays.
        avg.onPause();
        // The resume must bring back bgm01, the last track played, not the track the load faded
        // in.
        avg.onResume();
        AppHost.run(300);
        assertTrue(avg.tmediaplayer.isPlayingBGM() && new File(avg.getFilesDir(), "bgm01.snd").exists());
        // bgm02.snd is no longer in the files directory.
        assertFalse(new File(avg.getFilesDir(), "bgm02.snd").exists());
    }
}
