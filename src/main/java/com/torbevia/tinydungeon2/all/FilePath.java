package com.torbevia.tinydungeon2.all;

public class FilePath
{

    /**
     * 
     * 获取文件名（不包括虚拟路径和扩展名）
     * @param path The filename with full path.
     * @return The filename without full path.
     */
    public static String getName(String path)
    {
        // "a/b/c.png" gives "c". Without a slash the name starts at 0, and without a dot after the
        // last slash it runs to the end.
        int start = 0;
        int end = 0;

        /*
         * 查找名称开始位置
         */
        start = path.lastIndexOf('/');
        if (start == -1)
        {
            start = 0;
        }
        else
        {
            start++;
        }

        /*
         * 查找名称结束位置
         */
        end = path.lastIndexOf('.');
        if (end < start)
        {
            end = path.length();
        }

        /*
         * 截取名称
         */
        return path.substring(start, end);
    }

    /**
     * 
     * 获取文件名（不包括虚拟路径，包括扩展名）
     * @param path The filename with full path.
     * @return The filename without full path.
     */
    public static String getNameExt(String path)
    {
        int start = 0;

        /*
         * 查找名称开始位置
         */
        start = path.lastIndexOf('/');
        // "a/b/c.png" gives "c.png". A path with no slash is returned whole.
        if (start == -1)
        {
            start = 0;
        }
        else
        {
            start++;
        }

        /*
         * 截取名称
         */
        return path.substring(start);
    }

}
