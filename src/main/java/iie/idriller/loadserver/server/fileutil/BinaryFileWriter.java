/*
 * Appends length-prefixed records to an HDFS file and returns each record's starting offset as a
 * decimal string, the same form BinaryFileReader.read accepts. open appends to an existing file,
 * with the offset counter starting at its length, or creates the file with the given replication.
 * open, write and close are synchronized, so writers sharing an instance get distinct offsets.
 */
package iie.idriller.loadserver.server.fileutil;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryFileWriter {
	
	/**
	 * Offset at which the next record will start.
	 */
	private long pos = 0;

	/**
	 * Default of 4 MB; the constructor replaces it only for a positive size.
	 */
	public int BUFFER_SIZE = 4194304;

	private FSDataOutputStream out;
	
	private boolean isClosed = true;
	
	/**
	 * Size of the int length prefix before each value; BinaryFileReader adds the same amount.
	 */
	public static final int INDEX_LENGTH = 4;
	
	private FileSystem fs;
	
	private short replication = 1;
	
	protected static final Logger LOG = LoggerFactory.getLogger(BinaryFileWriter.class);
	
	/**
	 * @param bufferSize 缓冲区大小 单位M
	 * @param replication 副本数量
	 */
	public BinaryFileWriter(int bufferSize, short replication){
		// The size is given in MB, so 8 becomes 8388608 bytes.
		if(bufferSize > 0) BUFFER_SIZE =  (bufferSize * 1024 * 1024);
			
		this.replication = replication;
		
	}
	/**
	 * open BinaryFile[path] 
	 * if exists ,using append way to open it
	 * @param path
	 */
	public synchronized void open(final String path)
	{
		try
		{
			// A second open without close only logs an error and keeps the current stream.
			if(isClosed)
			{
				Configuration conf = new Configuration();
				this.fs = FileSystem.get(conf);
				if(fs.exists(new Path(path)))
				{
					FileStatus fileStatus  = fs.getFileStatus(new Path(path));
					// Starting at the existing length keeps the returned offsets absolute within
					// the file.
					pos = fileStatus.getLen();
					out = fs.append(new Path(path));
				}
				else
				{
					pos = 0;
					out = fs.create(new Path(path),replication);
				}
				isClosed = false;
			}
			else
			{
				LOG.error("BinaryFileWriter opend error, path:" + path);
			}
		}
		catch(IOException ioException)
		{
			// Failures are logged, not thrown, so a caller only finds out when write sees no
			// stream.
			LOG.error("open BinaryFile[" + path + "] failed!", ioException);
		}
	}
	
	/**
	 * 写binary文件
	 * @param value
	 * @return valuePosition
	 * @throws IOException
	 */
	public synchronized String write(byte[] value) throws IOException
	{
		StringBuffer position = new StringBuffer();
		if(null != out)
		{
			// ByteBuffer writes the length big-endian, then the value. For example, a 10-byte
			// value at pos 0 fills bytes 0 to 13, the call returns "0", and pos becomes 14.
			ByteBuffer bb = ByteBuffer.allocate(value.length + INDEX_LENGTH);
			bb.putInt(value.length);
			bb.put(value);
			out.write(bb.array());
			// Flushes after every record rather than once per batch.
			out.flush();
			
			position.append(pos);
			pos = pos + value.length + INDEX_LENGTH;
		}
		else
		{
			// Reached when open never produced a stream.
			throw new RuntimeException("Please open the writer first!");
		}
		return position.toString();
	}
	
	/**
	 * 关闭流
	 */
	public synchronized void close()
	{
		if(out != null)
			IOUtils.closeStream(out);
		isClosed = true;
	}
	
	/**
	 * 判断流是否关闭了
	 * @return boolean
	 */
	public boolean isClosed(){
		return isClosed;
	}

}
