/*
 * Keeps a Bloom filter as a plain byte array in which bit position p lives in byte p>>3 under mask
 * 1<<(7 - p%8), so position 0 is the high bit of byte 0. Each hash function is a SimpleHash with
 * its own seed. add sets, and contains tests, the bit that each function picks for a string. The
 * size and seeds travel in a Thrift FilterDesc: store wraps the bits into it and writes the
 * serialized form to a Hadoop FileSystem path, and load reads such a file back and rebuilds the
 * array and hash functions.
 */
package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;

public class NewSimpleBloomFilter {
	private static final int DEFAULT_SIZE = 1024*1024;
    private static final int DEFAULT_NUM = 7;
    /**
     * Seeds are taken from the front of this list, so at most 14 hash functions can be built; a
     * larger count throws ArrayIndexOutOfBoundsException in init.
     */
    private static final int[] seeds = new int[] { 5, 7, 11, 13, 19, 29, 31, 37, 41, 43, 47, 53, 59, 61};
    private byte[] bits;
    private SimpleHash[] func;
    private int bitSize;
    private int hashFuncNum;
    private int byteLen;
    private int termSize;
    private double error;
    public FilterDesc fDesc;

    private void init(int size, int num) {
        this.bitSize = size;
        this.hashFuncNum = num;
        // This is one byte more than bitSize/8 when bitSize is a multiple of 8; for example,
        // 1048576 bits give 131073 bytes. It covers every position from 0 to bitSize - 1.
        this.byteLen = (bitSize>>3)+1;        
        this.bits = new byte[byteLen];
        this.fDesc = new FilterDesc();
        fDesc.bitSize = bitSize;
        fDesc.seeds = new ArrayList<Integer>();
        // store replaces this buffer with a wrap of the bits before serializing.
        fDesc.bitBuffer = ByteBuffer.allocate(bitSize);
        this.func = new SimpleHash[hashFuncNum];
        for (int i = 0; i < hashFuncNum; i++) {
            this.func[i] = new SimpleHash(bitSize, seeds[i]);
            fDesc.seeds.add(seeds[i]);
        }
    }
    
    private NewSimpleBloomFilter(FilterDesc desc) {
        this.fDesc = desc;
        this.bitSize = desc.bitSize;              
        this.byteLen = (bitSize>>3)+1;        
        this.bits = new byte[byteLen];
        this.hashFuncNum = desc.seeds.size();
        int startPos = desc.bitBuffer.position();
        // slice().array() returns the whole backing array, not one starting at the buffer's
        // position. The copy therefore starts at startPos to reach the bit bytes inside the
        // deserialized data.
        ByteBuffer slice = desc.bitBuffer.slice();
        byte[] bytes = slice.array();        
        System.arraycopy(bytes, startPos, bits, 0, byteLen);
        this.func = new SimpleHash[hashFuncNum];
        for (int i = 0; i < hashFuncNum; i++) {
            // Rebuilding the hashes from the stored seeds and bitSize makes positions match those
            // used when the filter was filled.
            this.func[i] = new SimpleHash(bitSize, desc.seeds.get(i));            
        }
    }
    
    public NewSimpleBloomFilter(int bitSize, int hashFuncNum) {
        init(bitSize, hashFuncNum);
    }

    public NewSimpleBloomFilter(int termSize, double error) {
        double dSize = 2.0736*termSize*Math.log(1.0/error);        
    }
    
    public NewSimpleBloomFilter() {
        init(DEFAULT_SIZE, DEFAULT_NUM);
    }
    
    public int getBitSize(){        
    	return this.bitSize;
    }
    
    public int getHashFuncs(){
    	return this.hashFuncNum;
    }
    
    public int getLength(){
    	return this.byteLen*8;
    }
    
    public int getTrueBits(){
    	
    	return this.byteLen;
    }
    
    public void close(){
    	// Any add or contains after close throws NullPointerException.
    	bits = null;
    	func = null;    	
    }

