/*
 * Names the database file, schema version, tables and columns that DB uses, and holds the CREATE
 * statements its helper runs on install and upgrade.
 */
package com.calreren.InsDown2.DB;

public class DBConfig {
	public static final String DB_NAME = "insta.db";
	/**
	 * Raising this number makes existing installs run DatabaseHelper.onUpgrade on next open.
	 */
	public static final int DB_VERSION = 7;

	public static final String TB_FM_HISTORY = "history";
	public static final String CO_HISTORY_NO = "no";
	public static final String CO_HISTORY_DATE = "reg_date";
	public static final String CO_HISTORY_ISVIDEO = "isVideo";
	public static final String CO_HISTORY_NAME = "name";
	public static final String CO_HISTORY_DOWNLOADURL = "downloadURL";
	public static final String CO_HISTORY_VIDEOTHUMBNAIL = "videothumbnail";
	public static final String CO_HISTORY_NOTDOWNLOAD = "notdownload";
	public static final String CO_HISTORY_ORIGIANL = "origianl";

	
	public static final String TB_FM_DOWNLOADCHECK = "downloadCheck";

	
	public static final String TB_FM_DOWNCOUNT = "tb_downloadcount";
	public static final String CO_DOWNLOAD_COUNT = "downloadcount";


	
	/**
	 * Column list checkValues keeps for the history table; keys not listed here are dropped.
	 */
	public static final String[] COS_HISTORY_INFO = {
		CO_HISTORY_NO,
		CO_HISTORY_DATE,
		CO_HISTORY_ISVIDEO,
		CO_HISTORY_NAME,
		CO_HISTORY_DOWNLOADURL,
		CO_HISTORY_VIDEOTHUMBNAIL,
		CO_HISTORY_NOTDOWNLOAD,
		CO_HISTORY_ORIGIANL,
	};
	
	
	
	public static final String CREATE_TB_HISTORY =
			"CREATE TABLE IF NOT EXISTS "+TB_FM_HISTORY+" ("
			+ CO_HISTORY_NO+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ CO_HISTORY_DATE+" DATETIME DEFAULT (datetime('now','localtime')), "
			+ CO_HISTORY_ISVIDEO+" NUMERIC DEFAULT (-1), "
			+ CO_HISTORY_NAME+" TEXT DEFAULT ('') ,"
			+ CO_HISTORY_DOWNLOADURL+" TEXT DEFAULT ('') ,"
			+ CO_HISTORY_VIDEOTHUMBNAIL+" TEXT DEFAULT ('') ,"
			+ CO_HISTORY_NOTDOWNLOAD+" INTEGER DEFAULT 1, "
			+ CO_HISTORY_ORIGIANL+" TEXT DEFAULT ('')"
			+ ");";




	/**
	 * downloadURL is the primary key, so inserting the same URL twice fails, which
	 * checkDownloadURL reports as false.
	 */
	public static final String CREATE_TB_DOWNLOADCHECK = 
			"CREATE TABLE IF NOT EXISTS "+TB_FM_DOWNLOADCHECK+" ("
			+ CO_HISTORY_DOWNLOADURL+" VARCHAR(200) DEFAULT ('') NOT NULL PRIMARY KEY,"+
			CO_HISTORY_DATE+" DATETIME DEFAULT (datetime('now','localtime')));";


	/**
	 * Single integer column; the counter methods read it as column 0 of the first row, and an
	 * inserted row without a value gets 30.
	 */
	public static final String CREATE_TB_DOWNLOADINFO =
			"CREATE TABLE IF NOT EXISTS "+TB_FM_DOWNCOUNT+" ("
			+ CO_DOWNLOAD_COUNT+" INTEGER DEFAULT 30);";
}
