/*
 * Scores term payloads by their UTF-8 text: "WD" weighs 6, while any other or empty payload weighs
 * 1.
 */
package org.pritator.cds.nlp.solr.query;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.util.BytesRef;

public class PayloadSimilarity extends DefaultSimilarity {
	public float scorePayload(int doc, int start, int end, BytesRef payload) {
		if (payload.length > 0) {
			String s = payload.utf8ToString();
			// The match is exact and case-sensitive.
			if (s.equals("WD")) {
				return 6;
			} else if (s.equals("NG")) {
				return 1;
			}
		}

		return 1;

	}
}
