/*
 * Maps two-letter language codes to the LangType enum. The string constants hold the codes, and
 * getLanguageType compares the lowercased input against each one in turn. It returns Unkown when
 * the length is not two or when no code matches.
 */
package iie.idriller.loadserver.server.prototype;

public class TextLanguage {
    public static final String Tibetan = "ti";
    public static final String French = "fr";
    public static final String German = "de";
    public static final String Chinese = "zh";
    public static final String English = "en";
    public static final String Uyghur = "uy";

    /**
     * Unkown is the fallback that getLanguageType returns; no code constant maps to it.
     */
    public enum LangType {
        Tibetan, French, German, Chinese, English, Uyghur, Unkown
    }

    public static LangType getLanguageType(String langCode) {
        // The length is checked first, so "eng" gives Unkown without any comparison; a null
        // langCode throws NullPointerException.
        if (langCode.length() != 2) {
            System.out.println("Error when detect languge");
            return LangType.Unkown;
        } else {
            // Lowercasing makes the match case-insensitive, so "ZH" gives Chinese.
            if (langCode.toLowerCase().equals(Chinese)) {
                return LangType.Chinese;
            } else if (langCode.toLowerCase().equals(French)) {
                return LangType.French;
            } else if (langCode.toLowerCase().equals(German)) {
                return LangType.German;
            } else if (langCode.toLowerCase().equals(Uyghur)) {
                return LangType.Uyghur;
            } else if (langCode.toLowerCase().equals(Tibetan)) {
                return LangType.Tibetan;
            } else if(langCode.toLowerCase().equals(English)){
                return LangType.English;
            }else{
                // An unmatched two-letter code such as "ja" prints this message and returns
                // Unkown.
                System.out.println("unkown languge,use Chinese instead");
                return LangType.Unkown;
            }
        }
        
    }
}
