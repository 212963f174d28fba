/*
 * Holds one slot's payload: the operation flag as a RecordProcessEnum ordinal, the record count
 * and the rows.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import java.util.ArrayList;

public class RecordInfo
{
    private int optFlag = 0;
    private int recordNumber = 0;
    private ArrayList<String[]> indexValues = null;

    /**
     * The argument is ignored; fields keep their defaults of 0, 0 and null.
     */
    public RecordInfo(int number)
    {
    }

    public void setRecordNumber(int rNum) {
        this.recordNumber = rNum;
    }

    public int getRecordNumber() {
        return this.recordNumber;
    }

    public void setIndexValueArr(ArrayList<String[]> arrayList) {
        // A null list is ignored, so a reused slot keeps the rows from its earlier event.
        if (arrayList == null) {
            return;
        }
        this.indexValues = arrayList;
    }

    public ArrayList<String[]> getIndexValueArr() {
        return this.indexValues;
    }

    public int getOptFlag() {
        return this.optFlag;
    }

    public void setOptFlag(int optFlag) {
        this.optFlag = optFlag;
    }
}
