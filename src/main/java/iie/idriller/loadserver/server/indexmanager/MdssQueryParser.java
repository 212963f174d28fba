/*
 * Parses Lucene classic query syntax, using a schema (Index) to turn clauses on numeric fields
 * into numeric term or range queries instead of analyzed text queries. Factory methods build
 * configured parser instances. A parser built with a schema looks up each clause's field by its
 * numeric field index and switches on the field type in getFieldQuery and getRangeQuery. A parser
 * built without a schema falls straight back to the classic behaviour. Static helpers log a parsed
 * query tree, one line per leaf clause.
 */
package iie.idriller.loadserver.server.indexmanager;

import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.FieldTypeEnum;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.utils.AnalyzerUtil;

import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.sandbox.queries.regex.RegexQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdssQueryParser extends QueryParser {

	private static Logger LOG = LoggerFactory.getLogger(MdssQueryParser.class);

	/**
	 * Schema used to find a query field's type; when it is null, both overrides defer unchanged to
	 * the classic parser.
	 */
	private Index indexInfo = null;

	private static final String FORMAT = "%s | %s | %s";

	/**
	 * Returns a new keyword-analyzed parser with no schema rather than this instance, so each call
	 * builds a fresh object.
	 */
	public QueryParser getDefaultInstance() {
		return getQueryParser();
	}

	public MdssQueryParser(Version version, String field, Analyzer analyzer) {
		super(field, analyzer);
	}

	public MdssQueryParser(String field, Analyzer analyzer) {
		super(field, analyzer);
	}

	/**
	 * Clauses of the form field:/pattern/ arrive here and become a sandbox RegexQuery on the raw
	 * pattern, which never passes through the analyzer.
	 */
	protected Query getRegexpQuery(final String field, final String termStr) throws ParseException {
		return new RegexQuery(new Term(field, termStr));
	}

	/**
	 * The only constructor that sets indexInfo; the factory methods call it with a null default
	 * field.
	 */
	private MdssQueryParser(String field, Analyzer analyzer, Index indexInfo) {
		super(field, analyzer);
		this.indexInfo = indexInfo;
	}

	public MdssQueryParser getQueryParser() {
		return getQueryParser(new KeywordAnalyzer(), null);
	}

	/**
	 * Builds a new parser from the per-field analyzer that AnalyzerUtil returns for the schema,
	 * plus the schema itself; the receiver is left unchanged.
	 */
	public MdssQueryParser init(Index indexInfo) {
		return getQueryParser(AnalyzerUtil.getPerFieldAnalyzerWrapper(null, indexInfo), indexInfo);
	}

	/**
	 * Allows leading wildcards such as *abc, keeps the case of wildcard and prefix terms, and
	 * joins unqualified clauses with AND.
	 */
	public MdssQueryParser getQueryParser(Analyzer ana, Index indexInfo) {

		MdssQueryParser parser = new MdssQueryParser(null, ana, indexInfo);
		parser.setAllowLeadingWildcard(true);
		parser.setLowercaseExpandedTerms(false);
		parser.setDefaultOperator(Operator.AND);
		return parser;
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, final boolean quoted)
			throws ParseException {
		LOG.info("getFieldQuery=============" + field);

		if (indexInfo == null) {
			LOG.info("indexInfo:" + indexInfo);
			LOG.info("getFieldQuery>>>>>>>>" + indexInfo);

			return super.getFieldQuery(field, queryText, quoted);

		}

		Query result = null;
		Field queryField = null;
		// Query field names are numeric indexes, so "3:42" selects the Field whose getFieldIndex()
		// is 3; with no match queryField stays null and the method returns null.
		for (Field f : indexInfo.getFields()) {
			if (String.valueOf(f.getFieldIndex()).equals(field)) {
				queryField = f;
				break;
			}

		}
		BytesRef bytes = null;

		if (queryField != null) {
			switch (queryField.getType()) {
			case TYPE_BIGINT:
				LOG.info("long====================");
				bytes = new BytesRef(11);
				BytesRefBuilder brf = new BytesRefBuilder();
				brf.append(bytes);
				// Shift 0 yields the full-precision prefix-coded term, so an exact TermQuery can
				// match it; "42" on a BIGINT field becomes the encoding of 42L, and non-numeric
				// text throws NumberFormatException rather than ParseException.
				NumericUtils.longToPrefixCoded(Long.parseLong(queryText), 0, brf);
				result = new TermQuery(new Term(field, brf.get()));
				break;
			case TYPE_SMALLINT:
			case TYPE_INT:
			case TYPE_INTEGER:
			case TYPE_TINYINT:
				LOG.info("int====================");
				// Integer-typed fields get a term query only when the field is enabled; otherwise
				// result stays null and null is returned.
				if (queryField.isEnable() == true) {
					bytes = new BytesRef(6);
					brf = new BytesRefBuilder();
					brf.append(bytes);
					NumericUtils.intToPrefixCoded(Integer.parseInt(queryText), 0, brf);
					result = new TermQuery(new Term(field, brf.get()));
				}
				break;
			case TYPE_DOUBLE:
			case TYPE_REAL:
				LOG.info("double====================");
				double d = Double.parseDouble(queryText);
				// Floating values match through an inclusive range from the value to itself, so
				// "2.5" becomes [2.5 TO 2.5].
				result = NumericRangeQuery.newDoubleRange(field, d, d, true, true);
				break;
			case TYPE_FLOAT:
				LOG.info("float====================");
				float f = Float.parseFloat(queryText);
				result = NumericRangeQuery.newFloatRange(field, f, f, true, true);
				break;
			default:
				// Text and all other types take the classic analyzer path.
				result = super.getFieldQuery(field, queryText, quoted);
				break;
			}

		}

		return result;

	}

	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean minInclusive,
			boolean maxInclusive) throws ParseException {
		LOG.info("getRangeQuery=============" + field);

		if (indexInfo == null) {
			LOG.info("indexInfo:" + indexInfo);
			LOG.info("rangeQuery>>>>>>>>" + indexInfo);

			return super.getRangeQuery(field, part1, part2, minInclusive, maxInclusive);

		}

		Query result = null;
		Field queryField = null;
		// Same lookup as in getFieldQuery; an unknown field index returns null.
		for (Field f : indexInfo.getFields()) {
			if (String.valueOf(f.getFieldIndex()).equals(field)) {
				queryField = f;
				break;
			}

		}
		LOG.info(field);
		if (queryField != null) {
			switch (queryField.getType()) {
			case TYPE_BIGINT:
				LOG.info("long====================");
				long min = Long.parseLong(part1);
				long max = Long.parseLong(part2);

				// For 7:[10 TO 20] on a BIGINT field this gives newLongRange("7", 10, 20, true,
				// true); braces make an end exclusive, and an open end (*) throws
				// NumberFormatException from the parse call.
				result = NumericRangeQuery.newLongRange(field, min, max, minInclusive,
						maxInclusive);
				break;
			case TYPE_SMALLINT:
			case TYPE_INT:
			case TYPE_INTEGER:
			case TYPE_TINYINT:
				LOG.info("int====================");
				int minInt = Integer.parseInt(part1);
				int maxInt = Integer.parseInt(part2);

				result = NumericRangeQuery.newIntRange(field, minInt, maxInt, minInclusive,
						maxInclusive);
				break;
			case TYPE_DOUBLE:
			case TYPE_REAL:
				LOG.info("double====================");
				double minD = Double.parseDouble(part1);
				double maxD = Double.parseDouble(part2);
				result = NumericRangeQuery
						.newDoubleRange(field, minD, maxD, minInclusive, maxInclusive);
				break;
			case TYPE_FLOAT:
				LOG.info("float====================");
				float minF = Float.parseFloat(part1);
				float maxF = Float.parseFloat(part2);
				result = NumericRangeQuery
						.newFloatRange(field, minF, maxF, minInclusive, maxInclusive);
				break;
			default:
				result = super.getRangeQuery(field, part1, part2, minInclusive, maxInclusive);
				break;
			}

		}

		return result;

	}

	/**
	 * A BooleanQuery is walked clause by clause; any other query is logged as a single line with a
	 * null occur.
	 */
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
	 * Each leaf clause is logged as "SimpleName | OCCUR | query", and nested BooleanQuery clauses
	 * recurse with level raised by 2.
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
				info(FORMAT, query.getClass().getSimpleName(), c.getOccur().name(), query);
			}
		}
	}

	/**
	 * Formats with String.format before logging, so FORMAT's three %s slots take the first three
	 * arguments; null values print as "null".
	 */
	public static void info(final String format, final Object... args) {
		LOG.info(String.format(format, args));
	}

}
