/*
 * Runs index builds in the background and publishes finished indexes to ZooKeeper. The first
 * getInstance call creates the singleton, which immediately starts one worker thread. Callers
 * enqueue IndexBuildTask objects with addTask. The worker polls the queue and sleeps 2 s when it
 * is empty. For each non-deferred Lucene or bloom-filter index of a task, it derives a per-index
 * output path, builds the index through IndexCreate, and on success registers the source file name
 * and index size under the table's UUIDs and partition levels. stop() ends the polling loop.
 */
package iie.idriller.loadserver.server.indexmanager;

import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(IndexBuilder.class);

    /**
     * Shared between addTask callers and the single worker thread; tasks are taken in arrival
     * order.
     */
    private ConcurrentLinkedQueue<IndexBuildTask> queue = new ConcurrentLinkedQueue<IndexBuildTask>();

    private static IndexBuilder indexBuilder = null;

    /**
     * Volatile so the worker thread sees a stop() call made from another thread.
     */
    private volatile boolean stop = false;

    private IndexBuilder() {
        // 启动索引构建线程
        BuildIndexThread biThread = new BuildIndexThread();
        biThread.start();
    }

    public static synchronized IndexBuilder getInstance() {

        if (indexBuilder == null) {
            indexBuilder = new IndexBuilder();
        }
        return indexBuilder;
    }

    public void addTask(IndexBuildTask indexBuildTask) {
        synchronized (queue) {
            queue.offer(indexBuildTask);
        }
    }

    public void stop() {
        stop = true;
    }

    class BuildIndexThread extends Thread {
        ZKHandle zkHandle = null;
        public BuildIndexThread() {
            LOG.info("BuildIndexThread start.....");
            // One ZooKeeper handle is taken when the thread is built and reused for every publish.
            zkHandle = ZKHandlerFactory.getZKHandler(false);
        }
        @Override
        public void run() {
            // The outer loop restarts polling after any exception, so one bad task is logged and
            // dropped (it was already removed from the queue) without ending the thread.
            while (true) {
                try {
                    // Once stop is set, the current task finishes, the loop exits and the thread
                    // ends; tasks still queued are not built.
                    while (stop == false) {
                        IndexBuildTask task = queue.poll();
                        if (task != null) {
                            // The first index's database and table name the table for every index
                            // in the task; an empty index list throws and is logged by the catch
                            // below.
                            Index idx = task.getIndexs().get(0);
                            TableInfo tableInfo = TableCaches.getInstance().getTableInfo(idx.getDbName(), idx.getTableName());
                            List<String> zkPartitions = Lists.newArrayList();
                            if(task.getPartition()!=null && !task.getPartition().isEmpty()) {
                                // For example, "a=1/b=2" becomes ["a=1", "b=2"]; with no partition
                                // the list stays empty.
                                zkPartitions = Arrays.asList(task.getPartition().split("/"));
                            }
                            for (Index indexInfo : task.getIndexs()) {
                                // Indexes marked for deferred rebuild are skipped here and get no
                                // output or ZooKeeper entry.
                                if(indexInfo.isDeferredReBuild()){
                                    continue;
                                }
                                switch (indexInfo.getIndexType()) {
                                    case LUCENE:
                                        // Inserts the index name as a directory after every
                                        // occurrence of the table UUID, e.g. ".../T/f" becomes
                                        // ".../T/idx/f", so each index of a table gets its own
                                        // directory.
                                        String luPath = task.getLuPath().replace(tableInfo.getTableUUID(), tableInfo.getTableUUID() + File.separator + indexInfo.getIndexName());
                                        boolean ret1 = IndexCreate.createLuceneIndex(task.getsPath(), luPath, indexInfo);
                                        if(ret1) {
                                            // The published file name is the last "/" segment of
                                            // the source path.
                                            String[] tmp = task.getsPath().split("/");
                                            String fileName = tmp[tmp.length - 1];
                                            // The output size is narrowed to int for the ZooKeeper
                                            // record.
                                            int fileByte = (int) FileUtil.getLuceneFileSize(luPath);
                                            zkHandle.createIndex(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileName, indexInfo.getIndexName(), fileByte);
                                            LOG.info("publish index[" + indexInfo.getIndexName() + "] for rcFile[" + fileName + "] to zk.");
                                        }
                                        break;
                                    case BLOOMFILTER:
                                        String bfPath = task.getBfPath().replace(tableInfo.getTableUUID(), tableInfo.getTableUUID() + File.separator + indexInfo.getIndexName());
                                        boolean ret2 = IndexCreate.createBloomFilterIndex(task.getsPath(), bfPath, indexInfo, task.getRecordNums());
                                        if(ret2) {
                                            String[] tmp = task.getsPath().split("/");
                                            String fileName = tmp[tmp.length - 1];
                                            int fileByte = (int) FileUtil.getBFFileSize(bfPath);
                                            zkHandle.createIndex(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileName, indexInfo.getIndexName(), fileByte);
                                            LOG.info("publish index[" + indexInfo.getIndexName() + "] for rcFile[" + fileName + "] to zk.");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // An empty queue is polled again every 2000 ms; an interrupt here
                            // reaches the outer catch and polling resumes.
                            Thread.sleep(2000);
                        }
                    }
                    LOG.info("LoadServer is stopping,so stop the BuildIndexThread.");
                    break;
                } catch (Exception e) {
                    LOG.error("BuildIndexThread error:", e);
                }
            }
        }
    }
}
