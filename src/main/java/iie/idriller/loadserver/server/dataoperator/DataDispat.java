/*
 * Base type for routing record batches by database, table and partition; its methods do nothing
 * unless a subclass overrides them.
 */
package iie.idriller.loadserver.server.dataoperator;

import java.util.ArrayList;

public abstract class DataDispat {

	public void putdata(String dbname, String tbname, String par,
			ArrayList<String[]> records) throws Exception {

	}

	public void stop() {

	}

	public void flush(String dbName, String tableName) {

	}
}
