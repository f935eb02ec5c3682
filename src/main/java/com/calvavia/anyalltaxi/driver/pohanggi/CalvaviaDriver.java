/*
 * Process-wide state of the signed-in driver, created lazily by the synchronized getInstance. The
 * getters and setters themselves are not synchronized, so the last write wins.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * The signed-in driver, shared by every screen and by Packet's fixed header fields.
 */
public class CalvaviaDriver {
	private static CalvaviaDriver instance;

	private String phoneNumber;
	/**
	 * A new instance starts off work with an empty car until a setter changes them.
	 */
	private int workState = Const.WORK_STATE_EXIT;
	private int carState = Const.CAR_STATE_EMPTY;
	private int carNumber;
	private int id;
	/**
	 * Text for the center. ActivityMenu reads it when it sends the driver message.
	 */
	private String message;

	public static synchronized CalvaviaDriver getInstance() {
		if (instance == null) instance = new CalvaviaDriver();
		return instance;
	}

	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

	public int getWorkState() { return workState; }
	public void setWorkState(int workState) { this.workState = workState; }

	public int getCarState() { return carState; }
	public void setCarState(int carState) { this.carState = carState; }

	public int getCarNumber() { return carNumber; }
	public void setCarNumber(int carNumber) { this.carNumber = carNumber; }

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
