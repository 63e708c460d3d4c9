/*
 * One parser name serves two jobs. parse chooses between them by whether a sections local param is
 * present: without it the query is a scoring edismax query, and with it the query is the section
 * filter.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.ExtendedDismaxQParser;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * Extended dismax parser whose term queries are NlpTermQuery. With a "sections" local param
 * (comma-separated ids) it gives the section post-filter instead: fq={!nlp sections=3,7}.
 */
public class NlpQueryParser extends ExtendedDismaxQParser {

	public NlpQueryParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		super(qstr, localParams, params, req);
	}

	@Override
	public Query parse() throws SyntaxError {
		// localParams is null when the query carries no local params, so this check keeps plain
		// queries on the edismax path.
		String sections = localParams == null ? null : localParams.get("sections");
		if (sections != null) {
			// The raw sections string goes to SectionFilter unparsed, and the splitting and number
			// handling happen there.
			return new SectionFilter(sections);
		}
		return super.parse();
	}

	@Override
	protected ExtendedSolrQueryParser createEdismaxQueryParser(QParser qParser, String field) {
		return new ExtendedSolrQueryParser(qParser, field) {
			@Override
			protected Query newTermQuery(Term term) {
				// AveragePayloadFunction makes the document factor the mean of the per-position
				// payload factors, or 1 when no payload was seen.
				return new NlpTermQuery(term, new AveragePayloadFunction());
			}
		};
	}
}
