/*
 * Wraps android.util.Log so a message goes to logcat only when its bit is set in
 * BuildType.nLogKind. In non-commercial builds with external storage mounted, the message is also
 * appended to a per-day file. lineSplitInByte cuts logcat output into chunks under
 * LOGCAT_MAX_BYTES UTF-8 bytes, while the file copy keeps the whole message. Every write method
 * resolves the directory, creates it and the file if missing, appends through a fresh writer, and
 * swallows IOException. The two timer writers emit Shift_JIS CSV with a header on first creation.
 */
package jp.co.norvemex.wispr.froyo;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// ====================================================
// LogOutを共通化
public class WISPrLog
{
	/**
	 * Bit flags tested against BuildType.nLogKind; they combine with OR, and LOG_ALL covers all
	 * six.
	 */
	public		final static	int				LOG_FUNC_TRACE_PUB	= 0x00000001;
	public		final static	int				LOG_FUNC_TRACE_PRI	= 0x00000002;
	public		final static	int				LOG_DATA_TRACE_INFO	= 0x00000004;
	public		final static	int				LOG_DATA_TRACE_WARN	= 0x00000008;
	public		final static	int				LOG_DATA_TRACE_DBG	= 0x00000010;
	public		final static	int				LOG_DATA_TRACE_ERR	= 0x00000020;
	public		final static	int				LOG_ALL				= 0x0000FFFF;
	/**
	 * Messages are split so each logcat call carries fewer than this many UTF-8 bytes.
	 */
	private final static int LOGCAT_MAX_BYTES = 4000;

	private final static String DIR_NAME = "/sdcard/wispr_client/";
	private final static String FILE_NAME = "wispr_client.log";
	private final static String FILE_NAME2 = "wispr_client2.log";
	private final static String FILE_NAME3 = "wispr_apc.log";
	private final static String FILE_NAME_APTIMER = "ap_timer.csv";
	private final static String FILE_NAME_WISPRTIMER = "wispr_timer.csv";
	private final static String CSV_APTIMER_TABLE = "AP接続時間ログ\n";
	private final static String CSV_WISPRTIMER_TABLE = "WISPr認証時間ログ\n";
	private final static String CSV_COLUMN = "日付,時刻,ESSID,BSSID,RSSI（開始時）,Status,msec\n";

