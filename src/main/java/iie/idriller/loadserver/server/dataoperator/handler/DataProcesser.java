/*
 * Funnels record batches for one database table partition into a RecordRingBuffer, whose single
 * background consumer processes them in publish order. Callers construct it, call start() to
 * launch the consumer, then publish with offerRecords, addRecords or flush, and finally call
 * stop(). stop() queues a close event and waits until the consumer has drained everything. The
 * publishing methods are synchronized on this object because the ring claims slots for one thread
 * at a time. Each successful record publish refreshes lastAddRecordTime, which compareTo uses to
 * rank processors.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcesser
    implements Comparable<DataProcesser>
{
    protected static final Logger LOG = LoggerFactory.getLogger(DataProcesser.class);
    private RecordRingBuffer rb = null;
    /**
     * Set at construction as well, so a new processor ranks as just used until its first batch
     * arrives.
     */
    private long lastAddRecordTime;
    private String tableNameString;
    private String dbNameString;
    private String pars = null;

    public DataProcesser(String dbName, String tableName, String pars, ServerConfiguration confInfo, TableInfo info) throws Exception
    {
        this.tableNameString = tableName;
        this.dbNameString = dbName;
        this.pars = pars;
        this.rb = new RecordRingBuffer(pars, info, confInfo);

        lastAddRecordTime = System.currentTimeMillis();
    }

    /**
     * Polls every 300 ms until a slot is free, then publishes a RECORD_COMMIT marker. An interrupt
     * abandons the wait and returns false. The monitor is held while sleeping, so other producers
     * on this processor block too.
     */
    public synchronized boolean flush()
    {
        while (true) {
            if (this.rb.hasAvailableCapacity(1)) {
                this.rb.addFlushInfo();
                return true;
            }
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
                LOG.info("OFFERDATA IN SLEEP ERROR:", ex);
                return false;
            }
        }
    }

    /**
     * With wait false, this gives up after four capacity checks and three 100 ms sleeps: checks
     * fail at loop 0, 1 and 2, each followed by a sleep, and at loop 3 it returns false. With wait
     * true it retries forever, and an interrupt is only logged before the next check.
     */
    public synchronized boolean offerRecords(ArrayList<String[]> records, boolean wait)
    {
        for (int loop = 0;;) {
            if (this.rb.hasAvailableCapacity(1)) {
                this.rb.addRecordInfo(RecordProcessEnum.RECORD_ADD.ordinal(), records.size(), records);
                lastAddRecordTime = System.currentTimeMillis();
                return true;
            }
            if ((!wait) && (loop >= 3)) {
                return false;
            }
            try {
                loop++;
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                LOG.info("OFFERDATA IN SLEEP ERROR:", ex);
            }
        }
    }

    /**
     * Makes a single non-blocking attempt; false means all slots are still unconsumed.
     */
    public synchronized boolean addRecords(ArrayList<String[]> records)
    {
        if (this.rb.hasAvailableCapacity(1)) {
            this.rb.addRecordInfo(RecordProcessEnum.RECORD_ADD.ordinal(), records.size(), records);
            lastAddRecordTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    public synchronized void start()
    {
        this.rb.startConsumer();
    }

    /**
     * The close event is claimed with next(), which can wait for a free slot; stopConsumer then
     * blocks until the consumer has taken that event and everything before it.
     */
    public synchronized void stop()
    {
        this.rb.addRecordInfo(RecordProcessEnum.RECORD_CLOSE.ordinal(), 0, null);
        this.rb.stopConsumer();
        LOG.info("TABLE[" + this.dbNameString + "." + this.tableNameString + "] PARTITION[" + this.pars + "] STOP DP :" + this.rb.getCurrentShardname() + "  OK");
    }

    public synchronized boolean hasAvailableCapacity(int num) {
        return this.rb.hasAvailableCapacity(num);
    }

    /**
     * Counts published events the consumer has not yet released, for example 64 slots minus 60
     * remaining gives 4 waiting.
     */
    public long getWaitingEvents() {
        return this.rb.getBufferSize() - this.rb.getRemainCapacity();
    }
    public long getLastAddRecordTime() {
        return this.lastAddRecordTime;
    }
    public String getTableNameString() { return this.tableNameString; }

    public String getDbTable()
    {
        return this.dbNameString + "." + this.tableNameString;
    }

    public void setTableNameString(String tableNameString) {
        this.tableNameString = tableNameString;
    }

    public String getPars() { return this.pars; } 
    public void setPars(String pars) {
        this.pars = pars;
    }

    public long getRemainCapacity()
    {
        return this.rb.getRemainCapacity();
    }

    public String getDbNameString() {
        return this.dbNameString;
    }
    public void setDbNameString(String dbNameString) {
        this.dbNameString = dbNameString;
    }

    /**
     * Publishes a RECORD_FLUSH event on every pass of an endless loop. It publishes directly on
     * the ring, outside this object's monitor.
     */
    private class RingBufferFlusher extends Thread
    {
        /**
         * Milliseconds between flush events, that is three minutes.
         */
        final int INTERVAL = 180000;

        private RingBufferFlusher()
        {
        }

        public void run() {
            while (true) {
                LOG.info("RecordQueueFlusher. Flush RecordQueue");
                rb.addRecordInfo(RecordProcessEnum.RECORD_FLUSH.ordinal(), 0, null);
                try {
                    Thread.sleep(INTERVAL);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    // Processors that received records most recently sort first.
    public int compareTo(DataProcesser o)
    {
        // A null argument ranks after this processor.
        if (o == null) {
            return -1;
        }
        if (o.getLastAddRecordTime() == this.lastAddRecordTime)
            return 0;
        if (o.getLastAddRecordTime() > this.lastAddRecordTime)
            return 1;
        return -1;
    }
}
