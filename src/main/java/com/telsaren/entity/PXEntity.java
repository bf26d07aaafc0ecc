package com.telsaren.entity;

/**
 * Base of every JSON response entity: keeps the server result code. Subclasses read "code"
 * themselves in setJson and store it with setCode.
 */
public abstract class PXEntity implements PXInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * 200 成功, 230 登陆信息失效, 0 未加载
	 */
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isSuccess() {
		return code == 200;
	}

	/**
	 * 登陆信息失效
	 */
	public boolean isFailueLogin() {
		return code == 230;
	}
}
