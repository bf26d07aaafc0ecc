package com.telsaren.entity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;

/**
 * Holds one effect's bitmap, blend mode, display name and id.
 */
public class PXSpliterTool {
	/**
	 * 特效图片
	 */
	private Bitmap spliter;
	/**
	 * 名称
	 */
	private String name = "特效";
	/**
	 * 特效Id
	 */
	private int showId;
	/**
	 * 模式
	 */
	private PorterDuff.Mode mode;
	
	private int border;

	/**
	 * 方法, 取值为 METHOD_* 常量
	 */
	private String method;

	/**
	 * Plain string keys; setMethod does not check its argument against them.
	 */
	public static final String METHOD_GRAY = "method.gray";
	public static final String METHOD_RUIHUA = "method.ruihua";
	public static final String METHOD_OLD = "method.old";
	public static final String METHOD_BLUE_LIGHT = "method.blue.light";
	public static final String METHOD_BLACK = "method.black";
	public static final String METHOD_BRIGHT = "method.bright";
	public static final String METHOD_ILLUMINATION = "method.illumination";

	/**
	 * Leaves showId 0 and the name at its default.
	 */
	public PXSpliterTool() {
	}

	/**
	 * @param showId
	 */
	public PXSpliterTool(int showId) {
		this.showId = showId;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the mode
	 */
	public PorterDuff.Mode getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(PorterDuff.Mode mode) {
		this.mode = mode;
	}

	/**
	 * @return the spliter
	 */
	public Bitmap getSpliter() {
		return spliter;
	}

	/**
	 * @param spliter
	 *            the spliter to set
	 */
	public void setSpliter(Bitmap spliter) {
		this.spliter = spliter;
	}

	/**
	 * @param res
	 * @param id
	 */
	public void setSpliter(Resources res, int id) {
		// BitmapFactory returns null when the resource cannot be decoded. The old bitmap is
		// dropped without being recycled.
		spliter = BitmapFactory.decodeResource(res, id);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the showId
	 */
	public int getShowId() {
		return showId;
	}

	/**
	 * @param showId
	 *            the showId to set
	 */
	public void setShowId(int showId) {
		this.showId = showId;
	}

	/**
	 * @return the border
	 */
	public int getBorder() {
		return border;
	}

	/**
	 * @param border the border to set
	 */
	public void setBorder(int border) {
		this.border = border;
	}

}
