/*
 * Builds schema-less classic Lucene parsers with keyword analysis, so terms stay whole. They allow
 * leading wildcards, keep case in expanded terms and turn regex clauses into sandbox RegexQuery.
 * One shared instance is created at class load. Its synchronized parse returns null instead of
 * throwing, and static helpers log the resulting query tree clause by clause.
 */
package iie.idriller.loadserver.server.indexmanager;

import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.sandbox.queries.regex.RegexQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdssTermQueryParser extends QueryParser {

	private static Logger LOG = LoggerFactory.getLogger(MdssTermQueryParser.class);

	/**
	 * Built during class initialization after LOG, and shared by every caller of
	 * getDefaultInstance, which is why parse is synchronized.
	 */
	private static MdssTermQueryParser defaultinstance = getQueryParser();
	private static final String FORMAT = "%s | %s | %s";

	private MdssTermQueryParser(String field, Analyzer analyzer) {
		super(field, analyzer);
	}

	public static MdssTermQueryParser getDefaultInstance() {
		return defaultinstance;
	}

	protected Query getRegexpQuery(final String field, final String termStr) throws ParseException {
		return new RegexQuery(new Term(field, termStr));

	}

	public static MdssTermQueryParser getQueryParser() {
		return getQueryParser(new KeywordAnalyzer());
	}

	/**
	 * Parses a single-field term and logs the resulting query.
	 */
	public static void main(String[] args) throws ParseException {
		MdssTermQueryParser parse = getQueryParser();
		Query q = parse.parse("CONTENT:A");
		printQueryObject(q);

	}

	/**
	 * The default operator is left at the classic parser's OR, unlike MdssQueryParser which sets
	 * AND.
	 */
	public static MdssTermQueryParser getQueryParser(Analyzer ana) {
		MdssTermQueryParser parser = new MdssTermQueryParser(null, ana);
		parser.setAllowLeadingWildcard(true);
		parser.setLowercaseExpandedTerms(false);
		return parser;
	}

	@Override
	public synchronized Query parse(String query) {
		try {
			return super.parse(query);
		} catch (ParseException e) {
			LOG.error("queryparser exception:", e);
			return null;
		}

	}

	public static void printQueryObject(final Query query) {
		if (query instanceof BooleanQuery) {
			printBooleanQuery((BooleanQuery) query, 0);
		} else {
			printQuery(query);
		}
	}

	public static void printQuery(final Query query) {
		info(FORMAT, query.getClass().getSimpleName(), null, query);
	}

	/**
	 * Indentation is printed to standard output while the clause line goes to the log, so the two
	 * appear on separate streams.
	 */
	public static void printBooleanQuery(final BooleanQuery bq, int level) {
		for (BooleanClause c : bq.getClauses()) {
			Query query = c.getQuery();
			if (query instanceof BooleanQuery) {
				BooleanQuery subBQ = (BooleanQuery) query;
				level += 2;
				printBooleanQuery(subBQ, level);
			} else {
				char[] cs = new char[level];
				Arrays.fill(cs, ' ');
				System.out.print(new String(cs));
				info(FORMAT, query.getClass().getSimpleName(), c.getOccur(), query);
			}
		}
	}

	public static void info(final String format, final Object... args) {
		LOG.info(String.format(format, args));
	}
}
