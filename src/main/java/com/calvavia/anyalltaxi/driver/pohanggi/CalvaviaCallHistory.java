package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * One of today's trips from the 9320 reply; time, address and place are derived for the row.
 */
public class CalvaviaCallHistory {
	public String si, gu, dong, detail;
	public int nx, ny;
	public int result;
	public int regDate, setDate, runDate, doneDate;
	public String custPhoneNumber;

	public String time;
	public String address;
	public String place = "";
}
