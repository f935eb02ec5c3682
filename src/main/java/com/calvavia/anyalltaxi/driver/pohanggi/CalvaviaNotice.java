package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * A notice in the notice list; gbOpen shows its content.
 */
public class CalvaviaNotice {
	public String title;
	public String content;
	public boolean gbOpen;
}
