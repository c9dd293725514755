/*
 * Tests the two screens that fetch pages from a local GameServer. Each test starts a server on a
 * free port, and AppHost's proxy settings send every http request to it; the server is stopped
 * afterwards. A tab is opened by clicking its view in the indicator. Results are awaited with
 * AppHost.runUntil, which advances the main looper while worker threads fetch. A dialog is found
 * by part of its message text.
 */
package com.torbevia.taobaoad;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbevia.download.commitmsg;
import com.torbevia.download.download_homePage;
import com.torbevia.tinydungeon2.all.AppHost;
import com.torbevia.tinydungeon2.all.GameData;
import com.torbevia.tinydungeon2.all.R;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The pages that ask the game's server: the shop's game tab and the data-package page's pay tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerPagesTest
{
    private GameServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the server pick a free port, which port() then reports to pointHttpAt.
        server = new GameServer(GameData.ServerData, 0);
        AppHost.pointHttpAt(server.port());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Taps the page's tab and gives the view of the fragment it shows. */
    private static View openTab(FragmentActivity page, int tab)
    {
        TabPageIndicator indicator = (TabPageIndicator) page.findViewById(R.id.indicator);
        ((ViewGroup) indicator.getChildAt(0)).getChildAt(tab).performClick();
        // Gives the pager time to switch pages and create the tab's fragment before the fragment
        // is looked up.
        AppHost.run(90);
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>". That
        // tag finds the tab's fragment without going through the adapter.
        return page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Dialog showing(String text)
    {
        // Skips dialogs that have no message view or are no longer showing. Returns null when none
        // matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(android.R.id.message) != null && text(dialog.getWindow().getDecorView(), android.R.id.message).contains(text))
                return dialog;
        return null;
    }

    @Test
    public void theGameTabShowsTheServersGoodsPageTwoGoodsARow()
    {
        Taobao_HomePage page = Robolectric.buildActivity(Taobao_HomePage.class).setup().get();
        // stall is set before the goods page is requested and cleared only after AddItem2, so the
        // extra row goes in while the page is still loading.
        server.stall = 1000;
        ListView list = (ListView) openTab(page, 3).findViewById(R.id.novel_home_listview);
        // A row added while the page loads stays, ahead of the goods.
        assertTrue(AppHost.runUntil(() -> server.requests.contains("GET /td2/goods.html"), 30000));
        item2 added = new item2();
        ((Taobao_newPage_game) page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3")).AddItem2(added);
        server.stall = 0;
        // Three entries means the added row at position 0 followed by the rows built from the
        // goods page. At least two rows must be laid out before row 1 can be read.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() >= 2, 30000));
        assertSame(added, list.getAdapter().getItem(0));

        View row = list.getChildAt(1);
        assertEquals("Placeholder good 1", text(row, R.id.good1_name));
        assertEquals("20.00", text(row, R.id.good2_newprice));
        assertEquals("24.00", text(row, R.id.good2_oldprice));
        // The picture can arrive later from a worker thread, so it is polled for rather than
        // checked at once.
        assertTrue(AppHost.runUntil(() -> ((ImageView) row.findViewById(R.id.good2_pic)).getDrawable() != null, 30000));
    }

    @Test
    public void payGoesToTheUnpaidBillingAndTheCheckShowsTheUnpaidAnswerWithTheDeviceId()
    {
        download_homePage page = Robolectric.buildActivity(download_homePage.class).setup().get();
        // Tab 2 of the data-package page holds the pay buttons.
        View pay = openTab(page, 2);
        pay.findViewById(R.id.button1).performClick();
        // button1 answers with a dialog and does not contact the server, as the single request
        // counted below shows.
        assertNotNull(showing("此版本不支持支付"));

        // One press asks the stand-in and shows its answer once it is in.
        pay.findViewById(R.id.button2).performClick();
        assertTrue(AppHost.runUntil(() -> showing("支付无结果") != null, 30000));
        // The answer's message ends with the device id kept in commitmsg.UserID.
        assertTrue(text(showing("支付无结果").getWindow().getDecorView(), android.R.id.message).endsWith(commitmsg.UserID));
        // Exactly one request means one press of button2 makes one query and button1 made none.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.toString(), server.requests.get(0).contains("action=get&"));
    }
}
