package com.calreren.InsDown2.util;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

public class NModelLoadAndSave {

	/**
	 * Reads the whole file into a buffer sized from its length, decodes it with the platform
	 * default charset, and parses it with Gson into the given type. Any JSON, missing-file or
	 * other exception is logged and the method returns null; the canRead check only logs.
	 */
	public static Object loadBaseData(Type type, String filePath) {

		File logFile = new File(filePath);
		Object ret = null;
		if(logFile.canRead()){
			Log.d("file read true");
		}
		else{
			Log.d("file read false");
		}
	    Gson gson = new Gson();
    	try {
			FileInputStream fis = new FileInputStream(logFile);
	        // The length is cast to int, so the file must fit in one int-sized array.
	        int size = (int)logFile.length();
	        byte[] buffer = new byte[size];
	        fis.read(buffer);
	        fis.close();
	        String result = new String(buffer, 0, size);
			Log.d("buffer.toString() : " + result);
			ret =  gson.fromJson(result, type);
			return ret;
		} catch (JsonIOException e1) {
			Log.e("Json Error!!! Path : " + filePath);
		} catch (JsonSyntaxException e1) {
			Log.e("Json Error!!! Path : " + filePath);
		} catch (FileNotFoundException e) {
			Log.e("File not found : " + filePath);
		} catch (Exception e2) {
			Log.exception(e2);
    	} finally {
			Log.d("ret : " + ret);
    	}
		return null;
	}
	
	/**
	 * Serializes obj with Gson and replaces the file's contents, creating parent directories and
	 * the file when they are absent. It returns false on an empty path, null obj, empty JSON,
	 * unwritable file or IOException, and true after the bytes are flushed.
	 */
	public static boolean writeBaseData(Object obj, String filePath) {

		Log.d("writeBaseData Path : " + filePath);

		if (filePath.equals("")) {
			Log.e("File not found : " + filePath);
			return false;
		}

		if (obj == null) {
			Log.e("data is null : ");
			return false;
		}

		Gson gson = new Gson();
		String json = gson.toJson(obj);

		Log.d("writeBaseData save json : " + json);

		if (json != null && json.length() > 0) {
			File file = new File(filePath);

			if (!new File(file.getParent()).exists())
			{
				new File(file.getParent()).mkdirs();
			}
			

			try {
				if (file.exists() == false) {
					Log.d("writeBaseData : 파일 생성하는거임");
					file.createNewFile();
				}
				if (file.canWrite()) {
					// Opened without append, so any previous contents are truncated.
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(json.getBytes(), 0, json.getBytes().length);
						fos.flush();
					}
				} else {
					Log.e("파일에 적을수 없음");
					return false;
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}
}
