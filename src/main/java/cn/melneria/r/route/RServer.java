package cn.melneria.r.route;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One back-end server, "host:port", with the counts of its requests.
 */
public class RServer {
	/**
	 * no route: the uri is requested as it is
	 */
	public static final RServer EMPTY_RSERVER = new RServer("");

	final String address;

	/**
	 * when the latest request started
	 */
	volatile long at;

	final AtomicLong ok = new AtomicLong();
	final AtomicLong rc = new AtomicLong();
	final AtomicLong tc = new AtomicLong();
	final AtomicLong ec = new AtomicLong();

	public RServer(String address) {
		this.address = address;
	}

	public void setAt(long at) {
		this.at = at;
	}

	/**
	 * answered
	 */
	public void addOk() {
		ok.incrementAndGet();
	}

	/**
	 * refused
	 */
	public void addRc() {
		rc.incrementAndGet();
	}

	/**
	 * timed out
	 */
	public void addTc() {
		tc.incrementAndGet();
	}

	/**
	 * failed otherwise
	 */
	public void addEc() {
		ec.incrementAndGet();
	}
}
