package com.calvavia.anyalltaxi.driver.pohanggi;

import java.io.Serializable;

/**
 * The call the driver holds. px and py are coordinates scaled by 3,600,000 (LatLonConverter);
 * result is one of Const.CALL_RESULT_*.
 */
public class CalvaviaCall implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int category;
	public String px;
	public String py;
	public String customerPhoneNumber;
	public String customerVirtualNumber;
	public String message;
	public byte result;
}
