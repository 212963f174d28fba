/*
 * Answers queries against the indexes of one data file. searchLuceneIndex opens a Lucene index
 * directory and runs the query while holding a per-file lock from the shared FileLock singleton.
 * It returns the total hit count plus one page of stored field values. searchBloomFilterIndex
 * decides whether a file may hold matches: parseQuery flattens the query into infix tokens,
 * convertToSuffix turns them into postfix, and searchInbloomfilter evaluates that with a stack
 * against the file's MultiFilter. A true result from that check means the file may match.
 */
package iie.idriller.loadserver.server.indexmanager;

import iie.idriller.loadserver.server.filelock.FileLock;
import iie.idriller.loadserver.server.indexmanager.bloomfilter.MultiFilter;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.FieldTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexReader {
	private static Logger log = LoggerFactory.getLogger(IndexReader.class);
	private static FileLock fileLock = FileLock.getInstance();

	public static Map<String, List<List<Object>>> searchLuceneIndex(String indexFileName, String luceneFilePath, int position, int size, Query query, List<String> fields) throws Exception{
		Map<String, List<List<Object>>> map = new HashMap<String, List<List<Object>>>();
		List<List<Object>> result = null;
		boolean islock = false;
		FSDirectory directory = null;
		DirectoryReader reader = null;
		try{
			directory = FSDirectory.open(Paths.get(luceneFilePath));
			reader = DirectoryReader.open(directory);
			IndexSearcher searcher = new IndexSearcher(reader);
			// The reader is opened before the lock is tried; if tryLockFile fails no search runs,
			// the map gets no "total" entry and "result" maps to null.
			islock = fileLock.tryLockFile(indexFileName);
			if( islock ){
				result = new ArrayList<List<Object>>();

				// At most BooleanQuery.getMaxClauseCount() top hits are fetched, so paging cannot
				// go past that many hits even when totalHits is larger.
				TopDocs tds = searcher.search(query,  BooleanQuery.getMaxClauseCount());

				List<List<Object>> totalResult = new ArrayList<List<Object>>();
				List<Object> total = new ArrayList<Object>();
				total.add(tds.totalHits);
				totalResult.add(total);
				map.put("total", totalResult);
				ScoreDoc[] sds = tds.scoreDocs;
				// docNum is min(hit count, position + size). For example, 25 hits with position 20
				// and size 10 give rows 20 to 24, and a position at or past the hit count gives an
				// empty list.
				int docNum = sds.length < (position + size) ? sds.length : (position+size);
				for(int i = position; i < docNum; i ++){
					List<Object> list = new ArrayList<Object>();
					Document document = searcher.doc(sds[i].doc);
					// Each row holds the stored values in the order of fields, with null where a
					// document has no stored value for that field.
					for (String field : fields) {
						list.add(document.get(field));
					}
					result.add(list);
				}
			}
		}finally{
			// only a lock taken here is removed; one held elsewhere stays
			if( islock ){
				fileLock.removeLock(indexFileName);
			}
			// Lucene's IOUtils.close closes both and ignores null entries, so an open that failed
			// part-way is still closed.
			IOUtils.close(reader, directory);
		}
		map.put("result", result);
		return map;
	}

	public static boolean searchBloomFilterIndex(String dbName, String tableName, String partitionsName, List<String> indexName, String fileName, String  luceneQuery) throws IOException {
		MultiFilter filter = ReadBuffer.getInstance().getBloomFilterReader(dbName,tableName,partitionsName,indexName,fileName);
		MdssTermQueryParser parser = MdssTermQueryParser.getDefaultInstance();
		TableInfo tableInfo = TableCaches.getInstance().getTableInfo(dbName, tableName);
		Query query = parser.parse(luceneQuery);
		// A query that parses to null cannot rule the file out, so the file counts as a possible
		// match.
		if( query != null ) {
			ArrayList<Object> mid = parseQuery(query,true);
			ArrayList<Object> suffix = convertToSuffix(mid);
			return searchInbloomfilter( tableInfo,filter, suffix );
		}
		return true;
	}
	/**
	 * Evaluates the postfix list with a stack of booleans. For example, a AND b becomes a b AND,
	 * and if a is in the filter but b is not, the result is false.
	 */
	private static boolean searchInbloomfilter(TableInfo tableInfo, MultiFilter filter, ArrayList<Object> suffix ) {
		try {
		Stack<Boolean> value = new Stack<Boolean>();
		for(int i = 0; i < suffix.size(); i++){
			if(suffix.get(i).equals("OR")){
				Boolean tmp1= value.pop();
				Boolean tmp2= value.pop();
				Boolean b = tmp1||tmp2;
				value.push(b);
			}else if(suffix.get(i).equals("AND")){
				Boolean tmp1= value.pop();
				Boolean tmp2= value.pop();
				Boolean b = tmp1&&tmp2;
				value.push(b);
			}
			else if(suffix.get(i).equals("NOT")){
				// NOT pops only its right operand, which parseQuery made a match-all, and pushes
				// nothing, so "a NOT x" evaluates to a alone.
				value.pop();
			}else if(suffix.get(i) instanceof TermQuery){
				TermQuery termQuery= (TermQuery)suffix.get(i);
				FieldTypeEnum fType = tableInfo.getFieldByCode(termQuery.getTerm().field()).getType();
				// Binary fields are the only ones not checked against the filter; such terms, like
				// any non-term query, push true and so never exclude the file.
				if (canSearchInBloomFilter(fType)) {
					boolean contain = filter.contains(termQuery.getTerm().field(), termQuery.getTerm().text());
					value.push(contain);
				}else{
					value.push(true);
				}
			}else{
				value.push(true);
			}
		}
		return value.pop();
		}catch( Exception e ){
			log.error("search bloomfilter error.",e);
			return true;
		}
	}
	/**
	 * Converts infix tokens to postfix, where all three operators have equal precedence and group
	 * left to right: a new operator first sends the operator on top of the stack to the output.
	 * For example, a OR b AND c becomes a b OR c AND, which is (a OR b) AND c.
	 */
	private static ArrayList<Object> convertToSuffix(ArrayList<Object> mid){
		ArrayList<Object> suffix=new ArrayList<Object>();
		Stack<Object> operat=new Stack<Object>();
		for(int pos=0;pos<mid.size();pos++){
			if(mid.get(pos).equals("(")){
				operat.push("(");
			}else if(mid.get(pos).equals(")")){
				Object opr;
				while(!(opr=operat.pop()).equals("(")){
					suffix.add(opr);
				}
			}else if(mid.get(pos).equals("AND") ||mid.get(pos).equals("OR") || mid.get(pos).equals("NOT") ){
				if(operat.isEmpty()){
					operat.push(mid.get(pos));
				}else{
					Object tmp=operat.pop();
					if(tmp.equals(")")||tmp.equals("(")){
						operat.push(tmp);
						operat.push(mid.get(pos));
					}else{
						suffix.add(tmp);
						operat.push(mid.get(pos));
					}

				}
			}else{
				suffix.add(mid.get(pos));
			}
		}
		while(!operat.isEmpty()){
			suffix.add(operat.pop());
		}
		return suffix;
	}
	/**
	 * The token placed before clause i comes from clause i's own occur, and the first clause adds
	 * no token. So SHOULD a, SHOULD b gives a OR b, and MUST a, MUST_NOT b gives a NOT followed by
	 * a match-all.
	 */
	private static ArrayList<Object> parseQuery(Query query,boolean first){
		ArrayList<Object> midExp=new ArrayList<Object>();

		if(query instanceof BooleanQuery){

			BooleanClause[] boolList=((BooleanQuery)query).getClauses();
			boolean hasMust = false;
			for (BooleanClause clause : boolList) {
				hasMust |= clause.getOccur() == BooleanClause.Occur.MUST;
			}
			// Nested boolean queries are wrapped in parentheses so they evaluate as one operand;
			// the top-level call adds none.
			if(!first) midExp.add("(");

			for(int i =0;i<boolList.length;i++){
				BooleanClause.Occur occur=boolList[i].getOccur();
				Query q=boolList[i].getQuery();
				if(i!=0){
					if(occur==BooleanClause.Occur.MUST){
						midExp.add("AND");
					}else if(occur==BooleanClause.Occur.SHOULD){
						midExp.add("OR");
					}else{
						midExp.add("NOT");
					}
				}
				// A MUST_NOT clause, or an optional one beside a MUST, cannot rule the file out,
				// so it stands as a match-all that evaluates to true.
				if(occur==BooleanClause.Occur.MUST_NOT || (hasMust && occur!=BooleanClause.Occur.MUST)){
					midExp.add(new MatchAllDocsQuery());
				}else if(q instanceof BooleanQuery){
					midExp.addAll(parseQuery(q,false));
				}else{
					midExp.add(q);
				}

			}

			if(!first) midExp.add(")");
		}else{

			midExp.add(query);
		}
		return midExp;
	}
	private static boolean canSearchInBloomFilter(FieldTypeEnum fieldType) {
		if (fieldType == FieldTypeEnum.TYPE_BINARY) {
			return false;
		}
		return true;
	}
}
