/*
 * Serves as the reusable entry in each ring slot, passing every accessor through to a RecordInfo
 * so producers rewrite the same object on each publish.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import java.util.ArrayList;

public class RecordEvent
{
    private RecordInfo recordInfo = null;

    public RecordEvent() {
        this.recordInfo = new RecordInfo(0);
    }

    /**
     * The number reaches RecordInfo's constructor, which ignores it, so the record count starts at
     * 0 here too.
     */
    public RecordEvent(int number)
    {
        this.recordInfo = new RecordInfo(number);
    }
    public RecordInfo getRecordInfo() {
        return this.recordInfo;
    }
    public void setRecordInfo(RecordInfo info) {
        this.recordInfo = info;
    }

    public void setRecordNumber(int num) {
        this.recordInfo.setRecordNumber(num);
    }

    public int getRecordNumber() {
        return this.recordInfo.getRecordNumber();
    }

    /**
     * Passing null keeps the list left from the slot's previous use, because RecordInfo ignores
     * null.
     */
    public void setRecordValues(ArrayList<String[]> arrayList) {
        this.recordInfo.setIndexValueArr(arrayList);
    }

    public ArrayList<String[]> getRecordValues() {
        return this.recordInfo.getIndexValueArr();
    }

    public int getOptFlag() {
        return this.recordInfo.getOptFlag();
    }

    public void setOptFlag(int optFlag)
    {
        this.recordInfo.setOptFlag(optFlag);
    }
}
