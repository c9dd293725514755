package com.torbevia.tinydungeon2.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.torbevia.taobaoad.Taobao_Cart;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game behind the data check with the packs its screens read (bg with the CG images, bgm
 * with the tracks), and the touches the screens take.
 */
final class Stage
{
    /** The title buttons' top-left corners (xml_titlemenu): page 0 left, page 1 right. */
    static final int Left = 40, Right = 568, Row1 = 112, Row2 = 160, Row3 = 208, Row4 = 256, Row5 = 304, Row6 = 352;

    /** The players the game made, in order: the title music's (channel 0) first. */
    static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private Stage()
    {
    }

    /** A flat JPEG of the canvas size. */
    static byte[] jpeg(int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(768, 432, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Starts Avg as a device has it (storage mounted, sounds play) and waits for the title. */
    static Avg start() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's player plays a source only when told what it is: every sound lasts 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppHost.pointHttpAt(AppHost.closedPort());
        GameData.installListed();
        Map<String, byte[]> bg = new HashMap<String, byte[]>();
        bg.put("ev01a.jpg", jpeg(0xffff0000));
        bg.put("ev01b.jpg", jpeg(0xff00ff00));
        bg.put("ev02a.jpg", jpeg(0xff0000ff));
        bg.put("room.jpg", jpeg(0xff808080));
        GameData.putPack(null, "bg", bg);
        Map<String, byte[]> bgm = new HashMap<String, byte[]>();
        bgm.put("bgm01.snd", new byte[] {1});
        bgm.put("bgm02.snd", new byte[] {2});
        GameData.putPack(null, "bgm", bgm);
        Avg avg = AppHost.startAvg().get();
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 6 && avg.tmediaplayer.isPlayingBGM(), 5000));
        AppHost.run(300);
        return avg;
    }

    /** Taps the title button whose top-left corner is x, y. */
    static void button(Avg avg, int x, int y)
    {
        AppHost.tap(avg, x + 80, y + 20);
        AppHost.run(300);
    }

    /** Starts New Game on the test's own scenario (swapped in after the title's data check). */
    static void play(Avg avg, String scenario) throws Exception
    {
        Map<String, byte[]> scripts = new HashMap<String, byte[]>();
        scripts.put("start.src", GameData.script(scenario));
        GameData.putPack(avg, "script", scripts);
        button(avg, Left, Row1);
    }

    /** Puts the listed script pack back, as the title's data check wants it. */
    static void listed(Avg avg) throws Exception
    {
        GameData.installListed();
        avg.tstorage.initializePack(avg.tstorage.newPack(), "script");
    }

    /** Waits until the message shown waits for a tap, then taps. */
    static void next(Avg avg)
    {
        assertTrue(AppHost.runUntil(() -> avg.getPhase() == 59, 3000));
        AppHost.tap(avg, 400, 200);
    }

    /** The first view of the type shown over the game (a screen's list or grid), or null. */
    static <T extends View> T shown(Avg avg, Class<T> type)
    {
        return shown(avg.absoluteLayout, type);
    }

    private static <T extends View> T shown(View view, Class<T> type)
    {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = shown(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the middle of a view on the game's screen. */
    static void tap(Avg avg, View view)
    {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        TScreenStatus screen = avg.tScreenStatus;
        AppHost.tap(avg, (int) ((at[0] + view.getWidth() / 2 - screen.left) / screen.magnification),
            (int) ((at[1] + view.getHeight() / 2 - screen.top) / screen.magnification));
        AppHost.run(300);
    }

    /** Scrolls a list to the row and taps it. */
    static void tapRow(Avg avg, ListView list, int row)
    {
        list.setSelection(row);
        AppHost.run(60);
        tap(avg, list.getChildAt(row - list.getFirstVisiblePosition()));
    }

    /** The colour the screen shows at a canvas point. */
    static int pixel(Avg avg, int x, int y)
    {
        TScreenStatus screen = avg.tScreenStatus;
        return AppHost.screen(avg).getPixel((int) (screen.left + x * screen.magnification), (int) (screen.top + y * screen.magnification));
    }

    /** True while the floating shop button is on the screen. */
    static boolean shopButtonShown()
    {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof Taobao_Cart)
                return true;
        return false;
    }

    /** Opens the options menu with the MENU key and returns its item with that caption. */
    static MenuItem menu(Avg avg, String caption)
    {
        AppHost.key(avg, 82);
        Menu menu = shadowOf(avg).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(caption))
                return menu.getItem(i);
        return null;
    }

    /** Chooses the menu item as a tap on it does, and closes the panel as the device then does. */
    static void choose(Avg avg, MenuItem item)
    {
        assertTrue(item.isVisible() && item.isEnabled());
        shadowOf(avg).getOptionsMenu().performIdentifierAction(item.getItemId(), 0);
        avg.onOptionsMenuClosed(shadowOf(avg).getOptionsMenu());
        AppHost.run(300);
    }
}
