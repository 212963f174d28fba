/*
 * A thread type that holds the shared map of string keys to atomic long counters passed in through
 * its constructor.
 */
package iie.idriller.loadserver.server.counter;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class MysqlInsertThread extends Thread {

	private ConcurrentMap<String, AtomicLong> counterMap = null;

	public MysqlInsertThread( ConcurrentMap<String, AtomicLong> counterMap) {
		this.counterMap = counterMap;
	}

	@Override
	public void run() {

	}
}
