/*
 * Takes table and database names from the jsonParam keys "t" and "d" and opens a LuceneWriter for
 * that table's first index, pointed at a fixed local folder. It then appends the same three-column
 * record nine times, flushing after each append. Any failure sets 404, and the writer is closed in
 * every case.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.server.fileutil.LuceneWriter;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Index;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateIndexServlet extends HttpServlet {

	private Logger log = LoggerFactory.getLogger(CreateIndexServlet.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		String jsonParam = request.getParameter("jsonParam");
		Gson gson = new Gson();

		Type type = new TypeToken<Map<String, String>>() {
		}.getType();

		Map<String, String> map = gson.fromJson(jsonParam, type);

		LuceneWriter luceneWriter = null;
		try {
		String i = map.get("i");
		String t = map.get("t");
		String d = map.get("d");

		TableCaches tableCaches = TableCaches.getInstance();
		
		// The table must exist and have at least one index; otherwise an exception is thrown and
		// the request ends with 404.
		Index indexInfo = tableCaches.getTableInfo(d, t).getIndexs().get(0);
		String dscFilePath = "/home/exampleuser/index";

			luceneWriter = new LuceneWriter(indexInfo, dscFilePath);
			
			// j runs from 1 to 9, giving nine identical appends.
			for (int j = 1; j < 10; j++) {
				
				String records[] = { "1", "abc", "1999-12-12 08:08:08" };
                luceneWriter.append(records);
                luceneWriter.flush();
            }
			
		} catch (Exception e) {
			log.error("create lucene index error >>" + e);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} finally {
			// The writer is null when the failure came before it was constructed.
			if (luceneWriter != null) {
				luceneWriter.close();
			}
		}
		
		
		// On success no status is set, so the container's default 200 applies.
		response.flushBuffer();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.doPost(request, response);
	}

}
