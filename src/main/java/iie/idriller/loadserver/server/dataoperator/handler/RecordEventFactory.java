/*
 * Gives the Disruptor an empty RecordEvent to preallocate each ring slot.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import com.lmax.disruptor.EventFactory;

public class RecordEventFactory
    implements EventFactory<RecordEvent>
{
    public RecordEvent newInstance()
    {
        return new RecordEvent();
    }
}
