package com.torbevia.tinydungeon2.all;

import android.content.res.XmlResourceParser;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import standin.PackTool;

/**
 * Puts game data into the game's storage for the tests: the files of the data list as a paid
 * download leaves them, and packs that a test makes.
 */
public final class GameData
{
    /** The stand-in server's data folder: what a download fetches. */
    public static final File ServerData = new File("stubs/server/data");

    private GameData()
    {
    }

    /** StoragePath under the external storage, where TStorage keeps the game data. */
    public static File storage()
    {
        return new File(Environment.getExternalStorageDirectory(), "tinydungeon2");
    }

    /** Copies every file of xml_downloadfiles2 from the server's data folder into storage. */
    public static void installListed() throws IOException, XmlPullParserException
    {
        XmlResourceParser list = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.xml_downloadfiles2);
        while (list.next() != XmlPullParser.END_DOCUMENT)
        {
            if (list.getEventType() == XmlPullParser.START_TAG && list.getName().equals("file"))
            {
                String path = list.nextText().split(",")[0];
                File target = new File(storage(), path);
                target.getParentFile().mkdirs();
                Files.copy(new File(ServerData, path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Writes the pack into storage, replacing one of that name, and registers it with the running
     * game as a download does (avg may be null before the game starts).
     */
    public static void putPack(Avg avg, String pack, Map<String, byte[]> files) throws IOException
    {
        PackTool.write(storage(), pack, "0100", files);
        if (avg != null)
            avg.tstorage.initializePack(avg.tstorage.newPack(), pack);
    }

    /** Script text as the engine reads it from a pack. */
    public static byte[] script(String text) throws IOException
    {
        return text.getBytes("GB2312");
    }
}
