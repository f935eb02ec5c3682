package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * The taxi center the driver belongs to, from the login reply.
 */
public class CalvaviaCenter {
	public int rid;
}
