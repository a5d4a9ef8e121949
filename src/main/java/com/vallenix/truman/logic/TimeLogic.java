/*
 * Singleton that returns the device wall-clock time in milliseconds, giving callers one shared
 * time source.
 */
package com.vallenix.truman.logic;

public class TimeLogic {
	private static TimeLogic me;

	private TimeLogic() {
	}

	public static TimeLogic getInstance() {
		if (me == null) {
			synchronized (UserLogic.class) {
				if (me == null) {
					me = new TimeLogic();
				}
			}
		}
		return me;
	}
	
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
