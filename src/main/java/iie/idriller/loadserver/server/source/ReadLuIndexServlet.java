/*
 * Answers a request whose "jsonParam" form parameter holds a JSON object naming a database, table,
 * index, partition, index file, disk id, query string, field list and a position/size window. It
 * maps the disk id to a directory, builds the Lucene path under it and rejects any path that
 * escapes it. It then looks up the named index in the cached table info, parses the query with an
 * MdssQueryParser set up from that index, and searches the index. Matching rows go back as an Avro
 * body, and a "core" header reports the outcome next to the schema, table, database and total
 * headers.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.client.message.LoadEvent;
import iie.idriller.loadserver.constant.IDrillerCore;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.indexmanager.IndexReader;
import iie.idriller.loadserver.server.indexmanager.MdssQueryParser;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.utils.AvroUtil;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.Schema;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadLuIndexServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	private Logger log = LoggerFactory.getLogger(ReadLuIndexServlet.class);
	private final String _FILESEP = File.separator;

	public ReadLuIndexServlet() {

	}

	@SuppressWarnings("unchecked")
	//根据lucene检索结果，用avro封装返回
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String jsonParam = request.getParameter("jsonParam");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> paramMap = gson.fromJson(jsonParam, type);
		String dbName = null;
		String tblName = null;
		String indexName = null;
		String partitionName = null;
		String indexFileName = null;
		String query = null;
		int diskId = 0;
		List<String> fields = null;
		int position = 0, size = 0;
		log.info("jsonParam>>>>>>>>>>>>>>>>" + jsonParam);
		try {
			dbName = paramMap.get("dbName").toString();
			tblName = paramMap.get("tableName").toString();
			indexName = paramMap.get("indexName").toString();
			partitionName = paramMap.get("partitionName").toString();
			indexFileName = paramMap.get("indexFileName").toString();
			query = paramMap.get("query").toString();
			diskId = Integer.valueOf(paramMap.get("diskId").toString());
			//列名
			fields = (List<String>) paramMap.get("fields");
			position = Integer.valueOf(paramMap.get("position").toString());
			size = Integer.valueOf(paramMap.get("size").toString());
			String diskPath = DiskSelectPolicy.getInstance().getPathByDiskNum(diskId);
			// If the disk id maps to no path or to an empty one, nothing inside runs: no headers
			// are set, no status is set explicitly, and the response is only flushed.
			if (diskPath != null && diskPath.length() > 0) {
				//通过讲dbname,tablename,diskid等作为参数得到lucene路径
				String luceneFilePath = FileUtil.getLucenePath(diskId, dbName, tblName, indexName, partitionName, indexFileName);
				// This check runs before any index lookup or file access, so names containing ".."
				// cannot reach files outside the selected disk directory.
				if (!isWithinDir(diskPath, luceneFilePath)) {
					throw new IllegalArgumentException("lucene path outside of disk path: " + luceneFilePath);
				}

				//根据表名，列索引名获取index

				ArrayList<Index> indexs = TableCaches.getInstance().getTableInfo(dbName, tblName).getIndexs();
				Index targetIndex = null;
				if (indexs != null) {
					// The loop has no break, so if several indexes share the name, the last one
					// wins; a null list leaves targetIndex null.
					for (Index index : indexs) {
						if (indexName.equals(index.getIndexName())) {
							targetIndex = index;
						}
					}
				}

				//若能查到
				if (targetIndex != null) {
					MdssQueryParser mdssQueryParser = new MdssQueryParser(null,null);
					//通过特定的index及query检索
					MdssQueryParser par= mdssQueryParser.init(targetIndex);

					//luceneQuery
					Query luQuery = par.parse(query);
					File f = new File(luceneFilePath);
					//如果有这个lucene目录
					if (f.exists()) {
						Map<String, List<List<Object>>> result = null;
						try {
							//search，返回list list<obj>结构为所有命中及对应的value列表
							result = IndexReader.searchLuceneIndex(indexFileName, luceneFilePath, position, size, luQuery, fields);
							Schema schema = new Schema.Parser().parse(AvroUtil.getRecordSchemaJson(fields, tblName));
							response.setHeader("schema", AvroUtil.getArraySchemaJson(fields, tblName));
							response.setHeader("tableName", tblName);
							response.setHeader("dbName", dbName);
							// The total comes from the first value of the first row under the
							// "total" key, and it is sent before the rows are encoded.
							response.setHeader("total", result.get("total").get(0).get(0).toString());
							if (result != null && result.size() > 0) {
								//通过avro写结果
								LoadEvent event = new LoadEvent(schema);
								// Each row under the "result" key is added as one batch, and
								// build() runs after all rows and before getBody() is read.
								for (List<Object> line : result.get("result")) {
									event.addBatch(line);
								}
								event.build();
								//检索成功
								response.setHeader("core", String.valueOf(IDrillerCore.HTTP_READ_LUCENEINDEX_SUCCESS_CORE));
								//输出前几条命中的value值
								response.getOutputStream().write(event.getBody());
							} else {
								//没有检索到任何结果
								response.setHeader("core", String.valueOf(IDrillerCore.HTTP_READ_AVRO_ERROR_CORE));
							}
						} catch (Exception e) {
							// A failure in the search, schema parsing or encoding only sets this
							// error code; the exception stays in this block, so the status below
							// is still 200.
							response.setHeader("core", String.valueOf(IDrillerCore.HTTP_READ_LUERROR_CORE));
							log.error("search lucene index error : " + e);
						}

					} else {
						//没有这个lucene目录
						response.setHeader("core", String.valueOf(IDrillerCore.HTTP_READ_LUNOTFOUND_CORE));
						// A missing index directory still sends the schema, table and database
						// headers, with total "-1" to show that no search ran.
						response.setHeader("schema", AvroUtil.getArraySchemaJson(fields, tblName));
						response.setHeader("tableName", tblName);
						response.setHeader("dbName", dbName);
						response.setHeader("total", "-1");
					}
				}

				else {
					//表中没有该索引
					response.setHeader("core", String.valueOf(IDrillerCore.HTTP_READ_LUNOTFOUND_CORE));
					response.setHeader("schema", AvroUtil.getArraySchemaJson(fields, tblName));
					response.setHeader("tableName", tblName);
					response.setHeader("dbName", dbName);
					response.setHeader("total", "-1");
				}

				// Reached by all three outcomes: search done (even if it failed), directory
				// missing, or index not in the table.
				response.setStatus(HttpServletResponse.SC_OK);
			}

		} catch (Exception e) {
			log.error("read binary error in " + e);
			// Missing keys (toString on null), non-numeric diskId, position or size, and unknown
			// tables all end here as 404; any headers already set stay on the response.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		response.flushBuffer();
	}

	/**
	 * GET runs the same code, so "jsonParam" may also arrive in the query string.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.doPost(request, response);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the added separator stops a sibling
	 * with a longer name from matching: for base "/data/d1", "/data/d1/x" passes but "/data/d10/x"
	 * fails.
	 */
	private boolean isWithinDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(_FILESEP) ? base : base + _FILESEP;
		return target.equals(base) || target.startsWith(prefix);
	}
}
