/*
 * Holds the state of one playthrough: seven image layers, the script position with its call stack
 * and message window state, and an int array of local flags. save writes the id, the Script, each
 * Image and the local flag array. load reads them back in that order, replacing the Script and
 * every Image object. getStrings reads just the first two objects to get a save slot's title and
 * message. initialize resets all three parts in place for a new run, and clone makes a deep copy.
 */
package com.torbevia.tinydungeon2.all;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocalData extends TData implements Serializable, Cloneable
{

    /**
     * The number of image layers; each slot's index is also its starting priority.
     */
    static final int MAXIMAGE = 7;

    private static final long serialVersionUID = 1L;

    private String id;

    public LocalData(String id, int flagL_size)
    {
        this.id = id;
        // Slot i starts with priority i.
        image = new Image[MAXIMAGE];
        for (int i = 0; i < MAXIMAGE; i++)
        {
            image[i] = new Image(i);
        }
        script = new Script();
        flags = new Flags(flagL_size);
    }

    /**
     * Images, script and flags get fresh copies, script status, the call stack and the local flag
     * array included, so the snapshot keeps its state as play goes on.
     */
    @Override
    public LocalData clone()
    {
        try
        {
            LocalData objData_New;
            // super.clone copies id and the field references; the lines after it replace the parts
            // that would otherwise be shared.
            objData_New = (LocalData) super.clone();

            objData_New.image = new Image[LocalData.MAXIMAGE];
            for (int i = 0; i < LocalData.MAXIMAGE; i++)
            {
                objData_New.image[i] = image[i].clone();
            }

            objData_New.script = script.clone();
            objData_New.flags = flags.clone();
            return objData_New;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }//catch
    }

    /**
     * Reads only the id and the Script from a stream written by save, and returns {id, save title,
     * message}. The Images and flags that follow stay unread, so the stream is left positioned at
     * the first Image.
     */
    public String[] getStrings(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String ret[] = new String[3];
        ret[0] = (String) in.readObject();
        Script script = (Script) in.readObject();
        ret[1] = script.getSaveTitle();
        ret[2] = script.getMessage();
        return ret;
    }

    /**
     * Resets in place rather than building new objects, so references held elsewhere to these
     * Images, the Script or the flag array keep pointing at the live state.
     */
    public void initialize()
    {
        for (int i = 0; i < MAXIMAGE; i++)
        {
            image[i].initialize(i);
        }
        script.initialize();

        flags.initialize();
    }

    public void load(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Logs the position before it is overwritten; the lines after the read log the loaded one.
        LogUtil.log("load script当前:" + script.getStatus().getName());
        LogUtil.log("load counter当前:" + script.getStatus().getCounter());
        id = (String) in.readObject();
        // local数据
        script = (Script) in.readObject();
        LogUtil.log("load script记录:" + script.getStatus().getName());
        LogUtil.log("load counter记录:" + script.getStatus().getCounter());
        for (int i = 0; i < image.length; i++)
        {
            // image.length is MAXIMAGE, the same count save writes, and each slot receives the
            // deserialized object.
            image[i] = (Image) in.readObject();
        }
        // The array is taken at its saved length with no resize, unlike the flags in
        // GlobalData.load.
        flags.local = (int[]) in.readObject();
    }

    public void save(ObjectOutputStream out) throws IOException
    {
        LogUtil.log("save script" + script.getStatus().getName());
        LogUtil.log("save counter" + script.getStatus().getCounter());
        out.writeObject(this.id);
        // local数据
        out.writeObject(script);
        for (int i = 0; i < image.length; i++)
        {
            out.writeObject(image[i]);
        }
        out.writeObject(flags.local);
    }

    public Image[] image;

    /**
     * One drawn layer: its file name, position, centring offsets, alpha, color, priority and
     * scale.
     */
    public class Image implements Serializable, Cloneable
    {

        private static final long serialVersionUID = 1L;

        // イメージファイル名
        private String filename;

        // 半透明
        private int alpha;

        // 色变化
        private int color;

        // 表示、非表示
        private boolean visible;

        // Center flag.
        private boolean center;

        // Center offset x.
        private int xcenter;

        // Center offset y.
        private int ycenter;

        // イメージのY座標
        private int y;

        // イメージのX座標
        private int x;

        // Priority.
        private int priority;

        // Scale.
        private int scale;

        /**
         * Priority is set through initialize so that new and reset layers share one starting
         * state.
         */
        public Image(int priority)
        {
            initialize(priority);
        }

        public void addX(int dx)
        {
            x += dx;
        }

        public void addXY(int dx, int dy)
        {
            x += dx;
            y += dy;
        }

        public void addY(int dy)
        {
            y += dy;
        }

        @Override
        public Image clone()
        {
            try
            {
                Image objData_New;
                // Every field is a primitive or a String, so the field copy made by super.clone is
                // enough.
                objData_New = (Image) super.clone();
                return objData_New;
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError(e.toString());
            }//catch        
        }

        public int getAlpha()
        {
            return this.alpha;
        }

        public boolean getCenter()
        {
            return this.center;
        }

        public int getColor()
        {
            return this.color;
        }

        public String getFileName()
        {
            return this.filename;
        }

        public int getPriority()
        {
            return this.priority;
        }

        public double getScale()
        {
            // The int scale is widened to double; initialize sets it to 1.
            return this.scale;
        }

        public boolean getVisible()
        {
            return this.visible;
        }

        public int getX()
        {
            return this.x;
        }

        public float getXcenter()
        {
            return this.xcenter;
        }

        public int getY()
        {
            return this.y;
        }

        public float getYcenter()
        {
            return this.ycenter;
        }

        /**
         * Resets every field to a new Image's state: alpha, xcenter and ycenter go back to 0 too.
         */
        public void initialize(int priority)
        {
            filename = null;
            alpha = 0;
            color = 0;
            visible = false;
            center = false;
            xcenter = 0;
            ycenter = 0;

            x = 0;
            y = 0;
            this.priority = priority;

            scale = 1;
        }

        public void setAlpha(int alpha)
        {
            // Clamps to 0..255: 300 stores 255 and -5 stores 0.
            if (alpha < 0)
            {
                this.alpha = 0;
            }
            else if (alpha > 255)
            {
                this.alpha = 255;
            }
            else
            {
                this.alpha = alpha;
            }
        }

        public void setCenter(boolean center)
        {
            this.center = center;
        }

        public void setColor(int color)
        {
            this.color = color;
        }

        public void setFileName(String filename)
        {
            this.filename = filename;
        }

        public void setPriority(int priority)
        {
            this.priority = priority;
        }

        public void setScale(int scale)
        {
            this.scale = scale;
        }

        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }

        public void setX(int x)
        {
            this.x = x;
        }

        public void setXY(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        public void setXcenter(int x)
        {
            this.xcenter = x;
        }

        public void setY(int y)
        {
            this.y = y;
        }

        public void setYcenter(int y)
        {
            this.ycenter = y;
        }

    }

    public Script script;

    /**
     * The script position, the call stack and the message window state.
     */
    public class Script implements Serializable, Cloneable
    {

        private static final long serialVersionUID = 1L;

        // 自動セーブモード
        private boolean autoSave;

        // 正在使用的BGM名称
        private String bgm;

        // 正在使用的BGM计数
        private int bgmcount;

        // 对话立绘
        private String faceFileName;

        private int faceX;

        private int faceY;

        // 对话框图片id
        private int frameImage;

        // 本地文本
        private String message;

        // 正在对话模式
        private int messageMode;

        // 当前脚本标题
        private String savetitle;

        // 堆栈指针
        private int stackPointer;

        //脚本文字大小
        private int fontSize;

        //默认脚本文字大小
        private int fontSizeDefault;

        // スクリプト実行位置情報
        private ScriptStatus status;

        // コール・スタック
        private ScriptStatus[] stack;

        // 语音文件名称
        private String voice;

        // 構造体の配列を初期化
        public Script()
        {
            status = new ScriptStatus();
            // CallStackSize fixes the stack depth; every slot is filled once here and then reused.
            stack = new ScriptStatus[CallStackSize];
            for (int i = 0; i < stack.length; i++)
            {
                stack[i] = new ScriptStatus();
            }

            // This runs before any setFontSizeDefault call, so fontSize starts at
            // fontSizeDefault's default of 0. Call setFontSizeDefault and then initialize to apply
            // a default size.
            initialize();
        }

        /**
         * The clone gets its own copies of status and the stack entries.
         */
        @Override
        public Script clone()
        {

            try
            {
                Script objData_New;
                objData_New = (Script) super.clone();
                objData_New.status = status.clone();
                objData_New.stack = new ScriptStatus[stack.length];
                for (int i = 0; i < stack.length; i++)
                {
                    objData_New.stack[i] = stack[i].clone();
                }
                return objData_New;
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError(e.toString());
            }//catch        
        }

        public boolean getAutoSave()
        {
            return this.autoSave;
        }

        /** 获取BGM名称 */
        public String getBGM()
        {
            return this.bgm;
        }

        public int getBGMCount()
        {
            return this.bgmcount;
        }

        public String getFaceFileName()
        {
            return this.faceFileName;
        }

        public int getFaceX()
        {
            return this.faceX;
        }

        public int getFaceY()
        {
            return this.faceY;
        }

        public int getFontSize()
        {
            return this.fontSize;
        }

        /**
         * メッセージウィンドウのフレーム画像
         */
        public String[] getFrameImage()
        {
            // frameImage 0 gives the bare four names; 2 gives "meswin2", "meswinnamel2",
            // "meswinnamec2" and "meswinnamer2".
            String result[] = new String[4];
            if (this.frameImage == 0)
            {
                result[0] = "meswin";
                result[1] = "meswinnamel";
                result[2] = "meswinnamec";
                result[3] = "meswinnamer";
            }
            else
            {
                result[0] = "meswin" + this.frameImage;
                result[1] = "meswinnamel" + this.frameImage;
                result[2] = "meswinnamec" + this.frameImage;
                result[3] = "meswinnamer" + this.frameImage;
            }
            return result;
        }

        public int getFrameType()
        {
            return this.frameImage;
        }

        public String getMessage()
        {
            return this.message;
        }

        public int getMessageMode()
        {
            return this.messageMode;
        }

        public String getSaveTitle()
        {
            return this.savetitle;
        }

        public ScriptStatus[] getStack()
        {
            // Returns the live array, not a copy.
            return this.stack;
        }

        public int getStackPointer()
        {
            return this.stackPointer;
        }

        public ScriptStatus getStatus()
        {
            return this.status;
        }

        public String getVoice()
        {
            return this.voice;
        }

        public void initialize()
        {
            LogUtil.log("---- Script#initialize ----");
            // bgm, bgmcount, voice, messageMode and fontSizeDefault are left as they are; the face
            // name is set to "clear".
            status.name = null;
            status.counter = 0;
            autoSave = true;
            savetitle = null;
            message = null;
            stackPointer = 0;
            fontSize = fontSizeDefault;
            faceFileName = "clear";
            this.faceX = 0;
            this.faceY = 0;
            this.frameImage = 0;
            for (int i = 0; i < stack.length; i++)
            {
                // Entries are cleared rather than replaced, so the objects made by the constructor
                // stay in place.
                stack[i].name = null;
                stack[i].counter = 0;
            }
        }

        public ScriptStatus popStack()
        {
            LogUtil.log("---- Script#popStack ----");
            LogUtil.log("stackPointer:" + (stackPointer - 1));
            LogUtil.log("data:" + stack[stackPointer - 1].name);
            LogUtil.log("data:" + stack[stackPointer - 1].counter);
            // stackPointer indexes the next free slot, so pop decrements before reading. Calling
            // this on an empty stack throws ArrayIndexOutOfBoundsException at the first log line.
            return stack[--stackPointer];
        }

        public void pushStack(ScriptStatus data)
        {
            LogUtil.log("---- Script#pushStack ----");
            LogUtil.log("stackPointer:" + stackPointer);
            LogUtil.log("data:" + data.name);
            LogUtil.log("data:" + data.counter);
            // Stores the given object itself in place of the preallocated entry. A push beyond
            // CallStackSize entries throws ArrayIndexOutOfBoundsException.
            stack[stackPointer++] = data;
        }

        public void setAutoSave(boolean autoSave)
        {
            this.autoSave = autoSave;
        }

        /** 设置背景音乐和计数 */
        public void setBGM(String bgm, int count)
        {
            this.bgm = bgm;
            // The name and the count are always set together.
            this.bgmcount = count;
        }

        public void setFaceFileName(String face)
        {
            faceFileName = face;
        }

        public void setFaceX(int x)
        {
            this.faceX = x;
        }

        public void setFaceY(int y)
        {
            this.faceY = y;
        }

        public void setFontSize(int fontSize)
        {
            this.fontSize = fontSize;
        }

        public void setFontSizeDefault(int fontSizeDefault)
        {
            this.fontSizeDefault = fontSizeDefault;
        }

        public void setFrameImage(int value)
        {
            this.frameImage = value;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public void setMessageMode(int messageMode)
        {
            this.messageMode = messageMode;
        }

        public void setSaveTitle(String title)
        {
            savetitle = title;
        }

        public void setVoice(String voice)
        {
            this.voice = voice;
        }

    }

    public Flags flags;

    /**
     * Local flags, with one int per index rather than the packed bits used in GlobalData.
     */
    public class Flags implements Serializable, Cloneable
    {

        private static final long serialVersionUID = 1L;

        // ローカルフラグ
        private int[] local;

        /**
         * バイト配列からフラグを読む
         */
        private boolean getFlag(byte[] src, int flagnum)
        {
            return ((src[flagnum >> 3] & (1 << (flagnum & 7))) == 0);
        }

        /**
         * 設定、リセット
         */
        private void setFlag(byte[] dest, int flagnum, boolean value)
        {
            // 每个byte存放8个标志
            int dst;
            dst = dest[flagnum >> 3];
            if (value)
            {
                dst = dst | (1 << (flagnum & 7));
            }
            else
            {
                dst = dst & ~(1 << (flagnum & 7));
            }
            dest[flagnum >> 3] = (byte) dst;
        }

        /**
         * The clone gets its own copy of the local array.
         */
        @Override
        public Flags clone()
        {
            try
            {
                Flags objData_New;
                objData_New = (Flags) super.clone();
                objData_New.local = local.clone();
                return objData_New;
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError(e.toString());
            }//catch     
        }

        public int getLocalFlag(int flagnum)
        {
            // An index past the array throws ArrayIndexOutOfBoundsException.
            return local[flagnum];
        }

        public void initialize()
        {
            // Zeroes in place.
            for (int i = 0; i < local.length; i++)
            {
                local[i] = 0;
            }
        }

        public void setLocalFlag(int flagnum, int value)
        {
            local[flagnum] = value;
        }

        Flags(int flagL_size)
        {
            // The size is fixed here, but load may replace the array with a saved one of another
            // length.
            local = new int[flagL_size];
        }

    }
}
