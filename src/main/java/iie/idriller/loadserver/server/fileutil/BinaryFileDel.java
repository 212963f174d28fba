/*
 * Deletes, recursively, the HDFS path that FileUtil.getBinaryPath builds from a database, table
 * and partition names, and reports whether the deletion succeeded.
 */
package iie.idriller.loadserver.server.fileutil;

import iie.idriller.loadserver.utils.FileUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryFileDel {
	private Logger  LOG = LoggerFactory.getLogger(BinaryFileDel.class);

	public boolean delBinaryByPath(String dbName, String tableName, String partitionNames) {
		boolean result = false;
		Configuration conf = new Configuration();
		FileSystem fs = null;
		String binaryPath = FileUtil.getBinaryPath(dbName, tableName, partitionNames, null);
		try {
			fs = FileSystem.get(conf);
			// The recursive flag lets a directory be removed with its contents. An IOException is
			// logged and turned into a false result, and a false from delete itself is returned
			// unchanged.
			result = fs.delete(new Path(binaryPath), true);
		} catch (IOException e) {
			result = false;
			LOG.info("delete binary file in hdfs error: " + e);
		}
		return result ;
	}
}
