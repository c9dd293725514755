/*
 * Drives the shop screen, the data-package screen and the floating shop button inside Robolectric.
 * It checks what they show and which activity a tap starts, reading started activities back with
 * getNextStartedActivity. Before any good is tapped, otherBrowserOnly leaves a browser other than
 * the stock one as the only web handler. A good whose openmode pins the stock browser must
 * therefore fall back to the system's choice for the tap to open anything.
 */
package com.torbevia.taobaoad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.torbevia.download.download_homePage;
import com.torbevia.tinydungeon2.all.AppHost;
import com.torbevia.tinydungeon2.all.Avg;
import com.torbevia.tinydungeon2.all.R;
import com.torbevia.tinydungeon2.all.ShareDialog;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopPagesTest
{
    /**
     * The indicator's first child holds one view per tab, so its child count is the number of
     * tabs.
     */
    private static int tabCount(TabPageIndicator indicator)
    {
        return ((ViewGroup) indicator.getChildAt(0)).getChildCount();
    }

    /** A device whose browser is not the stock one. */
    private static void otherBrowserOnly(Activity activity)
    {
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves. Taobao_Item2's Good catches that exception and retries without the
        // pinned component.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches VIEW intents with an http address, and nothing else, so only such
        // intents reach this browser.
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @Test
    public void shopPageShowsItsTabsAndRowsAndATapOpensTheGood()
    {
        Taobao_HomePage page = Robolectric.buildActivity(Taobao_HomePage.class).setup().get();
        // One tab for each title in Taobao_HomePage's list of five.
        assertEquals(5, tabCount((TabPageIndicator) page.findViewById(R.id.indicator)));
        otherBrowserOnly(page);

        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        ListView list = (ListView) pager.getChildAt(0).findViewById(R.id.novel_home_listview);
        // The first tab's list is filled on its own without a server. Four entries are expected
        // within 3000 ms, and at least one must be laid out before a row is read.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 4 && list.getChildCount() > 0, 3000));
        Taobao_Item2 row = (Taobao_Item2) list.getChildAt(0);
        assertEquals("人物水晶卡贴(第一套)", ((TextView) row.findViewById(R.id.good1_name)).getText().toString());
        assertEquals("19.80", ((TextView) row.findViewById(R.id.good1_newprice)).getText().toString());

        // The tap goes through Good.onClick, and the checks below hold whichever component finally
        // handled the intent.
        row.findViewById(R.id.good2).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().contains("danpin_zhuxinxi_up2"));
        // Tab 1's fragment exists although it has not been shown, because ViewPager by default
        // also creates the page next to the current one. It is found by its FragmentPagerAdapter
        // tag.
        ListView goods = (ListView) page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
            .getView().findViewById(R.id.novel_home_listview);
        goods.performItemClick(goods.getChildAt(0), 0, 0);
        assertEquals("http://shop.example/", shadowOf(page).getNextStartedActivity().getDataString());

        page.findViewById(R.id.btn_back).performClick();
        // The back image calls finish, which leaves the activity finishing.
        assertTrue(page.isFinishing());
    }

    @Test
    public void dataPackagePageShowsItsThreeTabsAndText()
    {
        download_homePage page = Robolectric.buildActivity(download_homePage.class).setup().get();
        // The data-package page has its own pager with three tabs.
        assertEquals(3, tabCount((TabPageIndicator) page.findViewById(R.id.indicator)));
        View first = ((ViewPager) page.findViewById(R.id.pager)).getChildAt(0);
        String text = ((TextView) first.findViewById(R.id.textView2)).getText().toString();
        assertTrue(text, text.startsWith("2. ") && text.endsWith(" sdcard/tinydungeon2/"));
    }

    @Test
    public void floatingButtonOpensTheShopPage() throws Exception
    {
        // Every request is refused, so Avg starts without any server data.
        AppHost.pointHttpAt(AppHost.closedPort());
        Avg avg = AppHost.startAvg().get();
        Taobao_Cart cart = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The cart is added through the WindowManager as a window of its own. It is searched for
        // among the root views, not inside Avg's layout.
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof Taobao_Cart)
                cart = (Taobao_Cart) windows.getRootView(name);
        assertNotNull(cart);

        cart.performClick();
        assertEquals(Taobao_HomePage.class.getName(), shadowOf(avg).getNextStartedActivity().getComponent().getClassName());
        // Clicking the cart also removes it from its window, so it has no parent afterwards.
        assertNull(cart.getParent());

        otherBrowserOnly(avg);
        // The goods dialog's button opens the same shop address as the list item above.
        ShareDialog.showGoodsDialog(avg).findViewById(R.id.good_btn).performClick();
        assertEquals("http://shop.example/", shadowOf(avg).getNextStartedActivity().getDataString());
    }
}
