package com.torbevia.tinydungeon2.all;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the tests and the start: points the code's http addresses at this
 * machine, starts Avg as Android would, and runs its Handler loop.
 */
public final class AppHost
{
    private AppHost()
    {
    }

    /** Every http request the code makes goes to this port on this machine. */
    public static void pointHttpAt(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A port on this machine that nothing listens on: every request is refused. */
    public static int closedPort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Creates Avg, shows it and gives its window focus, which runs Avg.initialize. */
    public static ActivityController<Avg> startAvg()
    {
        // A device always has an ANDROID_ID; Robolectric's has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        ActivityController<Avg> controller = Robolectric.buildActivity(Avg.class).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** The screen point of a point on the game's canvas. */
    static float[] onScreen(Avg avg, int x, int y)
    {
        TScreenStatus screen = avg.tScreenStatus;
        return new float[] {screen.left + x * screen.magnification, screen.top + y * screen.magnification};
    }

    /** One touch event at a screen point, of a gesture that began at down. */
    static void touch(Avg avg, long down, int action, float[] point)
    {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
        avg.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the canvas point for holdMs, then lifted, with the game loop running. */
    public static void press(Avg avg, int x, int y, long holdMs)
    {
        float[] point = onScreen(avg, x, y);
        long down = SystemClock.uptimeMillis();
        touch(avg, down, MotionEvent.ACTION_DOWN, point);
        run(holdMs);
        touch(avg, down, MotionEvent.ACTION_UP, point);
        run(90);
    }

    /** A tap on the canvas point, as TKey turns it into key 23. */
    public static void tap(Avg avg, int x, int y)
    {
        press(avg, x, y, 60);
    }

    /** A quick swipe across the canvas by dx, dy from its middle: TKey's fling keys 19 to 22. */
    public static void fling(Avg avg, int dx, int dy)
    {
        int x = avg.tScreenStatus.canvasWidth / 2 - dx / 2;
        int y = avg.tScreenStatus.canvasHeight / 2 - dy / 2;
        long down = SystemClock.uptimeMillis();
        touch(avg, down, MotionEvent.ACTION_DOWN, onScreen(avg, x, y));
        for (int step = 1; step <= 4; step++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(avg, down, MotionEvent.ACTION_MOVE, onScreen(avg, x + dx * step / 4, y + dy * step / 4));
        }
        touch(avg, down, MotionEvent.ACTION_UP, onScreen(avg, x + dx, y + dy));
        run(90);
    }

    /** A hardware key pressed and released: BACK (4), MENU (82, the window opens the options menu). */
    public static void key(Avg avg, int keyCode)
    {
        avg.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        avg.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(90);
    }

    /** What the screen shows: every window, dialogs and the floating button included. */
    public static Bitmap screen(Activity activity)
    {
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
        {
            View view = windows.getRootView(name);
            if (view.getWidth() == 0 || !view.isShown())
                continue;
            Rect place = new Rect(screen);
            if (view != base && view.getLayoutParams() instanceof WindowManager.LayoutParams)
            {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                int gravity = params.gravity == 0 ? Gravity.CENTER : params.gravity;
                Gravity.apply(gravity, view.getWidth(), view.getHeight(), screen, params.x, params.y, place);
            }
            canvas.save();
            canvas.translate(place.left, place.top);
            drawnNow(view);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Robolectric never draws a window itself, so its drawing clock stays at 0, and a panel that
     * slid out and was removed would be drawn as its slide began: draw at the current time.
     */
    private static void drawnNow(View view)
    {
        try
        {
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(view);
            java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Saves what the screen shows as a PNG. */
    public static void saveScreen(Activity activity, File file) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper for about ms of its clock, letting worker threads go on meanwhile. */
    public static void run(long ms)
    {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds; false when ms of its clock pass first. */
    public static boolean runUntil(BooleanSupplier condition, long ms)
    {
        for (long t = 0; t < ms; t += 30)
        {
            if (condition.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }
}
