package cn.melneria.r.route;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The servers of one route: the first to try goes round robin from call to call, a retry takes
 * the next one.
 */
public class Selector<T> {
	final List<T> items;
	final AtomicInteger next = new AtomicInteger();

	public Selector(List<T> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public T select(int index) {
		return items.get(index);
	}

	/**
	 * @return the index to try first, -1 when there is no server
	 */
	public int selectIndex() {
		if (items.isEmpty())
			return -1;
		return (next.getAndIncrement() & Integer.MAX_VALUE) % items.size();
	}

	/**
	 * @return the index after prev, wrapping round, -1 when there is no server
	 */
	public int selectIndex(int prev) {
		if (items.isEmpty())
			return -1;
		return (prev + 1) % items.size();
	}
}
