/*
 * Public mutable holder pairing an untyped key with an untyped value.
 */
package com.telsaren.entity;

public class PXNameValuePair {
	public Object key;
	public Object value;
	public PXNameValuePair(Object key,Object value){
		this.key = key;
		this.value = value;
	}
}
