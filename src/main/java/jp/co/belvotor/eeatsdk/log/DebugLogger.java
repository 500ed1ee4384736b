/*
 * Writes each message to the Android log as a framed block: a separator line, the thread name, a
 * few stack frames above the caller, the message lines and a closing separator. The public methods
 * pick the log level and pass through logMessage. logMessage formats arguments, splits long
 * messages into byte chunks and sends every line through writeLog under the current tag.
 */
package jp.co.belvotor.eeatsdk.log;

import android.util.Log;

public class DebugLogger {

	// log types passed to writeLog
	private static final int VERBOSE = 1;
	private static final int INFO = 2;
	private static final int WTF = 3;
	private static final int DEBUG = 4;
	private static final int WARNING = 5;
	private static final int ERROR = 6;

	// largest number of bytes written as one chunk
	private static final int MAX_CHUNK_BYTES = 4000;

	public int traceDepth = 2;
	public int callerOffset = 3;
	public String tag = "android_deubg";

	/**
	 * Skips the first frames, then returns the index just before the first frame from outside this
	 * class, or -1 if there is none.
	 */
	private int findCallerIndex(StackTraceElement[] traces){
		for (int i=3; i<traces.length; i++) {
			StackTraceElement ste = traces[i];
			if (!ste.getClassName().equals(DebugLogger.class.getName())) {
				return i-1;
			}
		}
		return -1;	
	}

	private String formatTraceLine(StackTraceElement ste, String arrow){
		String traceStr = "";
		traceStr += arrow + simpleClassName(ste.getClassName())+ "."+ste.getMethodName()+"  ";
		traceStr += "("+ste.getFileName()+":"+ste.getLineNumber()+")";
		return traceStr;
	}

	private void printSeparator(int type, String tag){
		writeLog(type, tag, "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
	}

	private void printStackTrace(int type, String tag, int level){
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();

		writeLog(type, tag, " Thread: "+Thread.currentThread().getName());

		// find the caller in the stack trace
		int callerIndex = findCallerIndex(traces);

		int startIndex = callerIndex+this.callerOffset;

		// Clamps the depth so the loop stays inside the array: with 10 frames, startIndex 7 and
		// level 5, 12 exceeds 10, so level becomes 10 - 7 - 1 = 2.
		if(level + startIndex > traces.length){
			level = traces.length - startIndex -1;
		} 

		String arrow = "   ";
		// Prints the deepest selected frame first and indents each following frame by one more
		// space: with startIndex 7 and level 2, frames 9 then 8 are written.
		for(int i=level; i>0; i--){
			int index = i + startIndex;
			if(index<traces.length){
				writeLog(type, tag, formatTraceLine(traces[index], arrow));
				arrow += " ";
			}
		}
	}


	private void printLines(int type, String tag, String message){
		String[] lines = message.split(System.getProperty("line.separator"));
		for (String line: lines) {
			writeLog(type, tag, " LOG: "+line);
		}
	}

	/**
	 * Synchronized so the separators, trace and lines of one call on this instance are not
	 * interleaved with those of another call.
	 */
	private synchronized void logMessage(int type, String message, Object... args){
		String tag = this.tag;
		message = formatMessage(message, args);
		int level = this.traceDepth;

		printSeparator(type, tag);
		printStackTrace(type, tag, level);

		byte[] msg = message.getBytes();
		int length = msg.length;
		if (length <= MAX_CHUNK_BYTES){
			printLines(type, tag, message);
		} else{
			// Split into byte chunks that each fit into a single log entry, each ending before a
			// UTF-8 continuation byte so that no character is cut in two.
			for (int i = 0, count = 0; i < length; i += count){
				// Backs count off while the byte just after the chunk is a continuation byte: with
				// 9000 bytes and no such byte at the boundaries, the chunks are 4000, 4000 and
				// 1000.
				count = Math.min(length - i, MAX_CHUNK_BYTES);
				while (i + count < length && (msg[i + count] & 0xC0) == 0x80) count--;
				printLines(type, tag, new String(msg, i, count));
			}
		}
		printSeparator(type, tag);
	}


	private String simpleClassName(String name){
		int index = name.lastIndexOf(".");
		// Keeps the part after the last dot: "a.b.C" gives "C". A name with no dot gets
		// lastIndexOf -1 and is returned whole.
		return name.substring(index+1);
	}

	private void writeLog(int type, String tag, String message){
		switch(type){
		case DEBUG:
			Log.d(tag, message);
			break;
		case INFO:
			Log.i(tag, message);
			break;
		case VERBOSE:
			Log.v(tag, message);
			break;
		case WARNING:
			Log.w(tag, message);
			break;
		case ERROR:
			Log.e(tag, message);
			break;
		case WTF:
			Log.wtf(tag, message);
			break;
		default:
			Log.d(tag, message);
		}
	}

	private String formatMessage(String message, Object... args){
		// Without arguments the message is logged as is, so a '%' in it is not treated as a format
		// specifier.
		if(args.length==0)return message;
		else return String.format(message, args);
	}


// ============== public methods for developers ================ //

	public void setTraceDepth(int level){
		this.traceDepth = level;
	}

	public void setTag(String tag){
		this.tag = tag;
	}


	public void logDebug(String message, Object... args){
		this.logMessage(DEBUG, message, args);
	}

	public void setCallerOffset(int offset){
		this.callerOffset = offset;
	}

	public void logInfo(String message, Object... args){
		this.logMessage(INFO, message, args);
	}

	public void logError(String message, Object... args){
		this.logMessage(ERROR, message, args);
	}

	public void logVerbose(String message, Object... args){
		this.logMessage(VERBOSE, message, args);
	}

	public void logWarning(String message, Object... args){
		this.logMessage(WARNING, message, args);
	}

}
