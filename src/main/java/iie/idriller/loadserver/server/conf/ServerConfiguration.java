/*
 * Loads server settings from /loadserver.properties and database settings from /db.properties
 * through PropertyUtil into one lazily created shared instance. Typed getters read the loaded
 * properties on each call and fall back to built-in defaults when a key is missing, empty or, for
 * the int and long forms with defaults, unparsable. The constructor then runs init, which copies
 * each getter's result into a map keyed by the property names. getValue serves that map under the
 * same lock, so callers see the values as they were when the instance was built, not later
 * property reads.
 */
package iie.idriller.loadserver.server.conf;

import com.cloudera.impala.idriller.conf.ZkConfiguration;

import iie.idriller.loadserver.utils.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfiguration {
	private static final Logger LOG = LoggerFactory.getLogger(ServerConfiguration.class);
	
	/**
	 * Separates the disk numbers listed in node.data.folder.num, e.g. "1,2".
	 */
	public final String SEP = ",";
	
	/**
	 * Holds the instance made by the first getInstance call; it stays null until then.
	 */
	public static ServerConfiguration serverConfiguration = null;
	
	/**
	 * Server settings; getProperty and every typed getter read only this set.
	 */
	protected Properties _properties;
	
	/**
	 * Database settings, read only by the getDBProperty overloads.
	 */
	protected Properties db_properties;
	
	/**
	 * Filled by init with values of mixed types (String, Integer, Long, List, Map), so callers of
	 * getValue must cast to the type stored for that key, e.g. Integer for
	 * load.client.buffer.time.ms and Long for datalife.execute.interval.
	 */
	private Map<String,Object> confMap = new HashMap<String, Object>();
	
	public static final String SERVER_PORT="load.server.port";
	
	public static final String STABLEFILE_RECORD_NUM = "load.server.stablefile.records.num";
	
	public static final String LUCENE_BUFFER_SIZE = "load.server.lucene.buffer.size";
	
	public static final String MAX_THREAD_NUM="load.server.max.thread.num";
	
	public static final String HIVE_METASTORE_URI = "load.server.hive.metastore.uri";
	
	public static final String HIVE_METASTORE_SOCKET_TIMEOUT = "load.server.hive.metastore.socket.timeout";
	
	public static final String SERVER_THREAD_TIMEOUT = "load.server.thread.timeout";
	
	public static final String REALTIME_MERGE_ON = "load.server.realtime.merge.on";
	
	public static final String INDEX_REALTIME_BUILD = "load.server.index.realtime.build";
	
	public static final String DATALIFE_EXECUTE_INTERVAL = "datalife.execute.interval";

 	public static final String DELETE_INDEX_FOLDER = "delIndex.move.folder";
	
	public static final String DATA_FOLDER_NUM="node.data.folder.num";

	public static final String DATA_FOLDER = "node.data.folder.";

	public static final String BF_DATA_FOLDER = "bf.data.folder";

	public static final String FILE_SCAN_ON="load.server.file.scan.on";

	public static final String DB_LOCATION = "idriller.db.locatition";

	public static final String DB_USER = "idriller.db.user";

	public static final String DB_PASSWORD = "idriller.db.passwd";

	public static final String ZK_NODE_PATH = "load.client.zk.nodepath";

	public static final String ZK_TIMEOUT = "load.client.zk.timeout";

	public static final String ZK_PORT = "load.client.zk.port";

	public static final String ZK_IP = "load.client.zk.ip";

	public static final String ZK_ROOT = "load.client.zk.root";

	public static final String CLIENT_BUFFER_SIZE = "load.client.buffer.size";

	public static final String CLIENT_THREAD_NUM = "load.client.thread.num";

	public static final String CLIENT_TIMEOUT = "load.client.timeout";

	public static final String CLIENT_CACHE_DATA_TIME = "load.client.buffer.time.ms";

	public static final String DISK_TO_PATH = "disk_to_path";

	public static final String DELETE_SMALL_FILE_TIME = "load.server.smallfile.delete.time";
	
	public static final String FORCE_MERGE_TIME = "load.server.force.merge.time";
	
	/**
	 * Both property sets must be loaded before init runs, because init reads through both
	 * getProperty and getDBProperty.
	 */
	private ServerConfiguration(){
		String path="/loadserver.properties";
		String dbProPath = "/db.properties";
		this._properties = PropertyUtil.loadProperties(path);
		this.db_properties = PropertyUtil.loadProperties(dbProPath);

      this.init();

	}

	/**
	 * Synchronized on the class so concurrent first calls build only one instance; if construction
	 * throws, the field stays null and a later call tries again.
	 */
	public synchronized static ServerConfiguration getInstance(){
		if(serverConfiguration==null){
			serverConfiguration = new ServerConfiguration();
		}
		return serverConfiguration;
	}

	/**
	 * This and the other String getters keep numeric settings as text, so getValue returns a
	 * String for keys such as load.server.port and load.client.thread.num.
	 */
	public String getServerPort(){
		return this.getProperty(SERVER_PORT, "5140");
	}
	
	public String getZkNodePath(){
		return this.getProperty(ZK_NODE_PATH, "/");
	}
	
	public String getZkTimeout(){
		return this.getProperty(ZK_TIMEOUT, "5000");
	}
	
	public String getZkPort(){
		return this.getProperty(ZK_PORT, "2181");
	}
	
	/**
	 * No default: a missing load.client.zk.ip gives null, which init stores as is.
	 */
	public String getZkIp(){
		return getProperty(ZK_IP);
	}
	
	public String getClientBufferSize(){
		return getProperty(CLIENT_BUFFER_SIZE);
	}

	/**
	 * Returned raw, but init wraps it in Integer.valueOf(...); a missing
	 * load.client.buffer.time.ms defaults to 5000, a non-numeric one makes getInstance fail.
	 */
	public String getClientBufferTime(){
		return getProperty(CLIENT_CACHE_DATA_TIME, "5000");
	}
	public String getClientThreadNum(){
		return this.getProperty(CLIENT_THREAD_NUM, "3");
	}
	
	public String getClientTimeOut(){
		return this.getProperty(CLIENT_TIMEOUT);
	}

	public int getStableFileRecordNum(){
		return getInt(STABLEFILE_RECORD_NUM, 5000000);
	}

	public int getLuceneBufferSize(){
		return getInt(LUCENE_BUFFER_SIZE,64);
	}
	
	public int getMaxThreadNum(){
		return getInt(MAX_THREAD_NUM,30);
	}

	public String getHiveMetastoreUri(){
		return this.getProperty(HIVE_METASTORE_URI);
	}

	public int getHiveClientTimeout(){
		return getInt(HIVE_METASTORE_SOCKET_TIMEOUT,60);
	}

	public int getServerThreadTimeout(){
		return getInt(SERVER_THREAD_TIMEOUT,5*60);
	}
	
	public int getRealtimeMergeOn(){
		return getInt(REALTIME_MERGE_ON,0);
	}
	
	public int getIndexRealtimeBuild(){
		return getInt(INDEX_REALTIME_BUILD,0);
	}

	/**
	 * Defaults to 3*3600 = 10800, the same default as getForceMergeTime.
	 */
	public int getSmallFileDeleteTime(){
		return getInt(DELETE_SMALL_FILE_TIME,3*3600);
	}

	public int getForceMergeTime(){
		return getInt(FORCE_MERGE_TIME,3*3600);
	}
	public int getFileScanOn(){
		return getInt(FILE_SCAN_ON,0);
	}


	/**
	 * Each comma-separated entry of node.data.folder.num names a property suffix: "1,2" reads
	 * node.data.folder.1 then node.data.folder.2, keeping null for an unset folder. The number key
	 * has no default, so it must be set, as split on a null value throws NullPointerException.
	 */
	public List<String> getDataPath(){
		List<String> path = new ArrayList<String>();
		String pathNum = this.getProperty(DATA_FOLDER_NUM);
		String[] pathNums = pathNum.split(SEP);
		for(int i=0;i<pathNums.length;i++){
			path.add(this.getProperty(DATA_FOLDER+pathNums[i]));
		}
		return path;
	}

	/**
	 * Same lookups as getDataPath but keyed by the parsed number; entries must be plain integers
	 * with no spaces, since " 2" makes Integer.parseInt throw, and a repeated number keeps only
	 * its last put.
	 */
	public Map<Integer,String> getDiskNumToPath(){
		Map<Integer, String> path = new HashMap<Integer, String>();
		String pathNum = this.getProperty(DATA_FOLDER_NUM);
		String[] pathNums = pathNum.split(SEP);
		for(int i=0;i<pathNums.length;i++){
			path.put(Integer.parseInt(pathNums[i]),this.getProperty(DATA_FOLDER + pathNums[i]));
		}
		return path;
	}

	/**
	 * Takes the root from a new ZkConfiguration on every call and uses "/iDriller" when it is null
	 * or empty; the load.client.zk.root property is not read here.
	 */
	public String getZKRoot(){
		ZkConfiguration zkConf = new ZkConfiguration();
		String zkRoot = zkConf.getZkRootPath();
		if(zkRoot != null && !"".equals(zkRoot)){
			return zkRoot; 
		}else{
			return "/iDriller";
		}
	}

	public String getBFDataPath(){
		return getProperty(BF_DATA_FOLDER, "/user/data/index");
	}

	
	
	public String getDBLocation() {
		return getDBProperty(DB_LOCATION);
	}

	public String getDBUser() {
		return getDBProperty(DB_USER);
	}

	public String getDBPassword(){
		return getDBProperty(DB_PASSWORD);
	}

	/**
	 * An empty value counts as unset, so "" and a missing key both give defaultValue.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = _properties.getProperty(key);
		if (value == null || value.equalsIgnoreCase("")) {
			value = defaultValue;
		};
		return value;
	}

	public String getDBProperty(String key, String defaultValue) {
		String value = db_properties.getProperty(key);
		if (value == null || value.equalsIgnoreCase("")) {
			value = defaultValue;
		};
		return value;
	}

	/**
	 * Unlike the two-argument form, returns null for a missing key and "" for an empty one.
	 */
	public String getDBProperty(String key) {
		return db_properties.getProperty(key);
	}

	public String getProperty(String key) {
		return _properties.getProperty(key);
	}


	/**
	 * Throws NumberFormatException when the key is missing or not an integer.
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key));
	}


	/**
	 * A missing key reaches Integer.parseInt as null, which throws NumberFormatException, so the
	 * default is returned after a warning; e.g. an unset load.server.max.thread.num gives 30, and
	 * so does an empty one.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key));
		} catch (NumberFormatException ex) {
			LOG.warn("failed to parse value '" + getProperty(key)
					+ "' for key '" + key + "' - returning default value '"
					+ defaultValue + "'");
			return defaultValue;
		}catch(IllegalStateException ex){
			return defaultValue;
		}

	}


	/**
	 * Text that is not a number falls back to defaultValue with a logged warning.
	 */
	public float getFloat(String key, float defaultValue) {
		try {
			return Float.parseFloat(getProperty(key));
		} catch (NumberFormatException ex) {
			LOG.warn("failed to parse value '" + getProperty(key)
					+ "' for key '" + key + "' - returning default value '"
					+ defaultValue + "'");
			return defaultValue;
		}catch(IllegalStateException ex){
			return defaultValue;
		}

	}

	/**
	 * Throws NumberFormatException when the key is missing or unparsable.
	 */
	public long getLong(String key) {
		return Long.parseLong(getProperty(key));
	}
	

	/**
	 * Missing or empty keys are replaced by the default as text before parsing, so only unparsable
	 * values reach the warning.
	 */
	public long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException ex) {
			LOG.warn("failed to parse value '" + getProperty(key)
					+ "' for key '" + key + "' - returning default value '"
					+ defaultValue + "'");
			return defaultValue;
		}catch(IllegalStateException ex){
			return defaultValue;
		}

	}
	
	/**
	 * Holding the confMap lock keeps getValue from reading while entries are being put. Any getter
	 * that throws here, such as one given a non-numeric buffer time or an unset data folder
	 * number, aborts construction.
	 */
	public void init()
	{
		synchronized(confMap)
		{
			this.confMap.put(SERVER_PORT, this.getServerPort());
			this.confMap.put(ZK_NODE_PATH, this.getZkNodePath());
			this.confMap.put(ZK_TIMEOUT, this.getZkTimeout());
			this.confMap.put(ZK_PORT, this.getZkPort());
			this.confMap.put(ZK_IP, this.getZkIp());
			this.confMap.put(CLIENT_BUFFER_SIZE, this.getClientBufferSize());
			this.confMap.put(CLIENT_THREAD_NUM, this.getClientThreadNum());
			this.confMap.put(CLIENT_TIMEOUT, this.getClientTimeOut());
			this.confMap.put(STABLEFILE_RECORD_NUM, this.getStableFileRecordNum());
			this.confMap.put(LUCENE_BUFFER_SIZE, this.getLuceneBufferSize());
			this.confMap.put(MAX_THREAD_NUM, this.getMaxThreadNum());
			this.confMap.put(HIVE_METASTORE_URI, this.getHiveMetastoreUri());
			this.confMap.put(HIVE_METASTORE_SOCKET_TIMEOUT, this.getHiveClientTimeout());
			this.confMap.put(SERVER_THREAD_TIMEOUT, this.getServerThreadTimeout());
	
			
			/*
			 * whether to merge index into a segment file in real time
			 */
			this.confMap.put(REALTIME_MERGE_ON, this.getRealtimeMergeOn());
			this.confMap.put(INDEX_REALTIME_BUILD, this.getIndexRealtimeBuild());
			
			
			// Both data-folder entries derive from node.data.folder.num: the list goes under the
			// key prefix "node.data.folder." and the number-to-path map under "disk_to_path".
			this.confMap.put(DATA_FOLDER, this.getDataPath());
			this.confMap.put(DISK_TO_PATH, this.getDiskNumToPath());
			this.confMap.put(BF_DATA_FOLDER, this.getBFDataPath());
			this.confMap.put(DELETE_SMALL_FILE_TIME, this.getSmallFileDeleteTime());
			this.confMap.put(FORCE_MERGE_TIME, this.getForceMergeTime());
			this.confMap.put(ZK_ROOT, this.getZKRoot());
			this.confMap.put(CLIENT_CACHE_DATA_TIME, Integer.valueOf(this.getClientBufferTime()));
			// Stored as a Long of milliseconds.
			this.confMap.put(DATALIFE_EXECUTE_INTERVAL, this.getDataLifeExecuteIntervalInMill());
			this.confMap.put(FILE_SCAN_ON, this.getFileScanOn());

			this.confMap.put(DB_LOCATION, this.getDBLocation());
			this.confMap.put(DB_USER, this.getDBUser());
			this.confMap.put(DB_PASSWORD, this.getDBPassword());
			LOG.info(SERVER_PORT + ":" + this.confMap.get(SERVER_PORT));
			LOG.info(ZK_NODE_PATH + ":" + this.confMap.get(ZK_NODE_PATH));
			LOG.info(ZK_TIMEOUT + ":" + this.confMap.get(ZK_TIMEOUT));
			LOG.info(ZK_PORT + ":" + this.confMap.get(ZK_PORT));
			LOG.info(ZK_IP + ":" + this.confMap.get(ZK_IP));
			LOG.info(CLIENT_BUFFER_SIZE + ":" + this.confMap.get(CLIENT_BUFFER_SIZE));
			LOG.info(CLIENT_THREAD_NUM + ":" + this.confMap.get(CLIENT_THREAD_NUM));
			LOG.info(CLIENT_TIMEOUT + ":" + this.confMap.get(CLIENT_TIMEOUT));
			LOG.info(STABLEFILE_RECORD_NUM + ":" + this.confMap.get(STABLEFILE_RECORD_NUM));
			LOG.info(LUCENE_BUFFER_SIZE + ":" + this.confMap.get(LUCENE_BUFFER_SIZE));
			LOG.info(MAX_THREAD_NUM + ":" + this.confMap.get(MAX_THREAD_NUM));
			LOG.info(HIVE_METASTORE_URI + ":" + this.confMap.get(HIVE_METASTORE_URI));
			LOG.info(HIVE_METASTORE_SOCKET_TIMEOUT + ":" + this.confMap.get(HIVE_METASTORE_SOCKET_TIMEOUT));
			LOG.info(SERVER_THREAD_TIMEOUT + ":" + this.confMap.get(SERVER_THREAD_TIMEOUT));
			LOG.info(REALTIME_MERGE_ON + ":" + this.confMap.get(REALTIME_MERGE_ON));
			LOG.info(INDEX_REALTIME_BUILD + ":" + this.confMap.get(INDEX_REALTIME_BUILD));
			LOG.info(DATA_FOLDER + ":" + this.confMap.get(DATA_FOLDER));
			LOG.info(DISK_TO_PATH + ":" + this.confMap.get(DISK_TO_PATH));
			LOG.info(BF_DATA_FOLDER + ":" + this.confMap.get(BF_DATA_FOLDER));
			LOG.info(DELETE_SMALL_FILE_TIME + ":" + this.confMap.get(DELETE_SMALL_FILE_TIME));
			LOG.info(FORCE_MERGE_TIME + ":" + this.confMap.get(FORCE_MERGE_TIME));
			LOG.info(ZK_ROOT + ":" + this.confMap.get(ZK_ROOT));
			LOG.info(FILE_SCAN_ON + ":" + this.confMap.get(FILE_SCAN_ON));

			LOG.info(DB_LOCATION + ":" + this.confMap.get(DB_LOCATION));
			LOG.info(DB_USER + ":" + this.confMap.get(DB_USER));
			// The password is logged as asterisks; every other entry is logged with its value.
			LOG.info(DB_PASSWORD + ":" + "******");
		}
	}
	
	/**
	 * Returns null for any key init did not store.
	 */
	public Object getValue(String key)
	{
		synchronized(this.confMap)
		{
			return this.confMap.get(key);
		}
	}
	
	public String getHdfsPath(){
		return null;
	}
	
	public long getDataLifeExecuteIntervalInMill()
	{
		// One day by default: 24*60*60*1000 = 86400000 ms.
		long result = 24*60*60*1000;
		
		// A value of 2 gives 2*86400000 = 172800000; a missing key makes trim throw and, like a
		// non-numeric value, keeps the one-day default with a warning.
		try
		{
			// configured value is in days
			result = Long.valueOf(this.getProperty(DATALIFE_EXECUTE_INTERVAL).trim()) * 24 * 60 * 60 * 1000;
		}
		catch (Exception e)
		{
			LOG.warn("get datalife execute interval error ues default 86400000");
		}
		
		return result;
	}
	
	
	/**
	 * Writes each map entry to standard output as key=value, masking only the database password.
	 */
	public void printAll()
	{
		for(String key:this.confMap.keySet())
		{
			System.out.println(key + "=" + (DB_PASSWORD.equals(key) ? "******" : this.confMap.get(key)));
		}
	}

	/**
	 * No default; null when delIndex.move.folder is unset.
	 */
	public String getMoveTargetPath(){
		return getProperty(DELETE_INDEX_FOLDER);
	}
}
