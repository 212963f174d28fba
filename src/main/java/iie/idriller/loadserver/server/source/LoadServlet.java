/*
 * Servlet that turns each POST into one Flume event. It copies up to three known request headers,
 * reads the whole request body into memory as the event body, and passes the event to the channel
 * processor. The HTTP status tells the client whether the channel accepted the event.
 */
package iie.idriller.loadserver.server.source;

import iie.idriller.loadserver.constant.IDrillerDefault;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.flume.ChannelException;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.event.EventBuilder;

/**
 * Hands each load or commit request to the channel as one event: the dbName, tableName and core
 * headers become event headers and the body the event body.
 */
public class LoadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * transient keeps the processor out of the servlet's Java serialization; a deserialized
	 * instance would hold null.
	 */
	private final transient ChannelProcessor channelProcessor;

	public LoadServlet(ChannelProcessor channelProcessor) {
		this.channelProcessor = channelProcessor;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String name : new String[] { IDrillerDefault.EVENT_DATABASE_NAME, IDrillerDefault.EVENT_TABLE_NAME,
				IDrillerDefault.EVENT_CORE_NAME }) {
			// Absent headers are left out rather than mapped to null, so downstream lookups find
			// no key.
			if (request.getHeader(name) != null) {
				headers.put(name, request.getHeader(name));
			}
		}
		// The body is buffered whole, so request size is bounded by heap.
		byte[] body = IOUtils.toByteArray(request.getInputStream());
		try {
			// A ChannelException becomes 503 with its message. Other runtime exceptions are not
			// caught here and propagate to Jetty.
			channelProcessor.processEvent(EventBuilder.withBody(body, headers));
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (ChannelException e) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
		}
		// Commits the response to the client before returning.
		response.flushBuffer();
	}
}
