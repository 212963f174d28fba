/*
 * Command-line helper that writes a database, a table and its indexes into the Hive metastore and
 * publishes the matching DDL events to ZooKeeper. It also posts Avro row batches and commits to a
 * load server over HTTP. create publishes CREATE_DB only when getDatabase throws
 * NoSuchObjectException, then CREATE_TABLE and one CREATE_INDEX per index, and every event goes
 * through one ZKHandle made on first use. load first fetches the table's fields from the
 * connection URL, so the batch schema follows what the server reports.
 */
package stub;

import com.cloudera.impala.catalog.FieldInfo;
import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.event.DBEvent;
import com.cloudera.impala.idriller.event.EventBase;
import com.cloudera.impala.idriller.event.EventType;
import com.cloudera.impala.idriller.event.IndexEvent;
import com.cloudera.impala.idriller.event.TableEvent;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.util.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.client.message.LoadEvent;
import iie.idriller.loadserver.constant.IDrillerCore;
import iie.idriller.loadserver.constant.IDrillerDefault;
import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.PartitionInfo;
import iie.idriller.loadserver.utils.AvroUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;

import net.sf.json.JSONArray;

/**
 * STAND-IN, not part of the load server. It plays the SQL front end (which owns the catalog and
 * publishes DDL events) and the load clients, both other programs of the product that are not
 * rebuilt here, and does their part for the load server and no more:
 *   create SPEC.json                        database / table / indexes in the metastore + events
 *   event TYPE DB [TABLE [INDEX]] [P1,P2]   publish an event through ZKHandle
 *   load HOST:PORT DB TABLE ROWS.csv        rows as one Avro batch (LoadEvent) to /table/load
 *   commit HOST:PORT DB TABLE               core 20002 to /table/load
 * A spec: {"db":"d","table":"t","location":"/tmp/idriller/warehouse/d/t","ttl":-1,
 *   "columns":[{"name":"id","type":"INT"},...],
 *   "partitions":[{"column":"id","type":"HASH","param":"4"}],
 *   "indexes":[{"name":"lu","type":"LUCENE_INDEX","columns":["body"],"analyzers":{"body":"...Analyzer"}}]}
 */
public class FrontEndStub {

	public static class Spec {
		public String db;
		public String table;
		public String location;
		public int ttl = -1;
		public List<Column> columns = new ArrayList<Column>();
		public List<PartitionSpec> partitions = new ArrayList<PartitionSpec>();
		public List<IndexSpec> indexes = new ArrayList<IndexSpec>();
	}

	public static class Column {
		public String name;
		public String type;
	}

	public static class PartitionSpec {
		public String column;
		public String type;
		public String param;
	}

