/*
 * Static helpers for external storage: checking that it is mounted, finding its root, and reading
 * or overwriting whole files as byte arrays. Every stream is closed through close, even when I/O
 * fails.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD卡文件读写
 */
public class FileUtil {
	/**
	 * SD卡是否可用
	 */
	public static boolean isSDCardAvaiable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡根目录
	 */
	public static String getSdDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isFileExist(String path) {
		// isFile is false for directories and missing paths, so only existing regular files count.
		return path != null && new File(path).isFile();
	}

	/**
	 * 读取文件全部内容，失败时返回null
	 */
	public static byte[] getByteFromSDFile(String path) {
		File file = new File(path);
		// The buffer is sized from the length before opening. A missing file has length 0, but
		// opening it throws, so the result is null rather than an empty array.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 写入文件（覆盖），并创建所在目录
	 */
	public static boolean saveByteToSDFile(byte[] data, String path) {
		File file = new File(path);
		// The result of mkdirs is ignored. If the directories still can't be made, opening the
		// stream fails and the method returns false.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
