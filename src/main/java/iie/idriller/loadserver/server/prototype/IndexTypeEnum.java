/*
 * Names the index kinds and maps configuration strings onto them.
 */
package iie.idriller.loadserver.server.prototype;

public enum IndexTypeEnum {
    LUCENE,BLOOMFILTER,UNKNOW; 
    /**
     * Matching ignores case, so "lucene_index" gives LUCENE. Any other text gives UNKNOW, and a
     * null str throws NullPointerException.
     */
    public static IndexTypeEnum str2IndexTypeEnum (String str){
        IndexTypeEnum indexTypeEnum=UNKNOW;
        if(str.equalsIgnoreCase("LUCENE_INDEX")){
            indexTypeEnum=LUCENE;
        }else if(str.equalsIgnoreCase("BLOOMFILTER_INDEX")){
            indexTypeEnum=BLOOMFILTER;
        }else
            indexTypeEnum=UNKNOW;
        return indexTypeEnum;
    }
}
