/*
 * Declares two argument-free callbacks, onOk and onCancel, for an implementer to receive.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

public interface DialogEventListener {
	public void onOk();
	public void onCancel();
}
