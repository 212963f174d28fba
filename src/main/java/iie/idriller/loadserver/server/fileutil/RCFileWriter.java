package iie.idriller.loadserver.server.fileutil;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;

/**
 * Appends records, one String per column, to a Hive RCFile. The column count comes from the
 * table, or from the first record when no table is given. IO errors are thrown unchecked.
 */
public class RCFileWriter {
	private final Path path;
	private final Configuration conf;
	private RCFile.Writer writer;

	public RCFileWriter(TableInfo tableInfo, Path path, Configuration conf) {
		this.path = path;
		this.conf = new Configuration(conf);
		if (tableInfo != null) {
			open(tableInfo.get_fieldTotalCount());
		}
	}

	private void open(int columns) {
		RCFileOutputFormat.setColumnNumber(conf, columns);
		try {
			writer = new RCFile.Writer(FileSystem.get(conf), conf, path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void append(String[] record) {
		if (writer == null) {
			open(record.length);
		}
		BytesRefArrayWritable row = new BytesRefArrayWritable(record.length);
		for (int i = 0; i < record.length; i++) {
			byte[] bytes = record[i] == null ? new byte[0] : record[i].getBytes(ServerConstant.CHARSET_UTF_8);
			row.set(i, new BytesRefWritable(bytes));
		}
		try {
			writer.append(row);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A writer without a table that never got a record has no file to close.
	 */
	public void close() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
