/*
 * A Runnable that builds a TaskManager and runs its blocking start loop on the executing thread
 * until the manager stops.
 */
package iie.idriller.loadserver.server.taskmanager;

import com.cloudera.impala.idriller.conf.ZkConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerThread implements Runnable{

	private static final Logger LOG = LoggerFactory
			.getLogger(TaskManager.class);
	
	@Override
	public void run() {
		TaskManager taskManager=new TaskManager(new ZkConfiguration());
		LOG.info("taskManger is starting");
		taskManager.start();
		LOG.info("taskManger is ending");
	}
	
}
