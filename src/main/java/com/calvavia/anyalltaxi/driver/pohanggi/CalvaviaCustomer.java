/*
 * Process-wide holder of the push registration id, created lazily under the class lock so every
 * caller shares one instance.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * This device as the push service knows it.
 */
public class CalvaviaCustomer {
	private static CalvaviaCustomer instance;

	/**
	 * Null until it is set.
	 */
	private String gcmRegistrationId;

	public static synchronized CalvaviaCustomer getInstance() {
		if (instance == null) instance = new CalvaviaCustomer();
		return instance;
	}

	public String getGcmRegistrationId() { return gcmRegistrationId; }
	public void setGcmRegistrationId(String gcmRegistrationId) { this.gcmRegistrationId = gcmRegistrationId; }
}
