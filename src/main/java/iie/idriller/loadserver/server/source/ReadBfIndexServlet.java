/*
 * Checks one query against several bloom filter indexes and answers with one character per entry
 * of "indexNames": '1' when the search returns true or throws, '0' when it returns false. For
 * example, results true, false and exception give "101". On success the status is 200, and the
 * table, database and bloom-filter core code are echoed as headers. A missing key or a bad
 * parameter gives 404.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.constant.IDrillerCore;
import iie.idriller.loadserver.server.indexmanager.IndexReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadBfIndexServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private Logger log = LoggerFactory.getLogger(ReadBfIndexServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String jsonParam = request.getParameter("jsonParam");
		Gson gson = new Gson();

		String result = "";
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> paramMap = gson.fromJson(jsonParam, type);

		String dbName = null;
		String tblName = null;
		List<List<String>> indexNames = null;
		List<String> partitionName = null;
		List<String> indexFilenames = null;
		String query = null;
		
		log.info("jsonParam>>>>>>>>>>>>>>>>" + jsonParam);
		
		try {
			// A missing "dbName", "tableName" or "query" key throws a NullPointerException here,
			// which ends in 404.
			dbName = paramMap.get("dbName").toString();
			tblName = paramMap.get("tableName").toString();
			// The three lists are read in parallel by position i, so partitionName and
			// indexFileNames need at least as many entries as indexNames.
			indexNames = (List<List<String>>) paramMap.get("indexNames");
			partitionName = (List<String>) paramMap.get("partitionName");
			indexFilenames = (List<String>) paramMap.get("indexFileNames");
			query = paramMap.get("query").toString();

			// A missing "indexNames" throws here and leads to 404; an empty list gives an empty
			// body with 200.
			for (int i = 0; i < indexNames.size(); i++) {
				try {
					// An index out of range in partitionName or indexFilenames is caught by the
					// inner handler and recorded as '1'.
					boolean temp = IndexReader.searchBloomFilterIndex(dbName, tblName, partitionName.get(i),
							indexNames.get(i), indexFilenames.get(i), query);

					if (temp) {
						result += "1";
					} else {
						result += "0";
					}

				} catch (Exception e) {
					// a failed lookup counts as a possible hit
					result += "1";
					log.info("bbbbbbbbbbbb>>>>>>>>>>>>>>>>");
				}
			}

			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("tableName", tblName);
			response.setHeader("dbName", dbName);
			response.setHeader("core", String.valueOf(IDrillerCore.READ_BLOOMFILTER_INDEX_CORE));
			response.getWriter().write(result);

		} catch (Exception e) {
			log.error("read bloomfilter error in " + e);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}

		response.flushBuffer();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.doPost(request, response);
	}

}
