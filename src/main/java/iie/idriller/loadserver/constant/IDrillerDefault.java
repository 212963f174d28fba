package iie.idriller.loadserver.constant;

/**
 * Most fields are non-final statics, so any class can change them at runtime. ERROR_DATA_PATH is
 * fixed once, when the class loads, from the process working directory.
 */
public class IDrillerDefault
{	
	/****
	 * buffer flush out time in millisecond
	 */
	public static int FLUSH_OUT_TIME_IN_MILL = 5000;
	/***
	 * buffer flush sleep time
	 */
	public static int FLUSH_SLEEP_TIME = 1000;
	
	
	/****
	 * load out time
	 */
	public static int LOAD_OUTTIME = 1000;
	
	/**
	 * send retry count
	 */
	public static int TRY_SEND_COUNT = 3;
	
	/**
	 * dbName and tableName split sign
	 */
	public static String DBNAME_TABLENAME_SPLIT_SING = "#";
	
	/**
	 * event core name;
	 */
	public static String EVENT_CORE_NAME = "core";
	
	/**
	 * event table name
	 */
	public static String EVENT_TABLE_NAME = "tableName";
	
	/**
	 * event database name
	 */
	public static String EVENT_DATABASE_NAME = "dbName";
	
	/**
	 * error file path
	 */
	public final static String ERROR_DATA_PATH = System.getProperty("user.dir");
	/***
	 * read file coding
	 */
	public final static String CODING = "utf8";
	
	/**
	 * connect with server out time
	 */
	public static int CONNECTION_SERVER_OUTTIME_IN_MILLISECOND = 5000;
	
	/**
	 * send schema data string length
	 */
	public static int SEND_SCHEMA_LENGTH = 100;
	
	/**
	 * string max length
	 */
	public final static int STRING_MAX_LENGTH = 32767;

	/**
	 * varchar max length
	 */
	public final static int VARCHAR_MAX_LENGTH = 65535;
	
	public final static int CHAR_MAX_LENGTH = 255;
	
	/**
	 * 2 * 1024 * 1024 = 2097152.
	 */
	public final static int BINARY_MAX_LENGTH = 2 * 1024 * 1024;
	
	public static String getLoadUrl(String host,int port)
	{
		return String.format("http://%s:%d/table/load", host,port);
	}
	
	public static String getConnectionUrl(String host,int port)
	{
		return String.format("http://%s:%d/loadServer/connection", host,port);
	}
}
