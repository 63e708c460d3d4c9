/*
 * A Solr factory that wraps each token stream in an NlpAttributeFilter. One encoder, made in the
 * constructor, is shared by every filter it creates; inform does nothing.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.ResourceLoader;
import org.apache.lucene.analysis.util.ResourceLoaderAware;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class NlpAttributeFilterFactory extends TokenFilterFactory implements ResourceLoaderAware {
	
	private NlpAttributeEncoder encoder;

	public NlpAttributeFilterFactory(Map<String, String> args) {
		super(args);
		this.encoder = new NlpAttributeEncoder();
		
	}

	@Override
	public NlpAttributeFilter create(TokenStream input) {
		return new NlpAttributeFilter(input, this.encoder);
	}

	@Override
	public void inform(ResourceLoader loader) {
		
	}

	

}
