/*
 * Calls eventsLive.rotate every five seconds in an endless loop. An interrupt during the sleep
 * ends the loop and the thread.
 */
package com.talbevan.android.utility.function;

import com.talbevan.android.EventsLive;

public class RotatePremiumEventThread implements Runnable {
	private EventsLive eventsLive;

	public RotatePremiumEventThread(EventsLive eventsLive) {
		super();
		this.eventsLive = eventsLive;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(5000);
				this.eventsLive.rotate();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
