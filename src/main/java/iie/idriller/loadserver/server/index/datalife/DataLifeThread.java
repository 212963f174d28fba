/*
 * Runs DataLifeExecutor periodically on one thread until it is closed. run waits on the executor's
 * monitor for the configured interval, then executes a pass while still holding that monitor.
 * close clears the running flag, wakes the waiter and joins the thread, so a pass already under
 * way finishes before close returns.
 */
package iie.idriller.loadserver.server.index.datalife;

import iie.idriller.loadserver.server.conf.ServerConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLifeThread implements Runnable {
	
	/**
	 * Static, so close on any instance stops every DataLifeThread, and a new instance sets it
	 * again.
	 */
	private static boolean running = true;

	private static final Logger LOG = LoggerFactory
			.getLogger(DataLifeThread.class);
	
	private DataLifeExecutor dataLife;
	
	private Thread t;
	
	private ServerConfiguration conf = null;
	
	private long dataLifeExeIntervalTime = 0;
	
	public DataLifeThread() {
		conf = ServerConfiguration.getInstance();
		running = true;
		this.dataLifeExeIntervalTime = conf.getDataLifeExecuteIntervalInMill();
		dataLife = new DataLifeExecutor();
	}

	@Override
	public void run() {
		LOG.info("begin dataLife thread...");
		t = Thread.currentThread();
		while (running) {
			synchronized (dataLife) {
				if (running) {
					try {
						// A notifyAll from close ends the wait early; running is then false, so
						// the pass is skipped.
						dataLife.wait(dataLifeExeIntervalTime);
					} catch (InterruptedException e) {
						LOG.error("dataLife wait error: " + e);
						// An interrupt restarts the loop, which checks running again.
						continue;
					}
				} else {
					break;
				}
				if (running) {
					try {
						dataLife.execute();
					} catch (Exception e) {
						LOG.error("error when doing datalife thread :　"+e);
					}
				}
			}
		}
		LOG.info("end dataLife thread...");
	}

	public static boolean isRunning() {
		return running;
	}

	public void close() {
		running = false;
		synchronized (dataLife) {
			if (dataLife != null)
				dataLife.notifyAll();
		}
		try {
			if (t != null)
				t.join();
		} catch (InterruptedException e) {
			LOG.error("set DataLife running error: " + e);
		}
	}

}
