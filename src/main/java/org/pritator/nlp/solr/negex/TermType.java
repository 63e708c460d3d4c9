package org.pritator.nlp.solr.negex;

/**
 * 
 * Class to classify a NegEx term as one of the types below
 *
 */
public enum TermType {
	/**
	 * Code that refers to these constants by name must use these exact spellings.
	 */
	POSSBILE_NEG,
	PRE_NEG,
	POST_NEG,
	PRE_POSP_NEG,
	POST_POSSIBLE_NEG,	
	CONCEPT
}
