/*
 * Defines the SQLite table that caches downloaded images. It holds one row per image id and size
 * type, with the time the image was stored and how many days it may be kept.
 */
package com.lanlaren.ideacrash.bitmap.util;

import android.provider.BaseColumns;

public class ImageCacheTable implements BaseColumns{
	public final static String TABLE_NAME = "imageCache";
	public final static String IMAGE_ID = "imageId";
	public final static String TYPE = "type";
	public final static String TIME = "time";
	public final static String MAX_DAY = "maxday";
	
	
	
	/**
	 * UNIQUE on (imageId, type) makes a replace of the same image and size overwrite its row.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + 
			"(" + _ID + " INTEGER PRIMARY KEY,"+ 
			IMAGE_ID + " TEXT, " + 
			TYPE + " INT,"+ 
			MAX_DAY+" INT," +
			TIME + " INT, UNIQUE " + "(" + IMAGE_ID + "," + TYPE + "));" ;
	
	public final static int TYPE_THUMB = 1;
	public final static int TYPE_LARGE = 2;
	

}
