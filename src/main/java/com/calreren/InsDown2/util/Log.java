/*
 * Wraps android.util.Log so each message is prefixed with the calling class, method and line, and
 * can also append the same text to one shared file on external storage. The v/d/i/w/e overloads
 * only add the prefix and forward to logcat. The f family also adds a type marker such as <E>,
 * writes the line through setFileLog, then logs it at a level picked by the type. The exception
 * helpers build stack-trace text and send it through f with the prefix turned off. The caller is
 * found by counting frames of a fresh Throwable, so the depth at which the private helpers are
 * called matters.
 */
package com.calreren.InsDown2.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Log {
	
	/**
	 * Picks both the marker put before a message and the logcat level: INFO <I> info, ERROR <E>
	 * error, SEND <S> debug, RECEIVE <R> warn, JAVASCRIPT <J> debug, LOGCAT <L> debug.
	 */
	public static enum LOG_TYPE {
		INFO,
		ERROR,
		SEND, 
		RECEIVE,
		JAVASCRIPT,
		LOGCAT
	};
	
	/**
	 * setFileLog creates this directory under the external storage root when it is needed.
	 */
	private static final String PATH_LOG			= Environment.getExternalStorageDirectory().getAbsolutePath() + "/log/";
	private static final String LOG_FILE			= PATH_LOG + "insta.txt";
	
	/**
	 * Tag used by every overload that takes no tag argument.
	 */
	private static final String none_tag			= "Insta";
	
	private static final boolean printLogRelease	= true;
	private static final boolean isLogcat			= false;
	
	/**
	 * Milliseconds added to the current time only when stamping file lines; logcat output is not
	 * shifted.
	 */
	public static long time_gap = 0;

	private Log() {
		// never call
	}
	
	/**
	 * There is a single shared start point, so stampEnd measures from the most recent stampStart
	 * made on any thread.
	 */
	static private long stamp_time = System.currentTimeMillis( );
	
	public static void stampStart( ) {		
		stamp_time = System.currentTimeMillis( ) ;
	}
	
	/**
	 * Logs str directly followed by the elapsed milliseconds at error level; for example, "load "
	 * after 120 ms gives "load 120" behind the caller prefix.
	 */
	public static void stampEnd( String str ) {

		long gap = System.currentTimeMillis( ) - stamp_time ;
		android.util.Log.e(none_tag, convertErrMsg( str + gap ) ) ;
	}

	/**
	 * Each v/d/i/w/e overload calls convertErrMsg directly from itself, which keeps the public
	 * caller at stack index 2; it returns whatever android.util.Log returns.
	 */
	public static int v( String msg ) {
		return android.util.Log.v( none_tag, convertErrMsg( msg ) );
	}

	public static int v( String tag, String msg ) {
		return android.util.Log.v( tag, convertErrMsg( msg ) );
	}

	public static int v( String msg, Throwable tr ) {
		return android.util.Log.v( none_tag, convertErrMsg( msg ), tr );
	}

	public static int v( String tag, String msg, Throwable tr ) {
		return android.util.Log.v( tag, convertErrMsg( msg ), tr );
	}

	public static int d( String msg ) {
		return android.util.Log.d( none_tag, convertErrMsg( msg ) );
	}

	public static int d( String tag, String msg ) {
		return android.util.Log.d( tag, convertErrMsg( msg ) );
	}

	public static int d( String msg, Throwable tr ) {
		return android.util.Log.d( none_tag, convertErrMsg( msg ), tr );
	}

	public static int d( String tag, String msg, Throwable tr ) {
		return android.util.Log.d( tag, convertErrMsg( msg ), tr );
	}

	public static int i( String msg ) {
		return android.util.Log.i( none_tag, convertErrMsg( msg ) );
	}

	public static int i( String tag, String msg ) {
		return android.util.Log.i( tag, convertErrMsg( msg ) );
	}

	public static int i( String msg, Throwable tr ) {
		return android.util.Log.i( none_tag, convertErrMsg( msg ), tr );
	}

	public static int i( String tag, String msg, Throwable tr ) {
		return android.util.Log.i( tag, convertErrMsg( msg ), tr );
	}

	public static int w( String msg ) {
		return android.util.Log.w( none_tag, convertErrMsg( msg ) );
	}

	public static int w( String tag, String msg ) {
		return android.util.Log.w( tag, convertErrMsg( msg ) );
	}

	public static int w( String msg, Throwable tr ) {
		return android.util.Log.w( none_tag, convertErrMsg( msg ), tr );
	}

	public static int w( String tag, String msg, Throwable tr ) {
		return android.util.Log.w( tag, convertErrMsg( msg ), tr );
	}

	public static int e( String msg ) {
		return android.util.Log.e( none_tag, convertErrMsg( msg ) );
	}

	public static int e( String tag, String msg ) {
		return android.util.Log.e( tag, convertErrMsg( msg ) );
	}

	public static int e( String msg, Throwable tr ) {
		return android.util.Log.e( none_tag, convertErrMsg( msg ), tr );
	}

	public static int e( String tag, String msg, Throwable tr ) {
		return android.util.Log.e( tag, convertErrMsg( msg ), tr );
	}

	/**
	 * Same as f(msg, INFO): the <I> marker, a file write, then logcat at info level.
	 */
	public static int f( String msg ) {
		msg = convertErrMsg( "<I>" + msg );
		setFileLog( msg );
		return android.util.Log.i( none_tag, msg );
	}

	public static int f( String msg, LOG_TYPE type ) {
		switch( type ) {
		case INFO:
			msg = convertErrMsg( "<I>" + msg );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		case ERROR:
			msg = convertErrMsg( "<E>" + msg );
			setFileLog( msg );
			return android.util.Log.e( none_tag, msg );
		case SEND:
			msg = convertErrMsg( "<S>" + msg );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case RECEIVE:
			msg = convertErrMsg( "<R>" + msg );
			setFileLog( msg );
			return android.util.Log.w( none_tag, msg );
		case JAVASCRIPT:
			msg = convertErrMsg( "<J>" + msg );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case LOGCAT:
			msg = convertErrMsg( "<L>" + msg );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		default:
			msg = convertErrMsg( "<I>" + msg );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		}
		
    }

	/**
	 * Like f(msg, type), but it reads stack index 3 instead of 2, so the prefix names the caller
	 * of whoever called f2, one frame further out.
	 */
	public static int f2( String msg, LOG_TYPE type ) {
		switch( type ) {
		case INFO:
			msg = convertErrMsg( "<I>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		case ERROR:
			msg = convertErrMsg( "<E>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.e( none_tag, msg );
		case SEND:
			msg = convertErrMsg( "<S>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case RECEIVE:
			msg = convertErrMsg( "<R>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.w( none_tag, msg );
		case JAVASCRIPT:
			msg = convertErrMsg( "<J>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case LOGCAT:
			msg = convertErrMsg( "<L>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		default:
			msg = convertErrMsg( "<I>" + msg, 3 );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		}
    }

	/**
	 * Index 4 reaches two frames beyond the direct caller of f3.
	 */
	public static int f3( String msg, LOG_TYPE type ) {
		switch( type ) {
		case INFO:
			msg = convertErrMsg( "<I>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		case ERROR:
			msg = convertErrMsg( "<E>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.e( none_tag, msg );
		case SEND:
			msg = convertErrMsg( "<S>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case RECEIVE:
			msg = convertErrMsg( "<R>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.w( none_tag, msg );
		case JAVASCRIPT:
			msg = convertErrMsg( "<J>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case LOGCAT:
			msg = convertErrMsg( "<L>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		default:
			msg = convertErrMsg( "<I>" + msg, 4 );
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		}
    }

	/**
	 * With isShowLine false, neither the caller prefix nor the type marker is added and msg is
	 * written unchanged; the exception helpers call it this way and put <E> in themselves.
	 */
	public static int f( String msg, LOG_TYPE type, boolean isShowLine ) {
		switch( type ) {
		case INFO:
			msg = isShowLine ? convertErrMsg( "<I>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		case ERROR:
			msg = isShowLine ? convertErrMsg( "<E>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.e( none_tag, msg );
		case SEND:
			msg = isShowLine ? convertErrMsg( "<S>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case RECEIVE:
			msg = isShowLine ? convertErrMsg( "<R>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.w( none_tag, msg );
		case JAVASCRIPT:
			msg = isShowLine ? convertErrMsg( "<J>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		case LOGCAT:
			msg = isShowLine ? convertErrMsg( "<L>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.d( none_tag, msg );
		default:
			msg = isShowLine ? convertErrMsg( "<I>" + msg ) : msg ;
			setFileLog( msg );
			return android.util.Log.i( none_tag, msg );
		}
		
    }

	/**
	 * Opens the file in append mode on every call and closes it after one line, so no handle is
	 * held between calls; exceptions are printed and swallowed instead of reaching the caller.
	 */
	public static void setFileLog( String msg ) {
		try {
			PrintWriter out		= null;
			File mFileDir			= new File(PATH_LOG);
			if(!mFileDir.exists())
				mFileDir.mkdirs();
			File mFile				= new File(LOG_FILE);
			try {
				if(!mFile.exists())
					mFile.createNewFile();
				out = new PrintWriter(new FileWriter(mFile, true), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(out != null) {
				// Each line is month-day and time, a tab, then the message, with time_gap applied
				// to the clock.
				out.write(toDateAndTime(System.currentTimeMillis() + time_gap, "MMdd HH:mm:ss") + "\t" + msg + "\n");
				out.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each frame goes on its own line with no leading "\tat ", and the text is logged at error
	 * level without a caller prefix.
	 */
	public static void exception( String msg, Exception e ) {
		try {
			String sError = "<E>" + msg + "\n";
			StackTraceElement[] arrSTE = e.getStackTrace();
			for(StackTraceElement s : arrSTE){
				sError += s.toString() + "\n";
			}
			
			f( sError, LOG_TYPE.ERROR, false );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	public static void exception( String msg, StackTraceElement[] stackTrace ) {
		try {
			String sError = "<E>" + msg + "\n";
			for(StackTraceElement s : stackTrace){
				sError += s.toString() + "\n";
			}
			
			f( sError, LOG_TYPE.ERROR, false );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Renders the exception like a Java stack trace: its toString, indented "at" frames, then one
	 * level of "Caused by:" with the cause's frames. Deeper causes are not followed, and failures
	 * while building the text are ignored.
	 */
	public static void exception(Exception e) {
		try {
			String sError = "<E>" + e.toString() + "\n";
			StackTraceElement[] arrSTE = e.getStackTrace();
			for(StackTraceElement s : arrSTE){
				sError += "\tat " + s.toString() + "\n";
			}
			
			Throwable cause = e.getCause();
			if( cause != null ){
				sError += "Caused by: ";
				sError += cause.toString() + "\n";
				arrSTE = cause.getStackTrace();
				for( StackTraceElement s : arrSTE){
					sError += "\tat " + s.toString() + "\n";
				}
			}
			
			f( sError, LOG_TYPE.ERROR, false );
		} catch (Exception e1) {
		}
	}
	/**
	 * Only the throwable's own frames are printed; its cause is not included.
	 */
	public static void exception(Throwable e) {
		try {
			String sError = "<E>" + e.toString() + "\n";
			StackTraceElement[] arrSTE = e.getStackTrace();
			for(StackTraceElement s : arrSTE){
				sError += "\tat " + s.toString() + "\n";
			}
			
			f( sError, LOG_TYPE.ERROR, false );
		} catch (Exception e1) {
		}
	}

	/**
	 * A new SimpleDateFormat is built on each call and uses the device's default time zone and
	 * locale.
	 */
	private static String toDateAndTime(long time, String format) {
		Calendar cal = Calendar.getInstance();
		DateFormat formatter = new SimpleDateFormat(format);
		cal.setTimeInMillis(time);
		return formatter.format(cal.getTime());
	}
	
	/**
	 * Reduces a qualified name to its simple outer class; for example, "com.a.Main$1" becomes
	 * "Main".
	 */
	private static String	getClassName(String clazz) {
        try {
	        if (clazz.contains(".")) {
	                clazz = clazz.substring(clazz.lastIndexOf(".") + 1);
	        }
	        if (clazz.contains("$")) {
	                clazz = clazz.substring(0, clazz.indexOf("$"));
	        }
        } catch (Exception e ) {
        }
        return clazz;
	}

	/**
	 * Frame 0 is this method, frame 1 the Log method that called it, frame 2 that method's caller,
	 * and frame 3 the caller's caller. The prefix reads "Class(method:line <-
	 * outerMethod:outerLine)\t", and the arrow part is dropped when there is no frame 3. Any
	 * exception, such as a stack shorter than three frames, returns msg unchanged.
	 */
	private static String convertErrMsg(String msg) {
		try {
			String TraceLine	= "";
			Throwable ex		= new Throwable();
			StackTraceElement[] stackTraceElements	= ex.getStackTrace();

			String className = getClassName(stackTraceElements[2].getClassName());
			String nextMethodName	= "";
			int nextLine			= 0;
			if( stackTraceElements.length > 3 ){
				nextMethodName	= stackTraceElements[3].getMethodName();
				nextLine		= stackTraceElements[3].getLineNumber();
			}

			if( nextMethodName.length() > 0 )
			TraceLine = className + "(" + stackTraceElements[2].getMethodName() + ":" + stackTraceElements[2].getLineNumber()
						+ " <- " + nextMethodName + ":" + nextLine + ")" + "\t";
			else
			TraceLine = className + "(" + stackTraceElements[2].getMethodName() + ":" + stackTraceElements[2].getLineNumber() + ")" + "\t";

			msg = TraceLine + msg;
		} catch (Exception e){}
		return msg;
	}

	/**
	 * Same layout with a chosen depth: value is the index of the frame to name and value+1 the
	 * outer one. With value 3 from f2, frame 3 is the caller of f2's caller.
	 */
	private static String convertErrMsg(String msg, int value) {
		try {
			String TraceLine	= "";
			Throwable ex		= new Throwable();
			StackTraceElement[] stackTraceElements	= ex.getStackTrace();

			String className = getClassName(stackTraceElements[value].getClassName());
			String nextMethodName	= "";
			int nextLine			= 0;
			if( stackTraceElements.length > value + 1 ){
				nextMethodName	= stackTraceElements[value+1].getMethodName();
				nextLine		= stackTraceElements[value+1].getLineNumber();
			}

			if( nextMethodName.length() > 0 ){
				TraceLine = className + "(" + stackTraceElements[value].getMethodName() + ":" + stackTraceElements[value].getLineNumber()
						+ " <- " + nextMethodName + ":" + nextLine + ")" + "\t";
			} else {
				TraceLine = className + "(" + stackTraceElements[value].getMethodName() + ":" + stackTraceElements[value].getLineNumber() + ")" + "\t";
			}
			msg = TraceLine + msg;
		} catch (Exception e){}
		return msg;
	}

}
