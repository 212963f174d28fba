/*
 * Flume source whose lifecycle starts and stops an embedded Jetty server. start reads the port
 * from ServerConfiguration and maps eleven servlet paths in one context. Only the /table/load
 * servlet receives the source's channel processor, so it alone feeds Flume events.
 * AbstractSource.start runs only after Jetty is up.
 */
package iie.idriller.loadserver.server.source;

import iie.idriller.loadserver.server.conf.ServerConfiguration;

import org.apache.flume.Context;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.FlumeException;
import org.apache.flume.conf.Configurable;
import org.apache.flume.source.AbstractSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP front of the load server: a Flume source running Jetty on load.server.port. Load
 * requests become channel events; the other paths are served directly.
 */
public class LoadServerSource extends AbstractSource implements EventDrivenSource, Configurable {
	private static final Logger LOG = LoggerFactory.getLogger(LoadServerSource.class);
	/**
	 * Set by start and used by stop, so stop expects start to have run first.
	 */
	private Server server;

	/**
	 * The port comes from ServerConfiguration instead of the agent's context.
	 */
	@Override
	public void configure(Context context) {
	}

	@Override
	public synchronized void start() {
		// A non-numeric port throws NumberFormatException before any servlet is built.
		int port = Integer.parseInt(ServerConfiguration.getInstance().getServerPort());
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new LoadServlet(getChannelProcessor())), "/table/load");
		context.addServlet(new ServletHolder(new CommitServlet()), "/table/commit");
		context.addServlet(new ServletHolder(new ConnectionServlet()), "/loadServer/connection");
		context.addServlet(new ServletHolder(new ShowTableServlet()), "/loadServer/showTable");
		context.addServlet(new ServletHolder(new CreateIndexServlet()), "/index/create");
		context.addServlet(new ServletHolder(new ReadLuIndexServlet()), "/index/lucene");
		context.addServlet(new ServletHolder(new ReadBfIndexServlet()), "/index/bloomfilter");
		context.addServlet(new ServletHolder(new ReadBnServlet()), "/binary/read");
		context.addServlet(new ServletHolder(new DelDatabaseServlet()), "/delete/database");
		context.addServlet(new ServletHolder(new DelTableServlet()), "/delete/table");
		context.addServlet(new ServletHolder(new DelPartitionServlet()), "/delete/partition");
		server = new Server(port);
		server.setHandler(context);
		try {
			// A failed start, such as a port already in use, becomes a FlumeException. super.start
			// is then skipped, so the source is not marked started.
			server.start();
		} catch (Exception e) {
			throw new FlumeException("start HTTP server on port " + port + " failed", e);
		}
		LOG.info("load server listens on port " + port);
		super.start();
	}

	@Override
	public synchronized void stop() {
		try {
			// Errors here are only logged, so super.stop still runs and the lifecycle state is
			// updated.
			server.stop();
		} catch (Exception e) {
			LOG.error("stop HTTP server failed", e);
		}
		super.stop();
	}
}
