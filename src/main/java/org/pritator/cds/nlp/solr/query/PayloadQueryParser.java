/*
 * Uses the same edismax wiring as NlpQueryParser but with Lucene's stock PayloadTermQuery. It
 * handles no sections param and collects no section codes, and only the field's similarity decides
 * how much each payload weighs.
 */
package org.pritator.cds.nlp.solr.query;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.lucene.search.payloads.PayloadTermQuery;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.ExtendedDismaxQParser;
import org.apache.solr.search.QParser;

/**
 * Extended dismax parser whose term queries are PayloadTermQuery with the average payload function,
 * so the field's similarity scores the payloads.
 */
public class PayloadQueryParser extends ExtendedDismaxQParser {

	public PayloadQueryParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		super(qstr, localParams, params, req);
	}

	@Override
	protected ExtendedSolrQueryParser createEdismaxQueryParser(QParser qParser, String field) {
		return new ExtendedSolrQueryParser(qParser, field) {
			@Override
			protected Query newTermQuery(Term term) {
				// Each term's document factor is the average of its positions' payload factors,
				// and that factor is multiplied into the span score.
				return new PayloadTermQuery(term, new AveragePayloadFunction());
			}
		};
	}
}
