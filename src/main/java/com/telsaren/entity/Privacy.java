package com.telsaren.entity;

/**
 * 隐私设置：地点分享等级和转播等级 (-1,0,1分别为私密，不公开，公开)
 */
public class Privacy extends PXEntity {
	private static final long serialVersionUID = 1L;

	/** No caller reads the levels (the start-up info brings them back). */
	@Override
	public void setJson(String jsonStr) {
	}
}
