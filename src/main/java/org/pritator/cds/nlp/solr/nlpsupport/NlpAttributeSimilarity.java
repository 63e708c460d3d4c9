/*
 * Scores a term by the flag int at the start of its payload. A negated term scores 0 and a concept
 * term 2, and any other term, or one without payload, scores 1.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.util.BytesRef;

public class NlpAttributeSimilarity extends DefaultSimilarity {

	@Override
	public float scorePayload(int doc, int start, int end, BytesRef payload) {
		
		// The concept check runs after the negation check, so flags 3, negated and concept, score
		// 2.
		if(payload.length > 0){
			float score = 1.0f;
			int attr = PayloadHelper.decodeInt(payload.bytes, payload.offset);
			
			if(flagIsSet(attr, NlpAttributeEncoder.IS_NEGATED)){
				score = 0f;
				System.out.println("This term is negated");
			}
			if(flagIsSet(attr, NlpAttributeEncoder.IS_CONCEPT_FLAG)){
				score = 2f;
			}
			
			return score;
		}
		return 1f;
	}
	
	private boolean flagIsSet(int flags, int whichFlag){
		if((flags & whichFlag) == whichFlag) return true;
		return false;
	}
	
	

}
