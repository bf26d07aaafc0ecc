/*
 * Writes a crash report to a file, then passes the throwable to whichever default handler existed
 * when this object was built. The constructor must run before this object is installed as the
 * default handler. Otherwise it would capture itself and call itself again. The report is written
 * first, so the file exists before the process is torn down.
 */
package com.telsaren;

import com.telsaren.logic.utils.PXUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：把异常信息写入/exception目录下的文件(下次启动时由UploadExceptionService上传)，
 * 然后交给原来的默认处理器
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Null when no default handler was set; then uncaughtException kills the process itself.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	public MyUncaughtExceptionHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveException(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 写入异常文件，文件名为当前毫秒数.txt
	 */
	private void saveException(Thread thread, Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (PXSystem.packageInfo != null) {
			printWriter.println("version: " + PXSystem.packageInfo.versionName + " (" + PXSystem.packageInfo.versionCode + ")");
		}
		printWriter.println("device: " + android.os.Build.BRAND + " " + android.os.Build.MODEL
				+ ", android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")");
		printWriter.println("thread: " + thread.getName());
		ex.printStackTrace(printWriter);
		// Closing the PrintWriter flushes the text into writer before it is turned into bytes
		// below.
		printWriter.close();
		try {
			File file = new File(PXUtil.getDirectFile("/exception"), System.currentTimeMillis() + ".txt");
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(writer.toString().getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// A failed write is only printed, so the handler chain in uncaughtException still
			// runs.
			e.printStackTrace();
		}
	}
}
