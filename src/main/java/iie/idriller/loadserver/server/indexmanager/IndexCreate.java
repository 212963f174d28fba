/*
 * Builds one index file for an RC source file, either a Lucene index or a bloom filter. Each
 * builder collects the column positions of the index's fields, sorts them, and returns true on
 * success or false after logging a failure. The Lucene builder reads only those columns in batches
 * and turns each batch from column-major into rows for LuceneWriter. The bloom-filter builder
 * hands the columns and paths to MultiFilter and stores it. Readers and writers are closed in
 * finally blocks.
 */
package iie.idriller.loadserver.server.indexmanager;

import iie.idriller.loadserver.server.fileutil.LuceneWriter;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByCols;
import iie.idriller.loadserver.server.indexmanager.bloomfilter.MultiFilter;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.Index;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexCreate {
    protected static final Logger LOG = LoggerFactory.getLogger(IndexCreate.class);

    public static boolean createLuceneIndex(String sourceFilePath, String dscFilePath, Index indexInfo) {
        LOG.info( "start create lucene index sourceFilePath: " + sourceFilePath + " dscFilePath: " + dscFilePath);
        // An existing destination makes the build fail without touching it, so a rebuild must
        // first remove the old index directory.
        File file = new File(dscFilePath);
        if (file != null && file.exists()) {
            LOG.error("the dscFilePath is exists");
            return false;
        }
        List<Integer> columnIndexs = new ArrayList<Integer>();
        for (Field field : indexInfo.getFields()) {
            columnIndexs.add(field.getFieldIndex());
        }
        // The reader gets the column positions in ascending order, whatever order the fields have
        // in the index definition.
        Collections.sort(columnIndexs);
        RCFileReaderByCols rcReader = new RCFileReaderByCols(null, new Path(sourceFilePath), new Configuration(), columnIndexs);

        LuceneWriter luceneWriter = null;
        try {
            luceneWriter = new LuceneWriter(indexInfo, dscFilePath);
            LOG.info("begin to build Lucene index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\".");
            List<String[]> records = null;
            // Each read returns a batch as one array per requested column and returns null when
            // the file is exhausted.
            while ((records = rcReader.read()) != null) {
                // 按列读出的数据转换为按行的记录
                String[] record = null;
                // Transposes the batch: with 2 columns of 3 values, three records of length 2 are
                // appended. Every column is assumed to be as long as the first.
                for (int i = 0; i < records.get(0).length; i++) {
                    record = new String[records.size()];
                    for (int j = 0; j < records.size(); j++) {
                        record[j] = records.get(j)[i];
                    }
                    luceneWriter.append(record);
                }
            }
        } catch (Exception e) {
            LOG.error("build Lucene index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\" failed.", e);
            return false;
        } finally {
            if (rcReader != null) {
                rcReader.close();
            }
            if (luceneWriter != null) {
                luceneWriter.close();
            }
        }
        LOG.info("build Lucene index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\" successfully.");
        return true;
    }

    public static boolean createBloomFilterIndex(String sourceFilePath, String dscFilePath, Index indexInfo, int recordNum) {
        LOG.info("start create bloomfilter index sourceFilePath: " + sourceFilePath + "   dscFilePath: " + dscFilePath);
        List<Integer> columnIndexs = new ArrayList<Integer>();
        for (Field field : indexInfo.getFields()) {
            columnIndexs.add(field.getFieldIndex());
        }
        Collections.sort(columnIndexs);

        MultiFilter multiFilter = null;
        try {
            LOG.info("begin to build BloomFilter index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\".");
            // Unlike the Lucene builder, this one makes no existence check on dscFilePath.
            // MultiFilter receives the sorted columns, both paths, the task's record count and a
            // fixed 0.01, and store() is what writes the result.
            multiFilter = new MultiFilter(columnIndexs, sourceFilePath, dscFilePath, recordNum, 0.01);
            multiFilter.store();
        } catch (Exception e) {
            LOG.error("build BloomFilter index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\" failed.", e);
            return false;
        } finally {
            if (multiFilter != null) {
                multiFilter.close();
            }
        }
        LOG.info("build BloomFilter index \"" + indexInfo.getIndexName() + "\" for rcFile \"" + sourceFilePath + "\" successfully.");
        return true;
    }
}
