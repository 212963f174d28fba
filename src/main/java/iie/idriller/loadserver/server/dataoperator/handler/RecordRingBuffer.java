/*
 * Pairs a 64-slot Disruptor ring with a single BatchEventProcessor that feeds each event to a
 * RingBufferHandler on a one-thread executor. Producers claim a sequence with next(), fill the
 * preallocated RecordEvent and publish it. The handler then sees events in sequence order. The
 * processor's sequence gates the ring, so claims wait once the producer is a full ring ahead. The
 * order of use is construction, which initialises the handler, then startConsumer, publishing, and
 * stopConsumer.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import com.lmax.disruptor.BatchEventProcessor;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SingleThreadedClaimStrategy;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordRingBuffer
{
    private final int BUFFER_SIZE = 64;
    private RingBuffer<RecordEvent> ringBuffer = null;
    private SequenceBarrier sequenceBarrier = null;
    private RingBufferHandler handler = null;
    private ExecutorService EXECUTOR = null;
    private BatchEventProcessor<RecordEvent> batchEventProcessor = null;
    private Logger LOG = LoggerFactory.getLogger(RecordRingBuffer.class);

    /**
     * BUFFER_SIZE must be a power of two. The single-threaded claim strategy expects claims from
     * one thread at a time.
     */
    public RecordRingBuffer(String partitionValues, TableInfo tableInfo, ServerConfiguration confInfo) throws Exception
    {
        // BlockingWaitStrategy makes the consumer block while no event is published.
        this.ringBuffer = new RingBuffer<RecordEvent>(new RecordEventFactory(), new SingleThreadedClaimStrategy(BUFFER_SIZE), new BlockingWaitStrategy());
        this.sequenceBarrier = this.ringBuffer.newBarrier();
        this.handler = new RingBufferHandler();
        this.EXECUTOR = Executors.newSingleThreadExecutor();
        this.batchEventProcessor = new BatchEventProcessor<RecordEvent>(this.ringBuffer, 
          this.sequenceBarrier, this.handler);
        // Without this gating a claim could overwrite a slot the processor has not read yet.
        this.ringBuffer.setGatingSequences(this.batchEventProcessor.getSequence());
        // The handler is initialised before startConsumer can hand it any event.
        this.handler.initHandler(tableInfo, partitionValues, confInfo);
    }

    public void startConsumer() {
        // The processor's run occupies the single executor thread until halt() is called.
        this.EXECUTOR.submit(this.batchEventProcessor);
    }

    public void stopConsumer()
    {
        // Remaining capacity equals 64 only once the consumer has released every published event.
        // The loop polls once a second and only logs interrupts.
        while (this.ringBuffer.remainingCapacity() != BUFFER_SIZE) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                pw.flush();
                sw.flush();
                this.LOG.error(sw.toString());
            }
        }
        // Halting after the drain means no published event is lost; the executor thread is then
        // awaited until it ends.
        this.batchEventProcessor.halt();
        this.EXECUTOR.shutdown();
        while (!this.EXECUTOR.isTerminated()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                pw.flush();
                sw.flush();
                this.LOG.error(sw.toString());
            }
        }
    }

    public String getCurrentShardname()
    {
        return this.handler.getCurrentShardname();
    }

    public boolean hasAvailableCapacity(int num) {
        return this.ringBuffer.hasAvailableCapacity(num);
    }

    public long getRemainCapacity() {
        return this.ringBuffer.remainingCapacity();
    }

    public long remainingCapacity() {
        return this.ringBuffer.remainingCapacity();
    }

    public long getBufferSize() {
        return this.ringBuffer.getBufferSize();
    }

    /**
     * next() waits while all 64 slots are unconsumed. A null records argument leaves the slot's
     * old rows in place, so consumers must rely on the flag.
     */
    public void addRecordInfo(int flag, int rNum, ArrayList<String[]> records) {
        long pos = this.ringBuffer.next();

        this.ringBuffer.get(pos).setOptFlag(flag);
        this.ringBuffer.get(pos).setRecordNumber(rNum);
        this.ringBuffer.get(pos).setRecordValues(records);
        // Publishing comes last, so the consumer sees the slot only after all three fields are
        // set.
        this.ringBuffer.publish(pos);
    }

    public void addFlushInfo()
    {
        long pos = this.ringBuffer.next();

        // Only the flag is rewritten, so the slot's count and rows remain from whatever event used
        // it before.
        this.ringBuffer.get(pos).setOptFlag(RecordProcessEnum.RECORD_COMMIT.ordinal());
        this.ringBuffer.publish(pos);
    }
}
