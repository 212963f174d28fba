package iie.idriller.loadserver.server.fileutil;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;

/**
 * Reads chosen columns of an RCFile one row group at a time. IO errors are thrown unchecked.
 */
public class RCFileReaderByCols {
	private final List<Integer> columns;
	private final RCFile.Reader reader;

	public RCFileReaderByCols(TableInfo tableInfo, Path path, Configuration conf, List<Integer> columns) {
		this.columns = columns;
		try {
			this.reader = new RCFile.Reader(FileSystem.get(conf), path, conf);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * One array per asked column, in the asked order, holding that column's values for the next
	 * batch of rows; null after the last batch.
	 */
	public List<String[]> read() {
		try {
			if (!reader.nextColumnsBatch()) {
				return null;
			}
			List<String[]> result = new ArrayList<String[]>(columns.size());
			for (Integer column : columns) {
				BytesRefArrayWritable values = reader.getColumn(column, null);
				String[] strings = new String[values.size()];
				for (int i = 0; i < strings.length; i++) {
					strings[i] = toString(values.get(i));
				}
				result.add(strings);
			}
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String toString(BytesRefWritable value) throws IOException {
		return new String(value.getData(), value.getStart(), value.getLength(), ServerConstant.CHARSET_UTF_8);
	}

	public void close() {
		reader.close();
	}
}
