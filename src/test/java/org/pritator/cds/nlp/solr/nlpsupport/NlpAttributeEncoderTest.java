/*
 * Round-trips the payload encoder's four attributes and checks that flagIsSet requires every bit
 * of the mask.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import static org.junit.Assert.*;

import org.apache.lucene.util.BytesRef;
import org.junit.Test;

public class NlpAttributeEncoderTest {

	private final NlpAttributeEncoder encoder = new NlpAttributeEncoder();

	@Test
	public void encodeThenDecodeGivesTheAttributesBack() {
		BytesRef payload = encoder.encodeAttributes(NlpAttributeEncoder.IS_NEGATED | NlpAttributeEncoder.IS_DATE, 19,
				NlpAttributeEncoder.POS_NOUN, NlpAttributeEncoder.NP);
		// The encoded payload is ten bytes in all, and the section code starts at byte 4, which is
		// where NlpTermQuery reads it.
		assertEquals(10, payload.length);
		// The OR of the two flags, 9, comes back intact, so the two flags occupy separate bits.
		assertEquals(9, encoder.decodeFlag(payload.bytes));
		assertEquals(19, encoder.decodeSection(payload.bytes));
		assertEquals(2, encoder.decodePos(payload.bytes));
		assertEquals(1, encoder.decodeChunk(payload.bytes));
	}

	@Test
	public void flagIsSetNeedsEveryBitOfTheMask() {
		int both = NlpAttributeEncoder.IS_NEGATED | NlpAttributeEncoder.IS_CONCEPT_FLAG;
		// 3 holds every bit of the mask and passes, while 1 lacks one of those bits and fails, so
		// a partial overlap is not enough.
		assertTrue(encoder.flagIsSet(3, both));
		assertFalse(encoder.flagIsSet(1, both));
		// 11 contains IS_DATE's bit among others, and the extra bits make no difference.
		assertTrue(encoder.flagIsSet(11, NlpAttributeEncoder.IS_DATE));
	}
}
