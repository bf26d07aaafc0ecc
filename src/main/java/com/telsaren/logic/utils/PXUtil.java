package com.telsaren.logic.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.WindowManager;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.logic.service.EventCountService;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.Login;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 系统工具。目录参数是相对于SD卡上应用目录(/telsaren)的路径，如"/Upload"，null为默认缓存目录"/cache"
 */
public final class PXUtil {
	/**
	 * SD卡上的应用目录
	 */
	private static final String ROOT_DIR = "/telsaren";
	/**
	 * 默认缓存目录
	 */
	private static final String CACHE_DIR = "/cache";
	/**
	 * 缓存过期时间，7天
	 */
	private static final long CACHE_TIME = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * 服务器时间格式
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * @用户名，用户名以空格或标点结束
	 */
	static final Pattern AT_PATTERN = Pattern.compile("(?<!\\w)@[^\\s@:：,，.。;；#~]+");

	private PXUtil() {
	}

	/**
	 * 登录信息失效：清除保存的用户，提示重新登录
	 */
	public static void askReLogin(String message, final Activity activity) {
		clearSavedUser(activity);
		new AlertDialog.Builder(activity).setTitle(R.string.system_dialog_title).setMessage(message)
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, Login.class));
					}
				}).setNegativeButton(R.string.cancel_label, null).create().show();
	}

	/**
	 * Registers a receiver of the app's own broadcasts. From Android 13 on, other apps' broadcasts
	 * with these actions are kept out; earlier versions have no such flag.
	 */
	public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * 清除保存的用户(User.saveUser写入的)
	 */
	private static void clearSavedUser(Context context) {
		String shareFile = context.getResources().getString(R.string.share_user);
		context.getSharedPreferences(shareFile, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static byte[] BitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 读取保存的用户到PXSystem.user
	 * 
	 * @return 是否有保存的用户
	 */
	public static boolean checkLogin(Context context, PXSystem system) {
		PXSystem.authoLogin(context);
		return PXSystem.user != null;
	}

	/**
	 * 把文字中的表情字符(如\ue415)换成对应的表情图片(drawable e415)
	 */
	public static void converSetSmile(SpannableStringBuilder edit, Resources res) {
		for (int i = 0; i < edit.length(); i++) {
			char c = edit.charAt(i);
			if (c >= '\ue000' && c <= '\uf8ff') {
				int resID = res.getIdentifier(Integer.toHexString(c), "drawable", "com.telsaren");
				if (resID != 0) {
					Drawable drawable = res.getDrawable(resID);
					drawable.setBounds(0, 5, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + 5);
					edit.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), i, i + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	/**
	 * 复制文件
	 */
	public static void copyFileTo(String src, String dest) {
		try {
			FileInputStream fis = new FileInputStream(src);
			try {
				FileOutputStream fos = new FileOutputStream(dest);
				try {
					copy(fis, fos);
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把输入流的数据全部写入输出流，不关闭流
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len = -1;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * 列表中显示的时间：刚刚、5分钟前、3小时前，超过一天显示日期
	 * 
	 * @param time 服务器时间，如"2011-10-10 12:30:00"
	 */
	public static String createListTime(String time) {
		if (time == null) {
			return null;
		}
		try {
			Date date = new SimpleDateFormat(TIME_FORMAT).parse(time);
			long minutes = (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 24 * 60) {
				return (minutes / 60) + "小时前";
			}
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * 删除过期的缓存文件
	 */
	public static void deleteIfNeed() {
		deleteOldFiles(getDirectFile(null), System.currentTimeMillis() - CACHE_TIME);
	}

	private static void deleteOldFiles(File dir, long time) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteOldFiles(files[i], time);
				} else if (files[i].lastModified() < time) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * 删除图片文件
	 * 
	 * @param path 文件路径，或者默认缓存目录中的文件名
	 */
	public static void deletePicutreFromCache(String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = getOnlyFileByPath(null, path);
		}
		file.delete();
	}

	/**
	 * 对话框提示
	 */
	public static void dialogToast(String message, Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.system_dialog_title).setMessage(message)
				.setPositiveButton(R.string.ok_label, null).create().show();
	}

	/**
	 * 刷新未读数量(由EventCountService获取并广播)
	 * 
	 * @param kind 刷新的列表：0我的事件，1他人事件，2私信；服务器一次返回全部数量
	 */
	public static void downloadNoreadCount(PXSystem system, int kind) {
		system.startService(new Intent(system, EventCountService.class));
	}

	public static int dp2px(float dp) {
		return (int) (dp * PXSystem.density + 0.5f);
	}

	/**
	 * 退出程序
	 * 
	 * @param logout 是否同时注销(清除保存的用户)
	 */
	public static void exit(Activity activity, boolean logout) {
		PXSystem system = (PXSystem) activity.getApplication();
		if (system.mLocationMethod != null) {
			system.mLocationMethod.stop();
		}
		activity.stopService(new Intent(activity, EventCountService.class));
		if (logout) {
			clearSavedUser(activity);
			PXSystem.user = null;
		}
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 退出程序的确认框
	 */
	public static void ExitAppDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.exit_ask_title).setMessage(R.string.exit_ask)
				.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit(activity, false);
					}
				}).setNegativeButton(R.string.cancel_label, null).create().show();
	}

	/**
	 * 相册(DCIM/Camera)中的文件，没有扩展名时加上.jpg
	 */
	private static File getAlumnsDirFile(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera");
		dir.mkdirs();
		String fileName = new File(name).getName();
		if (fileName.indexOf('.') == -1) {
			fileName = fileName + ".jpg";
		}
		return new File(dir, fileName);
	}

	/**
	 * 在相册中创建文件
	 */
	public static File getAlumnsFile(String name) throws IOException {
		File file = getAlumnsDirFile(name);
		file.createNewFile();
		return file;
	}

	/**
	 * 文字中@用户的数量
	 */
	public static int getATCount(String text) {
		int count = 0;
		Matcher matcher = AT_PATTERN.matcher(text);
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	/**
	 * 应用目录下的目录，不存在时创建
	 */
	public static File getDirectFile(String dir) {
		File file = new File(getRootPath() + (dir == null ? CACHE_DIR : dir));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	private static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + ROOT_DIR;
	}

	public static File getFileByPath(String dir, String name) {
		return getFileByPath(dir, name, null);
	}

	/**
	 * 目录下的文件(目录不存在时创建)
	 * 
	 * @param name 为null时返回目录本身
	 * @param ext 扩展名，如".png"，可以为null
	 */
	public static File getFileByPath(String dir, String name, String ext) {
		File dirFile = getDirectFile(dir);
		if (name == null) {
			return dirFile;
		}
		return new File(dirFile, ext == null ? name : name + ext);
	}

	public static String getFilePath(String dir, String name, String ext) {
		return getFileByPath(dir, name, ext).getAbsolutePath();
	}

	public static long getFileSize(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		long size = fis.getChannel().size();
		fis.close();
		return size;
	}

	/**
	 * 目录下的文件，不创建目录
	 */
	public static File getOnlyFileByPath(String dir, String name) {
		return new File(getRootPath() + (dir == null ? CACHE_DIR : dir), name);
	}

	/**
	 * 图库返回的Uri对应的文件路径
	 */
	public static String getPathByUri(Uri uri, Activity activity) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 读取本地图片，按屏幕大小缩小
	 * 
	 * @return 文件不存在时返回null
	 */
	public static Bitmap getPhotoFromAlumns(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = BitmapUtil.getScale(opts.outWidth, opts.outHeight, PXSystem.screenWidth,
				PXSystem.screenHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 读取缓存的图片，不存在时返回null
	 */
	public static Bitmap getPictureFromCache(String dir, String name) {
		return BitmapFactory.decodeFile(getOnlyFileByPath(dir, name).getAbsolutePath());
	}

	/**
	 * 灰度图
	 */
	public static Bitmap grayBitmap(Bitmap bm) {
		Bitmap gray = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bm, 0, 0, paint);
		return gray;
	}

	public static boolean isCacheExits(String dir, String name) {
		return getOnlyFileByPath(dir, name).exists();
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isSDEnable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 打开界面时显示软键盘
	 */
	public static void openKeyBoard(Activity activity) {
		int mode = activity.getWindow().getAttributes().softInputMode;
		activity.getWindow().setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public static void PXLog(String msg) {
		Log.d("telsaren", msg);
	}

	/**
	 * 读取应用私有文件
	 * 
	 * @return 文件不存在时返回null
	 */
	public static String readFromFile(Context context, String name) {
		String content = null;
		try {
			InputStream is = context.openFileInput(name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				copy(is, baos);
			} finally {
				is.close();
			}
			content = baos.toString();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	public static Map<String, ?> readShared(Context context, String name, int mode) {
		return readShared(context.getSharedPreferences(name, mode));
	}

	public static Map<String, ?> readShared(SharedPreferences shared) {
		return shared.getAll();
	}

	/**
	 * 保存图片数据
	 * 
	 * @return 文件路径，失败返回null
	 */
	public static String savePicture(String dir, String name, byte[] data) {
		try {
			File file = getFileByPath(dir, name);
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存为jpg
	 * 
	 * @return 文件路径，失败返回null
	 */
	public static String savePictureByBitmap(Bitmap bm, String dir, String name) {
		return savePictureByBitmap(bm, dir, name, Bitmap.CompressFormat.JPEG);
	}

	public static String savePictureByBitmap(Bitmap bm, String dir, String name, Bitmap.CompressFormat format) {
		return saveBitmap(bm, getFileByPath(dir, name), format, 100);
	}

	/**
	 * 以较低质量保存(缩略图缓存)
	 */
	public static String savePictureByBitmapLess(Bitmap bm, String dir, String name) {
		return saveBitmap(bm, getFileByPath(dir, name), Bitmap.CompressFormat.JPEG, 60);
	}

	private static String saveBitmap(Bitmap bm, File file, Bitmap.CompressFormat format, int quality) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bm.compress(format, quality, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存到相册(DCIM/Camera)
	 */
	public static void saveToCamera(Bitmap bm, String name) {
		saveToPhotos(name, bm);
	}

	/**
	 * 保存到相册(DCIM/Camera)
	 * 
	 * @return 是否成功
	 */
	public static boolean saveToPhotos(String name, Bitmap bm) {
		return saveBitmap(bm, getAlumnsDirFile(name), Bitmap.CompressFormat.JPEG, 100) != null;
	}

	public static boolean saveToPhotos(String name, byte[] data) {
		try {
			FileOutputStream fos = new FileOutputStream(getAlumnsDirFile(name));
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 发送邮件
	 */
	public static void sendMail(Activity activity, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(intent, "发送邮件"));
	}

	/**
	 * 解压zip文件到目录
	 */
	public static void Unzip(String zipPath, String targetDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
			try {
				String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
				ZipEntry entry = null;
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(targetDir, entry.getName());
					if (!file.getCanonicalPath().startsWith(targetPath)) {
						continue;
					}
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						copy(zis, fos);
					} finally {
						fos.close();
					}
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把文字写入文件
	 */
	public static void writeFileToSDCard(String path, String text) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(text.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把Bundle中的字符串写入SharedPreferences并提交
	 */
	public static void writeShared(SharedPreferences.Editor editor, Bundle data) {
		for (String key : data.keySet()) {
			editor.putString(key, data.getString(key));
		}
		editor.commit();
	}
}
