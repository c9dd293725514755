/*
 * Holds settings and progress flags that span all playthroughs, and writes them to or reads them
 * from object streams. The constructor fills Environment with default settings and allocates Flags
 * at the given sizes. save writes the id, the Environment and six flag arrays in a fixed order.
 * load reads them back in that same order, then resizes the arrays to the sizes in the Avg
 * activity's settings. Flags keeps int arrays for the global and select values, and packed bit
 * arrays, eight flags per byte, for the other four.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GlobalData extends TData implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Written first by save; load compares it with the stream's first object and reads nothing
     * more when the two differ.
     */
    private String id;

    /**
     * The sizes are flag counts; the four bit arrays turn them into bytes with the n / 8 + 16 rule
     * in Flags.
     */
    public GlobalData(String id, int flagG_size, int flagS_size, int flagA_size, int flagM_size, int flagK_size,
            int flagT_size)
    {
        this.id = id;
        environment = new Environment();
        environment.setMessageSpeed(MesSpeedNormal);
        environment.setAutoSpeed(1);
        environment.setSkipMode(false);
        environment.setEffectMode(true);
        environment.setVibrationMode(false);
        environment.setBGMVolume(50);
        environment.setSEVolume(50);
        environment.setVoiceVolume(50);
        environment.setVersion(2);
        environment.setVoiceMode(true);
        environment.setVoiceCut(false);
        environment.setStoreMode(0);

        flags = new Flags(flagG_size, flagS_size, flagA_size, flagM_size, flagK_size, flagT_size);
    }

    public void load(Context context, ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // context must be the Avg activity, since it is cast for debugFlag and settings below. The
        // id is read even when it does not match, which leaves the stream just past it.
        boolean ret = ((String) in.readObject()).equals(this.id);

        //debugflag demo
        if (((Avg) context).debugFlag == true)
        {
            // With debugFlag on, data saved under any id is accepted.
            ret = true;
        }

        if (ret)
        {
            // These reads mirror the write order in save; reading in another order would cast the
            // wrong object and throw ClassCastException.
            environment = (Environment) in.readObject();
            flags.global = (int[]) in.readObject();
            flags.select = (int[]) in.readObject();
            flags.titlemenu = (byte[]) in.readObject();
            flags.album = (byte[]) in.readObject();
            flags.memory = (byte[]) in.readObject();
            flags.kidoku = (byte[]) in.readObject();

            // Cuts arrays loaded from an older, larger layout down to the current settings, and
            // grows shorter ones to them. titlemenu is sized here from the constant 11.
            flags.resize(((Avg) context).settings.globalFlagSize, ((Avg) context).settings.selectFlagSize,
                    ((Avg) context).settings.albumFlagSize, ((Avg) context).settings.memoryFlagSize,
                    ((Avg) context).settings.kidokuFlagSize, 11);
        }
    }

    public void save(ObjectOutputStream out) throws IOException
    {
        // This order must stay in step with the reads in load.
        out.writeObject(this.id);
        out.writeObject(environment);
        out.writeObject(flags.global);
        out.writeObject(flags.select);
        out.writeObject(flags.titlemenu);
        out.writeObject(flags.album);
        out.writeObject(flags.memory);
        out.writeObject(flags.kidoku);
    }

    // 環境変数
    // The system environment.(configure)
    public Environment environment;

    /**
     * Configuration values. The two speeds cycle through fixed counts; the other setters store
     * what they are given with no range checks.
     */
    public class Environment implements Serializable
    {

        private static final long serialVersionUID = 1L;

        private static final int AutoSpeedCount = 3;

        private static final int MessageSpeedCount = 3;

        // 自動読み送りモード
        private int autoSpeed;

        // BGMの音量
        private int bgmVolume;

        // ダウンロード済みのファイル
        private int downloadedFiles;

        // エフェクトモード(効果音)
        private boolean effectMode;

        // メッセージ送り速度
        private int messageSpeed;

        // 効果音の音量
        private int seVolume;

        // スキップモード
        private boolean skipMode;

        // 保存モード
        private int storeMode;

        // バージョン
        private int version;

        // バイブレーションモード
        private boolean vibrationMode;

        // 連続ボイスのカット機能
        private boolean voiceCut;

        // ボイスモード
        private boolean voiceMode;

        // ボイスの音量
        private int voiceVolume;

        /** 自動読み送りモード */
        public int getAutoSpeed()
        {
            return this.autoSpeed;
        }

        /** 背景音の音量　 */
        public int getBGMVolume()
        {
            return this.bgmVolume;
        }

        /** ダウンロード済みのファイル数 */
        public int getDownloadedFiles()
        {
            return downloadedFiles;
        }

        /** 効果音をするかどうか　*/
        public boolean getEffectMode()
        {
            return this.effectMode;
        }

        /** メッセージスピード */
        public int getMessageSpeed()
        {
            return this.messageSpeed;
        }

        /** 効果音の音量 */
        public int getSEVolume()
        {
            return this.seVolume;
        }

        /** スキップモード */
        public boolean getSkipMode()
        {
            return this.skipMode;
        }

        /** データ保存モード */
        public int getStoreMode()
        {
            return this.storeMode;
        }

        /** バージョン */
        public int getVersion()
        {
            return this.version;
        }

        /** 震動対応 */
        public boolean getVibrationMode()
        {
            return this.vibrationMode;
        }

        /** 音声カット */
        public boolean getVoiceCut()
        {
            return this.voiceCut;
        }

        /** 音声するか否か */
        public boolean getVoiceMode()
        {
            return this.voiceMode;
        }

        /** 音声の音量 */
        public int getVoiceVolume()
        {
            return this.voiceVolume;
        }

        /** 自動読み送りスピードを次に */
        public void incAutoSpeed()
        {
            // Steps through 0, 1, 2 and back to 0, since AutoSpeedCount is 3.
            autoSpeed++;
            if (autoSpeed >= AutoSpeedCount)
            {
                autoSpeed = 0;
            }

        }

        /** メッセージスピードを次に */
        public void incMessageSpeed()
        {
            // Same cycle as incAutoSpeed, with MessageSpeedCount 3: a speed of 2 becomes 0.
            messageSpeed++;
            if (messageSpeed >= MessageSpeedCount)
            {
                messageSpeed = 0;
            }

        }

        public void setAutoSpeed(int autoSpeed)
        {
            this.autoSpeed = autoSpeed;
        }

        public void setBGMVolume(int bgmVolume)
        {
            this.bgmVolume = bgmVolume;
        }

        public void setDownloadedFiles(int downloadedFiles)
        {
            this.downloadedFiles = downloadedFiles;
        }

        public void setEffectMode(boolean effectMode)
        {
            this.effectMode = effectMode;
        }

        public void setMessageSpeed(int messageSpeed)
        {
            this.messageSpeed = messageSpeed;
        }

        public void setSEVolume(int seVolume)
        {
            this.seVolume = seVolume;
        }

        public void setSkipMode(boolean skipMode)
        {
            this.skipMode = skipMode;
        }

        public void setStoreMode(int storeMode)
        {
            this.storeMode = storeMode;
        }

        public void setVersion(int version)
        {
            this.version = version;
        }

        public void setVibrationMode(boolean vibrationMode)
        {
            this.vibrationMode = vibrationMode;
        }

        public void setVoiceCut(boolean voiceCut)
        {
            this.voiceCut = voiceCut;
        }

        public void setVoiceMode(boolean voiceMode)
        {
            this.voiceMode = voiceMode;
        }

        public void setVoiceVolume(int voiceVolume)
        {
            this.voiceVolume = voiceVolume;
        }

    }

    // The flag that record all condition in the game.
    public Flags flags;

    /**
     * Game flags. global and select hold a whole int per index, while titlemenu, album, memory and
     * kidoku hold one bit per flag, eight to a byte.
     */
    public class Flags implements Serializable
    {

        private static final long serialVersionUID = 1L;

        // グローバルフラグ
        private int[] global;

        // 选项标志
        private int[] select;

        // タイトルメニューフラグ
        private byte[] titlemenu;

        // CG鉴赏标志
        private byte[] album;

        // 回忆录标志
        private byte[] memory;

        // 已读标志
        private byte[] kidoku;

        Flags(int flagG_size, int flagS_size, int flagA_size, int flagM_size, int flagK_size, int flagT_size)
        {
            global = new int[flagG_size];
            select = new int[flagS_size];
            // Each bit array gets n / 8 + 16 bytes: 100 flags give 12 + 16 = 28 bytes, room for
            // 224 bits.
            titlemenu = new byte[flagT_size / 8 + 16];
            album = new byte[flagA_size / 8 + 16];
            memory = new byte[flagM_size / 8 + 16];
            kidoku = new byte[flagK_size / 8 + 16];
        }

        /**
         * バイト配列からフラグを読む
         */
        private boolean getFlag(byte[] src, int flagnum)
        {
            // Flag n lives in byte n >> 3 at bit n & 7: flag 13 is bit 5 of byte 1, mask 0x20. An
            // index past the array throws ArrayIndexOutOfBoundsException.
            return ((src[flagnum >> 3] & (1 << (flagnum & 7))) != 0);
        }

        /**
         * Resize a byte array.
         * @param src array.
         * @param resize size.
         * @result array.
         */
        private byte[] resizeByte(byte[] src, int resize)
        {
            byte result[];
            // Shrinks or grows to resize, the new bytes 0. If src already has that size, the same
            // array is returned rather than a copy.
            if (src.length != resize)
            {
                result = new byte[resize];
                for (int i = 0; i < resize && i < src.length; i++)
                    result[i] = src[i];
            }
            else
            {
                result = src;
            }
            return result;
        }

        /**
         * Resize an int array.
         * @param src array.
         * @param resize size.
         * @result array.
         */
        private int[] resizeInteger(int[] src, int resize)
        {
            int result[];
            // Same rule as resizeByte: shrinks or grows, and returns src itself when it already
            // has that size.
            if (src.length != resize)
            {
                result = new int[resize];
                for (int i = 0; i < resize && i < src.length; i++)
                    result[i] = src[i];
            }
            else
            {
                result = src;
            }
            return result;
        }

        /**
         * 設定、リセット
         */
        private void setFlag(byte[] dest, int flagnum, boolean value)
        {
            // 每个byte存放8个标志
            int dst;
            // The byte is widened to int, changed, then cast back. Only the low eight bits survive
            // the cast, so sign extension from a negative byte does no harm: clearing flag 13 when
            // byte 1 is 0x25 leaves 0x05.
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

        public void addSelectFlag(int index, int value)
        {
            // Sets bit value of the stored int and keeps the other bits: value 3 ORs in 8. Java
            // uses only the low five bits of a shift count, so value 32 sets bit 0 again.
            select[index] |= 1 << value;
        }

        /**
         * 读取CG鉴赏标志
         */
        public boolean getAlbumFlag(int index)
        {
            return getFlag(this.album, index);
        }

        public int getGlobalFlag(int index)
        {
            return global[index];
        }

        public boolean getKidokuFlag(int index)
        {
            return getFlag(this.kidoku, index);
        }

        public boolean getMemoryFlag(int index)
        {
            return getFlag(this.memory, index);
        }

        /**
         * 获取选项分支标志
         */
        public int getSelectFlag(int index)
        {
            // Returns the raw int, including any bits set by addSelectFlag.
            return select[index];
        }

        public boolean getTitleMenuFlag(int index)
        {
            return getFlag(this.titlemenu, index);
        }

        public void resize(int flagG_size, int flagS_size, int flagA_size, int flagM_size, int flagK_size,
                int flagT_size)
        {
            // Uses the same n / 8 + 16 byte rule as the constructor, so counts that match the
            // current ones leave each array as it is.
            global = resizeInteger(global, flagG_size);
            select = resizeInteger(select, flagS_size);
            titlemenu = resizeByte(titlemenu, flagT_size / 8 + 16);
            album = resizeByte(album, flagA_size / 8 + 16);
            memory = resizeByte(memory, flagM_size / 8 + 16);
            kidoku = resizeByte(kidoku, flagK_size / 8 + 16);
        }

        /**
         * 设置、清除CG鉴赏标志
        */
        public void setAlbumFlag(int index, boolean flag)
        {
            setFlag(this.album, index, flag);
        }

        public void setGlobalFlag(int index, int value)
        {
            global[index] = value;
        }

        public void setKidokuFlag(int index, boolean flag)
        {
            setFlag(this.kidoku, index, flag);
        }

        /**
         * 设置、清除回忆录标志
         */
        public void setMemoryFlag(int index, boolean flag)
        {
            setFlag(this.memory, index, flag);
        }

        /**
         * 设置选项分支标志
         */
        public void setSelectFlag(int index, int value)
        {
            // Overwrites the whole int, including every bit addSelectFlag set.
            select[index] = value;
        }

        public void setTitleMenuFlag(int index, boolean flag)
        {
            setFlag(this.titlemenu, index, flag);
        }

    }

}
