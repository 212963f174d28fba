/*
 * Builds, fills, saves and reloads one Bloom filter per selected column, keyed by the column
 * number as a decimal string. Each building constructor sizes every NewSimpleBloomFilter either
 * from the defaults or from an expected term count and a false-positive rate. Where a source file
 * is given, the constructor then reads its chosen columns batch by batch into the filters;
 * otherwise the filters start empty and are filled through add. store writes each filter to
 * storePath as <field>.bat, and loadAll rebuilds a MultiFilter by scanning directories for such
 * files. Neither add nor contains may be called after close, which drops the map.
 */
package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.fileutil.RCFileReaderByCols;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.DirectoryReader;

public class MultiFilter {
	private List<Integer> fields;
	private static final int DEFAULT_SIZE = 1024*1024;
	private static final int DEFAULT_NUM = 7;
	/**
	 * Approximates log2(e), about 1.4427, in the sizing formulas.
	 */
	private static final double LOG2E = 1.44;
	private static final String FIELD_SUFFIX = ".bat";
	private String rcFilePath;
	private String storePath;
	/**
	 * Maps a column number, as a string, to that column's filter. It is a ConcurrentHashMap when
	 * built and a HashMap when loaded.
	 */
	private Map<String,NewSimpleBloomFilter> filter;
	
	private void init(List<Integer> _fields,String _rcFilePath,String _storePath,int _bitSize,int _num){
		fields = _fields;
		rcFilePath = _rcFilePath;
		storePath = _storePath;
		filter = new ConcurrentHashMap<String,NewSimpleBloomFilter>();
		for(int i=0;i<fields.size();i++){
			String index = String.valueOf(fields.get(i));
			NewSimpleBloomFilter sf = new NewSimpleBloomFilter(_bitSize,_num);
			filter.put(index,sf);			
		}
		// The reader is given the same field list, so each batch it returns is taken to hold one
		// String[] per field, in list order. A null batch ends the loop.
		RCFileReaderByCols reader = new RCFileReaderByCols(		
				null,new Path(rcFilePath),
				new Configuration(),fields);
		while(true){
			List<String[]> results = reader.read();
			if(results==null)
				break;
			for(int i=0;i<results.size();i++){
				String[] result=results.get(i);
				// results.get(i) is paired with fields.get(i) by position, so a batch with more
				// entries than fields throws IndexOutOfBoundsException.
				filter.get(String.valueOf(fields.get(i))).add(result);
			}						
		}
		reader.close();
	}
	
	private void init(List<Integer> _fields,String _storePath,int _bitSize,int _num){
		fields = _fields;
		storePath = _storePath;
		filter = new ConcurrentHashMap<String,NewSimpleBloomFilter>();
		for(int i=0;i<fields.size();i++){
			String index = String.valueOf(fields.get(i));
			NewSimpleBloomFilter sf = new NewSimpleBloomFilter(_bitSize,_num);
			filter.put(index,sf);			
		}		
	}
	
	private void init(List<Integer> _fields,String _rcFilePath,String _storePath,
			int _termSize,double _error){
		int termSize = _termSize;
		double c = Math.log(1.0/_error);
		
		// hash count ~ ln(1/p)*log2(e); bit count ~ ln(1/p)*log2(e)^2*n, with 20% slack
		int num = (int)(c*LOG2E)+1;		
		// For error 0.01 and termSize 1000: c = ln 100 ≈ 4.605, so num = (int)6.63 + 1 = 7 and
		// bitSize = (int)(2.0736 * 4.605 * 1000 * 1.2) ≈ 11459. NewSimpleBloomFilter has only 14
		// seeds, so an error below about 1.2e-4 makes num exceed 14 and filter construction
		// throws.
		int bitSize = (int)(LOG2E*LOG2E*c*termSize*1.2);		
		init(_fields,_rcFilePath,_storePath,bitSize,num);		
	}
	
	private int getFieldSize(DirectoryReader reader,String field){
		int count = 0;
		
		return count;
	}
	
	public MultiFilter(List<Integer> _fields,String _rcFilePath,String _storePath){
		init(_fields,_rcFilePath,_storePath,DEFAULT_SIZE,DEFAULT_NUM);
	}
	
