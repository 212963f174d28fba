/*
 * Pages through Lucene hits for a query and keeps per-query state: the total hit count, the last
 * ScoreDoc returned and the position just after the last page. A request at that saved position
 * continues with searchAfter from the saved ScoreDoc. Any other nonzero position re-runs a search
 * for the first position hits and continues after the last of them. Hits become String arrays
 * holding the requested fields, and getResult is synchronized because the state map is shared
 * between calls.
 */
package iie.idriller.loadserver.server.fileutil;

import iie.idriller.loadserver.server.prototype.LuceneSearchInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneReader {
	private IndexSearcher indexSearcher = null;
	final protected static Logger LOG = LoggerFactory.getLogger(IndexSearcher.class);
	/**
	 * Keyed by Query, so equal queries share paging state through Query's equals and hashCode. An
	 * entry is removed only when a call ends with no TopDocs.
	 */
	private Map<Query, LuceneSearchInfo> queryInfos = new HashMap<Query, LuceneSearchInfo>();
	
	public LuceneReader(IndexSearcher indexSearcher)
	{
		this.indexSearcher =indexSearcher;
	}

	public synchronized List<String[]> getResult(Query luceneQuery, int position, int size,String[] fields) {
		List<String[]> records_list = null;
		TopDocs topDocs = null;
		try{
			//获取上一次返回记录是第几批
			LuceneSearchInfo luceneSearchInfo = queryInfos.get(luceneQuery);
			if(luceneSearchInfo == null) //上一个批次为空时，初始化
			{
				// The total is counted only on the first request for a query and is not refreshed
				// afterwards.
				long matchedNum = getTotalHits(luceneQuery);
				luceneSearchInfo = new LuceneSearchInfo(matchedNum);
				queryInfos.put(luceneQuery, luceneSearchInfo);
			}
			// Position 0 always searches from the top and ignores any saved ScoreDoc.
			if(position == 0)
			{
				topDocs = indexSearcher.search(luceneQuery, size);
			}
			else
			{
				luceneSearchInfo =  queryInfos.get(luceneQuery);
				long matchedNum = luceneSearchInfo.getMatchedRecordsNum();
				//如果位置大于命中数，就返回null
				if(position > matchedNum)
				{
					return null;
				}
				//如果不是上次timeToken，重新查找，再search,获取到ScoreDoc
				if(position != luceneSearchInfo.getDocsToken())
				{
					// Example: with a page size of 10, a call at 0 returns 10 hits and saves 10 as
					// the token. A call at 10 takes the searchAfter branch below. A call at 20
					// fetches the top 20 and continues after the 20th hit.
					TopDocs topDocs_tmp = indexSearcher.search(luceneQuery, position);
					topDocs = indexSearcher.searchAfter(topDocs_tmp.scoreDocs[topDocs_tmp.scoreDocs.length - 1],luceneQuery, size);
				}
				else//如果是上次查询的timeToken，直接searchAfter
				{
					topDocs = indexSearcher.searchAfter(luceneSearchInfo.getLastReadScoreDoc(), luceneQuery, size);
				}
				
			}
			//保存ScoreDoc信息
			if(topDocs.scoreDocs.length > 0)
			{
				luceneSearchInfo.setLastReadScoreDoc(topDocs.scoreDocs[topDocs.scoreDocs.length - 1]);
			}
			// The token holds the position after this page, where the next page starts.
			luceneSearchInfo.setDocsToken(position + topDocs.scoreDocs.length);
		}catch(IOException e){
			LOG.error("search lucene file failed!",e);
		}
		// topDocs is null only when a search threw. Dropping the state makes the next call count
		// the hits again.
		if(topDocs == null)
		{
			queryInfos.remove(luceneQuery);
		}
		records_list = topDocsToList(topDocs,fields);
		return records_list;
	}
	
	/**
	 * 获取命中数量的大小
	 */
	private int getTotalHits(Query luceneQuery) throws IOException
	{
		// Counts all matches without ranking or keeping any documents.
		TotalHitCountCollector countCollector = new TotalHitCountCollector();
		indexSearcher.search(luceneQuery, countCollector);
		return countCollector.getTotalHits();
	}
	
	/**
	 * 解析ScoreDoc中的值，转化成list
	 */
	private List<String[]> topDocsToList(TopDocs topDocs,String[] returnfields)
	{
		// Returns null when topDocs is null or a stored document cannot be loaded; otherwise one
		// array per hit, in hit order.
		List<String[]> records = new ArrayList<String[]>();
		if(topDocs == null)
		{
			return null;
		}
		try {
			for (ScoreDoc scoreDoc : topDocs.scoreDocs)
			{
				Document doc = indexSearcher.doc(scoreDoc.doc);
				// Each record has one slot per requested field, in the order requested.
				String[] record = new String[returnfields.length];
				for(int i = 0;i<returnfields.length;++i)
				{
					IndexableField indexableField = doc.getField(returnfields[i]);
					if(indexableField != null)
					{
						// Document.getField returns the first field with that name, so only the
						// first value of a multi-valued field is kept.
						record[i] = doc.getField(returnfields[i]).stringValue();
					}
					else
					{
						// A missing field becomes an empty string, not null.
						record[i] = "";
					}
					
				}
				records.add(record);
			}
			return records;
		} catch (IOException e) {
			LOG.error("get Doc failed!",e);
			return null;
		}
	}
	
}
