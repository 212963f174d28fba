/*
 * Builds a Lucene index on disk from delimited text records, one Lucene document per record. The
 * constructor sorts the index's table fields, creates one reusable Lucene field per table field,
 * and opens an IndexWriter on the given path. append and appendFullRecord then overwrite those
 * field values in place and add the shared document, so each column keeps the same position across
 * all calls. flush commits the added documents, and close releases the writer and directory.
 */
package iie.idriller.loadserver.server.fileutil;

import com.cybozu.labs.langdetect.LangDetectException;

import iie.idriller.loadserver.server.prototype.FieldTypeEnum;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.utils.AnalyzerUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneWriter {
    private Index indexInfo;
    private String filePath;

    private Field[] luceneFields = null;

    /**
     * Once buffered documents use about this many megabytes of RAM, the writer writes a new
     * segment.
     */
    private int RAMBufferSizeMB = 64;
    /**
     * A merge factor this large means segments are almost never merged while loading.
     */
    private int mergeFactor = 100000;
    /**
     * Segments holding more than five million documents are left out of merges.
     */
    private final int maxMergeDocs = 5000000;

    private IndexWriter _iw = null;
    private Directory _dir = null;
    /**
     * One Document is reused for every record: it is filled with the fields on the first append
     * and only its field values change afterwards.
     */
    private Document doc = new Document();
    /**
     * Set to false after the first record so the reused fields are added to doc only once; adding
     * them again would repeat every column.
     */
    boolean first = true;

    private Map<String, Analyzer> analyzerMap = new HashMap<String, Analyzer>();
    protected static final Logger LOG = LoggerFactory.getLogger(LuceneWriter.class);

    /**
     * Position i in luceneFields matches position i in the sorted field list, so both append
     * methods must see the same sort order as this constructor. Each Lucene field is named by its
     * table field's fieldIndex as a string, so fieldIndex 3 gives the name "3". String-like
     * columns become TextField (tokenized) when the column has an analyzer, and StringField (one
     * untokenized term) otherwise.
     */
    public LuceneWriter(Index indexInfo, String filePath) throws LangDetectException {
        this.indexInfo = indexInfo;
        this.filePath = filePath;
        luceneFields = new Field[indexInfo.getFields().size()];
        analyzerMap = AnalyzerUtil.getPerFieldAnalyzerMap(indexInfo);
        ArrayList<iie.idriller.loadserver.server.prototype.Field> tableFields = indexInfo.getFields();
        Collections.sort(tableFields);
        // Numeric fields start at 0 and string fields at "", and append replaces these values
        // before any document is written.
        for (int i = 0; i < luceneFields.length; i++) {
            switch (tableFields.get(i).getType()) {
                case TYPE_STRING:
                case TYPE_VARCHAR:
                case TYPE_CHAR:
                case TYPE_BOOLEAN:
                case TYPE_TIMESTAMP:
                    if (tableFields.get(i).getAnalyzer() != null) {
                        luceneFields[i] = new TextField(tableFields.get(i).getFieldIndex() + "", "", Field.Store.YES);
                    } else {
                        luceneFields[i] = new StringField(tableFields.get(i).getFieldIndex() + "", "", Field.Store.YES);
                    }
                    break;
                case TYPE_DOUBLE:
                case TYPE_REAL:
                    luceneFields[i] = new DoubleField(tableFields.get(i).getFieldIndex() + "", 0, Field.Store.YES);
                    break;
                case TYPE_BIGINT:
                    luceneFields[i] = new LongField(tableFields.get(i).getFieldIndex() + "", 0, Field.Store.YES);
                    break;
                case TYPE_INT:
                case TYPE_INTEGER:
                case TYPE_TINYINT:
                case TYPE_SMALLINT:
                    luceneFields[i] = new IntField(tableFields.get(i).getFieldIndex() + "", 0, Field.Store.YES);
                    break;
                case TYPE_FLOAT:
                    luceneFields[i] = new FloatField(tableFields.get(i).getFieldIndex() + "", 0, Field.Store.YES);
                    break;
                case TYPE_DECIMAL:
                    // decimal columns are indexed as their text, like the default
                    luceneFields[i] = new StringField(tableFields.get(i).getFieldIndex() + "", "", Field.Store.YES);
                    break;
                default:
                    luceneFields[i] = new StringField(tableFields.get(i).getFieldIndex() + "", "", Field.Store.YES);
                    break;
            }
        }
        // If opening the directory or writer fails, the error is only logged and _iw stays null;
        // later appends then skip addDocument and flush returns false.
        try {
            _dir = FSDirectory.open(Paths.get(filePath));
            LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
            mergePolicy.setMergeFactor(mergeFactor);
            mergePolicy.setMaxMergeDocs(maxMergeDocs);
            AnalyzerUtil.getPerFieldAnalyzerWrapper(null, indexInfo);
            // Fields with no entry in analyzerMap fall back to KeywordAnalyzer, which indexes the
            // whole value as a single token.
            IndexWriterConfig conf = new IndexWriterConfig(new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerMap));
            conf.setRAMBufferSizeMB(RAMBufferSizeMB);
            conf.setMergePolicy(mergePolicy);
            _iw = new IndexWriter(_dir, conf);
        } catch (IOException e) {
            LOG.error("create Directory or indexWriter error : " + e);
        } catch (Exception e) {
            LOG.error(e.toString());
            LOG.info("Create Writer Error,try new File...");
        }
    }

    /**
     * Reads record values by position in the sorted field order: records[i] feeds the i-th sorted
     * field. The array must have at least as many entries as there are fields, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void append(String[] records) throws Exception {
        ArrayList<iie.idriller.loadserver.server.prototype.Field> tabFields = indexInfo.getFields();
        if (tabFields != null) {
            Collections.sort(tabFields);
            for (int i = 0; i < tabFields.size(); i++) {
                FieldTypeEnum type = tabFields.get(i).getType();
                switch (type) {
                    case TYPE_STRING:
                    case TYPE_VARCHAR:
                    case TYPE_CHAR:
                    case TYPE_BOOLEAN:
                    case TYPE_TIMESTAMP:
                        // String-like values are stored exactly as given, including markers such
                        // as "NULL" or \N.
                        luceneFields[i].setStringValue(records[i]);
                        break;
                    case TYPE_INTEGER:
                    case TYPE_INT:
                    case TYPE_TINYINT:
                    case TYPE_SMALLINT:
                        // A value of "NULL", an empty string or \N is indexed as 0, so these rows
                        // cannot be told apart from a real 0 in queries. Any other value that does
                        // not parse throws NumberFormatException to the caller.
                        if ("NULL".equals(records[i]) || "".equals(records[i]) || records[i].equals("\\N"))
                            luceneFields[i].setIntValue(0);
                        else {
                            luceneFields[i].setIntValue(Integer.parseInt(records[i].trim()));
                        }
                        break;
                    case TYPE_FLOAT:
                        // The empty-value rule above applies to float, double and long columns as
                        // well; a value that does not parse throws NumberFormatException and that
                        // record is not added.
                        if ("NULL".equals(records[i]) || "".equals(records[i]) || records[i].equals("\\N"))
                            luceneFields[i].setFloatValue(0);
                        else
                            luceneFields[i].setFloatValue(Float.parseFloat(records[i]));
                        break;
                    case TYPE_DOUBLE:
                    case TYPE_REAL:
                        if ("NULL".equals(records[i]) || "".equals(records[i]) || records[i].equals("\\N"))
                            luceneFields[i].setDoubleValue(0);
                        else
                            luceneFields[i].setDoubleValue(Double.parseDouble(records[i]));
                        break;
                    case TYPE_BIGINT:
                        if ("NULL".equals(records[i]) || "".equals(records[i]) || records[i].equals("\\N"))
                            luceneFields[i].setLongValue(0);
                        else
                            luceneFields[i].setLongValue(Long.parseLong(records[i]));
                        break;
                    default:
                        luceneFields[i].setStringValue(records[i]);
                        break;
                }
                // The fields were changed in place above, so on later calls doc already holds them
                // with the new values.
                if (first) {
                    doc.add(luceneFields[i]);
                }
            }
            if (first) {
                first = false;
            }
            if (doc != null && _iw != null) {
                // IndexWriter reads the field values during this call, which is why the same
                // Document and Field objects can be refilled for the next record.
                _iw.addDocument(doc);
            }
        }
    }

    /**
     * Unlike append, looks up each value with the field's own fieldIndex. If the first sorted
     * field has fieldIndex 5, append reads records[0] for it, while this method reads records[5].
     * Records can therefore hold extra columns that no field indexes.
     */
    public void appendFullRecord(String[] records) throws IOException {
        ArrayList<iie.idriller.loadserver.server.prototype.Field> tabFields = indexInfo.getFields();
        if (tabFields != null) {
            Collections.sort(tabFields);
            for (int i = 0; i < tabFields.size(); i++) {
                FieldTypeEnum type = tabFields.get(i).getType();
                int index = tabFields.get(i).getFieldIndex();
                switch (type) {
                    case TYPE_STRING:
                    case TYPE_VARCHAR:
                    case TYPE_CHAR:
                    case TYPE_BOOLEAN:
                    case TYPE_TIMESTAMP:
                        luceneFields[i].setStringValue(records[index]);
                        break;
                    case TYPE_INTEGER:
                    case TYPE_INT:
                    case TYPE_TINYINT:
                    case TYPE_SMALLINT:
                        // Integer text is parsed without trimming here, so a value with
                        // surrounding spaces throws NumberFormatException.
                        if ("NULL".equals(records[index]) || "".equals(records[index]) || records[index].equals("\\N"))
                            luceneFields[i].setIntValue(0);
                        else {
                            luceneFields[i].setIntValue(Integer.parseInt(records[index]));
                        }
                        break;
                    case TYPE_FLOAT:
                        if ("NULL".equals(records[index]) || "".equals(records[index]) || records[index].equals("\\N"))
                            luceneFields[i].setFloatValue(0);
                        else
                            luceneFields[i].setFloatValue(Float.parseFloat(records[index]));
                        break;
                    case TYPE_DOUBLE:
                    case TYPE_REAL:
                        if ("NULL".equals(records[index]) || "".equals(records[index]) || records[index].equals("\\N"))
                            luceneFields[i].setDoubleValue(0);
                        else
                            luceneFields[i].setDoubleValue(Double.parseDouble(records[index]));
                        break;
                    case TYPE_BIGINT:
                        if ("NULL".equals(records[index]) || "".equals(records[index]) || records[index].equals("\\N"))
                            luceneFields[i].setLongValue(0);
                        else
                            luceneFields[i].setLongValue(Long.parseLong(records[index]));
                        break;
                    default:
                        luceneFields[i].setStringValue(records[index]);
                        break;
                }
                if (first) {
                    doc.add(luceneFields[i]);
                }
            }
            if (first) {
                first = false;
            }
            if (doc != null && _iw != null) {
                _iw.addDocument(doc);
            }
        }
    }

    /**
     * Commits every document added since the last commit. Returns false when there is no writer or
     * the commit throws IOException.
     */
    public boolean flush() {
        if (_iw == null) {
            return false;
        }
        try {
            _iw.commit();
        } catch (IOException e) {
            LOG.warn("Lucene File flush failed!", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes the writer first and then the directory. Nothing is closed when the writer was never
     * created.
     */
    public void close() {
        if (_iw != null) {
            try {
                IOUtils.close(_iw, _dir);
            } catch (IOException e) {
                LOG.warn("Close Lucene File failed!", e);
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Only the stored path changes; the writer keeps writing to the directory opened in the
     * constructor.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