	public final static void inPub( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_FUNC_TRACE_PUB ) != 0 )
		{
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.i(TAG, "[---->] " + line);
			}
			// The file marker [====>] differs from the logcat marker [---->]. The file gets the
			// unsplit message, which write2 prefixes with a timestamp.
			write2(TAG + " [====>] " + msg);
		}
	}
	public final static void outPub( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_FUNC_TRACE_PUB ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.i(TAG, "[<====] " + line);
			}
			write2(TAG + " [<====] " + msg);
		}
	}
	public final static void inPri( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_FUNC_TRACE_PRI ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.i(TAG, "[---->] " + line);
			}
			write2(TAG + " [---->] " + msg);
		}
	}
	public final static void outPri( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_FUNC_TRACE_PRI ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.i(TAG, "[<----] " + line);
			}
			write2(TAG + " [<----] " + msg);
		}
	}
	public final static void e( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_DATA_TRACE_ERR ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.e(TAG, "[ERROR] " + line);
			}
		}
		// This call sits outside the flag check, so errors reach the file even when
		// LOG_DATA_TRACE_ERR is off; write2 still applies the commercial-build and storage checks.
		write2(TAG + " [ERROR] " + msg);
	}
	public final static void e( String TAG, String msg, Throwable tr )
	{
		if( ( BuildType.nLogKind & LOG_DATA_TRACE_ERR ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				// The throwable is passed with every chunk, so a message split into several parts
				// logs the stack trace once per part; the file gets only the throwable's message.
				Log.e(TAG, "[ERROR] " + line, tr);
			}
		}
		write2(TAG + " [ERROR] " + msg + " " + tr.getMessage());
	}
	public final static void i( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_DATA_TRACE_INFO ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.i(TAG, "[INFO ] " + line);
			}
			write2(TAG + " [INFO ] " + msg);
		}
	}
	public final static void d( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_DATA_TRACE_DBG ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.d(TAG, "[DEBUG] " + line);
			}
			write2(TAG + " [DEBUG] " + msg);
		}
	}
	public final static void w( String TAG, String msg )
	{
		if( ( BuildType.nLogKind & LOG_DATA_TRACE_WARN ) != 0 ){
			// logcatの文字制限エラーが出てしまうため制限する
			List<String> lines = lineSplitInByte(LOGCAT_MAX_BYTES,msg);
			for(String line : lines){
				Log.w(TAG, "[WARN ] " + line);
			}
			write2(TAG + " [WARN ] " + msg);
		}
	}

	/**
	 * Appends msg and a newline to the FILE_NAME log with no timestamp, using the same steps and
	 * silent failure as write2.
	 */
	public static void write(String msg) {
		if( BuildType.IS_COMMERCIAL ) return;

		if( !isWritable() ) return;

		try {
			String dirName = getOutLogDirName();
			File dir = new File(dirName);
			if ( ! dir.exists() ) {
				// mkdir makes only the final directory level, so the storage root must already
				// exist.
				dir.mkdir();
			}
			String outLogFileName = getOutLogFileName( WISPrLog.FILE_NAME );

			File file = new File( dirName + outLogFileName );
			if ( ! file.exists() ) {
				file.createNewFile();
			}

			file.canWrite();

			// Opened in append mode and closed after each message, so lines accumulate across
			// calls and nothing stays open between them.
			BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(file.getPath(), true), "UTF-8"));
			try {
				bw.write(msg + "\n");
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			//nop
		}
	}

	public static void write2(String msg) {
		if( BuildType.IS_COMMERCIAL ) return;

		if( !isWritable() ) return;

		try {
			String dirName = getOutLogDirName();
			File dir = new File(dirName);
			if ( ! dir.exists() ) {
				dir.mkdir();
			}
			String outLogFileName = getOutLogFileName( WISPrLog.FILE_NAME2 );

			File file = new File( dirName + outLogFileName );
			if ( ! file.exists() ) {
				file.createNewFile();
			}

			file.canWrite();

			BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(file.getPath(), true), "UTF-8"));
			try {
				// getDay supplies the timestamp prefix, which already ends in a space.
				bw.write(getDay() + msg + "\n");
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			//nop
		}
	}

	public static void write_wispr_apc(String msg) {
		if( BuildType.IS_COMMERCIAL ) return;

		if( !isWritable() ) return;

		try {
			String dirName = getOutLogDirName();
			File dir = new File(dirName);
			if ( ! dir.exists() ) {
				dir.mkdir();
			}
			String outLogFileName = getOutLogFileName( WISPrLog.FILE_NAME3 );

			File file = new File( dirName + outLogFileName );
			if ( ! file.exists() ) {
				file.createNewFile();
			}

			file.canWrite();

			BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(file.getPath(), true), "UTF-8"));
			try {
				bw.write(getDay() + msg + "\n");
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			//nop
		}
	}

	/**
	 * Appends csv as given and adds no newline, so callers must end each row themselves.
	 */
	public static void write_ap_timer(String csv) {
		if( BuildType.IS_COMMERCIAL ) return;

		if( !isWritable() ) return;

		try {
			String dirName	= getOutLogDirName();
			File dir		= new File(dirName);
			if ( ! dir.exists() ) {
				dir.mkdir();
			}
			String outLogFileName = getOutLogFileName( FILE_NAME_APTIMER );

			boolean		isCreateFile = false;
			File file	= new File( dirName + outLogFileName );
			if ( ! file.exists() ) {
				file.createNewFile();
				isCreateFile = true;
			}

			file.canWrite();

			BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream( file.getPath(), true ), "SJIS" ));
			// 新規作成時はヘッダを付ける
			if( isCreateFile ) {
				// The header is written only when this call created the file: the title line, then
				// CSV_COLUMN, then the first row. Later calls append rows only.
				csv = CSV_APTIMER_TABLE + CSV_COLUMN + csv;
			}
			try {
				bw.write( csv );
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			//nop
		}
	}

	public static void write_wispr_timer(String csv) {
		if( BuildType.IS_COMMERCIAL ) return;

		if( !isWritable() ) return;

		try {
			String dirName	= getOutLogDirName();
			File dir		= new File(dirName);
			if ( ! dir.exists() ) {
				dir.mkdir();
			}
			String outLogFileName = getOutLogFileName( FILE_NAME_WISPRTIMER );

			boolean		isCreateFile = false;
			File file	= new File( dirName + outLogFileName );
			if ( ! file.exists() ) {
				file.createNewFile();
				isCreateFile = true;
			}

			file.canWrite();

			BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream( file.getPath(), true ), "SJIS" ));
			// 新規作成時はヘッダを付ける
			if( isCreateFile ) {
				// Same header rule as write_ap_timer, but with the WISPr title line.
				csv = CSV_WISPRTIMER_TABLE + CSV_COLUMN + csv;
			}
			try {
				bw.write( csv );
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			//nop
		}
	}

	/**
	 * Writes are skipped unless external storage reports MEDIA_MOUNTED; a read-only mount does not
	 * count.
	 */
	private static boolean isWritable() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	public static String getDay() {
		Calendar cal = Calendar.getInstance();
		// Fields are not zero-padded, and Calendar.MONTH counts from 0, hence the +1. A time of
		// 9:05:03.007 prints as 9:5:3.7.
		return "[" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH)+1) + "/" + cal.get(Calendar.DATE) + " " +
				cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) +
				"." + cal.get(Calendar.MILLISECOND) + "] ";
	}

	private static final String DIR_NAME_OUTLOG	= "/wispr_client/";
	/**
	 * Uses the REMOVABLE_STORAGE_PATH environment variable when it is set and not the text
	 * undefined; otherwise it uses the primary external storage directory. Either way,
	 * /wispr_client/ is appended.
	 */
	public  static String getOutLogDirName() {
		String externalSd = System.getenv("REMOVABLE_STORAGE_PATH");
		if( externalSd == null || externalSd.equals("undefined") ){
			return Environment.getExternalStorageDirectory().getAbsolutePath() + WISPrLog.DIR_NAME_OUTLOG;
		}else{
			return externalSd + WISPrLog.DIR_NAME_OUTLOG;
		}
	}

	private static String getOutLogFileName(String name) {

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyyMMdd");

		// The yyyyMMdd prefix starts a new file each day, and the model and build id keep logs
		// from different devices apart.
		return sdf.format(new Date()) + "_" + Build.MODEL + "_" + Build.ID + "_" + name;
	}

	private static int getUtfEightByteLength(String msg){

		// -1 marks null input; lineSplitInByte treats any negative length as a reason to add the
		// whole text unsplit and stop.
		if(msg == null){
			return -1;
		}
		return msg.getBytes(Charset.forName("UTF-8")).length;
	}

	// UTF-8のバイト数で行を分割する
	private static List<String> lineSplitInByte(int byteNum, String text){

		List<String> result = new ArrayList<String>();
		StringBuilder lineStrBuilder = new StringBuilder();
		StringBuilder lineLastStrBuilder = new StringBuilder();
		char[] charAry = new char[0];

		if(text == null || text.equals("")){
			result.add(text);
		}else{
			charAry = text.toCharArray();
		}

		for(int i = 0; i < charAry.length; i++){

			String addChar = String.valueOf(charAry[i]);
			int addStrBytes = getUtfEightByteLength(addChar);
			int lineStrBytes = getUtfEightByteLength(lineStrBuilder.toString());
			int lastStrBytes = getUtfEightByteLength(lineLastStrBuilder.toString());

			if(addStrBytes < 0 || lineStrBytes < 0 || lastStrBytes < 0){
				result.add(text);
				break;
			}

			// With byteNum 4 and text ab\ncd: a, b and the newline fit (3 bytes) and move to the
			// finished buffer. c would make 4, so ab\n is emitted and c starts the next chunk. d
			// is the last character, so cd is flushed, giving [ab\n, cd].
			if(lineStrBytes + lastStrBytes + addStrBytes < byteNum){
				lineStrBuilder.append(charAry[i]);
				// A line counts as finished at a newline or at the end of the text.
				if(charAry[i] == '\n' || i == charAry.length - 1){
					lineLastStrBuilder.append(lineStrBuilder.toString());
					lineStrBuilder.delete(0, lineStrBuilder.length());
				}
			}else{
				// An empty finished buffer means one line alone has reached the limit, so that
				// line is cut mid-way and its partial text becomes the chunk.
				if(lastStrBytes <= 0){
					lineLastStrBuilder.append(lineStrBuilder.toString());
					lineStrBuilder.delete(0, lineStrBuilder.length());
				}
				lineStrBuilder.append(charAry[i]);
				result.add(lineLastStrBuilder.toString());
				lineLastStrBuilder.delete(0, lineLastStrBuilder.length());

				// A newline that did not fit is emitted as its own chunk rather than starting the
				// next one.
				if(lineStrBuilder.toString().equals("\n")){
					result.add(lineStrBuilder.toString());
					lineStrBuilder.delete(0, lineStrBuilder.length());
				}
			}

			// At the final character both buffers are flushed: finished lines first, then any
			// partial line.
			if(i == charAry.length - 1){
				if(lineLastStrBuilder.length() > 0){
					result.add(lineLastStrBuilder.toString());
					lineLastStrBuilder.delete(0, lineLastStrBuilder.length());
				}
				if(lineStrBuilder.length() >0){
					result.add(lineStrBuilder.toString());
					lineStrBuilder.delete(0, lineStrBuilder.length());
				}
			}
		}

		return result;
	}
}
