/*
 * Opens an RCFile through the configured Hadoop FileSystem and returns each row as UTF-8 strings,
 * one per column, across all the row's columns. Call read until it returns null, then close.
 * IOExceptions are rethrown as UncheckedIOException.
 */
package iie.idriller.loadserver.server.fileutil;

import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.io.LongWritable;

/**
 * Reads an RCFile row by row, every column. IO errors are thrown unchecked.
 */
public class RCFileReaderByRow {
	private final RCFile.Reader reader;
	/**
	 * rowId and row are reused across read calls. Each read copies the bytes into new Strings, so
	 * earlier results stay valid.
	 */
	private final LongWritable rowId = new LongWritable();
	private final BytesRefArrayWritable row = new BytesRefArrayWritable();

	public RCFileReaderByRow(TableInfo tableInfo, Path path, Configuration conf, List<Integer> columns) {
		try {
			this.reader = new RCFile.Reader(FileSystem.get(conf), path, conf);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The next row, or null after the last.
	 */
	public String[] read() {
		try {
			// next advances to the following row; false means the file has no more rows.
			if (!reader.next(rowId)) {
				return null;
			}
			// Fills row with every column of the current row.
			reader.getCurrentRow(row);
			String[] record = new String[row.size()];
			for (int i = 0; i < record.length; i++) {
				// A zero-length column value becomes "".
				record[i] = RCFileReaderByCols.toString(row.get(i));
			}
			return record;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		reader.close();
	}
}
