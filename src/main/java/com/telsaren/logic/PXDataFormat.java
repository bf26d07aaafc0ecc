/*
 * Stateless string checks: length limits on two inputs, plus regular expressions for e-mail and
 * mobile formats and for forbidden nickname characters. Nothing is cached between calls.
 */
package com.telsaren.logic;

import com.telsaren.logic.utils.RegexpUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PXDataFormat {
	/**
	 * Matches a period, semicolon or comma, their CJK full-width forms, '#', '~' or any whitespace
	 * character.
	 */
	private static final String nickNameResg = "(\\.|;|,|。|，|；|#|~|\\s)";

	/**
	 * 严格的邮箱验证规范
	 * 
	 * @param email
	 * @return
	 */
	public boolean isEmail(String email) {
		if (null == email || email.length() == 0)
			return false;
		String rex = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return RegexpUtils.isHardRegexpValidate(email, rex);
	}

	/**
	 * 1到20个任意字符
	 * 
	 * @param account
	 * @return
	 */
	public boolean isAccount(String account) {
		if (null == account || account.length() < 1 || account.length() > 20)
			return false;
		else
			return true;
	}

	/**
	 * 至少6位密码
	 * 
	 * @param password
	 * @return
	 */
	public boolean isPassword(String password) {
		if (null == password || password.length() < 6)
			return false;
		else
			return true;
	}

	public boolean isMobilePhone(String phone) {
		// An empty string counts as valid, so the field may be left blank; any other value is
		// checked against 1 followed by ten digits, 11 characters in all.
		if (phone.length() == 0)
			return true;
		String rex = "1\\d{10}";
		return RegexpUtils.isHardRegexpValidate(phone, rex);
	}
	
	public boolean isIllegal(String nickname) {
		Pattern pattern = Pattern.compile(nickNameResg);
		Matcher matcher = pattern.matcher(nickname);
		// find() searches anywhere in the string, so a single hit, such as the space in "a b",
		// marks the name illegal.
		return matcher.find();
	}

}
