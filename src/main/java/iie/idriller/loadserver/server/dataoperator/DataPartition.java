/*
 * Splits the records of one table into groups by the partition string computed from each record's
 * values and the table's partition definitions. It then hands each group to the DataDispatch it
 * creates, which owns the processor threads. Records whose partition cannot be computed are logged
 * and skipped.
 */
package iie.idriller.loadserver.server.dataoperator;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.PartitionComputeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataPartition {
    private final static Logger LOG = LoggerFactory
	    .getLogger(DataPartition.class);

    private DataDispat dDispatch = null;

    private TableCaches tabs;

    /**
     * Table, then partition, then a count; only printStatistics reads it.
     */
    private Map<String, Map<String, Integer>> parNumMap = new HashMap<String, Map<String, Integer>>();

    private boolean stoped = false;

    public DataPartition(ServerConfiguration serverConfiguration)
	    throws InterruptedException, IOException {
	this.tabs = TableCaches.getInstance();

	this.dDispatch = new DataDispatch(serverConfiguration, this);
    }

    public void flush(String dbName, String tableName) {
	dDispatch.flush(dbName, tableName);
    }

    /**
     * Returns 0 on success, -1 when dispatching throws and -2 after stop(); the caller's list is
     * emptied.
     */
    public int putData(String db, String tableName, List<String[]> records)
	    throws Exception {
	if (stoped)
	    return -2;
	int error = 0;

	String partitions = null;
	TableInfo tableInfo = tabs.getTableInfo(db, tableName);
	ArrayList<Partition> partitionInfos = tableInfo.getPartitions();
	int total = records.size();
	int errorline = 0;
	int dateout = 0;
	Map<String, ArrayList<String[]>> parDatas = new HashMap<String, ArrayList<String[]>>();
	// For example, with three records, two mapping to "p1" and one failing, the call dispatches
	// {p1: two records}, counts errorline as 1 and returns 0.
	for (String[] record : records) {
	    try {
		partitions = PartitionComputeUtil.getPartitionsByValues(record,
			partitionInfos);
	    } catch (Exception e) {
		LOG.error(
			"Compute partition failed! record:"
				+ Arrays.asList(record), e);
		errorline++;
		continue;
	    }
	    if (!parDatas.containsKey(partitions)) {
		parDatas.put(partitions, new ArrayList<String[]>());
	    }
	    parDatas.get(partitions).add(record);
	}
	records.clear();
	records = null;
	try {
	    // When one partition's dispatch throws, the groups before it have already been handed on
	    // and the rest are dropped; the call then returns -1.
	    for (String par : parDatas.keySet()) {
		dDispatch.putdata(db, tableName, par, parDatas.get(par));
	    }
	    parDatas.clear();
	    parDatas = null;
	} catch (Exception e) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw, true);
	    e.printStackTrace(pw);
	    pw.flush();
	    sw.flush();
	    LOG.error(sw.toString());
	    return -1;
	}
	if (errorline > 0)
	    LOG.info("RECIEVE RECORDS TOTAL:" + total
		    + " COMPUTE PARTITION ERROR:" + errorline + ",Date OUT of CONFIG:" + dateout);
	return error;
    }

    public void printStatistics() {

	LOG.info("DataPartition statistics");
	for (String table : parNumMap.keySet()) {
	    long sum = 0;
	    for (String par : parNumMap.get(table).keySet()) {
		int n = parNumMap.get(table).get(par);
		LOG.info("TABLE[" + table + "] PARTITIONS[" + par + "]=" + n);
		sum += n;
	    }
	    LOG.info("Table " + table + " total:" + sum);
	}

    }

    /**
     * Sets the flag first, so putData calls from then on return -2 while the dispatcher stops its
     * processors.
     */
    public void stop() {
	stoped = true;
	dDispatch.stop();
    }

}
