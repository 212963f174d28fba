/*
 * Carries the state of one Lucene search over a table shard: the returned TopDocs, the number of
 * matched records, the last ScoreDoc read and an integer token. It is a plain mutable holder.
 * Values arrive through the three constructors or the setters, and nothing is computed here, so
 * the caller must keep the fields consistent with each other.
 */
package iie.idriller.loadserver.server.prototype;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class LuceneSearchInfo {
    private String tableName;
    /**
     * Starts as an empty string rather than null, while tableName and docs stay null until they
     * are set.
     */
    private String shardName = "";
    private long matchedRecordsNum = 0;
    /**
     * Stays null until a constructor or setLastReadScoreDoc supplies one.
     */
    private ScoreDoc lastReadScoreDoc = null;
    private TopDocs docs;
    private int docsToken = 0;

    public long getMatchedRecordsNum() {
        return matchedRecordsNum;
    }

    public void setMatchedRecordsNum(long matchedRecordsNum) {
        this.matchedRecordsNum = matchedRecordsNum;
    }

    /**
     * Sets the three paging values at once; tableName, shardName and docs keep their defaults.
     */
    public LuceneSearchInfo(ScoreDoc lastReadScoreDoc, int docsToken, long matchedRecordsNum) {

        this.lastReadScoreDoc = lastReadScoreDoc;
        this.docsToken = docsToken;
        this.matchedRecordsNum = matchedRecordsNum;
    }

    public LuceneSearchInfo() {
    }

    public LuceneSearchInfo(long matchedRecordsNum) {
        this.matchedRecordsNum = matchedRecordsNum;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getShardName() {
        return shardName;
    }

    public void setShardName(String shardName) {
        this.shardName = shardName;
    }

    public ScoreDoc getLastReadScoreDoc() {
        return lastReadScoreDoc;
    }

    public void setLastReadScoreDoc(ScoreDoc lastReadScoreDoc) {
        this.lastReadScoreDoc = lastReadScoreDoc;
    }

    public TopDocs getDocs() {
        return docs;
    }

    public void setDocs(TopDocs docs) {
        this.docs = docs;
    }

    public int getDocsToken() {
        return docsToken;
    }

    public void setDocsToken(int docsToken) {
        this.docsToken = docsToken;
    }

}
