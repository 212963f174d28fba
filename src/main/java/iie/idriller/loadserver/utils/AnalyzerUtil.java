/*
 * Builds the Lucene analyzers used per field when indexing. getPerFieldAnalyzerMap creates the
 * analyzer class named on each field of an Index and keys it by field index.
 * getPerFieldAnalyzerWrapper adds an analyzer for each text condition: langdetect finds the
 * language of the condition's text, and getPerLanguageAnalyzer maps that language to a Lucene
 * analyzer. Fields missing from the map fall back to KeywordAnalyzer. DetectorFactory keeps the
 * langdetect profiles as shared static state, and they are loaded from the library's own jar the
 * first time they are needed.
 */
package iie.idriller.loadserver.utils;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;

import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.TextLanguage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerUtil {
	protected static final Logger LOG = LoggerFactory.getLogger(AnalyzerUtil.class);
	
	
	/**
	 * fetch Analyzer according to Index Info
	 */
	public static Map<String, Analyzer> getPerFieldAnalyzerMap(Index indexInfo){
		Map<String, Analyzer> map = new HashMap<String, Analyzer>();
		ArrayList<Field> fields = indexInfo.getFields();
		for(int i=0; i< fields.size(); i++){
			if(fields.get(i).getAnalyzer()!=null){
				Analyzer fieldAnalyzer = null;
				Class<?> c;
				try{
					// The analyzer name must be a fully qualified class with a public no-arg
					// constructor. Any failure to load, create or cast it skips only this field,
					// which then gets the wrapper's default analyzer.
					c=Class.forName(fields.get(i).getAnalyzer());
					fieldAnalyzer = (Analyzer) c.newInstance();
				}catch(Exception e){
					LOG.info("Can not load class:"+fields.get(i).getAnalyzer());
					continue;
				}
				// Keys are the field index as text, so index 3 becomes "3"; document fields must
				// use the same numeric names to get these analyzers.
				map.put(fields.get(i).getFieldIndex()+"", fieldAnalyzer);
			}
		}

		return map;
	}
	
	public static PerFieldAnalyzerWrapper getPerFieldAnalyzerWrapper(String textcons, Index indexInfo) {
		Map<String, Analyzer> map = getPerFieldAnalyzerMap(indexInfo);
		// With no text conditions, every field not in the map is kept as a single keyword token.
		if(textcons==null||textcons.length()==0)
			return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),map);
		// Profiles are loaded only while DetectorFactory holds no languages, and a load failure is
		// only printed.
		if(DetectorFactory.getLangList().size()==0)
			try {
				DetectorFactory.loadProfile(getBundledProfiles());
			} catch (Exception e) {
				e.printStackTrace();
			}
		Detector langdetector = null;
		// Conditions are read as "field:text" pairs joined by ";", so "title:hello;body:bonjour"
		// gives two entries, each detected on its own.
		String cons[] = textcons.split(";");
		for (int j = 0; j < cons.length; j++) {
			String language = "";
			try {
				// A fresh Detector is made for each condition because a Detector accumulates the
				// text appended to it.
				langdetector = DetectorFactory.create();
				langdetector.append(cons[j].split(":")[1]);
				language = langdetector.detect();
			} catch (LangDetectException e) {
				// Text whose language cannot be determined is treated as Chinese.
				language = "zh";
			}
			LOG.info("-----text condition:"+cons[j].split(":")[0]+" ="+cons[j].split(":")[1]+" detect language:"+language);
			TextLanguage.LangType langType = TextLanguage.getLanguageType(language);
			// A condition on a field that already has a configured analyzer replaces that
			// analyzer, since put overwrites the key.
			map.put(cons[j].split(":")[0], getPerLanguageAnalyzer(langType));
		}
		return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),map);
	}

	/**
	 * The language profiles bundled under profiles/ in the langdetect jar, as JSON texts.
	 */
	private static List<String> getBundledProfiles() throws Exception {
		List<String> profiles = new ArrayList<String>();
		// Finds the file that holds the DetectorFactory class; JarFile below needs this to be a
		// jar, not a class directory.
		File jar = new File(DetectorFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarFile jarFile = new JarFile(jar)) {
			for (JarEntry entry : Collections.list(jarFile.entries())) {
				if (entry.getName().startsWith("profiles/") && !entry.isDirectory()) {
					try (InputStream in = jarFile.getInputStream(entry)) {
						// Each non-directory entry under profiles/ is read whole and decoded as
						// UTF-8 JSON, giving one string per language profile.
						profiles.add(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
					}
				}
			}
		}
		return profiles;
	}

	public static Analyzer getPerLanguageAnalyzer(TextLanguage.LangType lang) {
		Analyzer analy;
		switch (lang) {
		case Chinese:
			analy = new SmartChineseAnalyzer();
			break;
		case English:
			analy = new EnglishAnalyzer();
			break;
		case French:
			analy = new FrenchAnalyzer();
			break;
		case German:
			analy = new GermanAnalyzer();
			break;
		// Any language type not listed above gets StandardAnalyzer.
		default:
			analy = new StandardAnalyzer();
			break;
		}
		return analy;
	}

}
