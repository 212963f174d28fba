/*
 * Holds a partition description: a column index plus string type, parameter and value-type fields.
 * It implements Serializable with a fixed serialVersionUID, so Java serialization can write and
 * read instances. The fields are public, so code can change them without going through the
 * setters.
 */
package iie.idriller.loadserver.server.prototype;

import java.io.Serializable;

public class PartitionInfo implements Serializable{
    /**
     * Changing this value makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    public int colId_;
    public String type_;
    public String param_;
    public String valueType_;
    
    
    public int getColId_() {
        return colId_;
    }

    public void setColId_(int colId_) {
        this.colId_ = colId_;
    }

    public String getType_() {
        return type_;
    }

    public void setType_(String type_) {
        this.type_ = type_;
    }

    public String getValueType_() {
        return valueType_;
    }

    public void setValueType_(String valueType_) {
        this.valueType_ = valueType_;
    }

    public String getParam_() {
        return param_;
    }

    public void setParam_(String param_) {
        this.param_ = param_;
    }

    /**
     * For colId_ 3, type_ "a", param_ null and valueType_ "b", this yields
     * colId_=3,type_=a,param_=null,valueType=b, so null fields print as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("colId_=").append(colId_).append(",type_=")
                .append(type_).append(",param_=").append(param_).append(",valueType=").append(valueType_);
               
        return sb.toString();
    }

}
