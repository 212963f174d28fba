/*
 * Deletes Lucene indexes for one partition of a table. The database, table and partition come from
 * jsonParam, and "indexName" is optional. The response is 404 when a required key is absent, 200
 * when IndexDelete reports success, and the partition-delete error code otherwise.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.constant.IDrillerCore;
import iie.idriller.loadserver.server.indexmanager.IndexDelete;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelPartitionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String jsonParam = request.getParameter("jsonParam");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>(){}.getType();
		Map<String, Object> paramMap = gson.fromJson(jsonParam, type);
		
		// Only the presence of each key is checked, so empty strings reach IndexDelete, unlike the
		// database servlet.
		if(paramMap == null || paramMap.get("dbName") == null ||
				paramMap.get("tableName") == null || paramMap.get("partitionName") == null){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.flushBuffer();
			return;
		}
		
		IndexDelete indexDel = new IndexDelete();
		boolean result = false;
		// Without "indexName" the call is made with null in place of an index name.
		if(paramMap.get("indexName") == null)
			result = indexDel.delLuIndexByPartition(paramMap.get("dbName").toString(), paramMap.get("tableName").toString(), paramMap.get("partitionName").toString(), null);
		else
			result = indexDel.delLuIndexByPartition(paramMap.get("dbName").toString(), paramMap.get("tableName").toString(), paramMap.get("partitionName").toString(), paramMap.get("indexName").toString());
		
		if(result)
			response.setStatus(HttpServletResponse.SC_OK);
		else
			response.setStatus(IDrillerCore.HTTP_DEL_PAR_ERROR_CORE);
		
		response.flushBuffer();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.doPost(request, response);
	}

}
