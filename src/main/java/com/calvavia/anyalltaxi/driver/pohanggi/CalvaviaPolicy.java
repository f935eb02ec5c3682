package com.calvavia.anyalltaxi.driver.pohanggi;

/**
 * Center policy: whether the driver may change the work state, the rest of the agreement text,
 * the call response time (seconds, set by the login reply) and the location report terms
 * (seconds).
 */
public class CalvaviaPolicy {
	public static final boolean DISABLE_CHANGE_STATE = false;

	public static final String agreement2 = "[위치정보 이용 약관]\n" +
			"샘플운수은 차량 배차와 운행 확인을 위해 기사님의 위치정보를 수집하며, 수집한 위치정보는 배차 목적 외에는 이용하지 않습니다.\n" +
			"위치정보는 운행 기록과 함께 1년간 보관한 뒤 파기합니다.\n";

	private static CalvaviaPolicy instance;

	private int responseCallTime = 15;
	private int updateLocationTermWithEmpty = 10;
	private int updateLocationTermWithFull = 30;

	public static synchronized CalvaviaPolicy getInstance() {
		if (instance == null) instance = new CalvaviaPolicy();
		return instance;
	}

	public int getResponseCallTime() { return responseCallTime; }
	public void setResponseCallTime(int responseCallTime) { this.responseCallTime = responseCallTime; }

	public int getUpdateLocationTermWithEmpty() { return updateLocationTermWithEmpty; }
	public int getUpdateLocationTermWithFull() { return updateLocationTermWithFull; }
}
