/*
 * Keeps a Bloom filter in a java.util.BitSet, setting and testing one bit per SimpleHash, each
 * seeded from the fixed seed list. Persistence goes through the Thrift FilterDesc. store converts
 * the BitSet to bytes with BitSetConvert, wraps them into the descriptor and writes the serialized
 * form to a local file. load reads such a file, deserializes it and rebuilds the BitSet and hash
 * functions from it. load and the descriptor constructor print their timings to standard output.
 */
package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;

public class SimpleBloomFilter {
    private static final int DEFAULT_SIZE = 1024*1024;
    private static final int DEFAULT_NUM = 7;
    /**
     * At most 14 hash functions can be built, since init indexes this list by function number.
     */
    private static final int[] seeds = new int[] { 5, 7, 11, 13, 19, 29, 31, 37, 41, 43, 47, 53, 59, 61};
    private BitSet bits;
    private SimpleHash[] func;
    private int bitSize;
    private int hashFuncNum;
    private int termSize;
    private double error;
    public FilterDesc fDesc;

    private void init(int size, int num) {
        this.bitSize = size;
        this.hashFuncNum = num;        
        // Hash positions never exceed bitSize - 1, so the set bits stay inside the initial range.
        this.bits = new BitSet(this.bitSize);
        this.fDesc = new FilterDesc();
        fDesc.bitSize = bitSize;
        fDesc.seeds = new ArrayList<Integer>();
        // store replaces this buffer with a wrap of the converted bits.
        fDesc.bitBuffer = ByteBuffer.allocate(bitSize);
        this.func = new SimpleHash[hashFuncNum];
        for (int i = 0; i < hashFuncNum; i++) {
            this.func[i] = new SimpleHash(bitSize, seeds[i]);
            fDesc.seeds.add(seeds[i]);
        }
    }
    
    private SimpleBloomFilter(FilterDesc desc) {
    	Date startTime = new Date(); 
        this.fDesc = desc;
        this.bitSize = desc.bitSize;              
        this.hashFuncNum = desc.seeds.size();
        int startPos = desc.bitBuffer.position();
        System.out.println("startPos:"+startPos);        
        ByteBuffer slice = desc.bitBuffer.slice();
        byte[] bytes = slice.array();
        // BitSetConvert works on the whole backing array that slice().array() returns. The
        // filter's bits therefore start startPos bytes in, which is startPos*8 bits.
        BitSet tmpBits = BitSetConvert.byteArray2BitSet(bytes);
        
        Date endTime = new Date();
        // get copies bitSize bits from that offset into a new BitSet indexed from 0, matching the
        // positions the hashes produce.
        this.bits = tmpBits.get(startPos*8, startPos*8+bitSize);      
        
        this.func = new SimpleHash[hashFuncNum];
        for (int i = 0; i < hashFuncNum; i++) {
            this.func[i] = new SimpleHash(bitSize, desc.seeds.get(i));            
        }
        long dTime = endTime.getTime()-startTime.getTime();
        System.out.println(" new SimpleBloomFilter time:"+dTime);
    }
    
    public SimpleBloomFilter(int bitSize, int hashFuncNum) {
        init(bitSize, hashFuncNum);
    }

    public SimpleBloomFilter(int termSize, double error) {
        double dSize = 2.0736*termSize*Math.log(1.0/error);        
    }
    
    public SimpleBloomFilter() {
        init(DEFAULT_SIZE, DEFAULT_NUM);
    }
    
    public int getBitSize(){        
    	// BitSet.size() is the allocated capacity, a multiple of 64, so it can differ from
    	// bitSize; for example, new BitSet(1000) reports 1024.
    	return this.bits.size();
    }
    
    public int getHashFuncs(){
    	return this.hashFuncNum;
    }
    
    public int getLength(){
    	// length() is the index of the highest set bit plus one, and 0 for an empty filter.
    	return this.bits.length();
    }
    
    public int getTrueBits(){
    	// Counts the set bits below length(), the same number BitSet.cardinality() gives.
    	int count = 0;
    	for(int i=0;i<this.bits.length();i++)    			
    		if(this.bits.get(i))
    			count++;
    	return count;
    }

    public void add(String value) {    	
        for (SimpleHash f : func) {
            bits.set(f.hash(value), true);
        }
    }    
    
	public void addLucene(String path){	
		
	}
	
	public String toString(){
		return this.bits.toString();
	}
    
    public static SimpleBloomFilter load(String path){
    	File f = new File(path);
    	// A missing, unreadable or corrupt file gives null instead of an empty filter.
    	if(f.exists()==false)
    	    return null;
    	long fileSize = f.length();
    	// The file length must fit in an int for this array.
    	byte[] bytes = new byte[(int)fileSize];
    	Date startTime1 = new Date();
    	// try-with-resources closes the stream even when the read fails.
    	try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
    		in.readFully(bytes);
    	} catch(IOException e){
    		e.printStackTrace();
    		return null;
    	}    	    	
    	Date endTime1 = new Date();
    	long dTime1 = endTime1.getTime()-startTime1.getTime();
    	
    	FilterDesc desc = new FilterDesc();
    	Date startTime = new Date();
    	try {
    		new TDeserializer().deserialize(desc, bytes);    		
		} catch (TException e) {			
			e.printStackTrace();
			return null;
		}
    	Date endTime = new Date();
    	long dTime = endTime.getTime()-startTime.getTime();
    	// Both timings are in milliseconds, taken from Date differences.
    	System.out.println("read time:"+dTime1+" serialize time:"+dTime);
    	return new SimpleBloomFilter(desc);
    }
    
    public void store(String path){    	
    	// The conversion runs on each store, so the written bytes reflect every add made so far.
    	byte[] bytes = BitSetConvert.bitSet2ByteArray(this.bits);
    	fDesc.bitBuffer = ByteBuffer.wrap(bytes);
    	byte[] data = null;
    	
    	try {
			data = new TSerializer().serialize(fDesc);
		} catch (TException e) {
			e.printStackTrace();
		}
    	
    	File storeFile = new File(path);    	    	
    	try{
    		if(storeFile.exists()==false)
    			storeFile.createNewFile();
    		DataOutputStream out = new DataOutputStream(
    			new BufferedOutputStream(new FileOutputStream(path)));

    		// FileOutputStream truncates any existing file, so the new data fully replaces it.
    		out.write(data);   		    		
    		out.close();
    	} catch(IOException e){
    		e.printStackTrace();
    	}
    }

    public boolean contains(String value) {
        if (value == null) {
            return false;
        }
        boolean ret = true;
        for (SimpleHash f : func) {
            // Unlike NewSimpleBloomFilter.contains, every hash is evaluated even after a miss; the
            // result is the same.
            ret = ret && bits.get(f.hash(value));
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
         * Example with seed 7 and cap 16 on "a": 97, and 97 % 16 = 1. The result depends only on
         * the chars, the seed and cap, so a filter rebuilt with the same values finds the same
         * positions.
         */
        public int hash(String value) {
            int result = 0;
            int len = value.length();
            for (int i = 0; i < len; i++) {
                result = seed * result + value.charAt(i);
            }
            // The result is folded to non-negative so it can index the BitSet, within 0 to
            // cap - 1; the abs after the modulo covers the minimum int, whose negation stays negative.
            result = result<0?0-result:result;
            return Math.abs(result % cap);
        }
    }
  
}
