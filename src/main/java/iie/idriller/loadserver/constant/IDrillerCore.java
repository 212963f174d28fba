package iie.idriller.loadserver.constant;

/**
 * Two code families share this class. Thread core types use five digits, with the first digit
 * grouping them: 1 for the connection server, 2 for load and commit, 3 for reads. HTTP return
 * codes use four digits, where 1xxx is load, 2xxx is delete and 3xxx is read, and success values
 * end in 00.
 */
public class IDrillerCore
{
	/***************************defined core type ****************************/
	/**
	 * connectionServer thread
	 */
	public final static int CONNECTION_SERVER_CORE = 10001;

	/**
	 * loadData client thread
	 */
	public final static int LOAD_DATA_CORE = 20001;

	/**
	 * commitData client thread
	 */
	public final static int COMMIT_DATA_CORE = 20002;

	/**
	 * readLuceneIndexData client thread
	 */
	public final static int READ_LUCENE_INDEX_CORE = 30001;

	/**
	 * readBloomFilterIndexData client thread
	 */
	public final static int READ_BLOOMFILTER_INDEX_CORE = 30002;

	/**
	 * readBinary data client thread
	 */
	public final static int READ_BINARY_CORE = 30003;

	/*********************** defined http return code *******************************/
	/**
	 * server load data success
	 */
	public final static int HTTP_LOAD_SUCCESS_CORE = 1100;

	/**
	 * server create lucene index error
	 */
	public final static int HTTP_CREATE_LUCENEINDEC_ERROR_CORE = 1101;

	/**
	 * server create bloomfileter index table error
	 */
	public final static int HTTP_CREATE_BFINDEX_ERROR_CORE = 1103;

	/**
	 * server create RCFILE table error
	 */
	public final static int HTTP_CREATE_RCFILE_ERROR_CORE = 1004;

	/**
	 * server create binary table error
	 */
	public final static int HTTP_CREATE_BINARYFILE_ERROR_CORE = 1005;

	/*
	 * http delete  success
	 */
	public final static int HTTP_DELETE_SUCCESS_CORE = 2100;

	/**
	 * delete database error
	 */
	public final static int HTTP_DEL_DB_ERROR_CORE = 2101;

	/**
	 * delete table error
	 */
	public final static int HTTP_DEL_TABLE_ERROR_CORE = 2102;

	/**
	 * delete partition error
	 */
	public final static int HTTP_DEL_PAR_ERROR_CORE = 2103;
	
	/**
	 * read index not found
	 */
	public final static int HTTP_READ_LUNOTFOUND_CORE = 3101;
	
	/**
	 * read index error
	 */
	public final static int HTTP_READ_LUERROR_CORE = 3102;
	
	/**
	 * read avro error
	 */
	public final static int HTTP_READ_AVRO_ERROR_CORE = 3103;
	
	/**
	 * read LuceneIndex success
	 */
	public final static int HTTP_READ_LUCENEINDEX_SUCCESS_CORE = 3100;

	/**
	 * read BloomFilterIndex success
	 */
	public final static int HTTP_READ_BFINDEX_SUCCESS_CORE = 3200;

	/**
	 * read BloomFilterIndex error
	 */
	public final static int HTTP_READ_BFINDEX_ERROR_CORE = 3201;

	/**
	 * read Binary success
	 */
	public final static int HTTP_READ_BINARY_SUCCESS_CORE = 3300;

	/**
	 * read Binary error
	 */
	public final static int HTTP_READ_BINARY_ERROR_CORE = 3301;
}
