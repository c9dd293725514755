/*
 * Checks the title's data check end to end against a local `GameServer` that serves a data folder
 * and records each request line. `start` points HTTP at that server, can store a paid order first,
 * and then launches Avg. Each test clicks through dialogs found by their message text, then checks
 * the recorded requests, the files in storage or the phase. Tests cover the unpaid path, a full
 * download, missing and oversized files with their four tries, resuming after a pause, and a new
 * game with no start script.
 */
package com.torbevia.tinydungeon2.all;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.torbevia.download.commitmsg;
import com.torbevia.download.download_homePage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The title's data check, the order it asks for and the download of the data list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DataDownloadTest
{
    /**
     * A per-test scratch folder serves as an empty or altered data folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;

    @After
    public void stopServer()
    {
        // Stops each test's server so its port and threads do not outlive the test.
        server.stop();
    }

    /** The stand-in serving data, with this device's order stored by the test when paid; then Avg. */
    ActivityController<Avg> start(File data, boolean paid) throws Exception
    {
        server = new GameServer(data, 0);
        // `AppHost` sends the app's HTTP to this server's port, so the app contacts this server
        // for all its data.
        AppHost.pointHttpAt(server.port());
        if (paid)
        {
            commitmsg order = new commitmsg();
            order.Init(RuntimeEnvironment.getApplication());
            order.WriteOrder("T1", "6");
            // The order is written over HTTP, and Avg starts only once its status reads 1, up to
            // 60 s.
            assertTrue(AppHost.runUntil(() -> order.status == 1, 60000));
        }
        return AppHost.startAvg();
    }

    static AlertDialog dialogSaying(String text)
    {
        // Waits up to 20 s and fails with the text as its message, so a missing dialog names
        // itself.
        assertTrue(text, AppHost.runUntil(() -> showing(text) != null, 20000));
        return showing(text);
    }

    private static AlertDialog showing(String text)
    {
        // Returns the first showing AlertDialog whose message contains the text, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && dialog instanceof AlertDialog && message != null && message.getText().toString().contains(text))
                return (AlertDialog) dialog;
        }
        return null;
    }

    private List<String> requestsFor(String path)
    {
        // Request lines look like "GET /td2/script.mkh", with " Range: bytes=N-" added when the
        // app resumes.
        return server.requests.stream().filter(r -> r.startsWith("GET " + path)).collect(Collectors.toList());
    }

    private static void assertDownloaded(String file) throws Exception
    {
        // The downloaded file must match the server's copy byte for byte.
        assertArrayEquals(file, Files.readAllBytes(new File(GameData.ServerData, file).toPath()),
            Files.readAllBytes(new File(GameData.storage(), file).toPath()));
    }

    @Test
    public void firstStartUnpaidAsksTheOrderAndItsInfoDialogOpensTheDataPackagePage() throws Exception
    {
        // On a device with an external_sd folder, too.
        new File(Environment.getExternalStorageDirectory(), "external_sd").mkdirs();
        Avg avg = start(GameData.ServerData, false).get();
        // With no order stored, the positive button opens the download page activity.
        dialogSaying("阅读下载说明").getButton(BUTTON_POSITIVE).performClick();
        AppHost.run(90);
        assertEquals(download_homePage.class.getName(), shadowOf(avg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests.toString(), server.requests.contains(
            "GET /android/PayYoumiRecord.aspx?action=get&userid=" + commitmsg.UserID + "&type=TD2all"));
        // No request under /td2/ was made, so nothing was downloaded.
        assertTrue(requestsFor("/td2/").isEmpty());
    }

    @Test
    public void paidTheListedPackIsDownloadedCheckedAndRegisteredAndNewGamePlaysIt() throws Exception
    {
        // An older script.mkp of another size: the title's check deletes it before the download.
        GameData.storage().mkdirs();
        // A 100-byte script.mkp differs in size from the listed one.
        Files.write(new File(GameData.storage(), "script.mkp").toPath(), new byte[100]);
        Avg avg = start(GameData.ServerData, true).get();
        dialogSaying("从网络中下载").getButton(BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> !avg.tDownloadFiles2.isBusy(), 10000));

        assertDownloaded("script.mkh");
        assertDownloaded("script.mkp");
        // The registered pack reports the listed version.
        assertEquals("0100", avg.tstorage.getPack("script").getVersion());
        AppHost.run(1000);
        // Tapping the title at 60, 120 starts a new game, which plays the downloaded script.
        AppHost.tap(avg, 60, 120);
        assertTrue(AppHost.runUntil(() -> String.valueOf(avg.localdata.script.getMessage()).contains("This is the placeholder scenario."), 5000));
    }

    @Test
    public void aFileTheServerLacksIsTriedFourTimesThenTheErrorDialogShows() throws Exception
    {
        // An empty data folder, so every file request fails.
        start(folder.newFolder(), true);
        dialogSaying("从网络中下载").getButton(BUTTON_POSITIVE).performClick();
        // The test answers the error dialog with its negative button.
        dialogSaying("连接失败").getButton(BUTTON_NEGATIVE).performClick();
        // Each missing file is requested four times before the error shows.
        assertEquals(4, requestsFor("/td2/script.mkh").size());
        dialogSaying("下载未完成"); // the title's, before the game ends
    }

    @Test
    public void aFileLargerThanListedIsTriedFourTimesThenTheErrorDialogShows() throws Exception
    {
        File data = folder.newFolder();
        for (File file : GameData.ServerData.listFiles())
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        // Appending 64 bytes makes script.mkp larger than its listed size.
        Files.write(new File(data, "script.mkp").toPath(), new byte[64], java.nio.file.StandardOpenOption.APPEND);
        start(data, true);
        dialogSaying("从网络中下载").getButton(BUTTON_POSITIVE).performClick();
        dialogSaying("连接失败");
        assertEquals(4, requestsFor("/td2/script.mkp").size());
    }

    @Test
    public void pausedDuringADownloadTheLoopGoesOnAndTheFileResumesWhereItStopped() throws Exception
    {
        ActivityController<Avg> controller = start(GameData.ServerData, true);
        Avg avg = controller.get();
        // Sets the server's stall to 1000 until the header has begun to arrive, so the download is
        // still running when the activity pauses.
        server.stall = 1000;
        dialogSaying("从网络中下载").getButton(BUTTON_POSITIVE).performClick();
        File header = new File(GameData.storage(), "script.mkh");
        assertTrue(AppHost.runUntil(() -> header.length() > 0, 10000));
        controller.pause();
        server.stall = 0;
        controller.resume();

        assertTrue(AppHost.runUntil(() -> !avg.tDownloadFiles2.isBusy(), 30000));
        assertDownloaded("script.mkh");
        // The second request asks with a standard HTTP Range for bytes from offset 48 onward,
        // where the first transfer stopped, so the file is not fetched again from the start.
        assertEquals(Arrays.asList("GET /td2/script.mkh", "GET /td2/script.mkh Range: bytes=48-"), requestsFor("/td2/script.mkh"));
    }

    @Test
    public void newGameWithItsScriptMissingGoesBackToTheTitle() throws Exception
    {
        GameData.installListed();
        Avg avg = start(GameData.ServerData, false).get();
        AppHost.run(1000);
        // The replaced pack holds only other.src, so the new game finds no start.src.
        GameData.putPack(avg, "script", Collections.singletonMap("other.src", GameData.script("#title")));
        AppHost.tap(avg, 60, 120);
        AppHost.run(500);
        // Phase 6 is the title, where play returns.
        assertEquals(6, avg.getPhase());
    }
}
