package com.telsaren.logic.utils;

import java.util.regex.Pattern;

/**
 * 正则验证
 */
public class RegexpUtils {
	/**
	 * 整个字符串是否匹配正则
	 */
	public static boolean isHardRegexpValidate(String source, String regexp) {
		return Pattern.matches(regexp, source);
	}
}
