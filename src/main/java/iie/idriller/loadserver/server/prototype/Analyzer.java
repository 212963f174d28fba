/*
 * Enumerates the text analyzer choices, with NO_ANALYZER meaning none; only names are declared,
 * with no behavior.
 */
package iie.idriller.loadserver.server.prototype;

public enum Analyzer {
    NO_ANALYZER,
    
    Lucene_KeywordAnalyzer,
    Lucene_StandardAnalyzer,
    Lucene_WhitespaceAnalyzer,
    Lucene_SmartChineseAnalyzer,
    Lucene_CJKAnalyzer,
    MMSEG4J_SampleAnalyzer, //mmseg4j   
    AutoAnalyzer,
    Lucene_ClassicAnalyzer
    
}
