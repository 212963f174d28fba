/*
 * Appends rows as text lines to a per-day file in a given directory, one line per row, each tagged
 * with the database and table name.
 */
package iie.idriller.loadserver.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommonUtil {

	public static void writer(List<List<Object>> lines, String dbName, String tableName,String path) {
		StringBuffer sb = new StringBuffer();
		String fileName = getFileName();
		// Ensures the directory ends with a separator; a null path leaves the file relative to the
		// working directory.
		if (path != null && !path.endsWith(File.separator)) {
			path += File.separator;
		}
		File file = new File(path, fileName);
		FileWriter fw = null;
		try {
			// Append mode means every call on the same day adds to the one file named by the
			// current yyyy-MM-dd date plus ".txt".
			fw = new FileWriter(file, true);
			for (List<Object> line : lines) {
				sb.append(" dbName ["+ dbName +"] tableName ["+ tableName + "] data " + line.toString()).append("\n");
			}
			fw.write(sb.toString());
		} catch (IOException e) {
			// Write errors are printed, not thrown, so callers are not told of a failed write.
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static String getFileName(){
		return  new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".txt";
	}
}
