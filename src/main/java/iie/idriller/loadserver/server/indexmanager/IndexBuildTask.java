/*
 * Holds one index-build job: the source RC file path, the Lucene and bloom-filter output paths,
 * the indexes to build, the record count and the partition path, all handed to
 * IndexBuilder.addTask and read back by its worker thread.
 */
package iie.idriller.loadserver.server.indexmanager;

import iie.idriller.loadserver.server.prototype.Index;

import java.util.ArrayList;

public class IndexBuildTask {

    private String sPath; // 输出的RC文件地址

    private String luPath; // lucene文件存放地址
    private String bfPath; // 布隆过滤文件存放地址

    /**
     * Slash-separated partition path; IndexBuilder splits it into the partition levels it
     * publishes to ZooKeeper. Null or empty means no partition.
     */
    private String partition;

    /**
     * Passed unchanged to IndexCreate.createBloomFilterIndex.
     */
    private int recordNums;

    /**
     * Must hold at least one index: the worker takes the database and table of the first one for
     * the whole task.
     */
    private ArrayList<Index> indexs;

    public IndexBuildTask(String sPath, String luPath, String bfPath, ArrayList<Index> indexs, int recordNums, String partition) {
        this.sPath = sPath;
        this.luPath = luPath;
        this.bfPath = bfPath;
        this.indexs = indexs;
        this.recordNums = recordNums;
        this.partition = partition;
    }

    public String getsPath() {
        return sPath;
    }

    public void setsPath(String sPath) {
        this.sPath = sPath;
    }

    public String getLuPath() {
        return luPath;
    }

    public void setLuPath(String luPath) {
        this.luPath = luPath;
    }

    public String getBfPath() {
        return bfPath;
    }

    public void setBfPath(String bfPath) {
        this.bfPath = bfPath;
    }

    public ArrayList<Index> getIndexs() {
        return indexs;
    }

    public void setIndexInfos(ArrayList<Index> indexs) {
        this.indexs = indexs;
    }

    public int getRecordNums() {
        return recordNums;
    }

    public void setRecordNums(int recordNums) {
        this.recordNums = recordNums;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

}
