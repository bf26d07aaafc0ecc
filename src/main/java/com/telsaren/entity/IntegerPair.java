/*
 * Holds a content string with int start and end positions as public fields.
 */
package com.telsaren.entity;

public class IntegerPair {

	/**
	 * 这个类有的时候还是需要的，配置在使用过程中其实是一样的需求
	 * 这个类用于记录的是搜索的时候，最后显示的数据，初始化的时候直接赋值
	 */
	public String content;//在这个类里面也可以复制一些显示的控制信息
	public int start;
	public int end;
}
