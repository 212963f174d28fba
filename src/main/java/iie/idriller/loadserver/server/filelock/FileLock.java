package iie.idriller.loadserver.server.filelock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 文件锁
 */
public class FileLock {
    private static final Logger LOG = LoggerFactory.getLogger(FileLock.class);
    private static ConcurrentHashMap<String,ReentrantLock> lockFileMap = new ConcurrentHashMap<String, ReentrantLock>();
    private static FileLock fileLock;
    public static synchronized FileLock getInstance(){
        if (fileLock == null){
            fileLock = new FileLock();
        }
        return fileLock;
    }

    /**
     * 对文件进行上锁
     * @param fileName
     * @return
     */
    public boolean lockFile(String fileName){
        // A name gets a fresh lock when it has no entry, entered at once so that every caller
        // waits on the same lock. The wait holds no monitor, so the holder can still unLock.
        ReentrantLock lock;
        synchronized (this){
            lock = lockFileMap.get(fileName);
            if (lock == null){
                lock = new ReentrantLock();
                lockFileMap.put(fileName,lock);
            }
        }
        lock.lock();
        lockFileMap.put(fileName,lock);
        LOG.info("the file " + fileName + "are locked...");
        // After lock() returns this thread holds the lock, so this is always true.
        return lock.isLocked();
    }

    /**
     * 尝试上锁
     * 上锁不成功，则不等待，直接返回false
     * @param fileName
     * @return
     */
    public synchronized boolean tryLockFile(String fileName){
        ReentrantLock lock = lockFileMap.get(fileName);
        if (lock == null){
            lock = new ReentrantLock();
        }
        // tryLock never waits; on failure a fresh lock is discarded and the map stays unchanged.
        boolean flag = lock.tryLock();
        if (flag){
            lockFileMap.put(fileName,lock);
            LOG.info("the file " + fileName + " are locked...");
        }else {
            LOG.info("the file " + fileName + " not locked...");
        }
        return flag;
    }

    public synchronized boolean removeLock(String fileName){
        ReentrantLock lock = lockFileMap.get(fileName);
        if (lock != null){
            lockFileMap.remove(fileName);
        }
        // True whenever no entry remains, including when none existed; the removed lock keeps
        // whatever hold it had.
        if (lockFileMap.get(fileName) == null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 对文件进行释放锁
     * @param fileName
     * @return
     */
    public synchronized boolean unLock(String fileName){
        ReentrantLock lock = lockFileMap.get(fileName);
        if (lock == null){
            // An unknown name counts as already unlocked.
            return true;
        }else {
            // Only the holding thread may unlock; another caller gets false. A lock taken twice
            // stays locked after one call, so false comes back.
            if (lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            LOG.info("the file " + fileName + "are unlocked...");
            return !lock.isLocked();
        }
    }
}
