/*
 * Supplies a query parser plugin that builds a new PayloadQueryParser for each request from the
 * query string, local params, request params and request.
 */
package org.pritator.cds.nlp.solr.query;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

public class PayloadDismaxQueryPlugin extends QParserPlugin {

	/**
	 * Plugin configuration arguments are ignored.
	 */
	@Override
	public void init(@SuppressWarnings("rawtypes") NamedList args) {
		
	}

	@Override
	public QParser createParser(String qstr,	SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		return new PayloadQueryParser(qstr, localParams, params, req);
	}

}
