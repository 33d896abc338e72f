/*
 * Static helpers for path strings and files: normalising a directory path, taking the last path
 * segment, detecting nine-patch names, copying one file through FileChannel, and deleting a
 * directory tree. Invalid input is logged and answered with an empty string or false rather than
 * an exception.
 */
package com.calreren.InsDown2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class NPathUtil {

	/**
	 * Ensures a trailing slash: "a/b" becomes "a/b/", and null or empty input becomes "".
	 */
	public static String checkAndAddDirtoryPath( String workpath )
	{
		if( workpath != null && workpath.length() > 0 ){
			if( !workpath.endsWith( "/" )){
				workpath = workpath + "/";
			}
		}else{
			Log.e( "workpath is null or lenth is <= 0" ) ;
			workpath =  "" ;
		}
		return workpath ;
	}

	/**
	 * Returns the part after the last slash: "a/b/c.jpg" gives "c.jpg". A path ending in "/" or an
	 * empty path gives "".
	 */
	public static String getLastFileName( String workpath )
	{
		String temp = "" ;
		if( workpath != null && workpath.length() > 0 ){
			if( workpath.endsWith( "/" ))
				Log.e( "workpath is directory" ) ;
			else{
				String[] path = workpath.split( "/" ) ;
				if( path != null && path.length > 0 ){
					temp = path[ path.length -1] ;
				} else {
					Log.e( "workpath is split is null or lenth is <= 0" ) ;
				}
			}
		}else{
			Log.e( "workpath is null or lenth is <= 0" ) ;
		}
		return temp ;
	}
	/**
	 * Matches ".9" anywhere in the path, so "icon.9.png" is true.
	 */
	public static boolean isNinePatch(String srcPath) {
		return srcPath.contains(".9");
	}

	/**
	 * Copies the whole source in one transferTo call and overwrites dest; any exception makes it
	 * return false.
	 */
	public static boolean copyFile( String src, String dest )
	{
		boolean ret = true ;
		File inFile = new File( src ) ;
		File outFile = new File( dest ) ;

		try (FileInputStream fis = new FileInputStream(inFile);
			 FileOutputStream fos = new FileOutputStream(outFile)) {
			FileChannel fcin = fis.getChannel();
			FileChannel fcout = fos.getChannel();
			long size = fcin.size();
			fcin.transferTo(0, size, fcout);
			fcout.close();
			fcin.close();

		} catch (Exception e) {
			e.printStackTrace();
			ret = false ;
		}
		return ret ;
	}

	/**
	 * Deletes depth first, emptying each subdirectory before it is removed, then removes the path
	 * itself; a missing path is ignored.
	 */
	public static void deleteDir(String path) {
		File f = new File(path);
		if (!f.exists()) {
			return;
		}
		
		File[] files = f.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDir(file.getAbsolutePath());
			} else {
				file.delete();
			}
			
		}
		f.delete();
	}
	
	/**
	 * A media-scan broadcast is sent for each file deleted directly inside path. Subdirectories go
	 * through the overload without a Context, so no broadcast is sent for their files.
	 */
	public static void deleteDir(String path, Context context) {
		File f = new File(path);
		if (!f.exists()) {
			return;
		}

		File[] files = f.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDir(file.getAbsolutePath());
			} else {
				file.delete();
				try {
					// let the media scanner drop the deleted file
					Intent intent =
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(file));
					context.sendBroadcast(intent);
				} catch (Exception e) {
					android.util.Log.e("devlog", e.toString());
				}
			}

		}
		f.delete();
	}

}
