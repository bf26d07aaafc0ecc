/*
 * Serializable contract for entities built from JSON text with a status code.
 */
package com.telsaren.entity;

import java.io.Serializable;

public interface PXInterface extends Serializable {
	public boolean isSuccess();

	public void setJson(String jsonStr);

	public int getCode();

	public void setCode(int code);
}