	public MultiFilter(List<Integer> _fields,String _rcFilePath,String _storePath,
			int _termSize,double _error	){
		double c = Math.log(1.0/_error);
		// An error of 0 gives ln(1/0) = infinity. The constructor then returns before init,
		// leaving fields and filter null.
		if(Double.isInfinite(c)){
			return;
		}
		
		init(_fields,_rcFilePath,_storePath,_termSize,_error);
	}	
	
	public MultiFilter(List<Integer> _fields,String _storePath,
			int _termSize,double _error	){
		double c = Math.log(1.0/_error);
		if(Double.isInfinite(c))
			return;
		
		int termSize = _termSize;
		// k equals c, and the sizing matches the file-reading init, but these filters start empty
		// and are filled only through add.
		double k = Math.log(1.0/_error);
		
		int num = (int)(k*LOG2E)+1;		
		int bitSize = (int)(LOG2E*LOG2E*k*termSize*1.2);		
		
		init(_fields,_storePath,bitSize,num);
		
	}	
	
	private MultiFilter(List<Integer> _fields,List<Path> paths){
		fields = _fields;		
		// A HashMap accepts the null that NewSimpleBloomFilter.load returns on a failed read.
		// contains then answers true for that field, because get yields null.
		filter = new HashMap<String,NewSimpleBloomFilter>();
		for(int i=0;i<fields.size();i++){
			String field = String.valueOf(fields.get(i));
			// paths.get(i) must be the file for fields.get(i); the two lists are matched by
			// position.
			NewSimpleBloomFilter sf = NewSimpleBloomFilter.load(paths.get(i));			
			filter.put(field, sf);
		}		
	}
	
	public boolean contains(String field,String value){
		NewSimpleBloomFilter sf = filter.get(field);
		// A field with no filter cannot rule a value out, so the value is reported as possibly
		// present.
		if(sf==null)
			return true;
		return sf.contains(value);				
	}
	
	public void add(String[] record){
		for(int i=0;i<fields.size();i++){					
			// Each field number serves both as the map key and as the column position in record,
			// so record must be longer than the largest field number.
			add(String.valueOf(fields.get(i)),
					record[fields.get(i)]);
		}		
	}
	
	public void add(String field,String value){		
		filter.get(field).add(value);
	}
	
	public void close(){
		Iterator<String> it = filter.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			filter.get(key).close();
		}
		filter = null;
	}
	
	public String getStorePath(){
		return this.storePath;
	}
	
	public void setStorePath(String path){
		this.storePath = path;
	}
	
	public Map<String,NewSimpleBloomFilter> getFilter(){
		return filter;
	}
	
	public void store(){
		// The slash is appended to the field itself, so later getStorePath calls also see it.
		if(storePath.endsWith("/")==false)
			storePath = storePath+"/";
		for(int i=0;i<fields.size();i++){
			String field = String.valueOf(fields.get(i));
			// With storePath "/idx" and field 3, this writes "/idx/3.bat".
			String storeFile = storePath+field+FIELD_SUFFIX;
			NewSimpleBloomFilter sf = filter.get(field);
			sf.store(storeFile);						
		}		
	}
	
	public static MultiFilter load(List<Integer> _fields,List<Path> paths){
		return new MultiFilter(_fields,paths);
	}
	
	public static MultiFilter loadAll(List<String> _paths) throws IOException{
		FileSystem fs = FileSystem.get(new Configuration());
		List<Path> newPaths = Lists.newArrayList();
		List<Integer> fields = Lists.newArrayList();
		
		for(int i=0;i<_paths.size();i++){
			Path p = new Path(_paths.get(i));
			// A missing directory is skipped instead of failing the whole load.
			if(fs.exists(p)==false)
				continue;
			FileStatus[] fileStatus = fs.listStatus(p);
			for(int j=0;j<fileStatus.length;j++){
				String name = fileStatus[j].getPath().getName();
				if(name.endsWith(FIELD_SUFFIX)==false)
					continue;
				// The name minus its suffix must parse as an int; for example, "12.bat" gives
				// field 12, and any other .bat name throws NumberFormatException. A field found in
				// two directories appears twice in the lists, and the later file's filter wins in
				// the map.
				fields.add(Integer.parseInt(name.replaceAll(FIELD_SUFFIX, "")));
				newPaths.add(fileStatus[j].getPath());
			}			
		}
		
		return load(fields,newPaths);
	}
}
