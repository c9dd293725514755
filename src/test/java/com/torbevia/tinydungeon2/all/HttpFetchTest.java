/*
 * Runs a real GameServer created with port 0 and reads its actual port. AppHost.pointHttpAt aims
 * THttp at that port, so the game's downloads travel over local HTTP, and server.requests records
 * each request line. Two paths are covered. In one, a movie file absent from storage is fetched
 * whole when a script's #movie needs it. In the other, a CG whose pack entry is marked as not
 * imported is fetched into the pack when the CG viewer opens it. Every test must call
 * startAtTitle, since that creates the server that stopServer stops after each test.
 */
package com.torbevia.tinydungeon2.all;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.GameServer;
import standin.PackTool;

/** THttp's transfer as the game uses it: files it fetches whole, and pack entries not yet imported. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpFetchTest
{
    /**
     * A new folder per test, removed afterwards, so one test's served files never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by startAtTitle. Tests set its stall field before a fetch and read its requests
     * list afterwards.
     */
    private GameServer server;
    /**
     * Kept so a test can pause and resume the activity in the middle of a transfer.
     */
    private ActivityController<Avg> controller;

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** The listed data installed, the stand-in serving data; Avg started and at its title. */
    private Avg startAtTitle(File data) throws Exception
    {
        // Storage is mounted, as on a device: TStorage reads pack images only then.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The listed data is copied into storage before the activity starts, so the title finds
        // its files; running 1000 ms afterwards lets the title come up.
        GameData.installListed();
        server = new GameServer(data, 0);
        AppHost.pointHttpAt(server.port());
        controller = AppHost.startAvg();
        AppHost.run(1000);
        return controller.get();
    }

    private static boolean isRed(int pixel)
    {
        // The loose bounds absorb JPEG error: red compressed at quality 90 decodes close to, but
        // not exactly, 255,0,0.
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    /** The middle pixel of the image the CG viewer shows, 0 when it shows none. */
    private static int viewerPixel(View view)
    {
        // Only a visible ViewFlipper counts as the viewer. A hidden one is searched like any other
        // ViewGroup, and its ImageView children give 0.
        if (view instanceof ViewFlipper && view.getVisibility() == View.VISIBLE)
        {
            Drawable image = ((ImageView) ((ViewFlipper) view).getChildAt(0)).getDrawable();
            Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
            // A drawable that is not a BitmapDrawable, or one with no bitmap, yields 0, the same
            // as showing nothing.
            return bitmap != null ? bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) : 0;
        }
        int pixel = 0;
        // OR-ing the children's results gives the one viewer's pixel when a single viewer shows,
        // and 0 when none does.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            pixel |= viewerPixel(((ViewGroup) view).getChildAt(i));
        return pixel;
    }

    /** New Game plays "#movie op" then "#set f1 1", op.dat only on the stand-in; the loop runs on. */
    private Avg newGameWithMovie(File data, byte[] movie, long stall) throws Exception
    {
        // op.dat is written only into the served folder, so storage lacks it and the #movie has to
        // fetch it.
        Files.write(new File(data, "op.dat").toPath(), movie);
        Avg avg = startAtTitle(data);
        GameData.putPack(avg, "script", Collections.singletonMap("start.src", GameData.script("#movie op\n#set f1 1\n")));
        // Set after startAtTitle, so the stall applies only to requests made from here on.
        server.stall = stall;
        AppHost.tap(avg, 60, 120);
        return avg;
    }

    @Test
    public void aMovieMissingFromStorageIsFetchedWholeAndStarts() throws Exception
    {
        byte[] movie = "placeholder movie".getBytes("US-ASCII");
        Avg avg = newGameWithMovie(folder.newFolder(), movie, 0);

        assertTrue(AppHost.runUntil(() -> avg.tmovie.isPlaying(), 5000));
        assertArrayEquals(movie, Files.readAllBytes(new File(GameData.storage(), "op.dat").toPath()));
        // Exactly one request was made: a GET for the movie's path.
        assertEquals(Collections.singletonList("GET /td2/op.dat"), server.requests);
    }

    @Test
    public void pausedDuringAFetchTheLoopGoesOnAndItsRetryDialogFetchesItAgain() throws Exception
    {
        // A stall of 1000 keeps the fetch pending, so the pause below lands while the transfer is
        // still open.
        Avg avg = newGameWithMovie(folder.newFolder(), "placeholder movie".getBytes("US-ASCII"), 1000);
        assertTrue(AppHost.runUntil(() -> !server.requests.isEmpty(), 5000));
        // Pausing during the stalled fetch is expected to bring up the failure dialog. The stall
        // is cleared before resuming, so the retry from that dialog succeeds.
        controller.pause();
        server.stall = 0;
        controller.resume();

        DataDownloadTest.dialogSaying("データがダウンロードできませんでした").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> avg.tmovie.isPlaying(), 5000));
        // The count is two because it includes the interrupted request and the retried one.
        assertEquals(2, server.requests.size());
        // The script waited for the movie through the retry.
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
    }

    /**
     * The red CG ev01a in the bg pack in storage, its first byte 0 (not yet imported), and in the
     * stand-in's bg pack when served; Avg at its title opens it in the CG viewer.
     */
    private Avg openCgNotYetImported(File data, boolean served) throws Exception
    {
        // A 768x432 solid red image compressed as a quality 90 JPEG; isRed's tolerance covers the
        // compression error.
        Bitmap red = Bitmap.createBitmap(768, 432, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Map<String, byte[]> bg = Collections.singletonMap("ev01a.jpg", jpeg.toByteArray());
        // Without served, the server's data holds no bg pack at all, so the fetch has nothing to
        // return.
        if (served)
            PackTool.write(data, "bg", "0100", bg);
        // With a null avg, the pack is only written to disk. The game finds it when it starts
        // later in this method.
        GameData.putPack(null, "bg", bg);
        // Opening the file "rw" at offset 0 and writing a single 0 changes only the first byte;
        // the length and entries stay as written.
        try (RandomAccessFile pack = new RandomAccessFile(new File(GameData.storage(), "bg.mkp"), "rw"))
        {
            pack.write(0);
        }
        Avg avg = startAtTitle(data);
        // Album flag 0 is set before the taps that lead to the viewer.
        avg.globaldata.flags.setAlbumFlag(0, true);
        AppHost.tap(avg, 60, 360);
        AppHost.tap(avg, 588, 120);
        AppHost.run(1000);
        AppHost.tap(avg, 50, 30);
        return avg;
    }

    @Test
    public void aCgNotYetImportedIsFetchedIntoItsPackAndShown() throws Exception
    {
        File data = folder.newFolder();
        Avg avg = openCgNotYetImported(data, true);

        assertTrue(AppHost.runUntil(() -> isRed(viewerPixel(avg.getWindow().getDecorView())), 5000));
        // The full request list is the failure message. The POST names the entry's path and the
        // 0100 version PackTool wrote into the pack.
        assertTrue(server.requests.toString(), server.requests.contains("POST /td2/get.cgi?mode=file&file=bg/ev01a.jpg&ver=0100"));
        // After the import, storage's bg.mkp matches the served pack byte for byte, so the zeroed
        // first byte now matches the server's too.
        assertArrayEquals(Files.readAllBytes(new File(data, "bg.mkp").toPath()), Files.readAllBytes(new File(GameData.storage(), "bg.mkp").toPath()));
    }

    @Test
    public void aCgTheServerLacksOffersRetryAndCancelGoesBackToTheList() throws Exception
    {
        Avg avg = openCgNotYetImported(folder.newFolder(), false);
        // The negative button on the failure dialog cancels instead of retrying.
        DataDownloadTest.dialogSaying("データがダウンロードできませんでした").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(500);

        // After the cancel, THttp is idle, no viewer image shows, the CG list is visible again,
        // and no dialog is left showing.
        assertFalse(avg.tHttp.isBusy());
        assertEquals(0, viewerPixel(avg.getWindow().getDecorView()));
        assertTrue(avg.tcgmode.getVisible());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
