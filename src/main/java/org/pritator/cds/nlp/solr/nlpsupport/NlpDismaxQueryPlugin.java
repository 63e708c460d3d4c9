/*
 * A Solr query parser plugin whose createParser builds a new NlpQueryParser from the given query
 * string, params and request each time. init ignores its arguments.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

public class NlpDismaxQueryPlugin extends QParserPlugin {

	@Override
	public void init(NamedList args) {

	}

	@Override
	public QParser createParser(String qstr, SolrParams localParams,
			SolrParams params, SolrQueryRequest req) {
		return new NlpQueryParser(qstr, localParams, params, req);
	}

}
