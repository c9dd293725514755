/*
 * Loads and saves game data from several sources: pack archives stored in a folder on external
 * storage or as raw resources, plain raw and drawable resources, and save files written with Java
 * serialization. A pack is a header (a fixed header plus an XOR-masked file table) and a data
 * file, and one PackManager per pack is registered in packManager, keyed by base name for folder
 * packs and by the decimal resource id for raw packs. Most lookups take a "pack/file" path, split
 * it on '/', pick the PackManager by the first part and binary-search its table for the second.
 * Entry bytes are XOR-decoded as FD.read returns them, and a zero first data byte marks an entry
 * as deleted or not imported. A one-slot StorageCache keeps the last buffer passed to putStorage
 * or putCache.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TStorage {
	/**
	 * Result codes of isFileExistsPack: entry present and imported, pack or entry missing, or
	 * entry present but flagged as not imported.
	 */
	public final static int FileExists = 0;
	public final static int FileNotExists = 1;
	public final static int FileNotImported = 2;

	/**
	 * Relative to storagePath; saveGlobalData and loadGlobalData append it directly, and
	 * initialize() creates the empty .nomedia file beside it.
	 */
	private static final String GlobalFileName = "save/global.save";
	private static final String NomediaFileName = "save/.nomedia";

	/**
	 * The constructor treats every storage file whose name contains HeaderExt as a pack header,
	 * and initialize(String) appends HeaderExt and PackExt to the same base name to find the
	 * header and data files.
	 */
	public static final String HeaderExt = ".mkh";
	public static final String PackExt = ".mkp";
	/**
	 * destroy() deletes files in the app files directory whose name contains this text after the
	 * first character.
	 */
	private static final String SoundExt = ".snd";

	// 封包管理类
	class PackManager
	{
		// 函数返回值定义
		private final static int StatusNoError = 0;
		/**
		 * Status codes that open() stores in status: set to not found when the name is not in the
		 * table, and to not imported when the entry's flag is NotImported.
		 */
		private final static int StatusNotFound = 1;
		private final static int StatusNotImported = 2;

		// 包文件头部信息结构
		class Header
		{
			/**
			 * Filled by initialize in stream order: id as an int, four version bytes, headersize,
			 * filesize, count, then three ints that are read and dropped, 32 bytes in all,
			 * matching HeaderSize.
			 */
			int id; // 封包类型
			String version; // 版本号
			int headersize; // 头部长度
			int filesize; // 包大小
			int count; // 文件数量
		}
		// 包文件文件表结构
		class FileTable
		{
			/**
			 * Starts at 0, which equals NoCheck, so each entry begins unchecked; open, isImported
			 * and isImported_Raw set it to Imported or NotImported on first use and later calls
			 * reuse the stored value.
			 */
			int imported; // 是否已导入
			/**
			 * Byte position of the entry's data in the pack; both offset and size are stored
			 * XOR-masked and decoded with EncryptCodeDWORD.
			 */
			int offset; // 数据偏移位置
			int size; // 数据大小
			/**
			 * Number of bytes of the 23-byte name field that form the name; with offset, size and
			 * this byte an entry takes 4+4+1+23 = 32 bytes, matching FileTableSize.
			 */
			int length; // 文件名字长度
			/**
			 * Left null when the first decoded name byte is zero.
			 */
			String name; // 文件名
		}
		// 包内文件描述结构
		class FD
		{
			/**
			 * Holds one entry's position so several readers can stream it at once, each through
			 * its own InputStream; getFD fills it and the caller runs open or openRaw, read, then
			 * close.
			 */
			int id; // 文件ID，不为-1表示有效ID
			/**
			 * A file path for folder packs, or the pack's raw resource id written in decimal for
			 * raw packs, which openRaw parses back with Integer.parseInt.
			 */
			String packname; // 所属的包文件名
			int offset; // 数据偏移位置
			int size; // 数据大小
			/**
			 * Count of bytes returned so far; read stops handing out data once it reaches size.
			 */
			int pointer; // 当前指针位置
			InputStream stream;
			FD()
			{
				id = -1;
			}
			/**
			 * The stream is set to null in finally even if close fails, so a later read returns -1
			 * instead of touching a closed stream.
			 */
			void close()
			{
				try
				{
					if(stream != null) stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					stream = null;
				}
			}
			/**
			 * Each call opens a new FileInputStream on the pack and skips to the entry's offset,
			 * resetting pointer; returns false for an unbound FD (id -1) or on I/O failure.
			 */
			boolean open()
			{
				if(id == -1) return false;
				boolean result = false;
				try
				{
					stream = new FileInputStream(packname);
					stream.skip(offset);
					pointer = 0;
					result = true;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				return result;
			}
			/**
			 * Same as open but reads the pack from a raw resource, so packname must hold a decimal
			 * resource id as set for raw packs.
			 */
			boolean openRaw(Resources resources)
			{
				if (id == -1) return false;
				boolean result = false;
				try
				{
					stream = resources.openRawResource(Integer.parseInt(packname));
					stream.skip(offset);
					pointer = 0;
					result = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return result;
			}
			/**
			 * Reads at most size - pointer bytes and writes them from buffer[0]. Example: size
			 * 10000, pointer 8192 and length 4096 clamp to 1808 bytes; the next call finds pointer
			 * equal to size and returns -1. On an I/O error the stream is closed and nulled, so
			 * later calls also return -1.
			 */
			int read(byte[] buffer, int offset, int length) // 读取数据
			{
				if(stream == null) return -1;
				int result = -1;
				try
				{
					if(pointer < size)
					{
						if(size - pointer < length) length = size - pointer;
						result = stream.read(buffer, 0, length);
						pointer += result;
						// Only the bytes actually read are unmasked, each with the one-byte
						// Encrypt key.
						for(int i = 0; i < result; i++) buffer[i] ^= Encrypt;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					if (stream != null)
					{
						try { stream.close(); } catch (IOException e2) { e2.printStackTrace(); }
						stream = null;
					}
				}
				return result;
			}
		}
	

		/**
		 * State of the entry picked by the last open() call; read(byte[]) uses fileId to find the
		 * entry size and filePointer as the position within it.
		 */
		private int fileId;
		private int filePointer;

		/**
		 * Whole-pack handle opened by open() and released by close(); openFile and openPack hand
		 * out separate handles that the caller owns.
		 */
		private RandomAccessFile stream;
		private String headername;
		private String packagename;
		private Header header;
		private FileTable[] filetable;

		private int status; // 错误状态

		private int progressSize; // 进度条内数据大小
		private int progressSizeMax; // 进度条总大小

		/**
		 * Byte sizes of one file-table entry and of the header, matching what initialize reads.
		 */
		private final static int FileTableSize = 32;
		private final static int FileNameLength = 23;
		private final static int HeaderSize = 32;
		/**
		 * initialize returns early, without building filetable, when the header id differs from
		 * this value.
		 */
		private final static int PackID = 0x6d6b7000;
		/**
		 * Values of FileTable.imported: unchecked, first data byte nonzero, first data byte zero.
		 */
		private final static int NoCheck = 0;
		private final static int Imported = 1;
		private final static int NotImported = 2;
		/**
		 * Encrypt masks single bytes; EncryptCodeDWORD repeats the same byte in all four
		 * positions, so XOR-ing a big-endian int with it equals XOR-ing each of its bytes with
		 * Encrypt.
		 */
		private final static int Encrypt = 0xa7;
		private final static int EncryptCodeDWORD = 0xa7a7a7a7;

		/**
		 * Private, yet TStorage can call it, because an enclosing class can reach private members
		 * of its inner classes.
		 */
		private PackManager()
		{
		}
		private void close() // 关闭包
		{
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				stream = null;
			}
		}
		/**
		 * Marks an entry deleted by writing 0 over its first data byte, which open and isImported
		 * then read as not imported. Opening in "rw" mode creates the pack file if it does not
		 * exist.
		 */
		private void deleteFile(String filename) // 删除文件
		{
			int fileid = getFileId(filename); // 获取文件ID
			if(fileid == -1) return; // 文件不存在时不做处理
			RandomAccessFile f = null;
			try
			{
				f = new RandomAccessFile(packagename, "rw"); // 打开包
				f.seek(filetable[fileid].offset); // 定位到文件数据
				f.writeByte(0); // 第一个字节修改成0，表示已删除
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if(f != null)
				{
					try
					{
						f.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			// The in-memory flag is set even when the write above failed, so this session treats
			// the entry as gone either way.
			filetable[fileid].imported = NotImported; // 修改为不存在
			if(f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					f.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			
		}
		/**
		 * Returns a new FD bound to the entry, or null if the name is not in the table; the FD has
		 * no stream until open or openRaw succeeds.
		 */
		private FD getFD(String filename)
		{
			int id = getFileId(filename);
			FD fd = null;
			if(id != -1) // 找到文件
			{
				fd = new FD();
				fd.packname = packagename;
				fd.id = id;
				fd.offset = filetable[id].offset;
				fd.size = filetable[id].size;
				fd.stream = null;
			}
			return fd;
		}
		/**
		 * Binary search with String.compareTo, so the table must be sorted ascending in that
		 * order. Example with names [bg01, bg02, cg01] looking up cg01: imid 1 gives res > 0 so
		 * imin 2, then imid 2 matches and 2 is returned. An empty table gives imax -1, so the loop
		 * is skipped and -1 returned.
		 */
		private int getFileId(String filename)
		{
			int imin = 0;
			int imax = filetable.length-1;
			int imid;
			int result = -1;
			while(imin <= imax)
			{
				imid = (imin + imax) / 2;
				int res = filename.compareTo(filetable[imid].name);
				if(res == 0)
				{
					result = imid;
					break;
				}
				else if(res > 0) imin = imid+1;
				else imax = imid-1;
			}
			return result;
		}
		private int getProgressSize()
		{
			return progressSize;
		}
		private int getProgressSizeMax()
		{
			return progressSizeMax;
		}
		private int getStatus() // 获取错误状态
		{
			return status;
		}
		
		
		/**
		 * Builds the header and file table from a raw header resource; packagename keeps packid as
		 * a decimal string for FD.openRaw and isImported_Raw to parse.
		 */
		private void initialize(int headerid, int packid) throws IOException
		{
			packagename = String.valueOf(packid);

			// 读取包信息
			Resources res = context.getResources();
			DataInputStream stream2 = new DataInputStream(res.openRawResource(headerid));

			byte[] temp = new byte[4];
			header = new Header();
			// DataInputStream reads ints big-endian, so the header must be written in that byte
			// order.
			header.id = stream2.readInt();
			stream2.read(temp);
			header.version = new String(temp);
			header.headersize = stream2.readInt();
			header.filesize = stream2.readInt();
			header.count = stream2.readInt();
			stream2.readInt();
			stream2.readInt();
			stream2.readInt();
			
			Log.v("游戏包初始化", "包版本:"+header.version+";包头长度:"+header.headersize
					+";包大小:"+header.filesize+";文件数量:"+header.count);
			// On a mismatch the header is kept but filetable stays unset, so the pack holds no
			// entries.
			if(header.id != PackID)
			{
				return;
			}
			filetable = new FileTable[header.count];
			for(int i = 0; i < header.count; i++)
			{
				byte[] name = new byte[FileNameLength];
				filetable[i] = new FileTable();
				// Each field is unmasked while it is read; the entries are read back to back right
				// after the 32-byte header.
				filetable[i].offset = stream2.readInt() ^ EncryptCodeDWORD;
				filetable[i].size = stream2.readInt() ^ EncryptCodeDWORD;
				// read() returns a single byte as 0 to 255, which is then unmasked to give the
				// name length.
				filetable[i].length = stream2.read() ^ Encrypt;
				stream2.read(name);
				for (int j = 0; j < name.length; j++)
				{
					name[j] ^= Encrypt;//异或解密
				}
				// Decodes with the platform default charset; length must not exceed the 23 name
				// bytes or the String constructor throws.
				if(name[0] != 0) filetable[i].name = new String(name, 0, filetable[i].length);
				Log.v("游戏包初始化;filename=", filetable[i].name+";pos:"+filetable[i].offset+";len:"+filetable[i].size);
			}
			try {
				stream2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Same parsing as the raw-resource version, but the header is read from storagePath +
		 * filename + HeaderExt and data is later read from storagePath + filename + PackExt.
		 */
		private void initialize(String filename) throws FileNotFoundException, IOException
		{
			headername = storagePath + filename + HeaderExt;
			packagename = storagePath + filename + PackExt;
			
			Log.v("游戏包初始化;headername=", headername);
			Log.v("游戏包初始化;packname=", packagename);
	
			// 读取包信息
			header = new Header();
			byte[] temp = new byte[4];
			DataInputStream stream2 = new DataInputStream(new FileInputStream(headername));
			header.id = stream2.readInt();
			stream2.read(temp);
			header.version = new String(temp);
			header.headersize = stream2.readInt();
			header.filesize = stream2.readInt();
			header.count = stream2.readInt();
			stream2.readInt();
			stream2.readInt();
			stream2.readInt();
			
			Log.v("游戏包初始化", "包版本:"+header.version+";包头长度:"+header.headersize
					+";包大小:"+header.filesize+";文件数量:"+header.count);
			if(header.id != PackID)
			{
				return;
			}
			filetable = new FileTable[header.count];
			for(int i = 0; i < header.count; i++)
			{
				byte[] name = new byte[FileNameLength];
				filetable[i] = new FileTable();
				filetable[i].offset = stream2.readInt() ^ EncryptCodeDWORD;
				filetable[i].size = stream2.readInt() ^ EncryptCodeDWORD;
				filetable[i].length = stream2.read() ^ Encrypt;
				stream2.read(name);
				for (int j = 0; j < name.length; j++)
				{
					name[j] ^= Encrypt;//异或解密
				}
				if(name[0] != 0) filetable[i].name = new String(name, 0, filetable[i].length);
				Log.v("游戏包初始化;filename=", filetable[i].name+";pos:"+filetable[i].offset+";len:"+filetable[i].size);
			}
			try {
				stream2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Looks up the entry and opens the pack at its offset; returns true only if the entry is
		 * already known as Imported. For an unchecked entry this call only reads its first byte to
		 * set the flag, rewinds and returns false, so the caller must call again to read it.
		 */
		private boolean open(String filename)
		{
			stream = null;
			fileId = -1;
			status = StatusNoError;
			boolean result = false;
			fileId = getFileId(filename);
			if(fileId == -1)
			{
				LogUtil.log("PackManager#open:StatusNotFound");
				status = StatusNotFound;
			}
			else if(filetable[fileId].imported == NotImported)
			{
				LogUtil.log("PackManager#open:StatusNotImported");
				status = StatusNotImported;
			}
			else
			{
				try
				{
					stream = new RandomAccessFile(packagename, "r");
					stream.seek(filetable[fileId].offset);
				
					if(filetable[fileId].imported == NoCheck)
					{
						// A zero first byte means deleted or not imported, matching what
						// deleteFile writes.
						filetable[fileId].imported = stream.readByte() != 0 ? Imported : NotImported;
						stream.seek(filetable[fileId].offset);
					}
					else if(filetable[fileId].imported == Imported)
					{
						filePointer = 0;
						result = true;
					}
					else
					{
						status = StatusNotImported;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						if(stream != null) stream.close(); // 关闭文件
					}
					catch (IOException e2) { e2.printStackTrace(); }
					finally
					{
						stream = null;
					}
				}
				
			}
			return result;
		}
		/**
		 * Gives the caller a whole-pack handle positioned at the entry's offset, for reading or
		 * writing the stored masked bytes directly; the caller must close it. An unknown name
		 * throws FileNotFoundException.
		 */
		private RandomAccessFile openFile(String filename, String mode) throws FileNotFoundException // 打开包文件内的文件进行读取或写入
		{
			fileId = getFileId(filename);
			if (fileId == -1)
			{
				throw new FileNotFoundException();
			}
			RandomAccessFile result = new RandomAccessFile(packagename, "rw");
			try
			{
				result.seek(filetable[fileId].offset);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return result;
		}
		/**
		 * Reads from the stream set up by open(), clamped to the bytes left in the current entry,
		 * and unmasks them in place; returns -1 when no stream is open.
		 */
		private int read(byte[] data)
		{
			if (stream == null)
			{
				return -1;
			} else {
				int result = -1;
				if(filePointer >= filetable[fileId].size)
				{
					result = -1;
				}
				else
				{
					try
					{
						int length = data.length;
						if(filetable[fileId].size - filePointer < length) length = filetable[fileId].size - filePointer;
						int len = stream.read(data, 0, length);
						
						for (int i = 0; i < len; i++)
						{
							data[i] ^= Encrypt;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						try
						{
							if(stream != null) stream.close(); // 关闭文件
						}
						catch (IOException e2) { e2.printStackTrace(); }
						finally
						{
							stream = null;
						}
					}
				}
				return result;
			}
		}
		
		/**
		 * Only changes the in-memory flag; the first data byte in the pack file is left as it is.
		 */
		private void setImported(int id) { filetable[id].imported = Imported; }

		public int getCountHeader()
		{
			return header.count;
		}
		/**
		 * Returns null for an id outside 0 to count-1 instead of throwing.
		 */
		public String getFilename(int id)
		{
			String result;
			if (id >= 0 && id < header.count)
			{
				result = filetable[id].name;
			} else {
				result = null;
			}
			return result;
		}
		public String getVersion()
		{
			return header.version;
		}
		/**
		 * For an unchecked entry, opens the pack, reads the first data byte and stores the result
		 * in the table; if the pack cannot be opened the flag stays unchecked and true is
		 * returned.
		 */
		public boolean isImported(int id)
		{
			RandomAccessFile stream = null;
			boolean result = true;
			if(filetable[id].imported == NoCheck)
			{
				try
				{
					stream = new RandomAccessFile(packagename, "r");
                    stream.seek(filetable[id].offset);
                    if (stream.readByte() == 0)
                    {
                    	filetable[id].imported = NotImported;
                    	result = false;
                    } else {
                    	filetable[id].imported = Imported;
                    }
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					if (stream != null)
					{
						try {
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			else
			{
				result = filetable[id].imported == Imported;
			}
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return result;
		}
		/**
		 * Raw-pack version of isImported: instead of reading the first byte it treats the entry as
		 * imported when the resource stream reports at least offset bytes available.
		 */
		public boolean isImported_Raw(Resources resources, int id)
		{
			InputStream stream = null;
			boolean result = true;
			if (filetable[id].imported == NoCheck)
			{
				try
				{
					stream = resources.openRawResource(Integer.parseInt(packagename));
					if (stream.available() < filetable[id].offset)
					{
						filetable[id].imported = NotImported;
						result = false;
					} else {
						filetable[id].imported = Imported;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					if (stream != null)
					{
						try {
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			else
			{
				result = filetable[id].imported == Imported;
			}
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return result;
		}
		/**
		 * Uses a stream the caller already opened, such as one from openPack, so many entries can
		 * be checked without reopening the pack; only unchecked entries are read and their flag
		 * stored.
		 */
		public boolean isImported(RandomAccessFile stream, int id)
		{
			boolean result = true;
			if(filetable[id].imported == NoCheck)
			{
				LogUtil.log(filetable[id].name);
				try
				{
                    stream.seek(filetable[id].offset);
                    if (stream.readByte() != 0)
                    {
                    	filetable[id].imported = Imported;
                    } else {
                    	filetable[id].imported = NotImported;
                    }
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return result;
		}
		/**
		 * Read-only handle on the whole pack; returns null if it cannot be opened, and the caller
		 * must close it.
		 */
		public RandomAccessFile openPack()
		{
			RandomAccessFile stream = null;
			try {
				stream = new RandomAccessFile(packagename, "r");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stream;
		}

	}
	/**
	 * Used for resources and files-directory paths, shown in toasts and dialogs, and cast to Avg
	 * to reach globaldata.
	 */
	private Context context;
	/**
	 * Folder packs are keyed by their base name and raw packs by their pack resource id in
	 * decimal, so callers look up raw packs with String.valueOf(id).
	 */
	private HashMap<String, PackManager> packManager;

	public String sdPath;
	public String storagePath;
	
	private StorageCache cache;
	
	/**
	 * Base names of packs shipped as raw resources; each is looked up as name_h for the header and
	 * name_p for the data.
	 */
	private ArrayList<String> packList = new ArrayList<String>();
	
	/**
	 * Sets up storagePath, creates the save folder, then registers every folder pack found in
	 * storagePath (skipping voice packs) and every raw pack from packList; packs that fail to load
	 * are left out without any message.
	 */
	public TStorage(Context cx, String storagePathTail)
	{
		packList.add("bg");
		packList.add("cg");
		packList.add("script");
		packList.add("se");
		packList.add("voice");
		packList.add("bgm");
		this.context = cx;
		// Tests the external_sd folder by creating and deleting a temporary file in it.
		this.sdPath = Environment.getExternalStorageDirectory().getPath() + "/external_sd";
		boolean flag = false;
		if (new File(sdPath).exists() && new File(sdPath).isDirectory())
		{
			try {
				File tmpfile = File.createTempFile("moeapp", null, new File(this.sdPath));
				if (tmpfile.exists()) {
					tmpfile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Nothing sets flag, so the built-in storage is set up also when an external_sd folder exists.
		if (!flag)
		{
			//使用内置
			this.sdPath = Environment.getExternalStorageDirectory().getPath();
			// Later code appends names such as save/global.save straight to storagePath, so
			// storagePathTail must supply any separators needed.
			this.storagePath = this.sdPath + storagePathTail;
			this.cache = new StorageCache();
			// Must run after storagePath is set, as it builds the .nomedia path from it.
			initialize();
			// Created before the scans below, which fill it.
			packManager = new HashMap<String, TStorage.PackManager>();
		}
		File file = new File(storagePath);
		String[] name = file.list();
		if (name != null)
		{
			for (int i = 0; i < name.length; i++)
			{
				// Voice packs are not loaded at startup; openVoicePack loads one on demand.
				if (name[i].indexOf("voice") != -1) continue;
				// lastIndexOf gives the base name, so bg.mkh is registered under the key bg.
				int index = name[i].lastIndexOf(TStorage.HeaderExt);
				if (index != -1)
				{
					String str = name[i].substring(0, index);
					try
					{
						PackManager pack = new PackManager();
						pack.initialize(str);
						packManager.put(str, pack);
					}
					catch (FileNotFoundException e) { }
					catch (IOException e) { }
				}
			}
		}
		Resources resources = context.getResources();
		for (String str : packList) {
			// getIdentifier returns 0 when no such resource exists, so packs missing a header
			// resource are skipped.
			int headerId = resources.getIdentifier(str+"_h", "raw", context.getPackageName());
			if (headerId == 0) continue;
			int packId = resources.getIdentifier(str+"_p", "raw", context.getPackageName());
			try {
				PackManager pack = new PackManager();
				pack.initialize(headerId, packId);
				packManager.put(String.valueOf(packId), pack);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Replaces the text after the last dot, or appends ext when there is none; e.g. a/b.txt with
	 * .png gives a/b.png.
	 */
	private String changeExtention(String path, String ext)
	{
		int index = path.lastIndexOf('.');
		if(index >= 0) return path.substring(0, index)+ext;
		else return path+ext;
	}
	/**
	 * Unmasks the buffer in place with a one-byte XOR key different from Encrypt and returns the
	 * same array; null passes through.
	 */
	private byte[] decodeBuffer(byte[] buffer)
	{
		if(buffer != null)
		{
			for(int i = 0; i < buffer.length; i++)
			{
				buffer[i] ^= 0x19;
			}
			return buffer;
		}
		else return buffer;
	}
	/**
	 * Returns the decoded bytes of an entry named "pack/file", or null. A folder pack with that
	 * key is tried first; otherwise the raw pack pack_p is used and, if it lacks the entry, other
	 * packs from packList are tried in order. The name must contain '/', or filename_split[1]
	 * throws.
	 */
	private byte[] getDataPack(String filename)// 包内的文件
	{
		Log.v("TStorage","获取本地数据包");
		byte[] buffer = null;
		String[] filename_split = filename.split("/");
		PackManager pack = packManager.get(filename_split[0]);
		if (pack != null) {
			PackManager.FD fd = pack.getFD(filename_split[1]);
			if(fd != null && pack.isImported(fd.id))
			{
				if(fd.open())
				{
					buffer = new byte[fd.size];
					// Reads the whole entry with one call into a buffer of exactly the entry size.
					fd.read(buffer, 0, fd.size);
					fd.close();
				}
			}
		} else {
			Log.v("TStorage","处理本地raw");
			Resources resources = context.getResources();
			int identify = resources.getIdentifier(filename_split[0]+"_p", "raw", context.getPackageName());
			if (identify != 0)
			{
				PackManager pack2 = packManager.get(String.valueOf(identify));
				PackManager.FD fd0 = pack2.getFD(filename_split[1]);

				if (fd0 == null) {
					Iterator iterator = packList.iterator();
					while (iterator.hasNext()) {
						String str = (String) iterator.next();
						// Skips any pack whose name occurs in the first path part, such as the
						// pack tried just above; e.g. for cg/x the cg pack is skipped and bg,
						// script and the rest are tried.
						if (filename_split[0].indexOf(str) >= 0) continue ;
						identify = resources.getIdentifier(str+"_p", "raw", context.getPackageName());

						if (identify != 0)
						{
							pack2 = packManager.get(String.valueOf(identify));
							fd0 = pack2.getFD(filename_split[1]);
							if (fd0 != null && pack2.isImported_Raw(resources, fd0.id)) {
								if (fd0.openRaw(resources)) {
									buffer = new byte[fd0.size];
									fd0.read(buffer, 0, fd0.size);
									fd0.close();
									break;
								}
							}
						}
					}
				} else if (pack2.isImported_Raw(resources, fd0.id)) {
					if (fd0.openRaw(resources)) {
						buffer = new byte[fd0.size];
						fd0.read(buffer, 0, fd0.size);
						fd0.close();
					}
				}
			}
		}
		return buffer;
	}
	/**
	 * Counts lines, taking CR, LF or CRLF as one break each. Example: "a\r\nb" (size 4) gives
	 * count 1 at i 0, the CRLF is passed over, then count 2 at i 3, so 2; "a\n" gives 1 and an
	 * empty buffer gives 0.
	 */
	private int getLineCount(byte[] buffer, int size)
    {
    	int count = 0;
    	for(int i = 0; i < size; i++)
        {
            count++;
            while(i < size && buffer[i] != '\n' && buffer[i] != '\r')
            {
                i++;
            }
            if(i < size)
            {
                if(buffer[i] == '\r')
                {
                    if(++i < size && buffer[i] == '\n') {}
                }
                else if(buffer[i] == '\n') {}
            }
        }
    	return count;
    }
	/**
	 * Returns a raw resource's bytes, found by the file's base name, or null; names starting with
	 * a digit are never looked up as resources.
	 */
	private byte[] getResourceText(String filename) // 读取raw资源内的文本
	{
		byte[] buffer = null;
		String filename2 = FilePath.getName(filename);
		char ch = filename2.charAt(0);
		if(ch >= '0' && ch <= '9') { }
		else
		{
			Resources resources = context.getResources();
			int identify = resources.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
			if (identify == 0) {
			} else {
				try {
					InputStream stream = resources.openRawResource(identify);
					// The buffer is sized from available(), and the loop below keeps reading until
					// the stream reports end.
					buffer = new byte[stream.available()];
					for(int count = 0; count != -1; count = stream.read(buffer)) ;
					try {
						stream.close();
					} catch (IOException e) {
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
	
	/**
	 * Creates the save folder and an empty .nomedia file in it; any failure is only shown as a
	 * toast and logged.
	 */
	private void initialize()
	{
		try{
		String path = storagePath + NomediaFileName;
		mkdir(path.substring(0, path.lastIndexOf('/')));
		File file = new File(path);
		if(!file.exists())
		{
			file.createNewFile();
		}
		} catch (Exception e) {
			Toast.makeText(context, "save error:nomedia", Toast.LENGTH_SHORT).show();
			LogUtil.log("Exception:"+e);
		}
	}
	
	/**
	 * Decodes the bytes as GB2312 and returns one string per line without line terminators; null
	 * input returns null, and a read error returns the lines gathered so far.
	 */
	private List<String> loadTextSub(byte[] buffer)
	{
		if (buffer == null) return null;
		List<String> text = new ArrayList<String>();
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
			InputStreamReader reader = new InputStreamReader(stream, "GB2312");
			BufferedReader bufferedReader = new BufferedReader(reader);
			
			do {
				String line = bufferedReader.readLine();
				if (line != null) {
					text.add(line);
				} else {
					break;
				}
			} while (true);
			
			stream.close();
			reader.close();
			bufferedReader.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}
	private String[] loadTextSub2(byte[] buffer)
	{
		String[] text = new String[getLineCount(buffer, buffer.length)];
		for(int y = 0; y < buffer.length; y++)
	    {
	    }
		LogUtil.log("TStorage#loadTextSub end");
		return text;
    }

	public boolean checkFile(String filename)
	{
		File file = new File(storagePath+filename);
		if(file.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * File.length gives 0 for a missing file, so 0 can mean missing or empty.
	 */
	public long checkFileSize(String filename)
	{
		File file = new File(storagePath+filename);
		return file.length();
	}
	public void checkFiledelete(String filename)
	{
		File file = new File(storagePath+filename);
		file.delete();
	}
	/**
	 * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as not
	 * mounted.
	 */
	public boolean checkSDCard() {
		//获取外部存储设备Environment.getExternalStorageState(). 
		String status=Environment.getExternalStorageState(); 
		//判断是否挂载 
		boolean isMounted=false;
		if(status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){ 
			isMounted = true;
		}
		else
		{ 
			isMounted = false;
		}
		return isMounted;
	 }
	/**
	 * Copies an entry of a raw pack, decoded, to the app files directory under the entry's name
	 * and returns that path. Any first part containing voice is mapped to the voice pack. The path
	 * is returned even when the pack or entry is missing; only a failure closing the output gives
	 * null.
	 */
	public String copyFilePack3(String filename)
	{
		String[] filename_split = filename.split("/");
		String location = context.getFilesDir().getPath() + "/" + filename_split[1];
		Resources resources = context.getResources();
		if (filename_split[0].indexOf("voice") >= 0) filename_split[0] = "voice";
		int identify = resources.getIdentifier(filename_split[0]+"_p", "raw", context.getPackageName());
		if (identify != 0)
		{
			PackManager pack = packManager.get(String.valueOf(identify));
			PackManager.FD fd = pack.getFD(filename_split[1]);
			if(fd != null && fd.openRaw(resources))
			{
				try {
					FileOutputStream output = new FileOutputStream(location);
					byte[] buffer = new byte[1024*4];
					int nByte = 0;
					while (true)
					{
						// FD.read returns -1 at the end of the entry or after a read error has
						// closed its stream, which ends the copy.
						nByte = fd.read(buffer, 0, buffer.length);//读到末尾返回-1
						if (nByte <= 0) break;
		                output.write(buffer, 0, nByte);
	                }
					output.flush();
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
						location = null;
					}
					fd.close();
	            } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	            } catch (IOException e) {
	                    e.printStackTrace();
	            }
			}
		}
		return location;
    }
	/**
	 * Copies a "pack/file" entry, decoded, into the app files directory, using a folder pack if
	 * one is registered under the first part and copyFilePack3 otherwise; returns null when
	 * external storage is not mounted.
	 */
	public String copyFilePack(String filename)
	{
		String location = null;
		if (checkSDCard())
		{
			String[] filename_split = filename.split("/");
			location = context.getFilesDir().getPath() + "/" + filename_split[1];
			PackManager pack = packManager.get(filename_split[0]);
			if (pack != null)
			{
				PackManager.FD fd = pack.getFD(filename_split[1]);
				if(fd != null && fd.open())
				{
					try {
						FileOutputStream output = new FileOutputStream(location);
						byte[] buffer = new byte[1024*4];
						int nByte = 0;
						while (true)
						{
							nByte = fd.read(buffer, 0, buffer.length);//读到末尾返回-1
							if (nByte <= 0) break;
			                output.write(buffer, 0, nByte);
		                }
						output.flush();
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
							location = null;
						}
						fd.close();
		            } catch (FileNotFoundException e) {
		                    e.printStackTrace();
		            } catch (IOException e) {
		                    e.printStackTrace();
		            }
				}
			} else {
				location = copyFilePack3(filename);
			}
		}
		return location;
	}
	/**
	 * Copies a raw resource, found by base name, byte for byte to the files directory under the
	 * full given name, so any subfolder in the name must already exist. Returns the path, or null
	 * when closing fails.
	 */
	public String copyFilePack2(String filename)
	{
		String location = context.getFilesDir().getPath() + "/" + filename;
		Resources res = context.getResources();
		int identify = res.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
		if (identify != 0)
		{
			byte[] buffer = new byte[1024*4];
			InputStream Resources_in = null;
			FileOutputStream FOS_out = null;
			int nByte = 0;
			
			try {
				Resources_in = res.openRawResource(identify);
				FOS_out = new FileOutputStream(location);
				while (true)
				{
					nByte = Resources_in.read(buffer);//读到末尾返回-1
					if (nByte <= 0)
					{
						try {
							Resources_in.close();
						} catch (IOException e1) {
							e1.printStackTrace();
							location = null;
						}
						FOS_out.flush();
						try {
							FOS_out.close();
							return location;
						} catch (IOException e1) {
							e1.printStackTrace();
							return null;
						}
					}
                    FOS_out.write(buffer, 0, nByte);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (Resources_in != null) {
					try {
						Resources_in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						location = null;
					}
                }
                if (FOS_out != null) {
					try {
						FOS_out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						location = null;
					}
                }
            } catch (IOException e) {
                    e.printStackTrace();
                    if (Resources_in != null) {
    					try {
    						Resources_in.close();
    					} catch (IOException e1) {
    						e1.printStackTrace();
    						location = null;
    					}
                    }
                    if (FOS_out != null) {
    					try {
							FOS_out.close();
						} catch (IOException e1) {
							e1.printStackTrace();
							location = null;
						}
                    }
            }
		}
		return location;
    }
	/**
	 * The name must contain '/', split into pack key and entry name.
	 */
	public void deleteFilePack(String filename)
	{
		String[] str = filename.split("/");
		deleteFilePack(str[0],str[1]);
	}
	public void deleteFilePack(String packname,String filename)
	{
		PackManager pack = packManager.get(packname);
		if(pack != null)
		{
			pack.deleteFile(filename); // 删除文件
		}
	}
	/**
	 * indexOf > 0 requires the extension after the first character; matching names are passed to
	 * rmDataFolder, which rebuilds the path in the files directory.
	 */
	public void destroy() { // 删除files目录下的声音文件
		File[] file = (new File(context.getFilesDir().getPath())).listFiles();
		for (int o = 0; o < file.length; o ++) {
			if (file[o].getName().indexOf(SoundExt) > 0) { //只判断声音文件
				LogUtil.log(file[o].getName());
				rmDataFolder(file[o].getName());
			}
		}
	}
	/**
	 * Returns data only for the name last given to putCache or putStorage; any other name gives
	 * null.
	 */
	public byte[] getCache(String filename)
	{
		return cache.get(filename);
	}
	/**
	 * Sorted copy of the registered keys; raw pack keys are numeric strings, so they sort as text,
	 * not by value.
	 */
	public List<String> getKeysPack()
	{
		Set keys = packManager.keySet();
		Iterator iterator = keys.iterator();
		List<String> result = new ArrayList<String>();
		if (keys.size() > 0) {
			while (iterator.hasNext()) {
				result.add((String) iterator.next());
			}
		}
		Collections.sort(result);
		return result;
	}
	public PackManager getPack(String packname)
	{
		return packManager.get(packname);
	}
	public int getProgressSize(PackManager pack)
	{
		return pack.getProgressSize();
	}
	public int getProgressSizeMax(PackManager pack)
	{
		return pack.getProgressSizeMax();
	}
	/**
	 * Reads a whole storage file into a buffer sized from available(); any I/O error, including a
	 * missing file, returns null.
	 */
	public byte[] getStorage(String filename)
	{
		String location = storagePath + filename;
		LogUtil.log("Storage#getStorage:"+location);
		byte[] buffer = null;
		try
		{
			FileInputStream stream = new FileInputStream(location);
			buffer = new byte[stream.available()];
			stream.read(buffer, 0, stream.available());
			stream.close();
		}
		catch (IOException e)
		{
			buffer = null;
		}
		return buffer;
	}
	/**
	 * Last-modified time formatted as year/month/day hour:minute in the default time zone; null
	 * when the file does not exist.
	 */
	public String getTimeStamp(String filename)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		File file = new File(storagePath + filename);
		String result = null;
		if (file.exists())
		{
			Date d = new Date(file.lastModified());
			result = sdf.format(d);
		}
		return result;
	}
	public String getTimeStamp2(String filename)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		File file = new File(storagePath + filename);
		String result = null;
		if (file.exists())
		{
			Date d = new Date(file.lastModified());
			result = sdf.format(d);
		}
		return result;
	}
	public String getVersionPack(String filename)
    {
		String version = null;
		String[] filename_split = filename.split("/");
    	PackManager pack = packManager.get(filename_split[0]);
    	if (pack != null) version = pack.getVersion();
        return version;
    }
	/**
	 * Reads two 4-byte chunks from a header file and returns the second, which by the header
	 * layout is the version field after the int id.
	 */
	public String getVersionPack2(String filename)
	{
		String result = null;
		byte buffer[] = new byte[4];
		String location = storagePath + filename;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(location));
			dis.read(buffer);
		 	dis.read(buffer);
		 	result = new String(buffer);
		 	dis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Loads a folder pack and registers it under filename only when loading succeeds. A missing
	 * header is caught first as FileNotFoundException and returns 0 without registering; other I/O
	 * errors return -1.
	 */
	public int initializePack(PackManager pack, String filename) 
	{
		int result = 0;
		try
		{
			pack.initialize(filename);
			packManager.put(filename, pack);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			result = -1;
		}
		return result;
	}
	/**
	 * Registers a fresh PackManager with no header or table under the name, keeping any existing
	 * entry.
	 */
	public void initializePack(String filename) // 初始化封包设置
	{
		PackManager pack = packManager.get(filename);
		if(pack == null)
		{
			packManager.put(filename, new PackManager());
		}
	}
	/**
	 * Names whose base starts with a digit are checked only on disk; other names count as present
	 * if a raw resource with that base name exists, or else if the disk file exists.
	 */
	public boolean isFile(String filename)
	{
		String s = FilePath.getName(filename);
		char ch = s.charAt(0);
		if(ch >= '0' && ch <= '9')
		{
			File file = new File(storagePath + filename);
			if(!file.exists())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			Resources resources = context.getResources();
			int identify = resources.getIdentifier(FilePath.getName(filename), "raw", context.getPackageName());
			if (identify != 0)
			{
				return true;
			} else {
				File file = new File(storagePath + filename);
				if(!file.exists())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
	}
	/**
	 * Needs a "pack/file" name; an entry found in the table is then checked through isImported,
	 * which may read its first data byte.
	 */
	public int isFileExistsPack(String filename) //查找文件
	{		
		int result = TStorage.FileExists;
		String[] filename_split = filename.split("/");
    	PackManager pack = packManager.get(filename_split[0]);
    	int fileid = -1;
		if (pack != null)
		{
			fileid = pack.getFileId(filename_split[1]);//找不到-1
			LogUtil.log("isFileExistsPack:"+filename_split[0]+","+filename_split[1]+",id:"+fileid);
			if(fileid != -1)
			{
				if(pack.isImported(fileid)) // 检查文件是否已导入
				{
					LogUtil.log("FileExists");
					result = TStorage.FileExists;
					
				}
				else
				{
					LogUtil.log("FileNotImported");
					result = TStorage.FileNotImported;
				}
			}
			else
			{
				result = TStorage.FileNotExists;
			}
		} else {
			result = TStorage.FileNotExists;
		}
    	return result;
    }
	/**
	 * True only for a drawable resource with the base name; names starting with a digit are never
	 * resources.
	 */
	public boolean isResource(String filename)
	{
		String s = FilePath.getName(filename);
		char ch = s.charAt(0);
		if(ch >= '0' && ch <= '9')
		{
			return false;
		}
		else
		{
			boolean result = false;
			Resources resources = context.getResources();
			int identify = resources.getIdentifier(FilePath.getName(filename), "drawable", context.getPackageName());
			if (identify != 0)
			{
				result = true;
			}
			return result;
		}
	}

	/**
	 * Reads the serialized global save into the Avg activity's globaldata; a missing or corrupt
	 * file is only logged, so the data keeps its current values.
	 */
	public void loadGlobalData()
	{
		String path = (new StringBuilder(storagePath)).append(GlobalFileName).toString();
	    FileInputStream stream;
		try {
			stream = new FileInputStream(path);
			ObjectInputStream stream2 = new ObjectInputStream(stream);
		    ((Avg)context).globaldata.load(context, stream2);
		    try {
		    	stream2.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
			}
			stream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.log("TStorage#loadGlobalData IOException:"+e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The name is lowercased first. Base names starting with a digit return null at once. Other
	 * names are decoded from a drawable (unscaled, ARGB_8888) when one exists, else from pack
	 * data; if decoding runs out of memory it runs gc and retries once with ARGB_4444. A pack
	 * image that cannot be found or decoded shows a toast and a dialog and returns null.
	 */
	public Bitmap loadImage(String filename) // 读取图片数据
	{
		Bitmap bitmap = null;
		filename = filename.toLowerCase();
		String filename2 = FilePath.getName(filename);
		char ch = filename2.charAt(0);
		if(ch < '0' || ch > '9')
		{
			Resources resources = context.getResources();
			int identify = resources.getIdentifier(FilePath.getName(filename), "drawable", context.getPackageName());
			if (identify != 0)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;	
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

				bitmap = BitmapFactory.decodeResource(resources, identify, opts);
				
			} else {
				byte[] buffer = null;
				
				LogUtil.log("Storage#loadImage:"+filename+":");
				if (checkSDCard()) {
					buffer = getDataPack(filename);
				}
				if (buffer != null)
				{
					int length = buffer.length;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					try {
					opts.inPurgeable = true;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bitmap = BitmapFactory.decodeByteArray(buffer, 0, length, opts);
					} catch(OutOfMemoryError e) {
						System.gc();
						opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
						bitmap = BitmapFactory.decodeByteArray(buffer, 0, length, opts);
					}
				}
				if (bitmap == null)
				{
					Toast.makeText(context, "file not found: "+filename, Toast.LENGTH_SHORT).show();
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setMessage("file not found: "+filename);
					dialog.setPositiveButton( "OK",
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dlg, int whichButton)
								{
								}
							}
					);
					dialog.setCancelable(true);
					dialog.create().show();
				}
				
			}
		}
		return bitmap;
	}

	/**
	 * Returns false when the file is missing, corrupt or unreadable; a ClassNotFoundException is
	 * only logged and still returns true.
	 */
	public boolean loadLocalData(LocalData data, String filename)
	{
		String location = storagePath + filename;
		boolean result = true;
		try
		{
			FileInputStream stream = new FileInputStream(location);
			ObjectInputStream stream2 = new ObjectInputStream(stream);
		    data.load(stream2);
		    try
		    {
		        stream2.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		    try
		    {
		        stream.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		}
		catch (FileNotFoundException e)
		{
		     e.printStackTrace();
		     result = false;
		}
		catch (StreamCorruptedException e)
		{
		     e.printStackTrace();
		     result = false;
		}
		catch (IOException e)
		{
		     e.printStackTrace();
		     LogUtil.log("IOException:"+e);
		     result = false;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * On any failure returns the default array of three null strings.
	 */
	public String[] loadLocalDataStrings(LocalData data, String filename)
	{
		String location = storagePath + filename;
		String[] result = new String[3];
		try
		{
			FileInputStream stream = new FileInputStream(location);
			ObjectInputStream stream2 = new ObjectInputStream(stream);
		    result = data.getStrings(stream2);
		    try
		    {
		        stream2.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		    try
		    {
		        stream.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		}
		catch (FileNotFoundException e)
		{
		     e.printStackTrace();
		}
		catch (StreamCorruptedException e)
		{
		     e.printStackTrace();
		}
		catch (IOException e)
		{
		     e.printStackTrace();
		     LogUtil.log("IOException:"+e);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Text from a raw resource is XOR-unmasked with Encrypt unless it starts with the marker ;non
	 * encode; text from a pack has already been unmasked by FD.read, so it is not XOR-ed again.
	 * Returns null when neither source has the file.
	 */
	public List<String> loadScript(String filename) // 由Storage负责文本读入
	{
		byte[] buffer = getResourceText(filename);
		List<String> text = new ArrayList<String>();
		if (buffer == null) {
			buffer = getDataPack(filename);
		} else {
			//;non encode 开头的脚本未加密
			if (buffer.length >= 11 && buffer[0] == ';' && buffer[1] == 'n' && buffer[2] == 'o' && buffer[3] == 'n'
				&& buffer[4] == ' ' && buffer[5] == 'e' && buffer[6] == 'n' && buffer[7] == 'c'
				&& buffer[8] == 'o' && buffer[9] == 'd' && buffer[10] == 'e') { } else {
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] ^= PackManager.Encrypt;
				}
			}
		}
		text = loadTextSub(buffer);
		return text;
	}
	/**
	 * Like loadScript but raw resource text is used as stored, with no unmasking.
	 */
	public List<String> loadText(String filename)
	{
		byte[] buffer = getResourceText(filename);
		if (buffer == null) {
			buffer = getDataPack(filename);
		}
		List<String> text = loadTextSub(buffer);
		return text;
	}
	/**
	 * Returns null unless filename is the one held by the single cache slot.
	 */
	public List<String> loadTextCache(String filename)
	{
		byte[] buffer = cache.get(filename);
		List<String> text = loadTextSub(buffer);
		return text;
	}
	/**
	 * Does nothing when sdPath is missing, so writes that follow may fail with the folder absent.
	 */
	public final void mkdir(String location)
	{
		if(new File(sdPath).exists()){
			File file = new File(location);
			if(!file.exists())
			{
				file.mkdirs();
			}
		}
	}
	public PackManager newPack()
	{
		return new PackManager();
	}
	public RandomAccessFile openPack(String filename) throws FileNotFoundException //打开包
	{
		String[] filename_split = filename.split("/");
    	return openPack(filename_split[0],filename_split[1]);
    }
	/**
	 * Returns a pack handle at the entry's offset; a missing pack or entry throws
	 * FileNotFoundException.
	 */
	public RandomAccessFile openPack(String packname, String filename) throws FileNotFoundException //指定包和文件名
    {
		PackManager pack = packManager.get(packname);
        if (pack == null) {
			throw new FileNotFoundException();
		}
        return pack.openFile(filename, "rw");
    }
	/**
	 * Keeps one voice pack registered at a time: when the requested pack is not loaded, every key
	 * starting with voice is removed before the new one is loaded. If loading fails, no voice pack
	 * is left registered.
	 */
	public void openVoicePack(String name)
	{
		PackManager pack = packManager.get(name);
		if (pack == null) {
			List<String> keys = getKeysPack();
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key == null) continue;
				if (key.indexOf("voice") == 0) packManager.remove(key);
			}
			initializePack(newPack(), name);
		}
    }
	public void putCache(String filename, byte[] buffer)
	{
		cache.put(filename, buffer);
	}
	/**
	 * The cache slot is updated even when storage is not mounted; the file is written only when it
	 * is.
	 */
	public void putStorage(String filename, byte[] buffer)
	{
		cache.put(filename, buffer);
		if (checkSDCard())
		{
		String location = storagePath + filename;
		mkdir(location.substring(0, location.lastIndexOf('/')));
		LogUtil.log("Storage#puStorage:"+location);

		try
		{
			FileOutputStream stream = new FileOutputStream(location);
			stream.write(buffer);
			stream.close();
		}
		catch (IOException e) {
		     LogUtil.log("IOException:"+e);
		}
		}
	}
	
	public void putStorageJpeg(String filename, Bitmap buffer)
	{
		if (checkSDCard())
		{
		String location = storagePath + filename;
		mkdir(location.substring(0, location.lastIndexOf('/')));
		
		try
		{
			FileOutputStream stream = new FileOutputStream(location);
			// JPEG quality 86 on the 0 to 100 scale.
			buffer.compress(Bitmap.CompressFormat.JPEG, 86, stream);//0-100
			stream.close();
		}
		catch (IOException e) {
		     LogUtil.log("IOException:"+e);
		}
		
		}
	}

	public void rm(String filename)
	{
		File file = new File(storagePath+filename);
		file.delete();
	}
	
	/**
	 * Deletes depth-first, so a folder's contents are removed before the folder, which File.delete
	 * needs as it only removes empty folders.
	 */
	public void rm2(File directory)
    {
	    if (directory.exists()) {
	
	        if (directory.isFile()) {
	            directory.delete();
	        }
	
	        if (directory.isDirectory()) {
	
	            File[] subFiles = directory.listFiles();
	            for (int i = 0; i < subFiles.length; i++) {

	                rm2(subFiles[i]);
	            }
	            directory.delete();
	        }
	    }
    }
	public void rmDataFolder(String fileName) { 
		File file = new File(context.getFilesDir().getPath() + "/" + FilePath.getNameExt(fileName));
		file.delete();
	}
	/**
	 * Deletes only files directly in storagePath; subfolders such as save are left.
	 */
	public void rmgamedata()
	{
		File saveFile = new File(storagePath);
		File[] files= saveFile.listFiles();
		for(int i=0;i<files.length;i++){

			if(files[i].isFile()){
					files[i].delete();
			}
		}
	}
	/**
	 * Removes the save folder and everything in it, including the global save and .nomedia.
	 */
	public void rmsavedir() {
		File saveFile = new File(storagePath+"save");
		rm2(saveFile);
	}
	/**
	 * Serializes the Avg activity's globaldata to save/global.save, creating the folder first;
	 * only I/O errors after opening show a toast.
	 */
	public void saveGlobalData()
	{
		String path = (new StringBuilder()).append(storagePath).append(GlobalFileName).toString();
		mkdir(path.substring(0, path.lastIndexOf('/')));
        FileOutputStream stream;
		try {
			stream = new FileOutputStream(path);
			ObjectOutputStream stream2 = new ObjectOutputStream(stream);
			((Avg)context).globaldata.save(stream2);
			try
			{
				stream2.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "save error:global data", Toast.LENGTH_SHORT).show();
			LogUtil.log("TStorage#saveGlobalData IOException:"+e);
		}
	}
	/**
	 * Creates the parent folder, then serializes data to the file; failures are only logged.
	 */
	public void saveLocalData(LocalData data, String filename)
	{
		String location = storagePath + filename;
		mkdir(location.substring(0, location.lastIndexOf('/')));
		
        FileOutputStream stream;
		try {
			stream = new FileOutputStream(location);
			ObjectOutputStream stream2 = new ObjectOutputStream(stream);
		    data.save(stream2);

		    try
			{
				stream2.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setImportedFalgPack(String filename) {
		String[] filename_split = filename.split("/");
    	setImportedFalgPack(filename_split[0],filename_split[1]);
    }
	/**
	 * Restores the in-memory imported flag of an entry, for example after deleteFile; the pack
	 * file itself is not changed.
	 */
	public void setImportedFalgPack(String packname, String filename) // 恢复导入标记
	{
		PackManager pack = packManager.get(packname);
		if(pack != null)
		{
			int fileid = pack.getFileId(filename); // 获取文件ID
			if(fileid != -1)
			{
				pack.setImported(fileid); // 恢复已导入标记
			}
		}
	}

	
	/**
	 * Single-slot cache: put replaces the slot, and get returns data only for a name equal to the
	 * stored one.
	 */
	private class StorageCache
	{
		public String filename;
		public byte[] data;
		public byte[] get(String filename)
		{
			if(this.filename != null ? this.filename.equals(filename) : false) return data;
			else return null;
		}
		public void put(String filename, byte[] data)
		{
			this.filename = filename;
			this.data = data;
		}
	}
}
