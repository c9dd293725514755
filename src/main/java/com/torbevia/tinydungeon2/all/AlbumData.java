/*
 * Builds a table of gallery entries from the xml_cglist resource and answers lookups on it. The
 * constructor walks the XML once and collects the text of every file element. Each text is a comma
 * list: a numeric row id first, then a thumbnail name, then the image names. Rows are stored at
 * their id, so ids that never appear leave null rows. The getters number images from 0, while the
 * stored row keeps the thumbnail in slot 0.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

//CG鉴赏数据
public class AlbumData extends TData
{

    /**
     * One row per id, with the thumbnail at slot 0 and images after it; stays null if parsing
     * fails before it is allocated.
     */
    private String albumlist[][];

    private Context context;

    public AlbumData(Context context)
    {
        this.context = context;
        //xml读取
        int maxcg = 0;

        ArrayList<String> al = new ArrayList<String>();
        XmlResourceParser xrp = context.getResources().getXml(R.xml.xml_cglist);
        try
        {
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT)
            {
                if (xrp.getEventType() == XmlResourceParser.START_TAG)
                {
                    if (xrp.getName().equals("file"))
                    {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, which the following next() then steps past.
                        al.add(xrp.nextText());
                    }
                }
                xrp.next();
            }

            // 順番が離れている場合、空白の対策
            // 画像数の指定
            // 最大の番号を配列サイズとする
            for (int i = 0; i < al.size(); i++)
            {
                // A non-numeric id throws NumberFormatException, which neither catch below
                // handles.
                int cg_id = Integer.parseInt(al.get(i).split(",")[0]);
                if (cg_id > maxcg)
                {
                    maxcg = cg_id;
                }
            }
            // Sized by the largest id so that ids index rows directly: ids 0, 2 and 5 give 6 rows,
            // with rows 1, 3 and 4 left null.
            albumlist = new String[maxcg + 1][];

            // 複数の画像計算
            for (int i = 0; i < al.size(); i++)
            {
                String tempstr = al.get(i);
                int pos = tempstr.indexOf(',');
                // Splitting only what follows the first comma drops the id: "3,th3,a,b" stores
                // {"th3","a","b"} at row 3.
                albumlist[Integer.parseInt(tempstr.substring(0, pos))] = tempstr.substring(pos + 1).split(",");
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            xrp.close();
        }
    }

    public int getAlbumGlobalIndex(String filename)
    {
        int index = -1;
        for (int i = 0; i < albumlist.length; i++)
        {
            if (albumlist.length < 0)
            {
                return -1;
            }

            if (albumlist[i] != null)
            {
                // Slot 0 is the thumbnail, so matching starts at 1. The last matching row wins,
                // and no match returns -1. The result numbers the image across all rows, as
                // TCgMode reads the album flags.
                for (int n = 1; n < albumlist[i].length; n++)
                {
                    if (albumlist[i][n].equals(filename))
                    {
                        index = getAlbumGlobalIndex(i, n - 1);
                        break;
                    }
                }
            }
        }

        return index;
    }

    public String getAlbumFileName(int cgindex, int access)
    {
        String filename = null;
        if (cgindex < albumlist.length)
        {
            if (albumlist[cgindex] != null)
            {
                // access is the 0-based image number, moved one slot past the thumbnail; any index
                // past the row gives null.
                if (access + 1 < albumlist[cgindex].length)
                {
                    filename = albumlist[cgindex][access + 1];
                }
            }
        }
        return filename;
    }

    /**
     * Adds the image counts of every row before cgindex, then access. With row 0 holding 2 images
     * and row 1 holding 3, (2, 1) gives 2 + 3 + 1 = 6.
     */
    public int getAlbumGlobalIndex(int cgindex, int access)
    {
        int count = 0;
        for (int i = 0; i < cgindex; i++)
        {
            count += albumlist[i].length - 1;
        }
        return count + access;
    }

    public int getAlbumItemCount()
    {
        // Includes the null rows left for unused ids.
        return albumlist.length;
    }

    public int getAlbumImageCount(int cgindex)
    {
        // Leaves the thumbnail out of the count.
        return albumlist[cgindex].length - 1;
    }

    public String getThumFileName(int cgindex)
    {
        String filename = null;
        if (cgindex < albumlist.length)
        {
            if (albumlist[cgindex] != null)
            {
                filename = albumlist[cgindex][0];
            }
        }
        return filename;
    }

}