	public static class IndexSpec {
		public String name;
		public String type;
		public List<String> columns = new ArrayList<String>();
		public Map<String, String> analyzers = new HashMap<String, String>();
	}

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "create":
			create(new Gson().fromJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8),
					Spec.class));
			break;
		case "event":
			String type = args[1];
			boolean index = type.contains("INDEX");
			int partitionArg = index ? 5 : 4;
			List<String> partitions = args.length > partitionArg ? Arrays.asList(args[partitionArg].split(",")) : null;
			System.out.println(publish(EventType.valueOf(type), args[2], args.length > 3 ? args[3] : null,
					index ? args[4] : null, partitions));
			break;
		case "load":
			List<String[]> rows = new ArrayList<String[]>();
			for (String line : Files.readAllLines(Paths.get(args[4]), StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					rows.add(line.split(",", -1));
				}
			}
			System.out.println("HTTP " + load(args[1], args[2], args[3], rows));
			break;
		case "commit":
			System.out.println("HTTP " + commit(args[1], args[2], args[3]));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + args[0]);
		}
	}

	/**
	 * Creates what the spec names in the metastore, with the parameters the load server reads,
	 * and publishes CREATE_DB (for a new database), CREATE_TABLE and CREATE_INDEX events.
	 */
	public static void create(Spec spec) throws Exception {
		HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf());
		try {
			try {
				client.getDatabase(spec.db);
			} catch (NoSuchObjectException e) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("db_uuid_key_", CommonUtil.getShortUUID());
				client.createDatabase(new Database(spec.db, "", null, params));
				publish(EventType.CREATE_DB, spec.db, null, null, null);
			}
			List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
			List<FieldSchema> cols = new ArrayList<FieldSchema>();
			for (int i = 0; i < spec.columns.size(); i++) {
				Column column = spec.columns.get(i);
				FieldInfo info = new FieldInfo();
				info.set_id(i);
				info.set_name(column.name);
				info.set_valueType(column.type);
				info.set_enable(true);
				fieldInfos.add(info);
				cols.add(new FieldSchema(column.name, hiveType(column.type), null));
			}
			List<PartitionInfo> partitionInfos = new ArrayList<PartitionInfo>();
			for (PartitionSpec partition : spec.partitions) {
				PartitionInfo info = new PartitionInfo();
				info.setColId_(columnId(spec, partition.column));
				info.setType_(partition.type);
				info.setParam_(partition.param);
				info.setValueType_(spec.columns.get(info.getColId_()).type);
				partitionInfos.add(info);
			}
			Table table = new Table();
			table.setDbName(spec.db);
			table.setTableName(spec.table);
			table.setTableType(TableType.MANAGED_TABLE.toString());
			table.setSd(storage(cols, spec.location));
			table.setPartitionKeys(new ArrayList<FieldSchema>());
			Map<String, String> params = new HashMap<String, String>();
			params.put("_tbl_uuid", CommonUtil.getShortUUID());
			params.put("_cols_ids", JSONArray.fromObject(fieldInfos).toString());
			params.put("_partition_infos", JSONArray.fromObject(partitionInfos).toString());
			params.put("_ttl", String.valueOf(spec.ttl));
			table.setParameters(params);
			client.createTable(table);
			publish(EventType.CREATE_TABLE, spec.db, spec.table, null, null);
			for (IndexSpec indexSpec : spec.indexes) {
				List<FieldSchema> indexCols = new ArrayList<FieldSchema>();
				Map<String, String> indexParams = new HashMap<String, String>();
				for (String column : indexSpec.columns) {
					int id = columnId(spec, column);
					indexCols.add(new FieldSchema(String.valueOf(id), hiveType(spec.columns.get(id).type), null));
					if (indexSpec.analyzers.containsKey(column)) {
						indexParams.put("_lucene." + id, indexSpec.analyzers.get(column));
					}
				}
				String indexTableName = spec.table + "__" + indexSpec.name + "__";
				Table indexTable = new Table();
				indexTable.setDbName(spec.db);
				indexTable.setTableName(indexTableName);
				indexTable.setTableType(TableType.INDEX_TABLE.toString());
				indexTable.setSd(storage(indexCols, spec.location + "__" + indexSpec.name));
				indexTable.setPartitionKeys(new ArrayList<FieldSchema>());
				indexTable.setParameters(new HashMap<String, String>());
				int now = (int) (System.currentTimeMillis() / 1000);
				client.createIndex(new Index(indexSpec.name, indexSpec.type, spec.db, spec.table, now, now,
						indexTableName, storage(indexCols, spec.location), indexParams, false), indexTable);
				publish(EventType.CREATE_INDEX, spec.db, spec.table, indexSpec.name, null);
			}
		} finally {
			client.close();
		}
	}

	private static int columnId(Spec spec, String column) {
		for (int i = 0; i < spec.columns.size(); i++) {
			if (spec.columns.get(i).name.equals(column)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no column " + column);
	}

	private static String hiveType(String type) {
		String hive = type.toLowerCase();
		return hive.equals("integer") ? "int" : hive.equals("real") ? "double" : hive;
	}

	private static StorageDescriptor storage(List<FieldSchema> cols, String location) {
		StorageDescriptor sd = new StorageDescriptor();
		sd.setCols(cols);
		sd.setLocation(location);
		sd.setInputFormat("org.apache.hadoop.hive.ql.io.RCFileInputFormat");
		sd.setOutputFormat("org.apache.hadoop.hive.ql.io.RCFileOutputFormat");
		sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe",
				new HashMap<String, String>()));
		return sd;
	}

	private static ZKHandle zkHandle;

	private static synchronized ZKHandle zkHandle() {
		if (zkHandle == null) {
			zkHandle = new ZKHandle(new ZkConfiguration());
		}
		return zkHandle;
	}

	/**
	 * Publishes one event as the front end does; returns its name.
	 */
	public static String publish(EventType type, String db, String table, String index, List<String> partitions) {
		EventBase event;
		if (type.name().contains("INDEX")) {
			IndexEvent indexEvent = new IndexEvent();
			indexEvent.setIndexName(index);
			event = indexEvent;
		} else if (type.name().endsWith("_DB")) {
			event = new DBEvent();
		} else {
			event = new TableEvent();
		}
		((DBEvent) event).setDbName(db);
		if (event instanceof TableEvent) {
			((TableEvent) event).setTabName(table);
			((TableEvent) event).setAffectedPartitionNames(partitions);
		}
		event.setType(type);
		event.setEventId(type.name().toLowerCase() + "_" + CommonUtil.getShortUUID());
		event.setEventTime(System.currentTimeMillis() / 1000);
		zkHandle().publishEvent(event);
		return event.getEventId();
	}

	/**
	 * Sends the rows (values as text, "" for null) as one Avro batch built from the fields that
	 * /loadServer/connection gives for the table; returns the HTTP status.
	 */
	public static int load(String hostPort, String db, String table, List<String[]> rows) throws Exception {
		String[] host = hostPort.split(":");
		HttpURLConnection connection = (HttpURLConnection) new URL(
				IDrillerDefault.getConnectionUrl(host[0], Integer.parseInt(host[1]))).openConnection();
		JsonObject info;
		try (InputStream in = connection.getInputStream()) {
			info = new JsonParser().parse(IOUtils.toString(in, "UTF-8")).getAsJsonObject();
		}
		JsonObject tableInfo = info.getAsJsonObject("tableInfo").getAsJsonObject(db + IDrillerDefault.DBNAME_TABLENAME_SPLIT_SING + table);
		List<Field> fields = new Gson().fromJson(tableInfo.get("fields"), new TypeToken<List<Field>>() {
		}.getType());
		LoadEvent event = new LoadEvent(AvroUtil.getRecordSchema(fields, table));
		for (String[] row : rows) {
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < fields.size(); i++) {
				values.add(i < row.length ? value(fields.get(i), row[i]) : null);
			}
			event.addBatch(values);
		}
		event.build();
		return post(host, db, table, IDrillerCore.LOAD_DATA_CORE, event.getBody());
	}

	private static Object value(Field field, String text) {
		if (text.isEmpty()) {
			return null;
		}
		switch (field.getType()) {
		case TYPE_BOOLEAN:
			return Boolean.valueOf(text);
		case TYPE_TINYINT:
		case TYPE_SMALLINT:
		case TYPE_INT:
		case TYPE_INTEGER:
			return Integer.valueOf(text);
		case TYPE_BIGINT:
			return Long.valueOf(text);
		case TYPE_FLOAT:
			return Float.valueOf(text);
		case TYPE_DOUBLE:
		case TYPE_REAL:
			return Double.valueOf(text);
		case TYPE_BINARY:
			return ByteBuffer.wrap(text.getBytes(ServerConstant.CHARSET_ISO_8859_1));
		default:
			return text;
		}
	}

	public static int commit(String hostPort, String db, String table) throws Exception {
		return post(hostPort.split(":"), db, table, IDrillerCore.COMMIT_DATA_CORE, new byte[0]);
	}

	private static int post(String[] host, String db, String table, int core, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				IDrillerDefault.getLoadUrl(host[0], Integer.parseInt(host[1]))).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty(IDrillerDefault.EVENT_DATABASE_NAME, db);
		connection.setRequestProperty(IDrillerDefault.EVENT_TABLE_NAME, table);
		connection.setRequestProperty(IDrillerDefault.EVENT_CORE_NAME, String.valueOf(core));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return connection.getResponseCode();
	}
}
