/*
 * Lazily builds one shared ZKHandle from a new ZkConfiguration and returns it to every caller.
 * Passing true replaces the shared handle with a freshly built one.
 */
package iie.idriller.loadserver.server.metadata.zkmetadata;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.interaction.ZKHandle;

public class ZKHandlerFactory {

   
    private static ZKHandle handle = null;
    
    
    /**
     * @param bCreateNew create new zkHandle
     * @return the shared zkHandle
     */
    public synchronized static ZKHandle getZKHandler(boolean bCreateNew ) {
        
        // Because the method is synchronized, concurrent first calls create only one handle. A
        // handle that gets replaced is just dropped here.
        if (null == handle || bCreateNew) {
            handle = new ZKHandle(new ZkConfiguration());
        }
        
        return handle;
    }
}
