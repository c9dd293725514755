package com.torbevia.tinydungeon2.all;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameServer;

/**
 * The start: the game's server stand-in serves its data folder, Robolectric hosts Avg on a
 * landscape phone screen, the Handler loop runs for a few seconds, and what the screen shows is
 * saved to target/avg-start.png. Run it with the README's start command; the test run leaves it
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvgStart
{
    @Test
    public void start() throws Exception
    {
        GameServer server = new GameServer(GameData.ServerData, Integer.getInteger("server.port", 0));
        AppHost.pointHttpAt(server.port());
        Avg avg = AppHost.startAvg().get();
        AppHost.run(Long.getLong("start.ms", 4000));
        File png = new File("target/avg-start.png");
        AppHost.saveScreen(avg, png);
        System.out.println("Avg's screen: " + png.getAbsolutePath());
        server.stop();
    }
}
