/*
 * Gives a client everything it needs to connect: selected ServerConfiguration values under
 * "confMap" and, under "tableInfo", a trimmed copy of every cached table keyed by db name,
 * separator and table name, all written as one Gson JSON object. Each table and its fields are
 * rebuilt as new objects, with indexes, location and analyzers set to null. Because of this, only
 * schema data is serialised and the cached TableInfo objects are never changed.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;

import iie.idriller.loadserver.constant.IDrillerDefault;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionServlet extends HttpServlet {

	public Logger log = LoggerFactory.getLogger(ConnectionServlet.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServerConfiguration conf = ServerConfiguration.getInstance();
		Gson gson = new Gson();
		
		Map<String, Map<String, Object>> resultMap = new HashMap<String, Map<String, Object>>();
		Map<String, Object> confMap = new HashMap<String, Object>();
		Map<String, Object> tableInfoMap = new HashMap<String, Object>();
		
		
		// table cache
		TableCaches tableCaches = TableCaches.getInstance();
		// With an empty or null cache the loop is skipped and "tableInfo" is sent as an empty
		// object.
		if(tableCaches.getTableMap() != null && tableCaches.getTableMap().size() > 0){
			for(String dbName : tableCaches.getDBsInCache()){
				Set<String> tblNames = tableCaches.getTabNameInCache(dbName);
				if(tblNames != null){
					for(String tblName : tblNames){
						TableInfo table = tableCaches.getTableInfo(dbName, tblName);
						if(table != null){
							// A fresh copy is built so that nulling indexes, location and
							// analyzers cannot alter the shared cached table.
							TableInfo tableCopy = new TableInfo();
							tableCopy.setDataLifeTime(table.getDataLifeTime());
							tableCopy.setDbName(table.getDbName());
							tableCopy.setTableName(table.getTableName());
							tableCopy.setFieldCount(table.getFieldCount());
							tableCopy.setIndexs(null);
							tableCopy.setLocation(null);
							// This assignment is overwritten below by the copied partition list.
							tableCopy.setPartitionInfos(table.getPartitions());
							
							ArrayList<Field> fields = table.getFields();
							ArrayList<Field> fieldsCopy = new ArrayList<Field>();
							for(Field field : fields){
								Field f = new Field();
								f.setAnalyzer(null);
								f.setEnable(field.isEnable());
								f.setFieldIndex(field.getFieldIndex());
								f.setFieldName(field.getFieldName());
								f.setNull(field.isNull());
								f.setType(field.getType());
								f.setParameter(field.getParameter());
								fieldsCopy.add(f);
							}
							tableCopy.setFields(fieldsCopy);
							
							ArrayList<Partition> partitions = table.getPartitions();
							ArrayList<Partition> partitionCopy = new ArrayList<Partition>();
							// A table with null or no partitions gets an empty list, not null.
							if(partitions != null && partitions.size() > 0){
								for(Partition par : partitions){
									// Partition fields are copied like table fields, except that
									// parameter is not carried over.
									Field f = new Field();
									f.setAnalyzer(null);
									f.setEnable(par.getPartitionField().isEnable());
									f.setFieldIndex(par.getPartitionField().getFieldIndex());
									f.setFieldName(par.getPartitionField().getFieldName());
									f.setNull(par.getPartitionField().isNull());
									f.setType(par.getPartitionField().getType());
									Partition parCopy = new Partition(f, par.getPartitionType(), par.getPartitionArgv());
									partitionCopy.add(parCopy);
								}
							}
							tableCopy.setPartitionInfos(partitionCopy);
							// Key example: db "d1", table "t1" gives "d1" + separator + "t1".
							tableInfoMap.put(dbName + IDrillerDefault.DBNAME_TABLENAME_SPLIT_SING + tblName, tableCopy);
						}
					}
				}
			}
		}
		
		confMap.put("httpPort", conf.getServerPort());
		confMap.put("zkGroupNode", conf.getZKRoot());
		confMap.put("zkHost", conf.getZkIp());
		confMap.put("zkOuttimeInMillisecond", conf.getZkTimeout());
		confMap.put("zkPort", conf.getZkPort());
		confMap.put("clientCacheNum", conf.getClientBufferSize());
		confMap.put("clientCacheTime", conf.getClientBufferTime());
		// "loadSize" is filled from the client thread count.
		confMap.put("loadSize", conf.getClientThreadNum());
		resultMap.put("confMap", confMap);
		resultMap.put("tableInfo", tableInfoMap);
		// The body is a JSON object with exactly two keys, "confMap" and "tableInfo".
		response.getWriter().write(gson.toJson(resultMap));
		// keep the database password out of the log
		Map<String, Object> logMap = new HashMap<String, Object>(confMap);
		logMap.remove("pwd");
		log.info("confMap>>>>>>>>>>>>>>>>>>>>>>>>>" + logMap.toString());
		response.setStatus(HttpServletResponse.SC_OK);
		response.flushBuffer();
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.doPost(request, response);
	}

}
