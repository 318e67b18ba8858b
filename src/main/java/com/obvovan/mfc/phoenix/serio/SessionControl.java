/*
 * Runs one background thread per session that repeatedly waits one period, fetches events through
 * SerioControl and hands the events for its own session id to a listener. It counts JobReceived
 * and JobDone events to switch between a 15 s idle period and a 2 s period while jobs are open.
 * The mode setters and shutdown change the period and interrupt the wait so the new value takes
 * effect at once. A 404 reply marks the session expired, reports it and stops the loop.
 */
package com.obvovan.mfc.phoenix.serio;

import com.obvovan.mfc.phoenix.serio.event.SerioEventException;
import com.obvovan.mfc.phoenix.serio.event.SessionExpiredEvent;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.util.List;

/**
 * Session pool keepalive.
 */
public class SessionControl extends Thread implements Runnable {

	private final SerioControl mSerioControl;

	private SerioControl.SerioEventListener serioEventListener = null;

	private int ignorePktCnt = 0;
	private int prriodicTime = 15000;
	private long lastExecutedTime = System.currentTimeMillis();
	private final int sessionId;
	private boolean sessionExpired = false;
	/**
	 * Job count.
	 */
	private int jobs = 0;
	private int doExecuteFetchNotifyCnt = 0;

	protected int getSessionId() {
		return sessionId;
	}

	SessionControl(SerioControl serioControl, int sessionId, SerioControl.SerioEventListener l) {
		if(serioControl == null) {
			throw new IllegalArgumentException("mSerioControl=null");
		}
		this.sessionId = sessionId;
		setName(getClass().getSimpleName() + "<sid:" + sessionId + ">");
		this.mSerioControl = serioControl;
		this.serioEventListener = l;
		super.setDaemon(true);
		super.setPriority(Thread.MIN_PRIORITY);
		// Started last, after every field is assigned, because run may begin before the
		// constructor returns.
		super.start();
	}

	/**
	 * Idle,15s,alive
	 */
	synchronized void setIdleMode() {
		if (prriodicTime < 0) {
			return;
		}
		if (prriodicTime == 15000) {
			return;
		}
		prriodicTime = 15000;
		interrupt();
	}

	/**
	 * Smart mode,2s,not idle,JOB IO
	 */
	synchronized void setIoJobMode() {
		if (prriodicTime < 0) {
			return;
		}
		if (prriodicTime == 2000) {
			return;
		}
		prriodicTime = 2000;
		// When this is called from doExecuteFetch on this same thread, the interrupt flag makes
		// the next wait throw at once, and the loop then waits the new period.
		interrupt();
	}

	synchronized void shutdown() {
		// A negative period is final: both mode setters return early, and run exits at its next
		// check.
		prriodicTime = -1;
		interrupt();
	}

	synchronized void setOnSerioEventListener(SerioControl.SerioEventListener l) {
		serioEventListener = l;
	}

	private synchronized void callOnSerioEvent(final SerioEventException event) {
		if (serioEventListener == null) {
			return;
		}
		serioEventListener.onSerioEvent(event);
	}

	public void run() {
		do {
			// Read once, so the check and the wait use the same value even if another thread
			// changes it meanwhile.
			int t = prriodicTime;
			if (t <= 0) {
				return;
			}
			try {
				synchronized (this) {
					wait(t);
				}
				doExecuteFetch();
				lastExecutedTime = System.currentTimeMillis();
			} catch (InterruptedException ie) {// interrupt by self
			}
		} while (true);
	}

	private void doExecuteFetch() {
		// only thread run it.
		try {
			SerioEvent event = mSerioControl.executeFetch();
			if (event == null) {
				// no event returned.
				return;
			}
			if (event.getSessionId() != sessionId) {
				// count the ignored packet.
				ignorePktCnt++;
				return;
			}

			List<SerioEventException> receivedList = event.getReceivedEventList();
			for (SerioEventException se : receivedList) {
				callOnSerioEvent(se);
			}

			if (event.getJobReceivedEvent() != null) {
				jobs++;
			}
			if (event.getJobDoneEvent() != null) {
				jobs--;
			}

			if (jobs > 0) {
				setIoJobMode();
			} else {
				// Clamps the count to 0, so a JobDone without a matching JobReceived cannot leave
				// a negative count.
				jobs = 0;
				setIdleMode();
			}

		} catch (HttpResponseException hoe) {
			// 404 means: session expired.
			if (hoe.getStatusCode() == 404) {
				sessionExpired = true;
				callOnSerioEvent(new SessionExpiredEvent(mSerioControl.getSessionId(), hoe));
				shutdown();
			} else {
				hoe.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			synchronized (this) {
				// Runs on every path, including early returns and errors, and wakes any thread
				// parked in dispatchWhenFetchIntervalComming.
				doExecuteFetchNotifyCnt++;
				this.notifyAll();
			}
		}
	}

	void dispatchWhenFetchIntervalComming() {
		long currenttime = System.currentTimeMillis();
		// Example: with a 2000 ms period and the last fetch 2500 ms ago, the caller waits up to 10
		// s for the next fetch's notifyAll.
		if (currenttime - lastExecutedTime < prriodicTime) {
			return;
		}
		try {
			synchronized (this) {
				wait(10000);
			}
		} catch (InterruptedException iee) {
		}
	}

}
