// A tool of the stand-in data: builds game-data packs as TStorage.PackManager reads them. The
// header file NAME.mkh holds a 32-byte header (id, 4-byte version, header size, data size,
// count) and a 32-byte table entry per file (offset and size XOR 0xa7a7a7a7, name length and a
// 23-byte name XOR 0xa7), sorted by name; NAME.mkp holds each file's bytes XOR 0xa7.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class PackTool {
	private static final int PackID = 0x6d6b7000;
	private static final int HeaderSize = 32;
	private static final int FileTableSize = 32;
	private static final int FileNameLength = 23;
	private static final int Encrypt = 0xa7;

	/** Writes dir/pack.mkh and dir/pack.mkp holding the files, each under its name. */
	public static void write(File dir, String pack, String version, Map<String, byte[]> files) throws IOException {
		TreeMap<String, byte[]> sorted = new TreeMap<String, byte[]>(files);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream tableOut = new DataOutputStream(table);
		for (Map.Entry<String, byte[]> file : sorted.entrySet()) {
			byte[] name = file.getKey().getBytes("US-ASCII");
			if (name.length > FileNameLength)
				throw new IOException("name longer than " + FileNameLength + ": " + file.getKey());
			tableOut.writeInt(data.size() ^ 0xa7a7a7a7);
			tableOut.writeInt(file.getValue().length ^ 0xa7a7a7a7);
			tableOut.write(name.length ^ Encrypt);
			for (int i = 0; i < FileNameLength; i++)
				tableOut.write((i < name.length ? name[i] : 0) ^ Encrypt);
			for (byte b : file.getValue())
				data.write(b ^ Encrypt);
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerOut = new DataOutputStream(header);
		headerOut.writeInt(PackID);
		headerOut.write((version + "    ").substring(0, 4).getBytes("US-ASCII"));
		headerOut.writeInt(HeaderSize + FileTableSize * sorted.size());
		headerOut.writeInt(data.size());
		headerOut.writeInt(sorted.size());
		headerOut.writeInt(0);
		headerOut.writeInt(0);
		headerOut.writeInt(0);
		table.writeTo(headerOut);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, pack + ".mkh"))) {
			header.writeTo(out);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, pack + ".mkp"))) {
			data.writeTo(out);
		}
	}

	/**
	 * PackTool SOURCE OUT VERSION: each folder in SOURCE becomes the pack of that name in OUT,
	 * holding the folder's files. Scripts (.src) are kept as UTF-8 and packed in GB2312, the
	 * encoding the engine reads them in.
	 */
	public static void main(String[] args) throws IOException {
		for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
			Map<String, byte[]> files = new TreeMap<String, byte[]>();
			for (File file : folder.listFiles(File::isFile))
				files.put(file.getName(), file.getName().endsWith(".src")
					? new String(Files.readAllBytes(file.toPath()), "UTF-8").getBytes("GB2312")
					: Files.readAllBytes(file.toPath()));
			write(new File(args[1]), folder.getName(), args[2], files);
		}
	}
}
