/*
 * Builds a directory-style partition path for one delimited record from a list of partition
 * definitions. getPartitionsByValues picks, for each definition, the record column at the
 * definition's field index and passes it to getPartitionByValue. That method returns a name
 * encoding the partition kind, its argument, the derived value and the field index. Non-empty
 * names are joined with the platform file separator in list order.
 */
package iie.idriller.loadserver.utils;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.FieldTypeEnum;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 分区值计算工具类
*/
public class PartitionComputeUtil {

    protected static final Logger LOG = LoggerFactory.getLogger(PartitionComputeUtil.class);
    /**
     * The platform file separator, so each partition name becomes one directory level of the
     * returned path.
     */
    private static final String PARTITION_SPLIT = File.separator;
    private static final String PARTITION_NAME_SPLIT = "_";

    /**
     * 获取数据所属分区
     * @param record
     * @param partitionInfos
     * @return
     * @throws Exception
     */
    public static String getPartitionsByValues(String[] record, ArrayList<Partition> partitionInfos) throws Exception {
        //下标索引从0开始
        if(partitionInfos != null && partitionInfos.size() > 0){
            String partitions = "";
            for(Partition partition : partitionInfos){
                // The field index is used directly on the record, so a record with fewer columns
                // than the highest index throws ArrayIndexOutOfBoundsException.
                String par = getPartitionByValue(record[partition.getPartitionField().getFieldIndex()], partition);
                // empty names are skipped; only the first name written has no leading separator
                if(par != null && !par.isEmpty()){
                    if(partitions.isEmpty()){
                        partitions += par;
                    }else{
                        partitions += PARTITION_SPLIT;
                        partitions += par;
                    }
                }
            }
            // Returns an empty string when every definition produced an empty name, for example
            // INTERVAL on an unsupported field type.
            return partitions;
        }else {
            // A null or empty definition list gives null rather than an empty path.
            return null;
        }
    }


    /**
     * 根据字段数据和分区信息获取分区名
     * @param value 字段数据
     * @return 分区名，格式为<分区类型>_<分区参数>_<分区值>_<字段下标>
     * @throws Exception
     */
    private static String getPartitionByValue(String value, Partition partition) throws Exception {
        String parStr = "";
        switch (partition.getPartitionType()){
            case HASH:  //hash
                // A null value or the literal two characters \N counts as a missing value and
                // takes the "n_" branch.
                if(value != null && !value.equals("\\N")){
                    // Names the bucket as the CRC32 hash of the value's UTF-8 bytes modulo the
                    // argument, giving h_<argv>_<bucket>_<fieldIndex>.
                    parStr = "h"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+HashUtil.crc32Hash(value.getBytes(ServerConstant.CHARSET_UTF_8))%partition.getPartitionArgv()+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();
                }else{
                    parStr = "n_"+"h"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();;
                }
                break;
            case INTERVAL:  //interval
                if(value != null && !value.equals("\\N")){
                    //interval间隔分区要区分字段的类型，其余类型不考虑
                    switch (partition.getPartitionField().getType()){
                        case TYPE_TINYINT:
                        case TYPE_SMALLINT:
                        case TYPE_INT:
                        case TYPE_INTEGER:
                        case TYPE_BIGINT:
                            // Integer division truncates toward zero and the multiplication
                            // restores the bucket start: value 1234 with argument 100 gives 1200,
                            // named i_100_1200_<index>. An argument of 0 throws
                            // ArithmeticException here.
                            long pValue = (Long.parseLong(value))/partition.getPartitionArgv()*partition.getPartitionArgv();
                            parStr = "i"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+pValue+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();
                            break;
                        case TYPE_DECIMAL:
                        case TYPE_DOUBLE:
                        case TYPE_REAL:
                        case TYPE_FLOAT:
                            // The cast drops the fraction before bucketing, so "12.7" with
                            // argument 5 gives 10.
                            pValue = ((long)Double.parseDouble(value))/partition.getPartitionArgv()*partition.getPartitionArgv();
                            parStr = "i"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+pValue+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();
                            break;
                        case TYPE_TIMESTAMP:
                            // Fractional seconds after the first '.' are cut off before parsing.
                            Date date = ConcurrentDateUtil.parse(value.contains(".")?value.substring(0, value.indexOf(".")):value);
                            // Milliseconds become epoch seconds, rounded down to a multiple of the
                            // argument; an argument of 3600 gives the start of the hour.
                            long time = date.getTime()/1000/partition.getPartitionArgv()*partition.getPartitionArgv();
                            parStr = "i"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+time+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();
                            break;
                        default:
                            // 其余类型返回空分区名
                    }
                }else{
                    parStr = "n_"+"i"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();;
                }
                break;
            case PRECISE:  //精确
                if(value != null && !value.equals("\\N")){
                    // 分区参数为0时最多取前20个字符
                    int end = partition.getPartitionArgv() == 0 ? (value.length() >= 20 ? 20 : value.length()) : (value.length() >= partition.getPartitionArgv() ? partition.getPartitionArgv() : value.length());
                    // Slashes are escaped so a value cannot add directory levels: "abc/def" with
                    // argument 4 keeps "abc/" and yields p_4_abc%2F_<index>.
                    parStr = "p"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+value.substring(0, end).replace("/", "%2F")+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();
                }else{
                    parStr = "n_"+"p"+PARTITION_NAME_SPLIT+partition.getPartitionArgv()+PARTITION_NAME_SPLIT+partition.getPartitionField().getFieldIndex();;
                }
                break;
            default:
                break;
        }
        // Partition types other than the three handled cases return the empty string, which the
        // caller skips.
        return parStr;
    }


}