    public void add(String value) {    	
        for (SimpleHash f : func) {
        	int pos = f.hash(value);
        	// Example: pos 10 gives index 1 and offset 5, which is mask 0x20 in byte 1.
        	int index = pos>>3;
        	int offset = 7 - pos % 8;
            bits[index]=(byte)(bits[index] | (1<<offset));
        }
    }
    
    public void add(String[] values) {    	
        for (String value : values) {            
        	add(value);
        }
    }
    
	public void addLucene(String path){	
		
	}
	
	public String toString(){
		return this.bits.toString();
	}
    
    public static NewSimpleBloomFilter load(Path path){    
    	byte[] bytes = null;
    	FSDataInputStream in = null;
    	try {
    		Configuration conf = new Configuration();
    		FileSystem fs = FileSystem.get(conf);
    		in = fs.open(path);
    		if(in==null)
    			return null;
    		FileStatus fileStatus = fs.getFileStatus(path);
    		long fileSize = fileStatus.getLen();
    		// The whole file is read into one array, so its length must fit in an int.
    		bytes = new byte[(int)fileSize];
    		IOUtils.readFully(in, bytes, 0, (int)fileSize);    		
		} catch (IOException e) {			
			e.printStackTrace();
			// A read failure is reported as null rather than thrown.
			return null;
		} finally {
			IOUtils.closeStream(in);
		}
    	
    	// A file that does not deserialize gives null, like one that cannot be read.
    	FilterDesc desc = new FilterDesc();
    	try {
    		new TDeserializer().deserialize(desc, bytes);
		} catch (TException e) {			
			e.printStackTrace();
			return null;
		}
    	return new NewSimpleBloomFilter(desc);    
    }
    
    public void store(String path){        	
    	// The bits are wrapped, not copied, so the written bytes are the filter's current
    	// contents.
    	fDesc.bitBuffer = ByteBuffer.wrap(this.bits);
    	byte[] data = null;    	
    	try {
			data = new TSerializer().serialize(fDesc);
		} catch (TException e) {
			e.printStackTrace();
		}
    	
    	Configuration conf = new Configuration();    	    	
    	try {
			FileSystem fs = FileSystem.get(conf);
			// Uses replication factor 1, and this create overwrites an existing file at path.
			FSDataOutputStream out = fs.create(new Path(path),(short)1,null);
			try {
				out.write(data);			
				out.flush();
			} finally {
				IOUtils.closeStream(out);
			}
		} catch (IOException e) {			
			e.printStackTrace();
		}    	
    }
    
    public boolean contains(String value) {
        if (value == null) {
            // add cannot take null, because hashing it would throw, so null is reported absent.
            return false;
        }
        boolean ret = true;
        for (SimpleHash f : func) {
        	int pos = f.hash(value);
        	int index = pos>>3;
        	int offset = 7 - pos % 8;
        	boolean isSet = (bits[index] & (1<<offset))!=0;        
            ret = ret && isSet;
            // Stops at the first clear bit, which already shows the value was never added.
            if(!ret)
            	break;
        }
        return ret;
    }

    public static class SimpleHash {
        private int cap;
        private int seed;

        public SimpleHash(int cap, int seed) {
            this.cap = cap;
            this.seed = seed;
        }

        /**
         * Polynomial hash over the chars with wrapping int arithmetic, then reduced into 0..cap-1.
         * Example with seed 5 and cap 8 on "ab": 97, then 97*5 + 98 = 583, and 583 % 8 = 7. An
         * empty string hashes to 0.
         */
        public int hash(String value) {
            int result = 0;
            int len = value.length();
            for (int i = 0; i < len; i++) {
                result = seed * result + value.charAt(i);
            }
            // Negating the minimum int leaves it negative, so the abs after the modulo is what
            // keeps the result non-negative.
            result = result<0?-result:result;
            return Math.abs(result % cap);
        }
    }
  
}
