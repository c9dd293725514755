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
        int str = 0;
        int end = 0;

        /*
         * 查找名称开始位置
         */
        str = path.lastIndexOf('/');
        if (str == -1)
        {
            str = 0;
        }
        else
        {
            str++;
        }

        /*
         * 查找名称结束位置
         */
        end = path.lastIndexOf('.');
        if (end < str)
        {
            end = path.length();
        }

        /*
         * 截取名称
         */
        return path.substring(str, end);
    }

    /**
     * 
     * 获取文件名（不包括虚拟路径，包括扩展名）
     * @param path The filename with full path.
     * @return The filename without full path.
     */
    public static String getNameExt(String path)
    {
        int str = 0;

        /*
         * 查找名称开始位置
         */
        str = path.lastIndexOf('/');
        // "a/b/c.png" gives "c.png". A path with no slash is returned whole.
        if (str == -1)
        {
            str = 0;
        }
        else
        {
            str++;
        }

        /*
         * 截取名称
         */
        return path.substring(str);
    }

}
