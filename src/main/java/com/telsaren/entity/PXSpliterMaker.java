package com.telsaren.entity;

import android.graphics.PorterDuff;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合图特效
 */
public class PXSpliterMaker {
	// 特效的json字符串
	private String jsonStr;
	// 类型
	private int type;
	// 名称
	private String name;
	// logo ICON
	private int logo = -1;
	// 模板名称
	private String spliterName;
	// 模板文件
	private int splitpic = -1;
	/**
	 * The *Res fields are never read from JSON; callers fill them through the setters.
	 */
	private int splicpicRes;
	/**
	 * -1 marks an index not given in the effect JSON.
	 */
	private int overlay = -1;
	private int overlayRes;
	/**
	 * Stays 1 when the JSON omits it.
	 */
	private float overlayContrast = 1;
	private int splistMode = -1;
	private PorterDuff.Mode splistModeRes;
	// 叠加模式
	private PorterDuff.Mode overlayModeRes;
	private int overlayMode = -1;
	// 叠加颜色, 十六进制字符串, 空值视为0
	private int[] overlayColor;
	private String tag;
	// 水印模板文件
	private int waterMark=-1;
	private int waterRes;
	// 水印位置
	private int waterLocation = 0;

	/**
	 * 设置特效内容
	 * 
	 * @param jsonStr
	 */
	public void setEffectJson(String jsonStr) {
		// Every key is optional. A missing or JSON null key keeps the current value, so reusing an
		// object mixes old and new settings. The raw string is stored even if parsing fails, and a
		// JSONException stops at the bad key with earlier keys already applied.
		try {
			this.jsonStr = jsonStr;
			JSONObject json = new JSONObject(jsonStr);
			if (!json.isNull("name")) {
				name = json.getString("name");
			}
			if (!json.isNull("logo")) {
				logo = json.getInt("logo");
			}
			if (!json.isNull("type")) {
				type = json.getInt("type");
			}
			if (!json.isNull("splitName")) {
				spliterName = json.getString("splitName");
			}
			if (!json.isNull("splitpic")) {
				splitpic = json.getInt("splitpic");
			}
			if (!json.isNull("overlay")) {
				overlay = json.getInt("overlay");
			}
			if (!json.isNull("overlayContrast")) {
				overlayContrast = (float) json.getDouble("overlayContrast");
			}
			if (!json.isNull("overlayColor")) {
				// Malformed color text throws NumberFormatException, which this method does not
				// catch.
				setOverlayColor(json.getJSONArray("overlayColor"));
			}
			if (!json.isNull("splistMode")) {
				splistMode = json.getInt("splistMode");
			}
			if (!json.isNull("overlayMode")) {
				overlayMode = json.getInt("overlayMode");
			}
			if (!json.isNull("waterMark")) {
				waterMark = json.getInt("waterMark");
			}
			if (!json.isNull("waterLocation")) {
				waterLocation = json.getInt("waterLocation");
			}
			if (!json.isNull("tag")) {
				tag = json.getString("tag");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	 * @return the splitpic
	 */
	public int getSplitpic() {
		return splitpic;
	}

	/**
	 * @param splitpic
	 *            the splitpic to set
	 */
	public void setSplitpic(int splitpic) {
		this.splitpic = splitpic;
	}

	/**
	 * @param res
	 *            the splitpicRes to set
	 */
	public void setSplitpicRes(int res) {
		this.splicpicRes = res;
	}

	/**
	 * @return the splitpicRes
	 */
	public int getSplitpicRes() {
		return splicpicRes;
	}

	/**
	 * @return the overlay
	 */
	public int getOverlay() {
		return overlay;
	}

	/**
	 * @param overlay
	 *            the overlay to set
	 */
	public void setOverlay(int overlay) {
		this.overlay = overlay;
	}

	/**
	 * @return the splistMode
	 */
	public int getSplistMode() {
		return splistMode;
	}

	/**
	 * @param splistMode
	 *            the splistMode to set
	 */
	public void setSplistMode(int splistMode) {
		this.splistMode = splistMode;
	}

	/**
	 * @param res
	 *            the splistModeRes to set
	 */
	public void setSplistModeRes(PorterDuff.Mode res) {
		this.splistModeRes = res;
	}

	/**
	 * @return the splistModeRes
	 */
	public PorterDuff.Mode getSplistModeRes() {
		return splistModeRes;
	}

	/**
	 * @return the overlayColor
	 */
	public int[] getOverlayColor() {
		// Returns the stored array itself, or null if no color was set.
		return overlayColor;
	}

	/**
	 * @param overlayColor
	 *            the overlayColor to set
	 */
	public void setOverlayColor(int[] overlayColor) {
		this.overlayColor = overlayColor;
	}

	/**
	 * 设置覆盖色
	 * 
	 * @param overlayColor
	 */
	public void setOverlayColor(JSONArray overlayColor) throws JSONException {
		// Replaces the array with one of the same length as the input, and empty entries become 0.
		// Long.decode accepts "0x", "#" and leading-zero octal, and intValue then keeps the low 32
		// bits. E.g. "0xFF000000" is 4278190080 as a long and -16777216 as an int, the usual ARGB
		// form.
		this.overlayColor = new int[overlayColor.length()];
		String temp;
		for (int i = 0; i < overlayColor.length(); i++) {
			temp = overlayColor.getString(i);
			if(temp == null || temp.length() == 0){
				temp = "0";
			}
			this.overlayColor[i] = Long.decode(temp).intValue();
		}
	}

	/**
	 * @return the overlayMode
	 */
	public int getOverlayMode() {
		return overlayMode;
	}

	/**
	 * @param overlayMode
	 *            the overlayMode to set
	 */
	public void setOverlayMode(int overlayMode) {
		this.overlayMode = overlayMode;
	}

	/**
	 * @return the logo
	 */
	public int getLogo() {
		return logo;
	}

	/**
	 * @param logo
	 *            the logo to set
	 */
	public void setLogo(int logo) {
		this.logo = logo;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return the waterMark
	 */
	public int getWaterMark() {
		return waterMark;
	}

	/**
	 * @param waterMark
	 *            the waterMark to set
	 */
	public void setWaterMark(int waterMark) {
		this.waterMark = waterMark;
	}

	/**
	 * @return the waterLocation
	 */
	public int getWaterLocation() {
		return waterLocation;
	}

	/**
	 * @param waterLocation
	 *            the waterLocation to set
	 */
	public void setWaterLocation(int waterLocation) {
		this.waterLocation = waterLocation;
	}

	/**
	 * @return the spliterName
	 */
	public String getSpliterName() {
		return spliterName;
	}

	/**
	 * @param spliterName
	 *            the spliterName to set
	 */
	public void setSpliterName(String spliterName) {
		this.spliterName = spliterName;
	}

	/**
	 * @return the overlayModeRes
	 */
	public PorterDuff.Mode getOverlayModeRes() {
		return overlayModeRes;
	}

	/**
	 * @param overlayModeRes
	 *            the overlayModeRes to set
	 */
	public void setOverlayModeRes(PorterDuff.Mode overlayModeRes) {
		this.overlayModeRes = overlayModeRes;
	}

	/**
	 * @return the overlayRes
	 */
	public int getOverlayRes() {
		return overlayRes;
	}

	/**
	 * @param overlayRes
	 *            the overlayRes to set
	 */
	public void setOverlayRes(int overlayRes) {
		this.overlayRes = overlayRes;
	}

	/**
	 * @return the waterRes
	 */
	public int getWaterRes() {
		return waterRes;
	}

	/**
	 * @param waterRes
	 *            the waterRes to set
	 */
	public void setWaterRes(int waterRes) {
		this.waterRes = waterRes;
	}

	/**
	 * @return the jsonStr
	 */
	public String getJsonStr() {
		return jsonStr;
	}

	/**
	 * @return the overlayContrast
	 */
	public float getOverlayContrast() {
		return overlayContrast;
	}

	/**
	 * @param overlayContrast
	 *            the overlayContrast to set
	 */
	public void setOverlayContrast(float overlayContrast) {
		this.overlayContrast = overlayContrast;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

}
