/*
 * Reads length-prefixed records from an HDFS file in the layout BinaryFileWriter produces. Each
 * record is addressed by its byte offset, passed as a decimal string. open must come before read,
 * and the reader tracks its offset so it can skip forward or reopen to go back.
 */
package iie.idriller.loadserver.server.fileutil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryFileReader {
	final protected static Logger LOG = LoggerFactory.getLogger(BinaryFileReader.class);
	
	private boolean isClosed = true;
	/**
	 * Current byte offset of the stream from the start of the file.
	 */
	private long alreadyRead = 0;
	
	FSDataInputStream in;
	FileSystem fs;
	private String path = "";
	
	public BinaryFileReader(){}
	
	/**
	 * 
	 * 打开二进制文件
	 */
	public void open(String path) throws IOException
	{
		// When already open, the call does nothing, so a different path is ignored until close is
		// called.
		if(isClosed)
		{
			Configuration conf = new Configuration();
			fs = FileSystem.get(conf);
			in = fs.open(new Path(path));
			isClosed = false;
			this.path = path;
			alreadyRead = 0;
		}
		
	}
	
	/**
	 * 读binary文件
	 */
	public byte[] read(String index) throws IOException
	{
		
		long address = Long.parseLong(index);
		// Example: with alreadyRead 100, an address of 140 skips 40 bytes. An address of 60 gives
		// a negative difference, so the file is reopened, open resets alreadyRead to 0, and the
		// stream skips 60.
		long difference  = address - alreadyRead;
		if(difference >= 0)
		{
			in.skip(difference);
			alreadyRead += difference;
		}
		else
		{
			close();
			open(path);
			in.skip(address);
			alreadyRead += address;
		}
		// A record is a 4-byte length read by readInt, then that many bytes. The offset moves past
		// both.
		int len = in.readInt();
		byte[]valueByte = new byte[len];
		in.readFully(valueByte);
		alreadyRead += (len + BinaryFileWriter.INDEX_LENGTH);
		return valueByte;
	}
	
	/**
	 * 关闭流
	 */
	public void close()
	{
		if(in != null)
			IOUtils.closeStream(in);
		isClosed = true;
	}
}
