/*
 * Appends text to and reads it from one cache file, "cache.txt". getCacheDir picks the directory
 * on every call, so Write, Read and getFilePath all resolve the same path only while storage state
 * stays the same.
 */
package kr.co.fenlera.common.tools;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class CacheFile {
	public static String FILE_NAME = "cache.txt";
	private Context context;
	public CacheFile(Context context) {
		this.context = context;
	}
	
	/**
	 * Prefers "cachefolder" at the external storage root when storage is mounted. It falls back to
	 * the app's internal cache directory when storage is not mounted or the folder could not be
	 * created.
	 */
	public File getCacheDir(Context context) {
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir=new File(Environment.getExternalStorageDirectory(),"cachefolder");
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		} 
		if (cacheDir==null) {
			cacheDir = context.getCacheDir();
		} else {
			if (!cacheDir.isDirectory()) {
				cacheDir = context.getCacheDir();
			}
		}
		return cacheDir;
	}
	
	public void Write(String content) throws IOException {
		File cacheDir = getCacheDir(context);
		File file = new File(cacheDir, FILE_NAME);
		// Existence is checked before the append-mode FileWriter creates the file, so this tells
		// whether this is the first write.
		boolean exists = file.exists();
		FileWriter writer = new FileWriter(file, true);
		if (cacheDir == null) {
			return;
		}
		// The first write stores content as is; later writes put "\n\r " before it. Writing "a"
		// then "b" leaves "a\n\r b" in the file.
		if (!exists) { 
			file.createNewFile(); 
			writer.write(content);
			writer.flush();
	    } else {
			BufferedWriter bufferWriter = new BufferedWriter(writer);
			bufferWriter.append("\n"+"\r " + content);
			writer.flush();
			bufferWriter.close();
	    }
		writer.close();
	}
	
	/**
	 * Creates an empty file if none exists. Lines are joined with no separator, so the file "a\n\r
	 * b" reads back as "a b".
	 */
	public String Read() throws IOException {
		File cacheDir = getCacheDir(context);
		File file = new File(cacheDir, FILE_NAME);
		if (!file.exists()) { 
			file.createNewFile(); 
	    }
		FileInputStream inputstream = new FileInputStream(file);
		Scanner scan = new Scanner(inputstream);
		String content = "";
		// hasNext looks for a token, so trailing lines holding only whitespace are not read.
		while (scan.hasNext()) {
			content+=scan.nextLine();
		}
		inputstream.close();
		return content;
	}
	
	/**
	 * Returns the path without creating the file.
	 */
	public String getFilePath() {
		File cacheDir = getCacheDir(context);
		File file = new File(cacheDir, FILE_NAME);
		return file.toString();
	}
}
