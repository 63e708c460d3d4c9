/*
 * Pins the exact strings that TextNormalizer produces from HTML and from plain rules, and the
 * tokens that NumberFilter removes from a whitespace-split stream.
 */
package org.pritator.cds.nlp.solr.realtime;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class TextNormalizerAndNumberFilterTest {

	@Test
	public void htmlToTextMarksBreaksAndNumbers() throws IOException {
		// Block tags and the br become bracketed markers, each number becomes [NUM] and
		// punctuation is set apart by spaces, so the exact spacing of the expected string is part
		// of the check.
		assertEquals(" [DB]  BP  [NUM]  /  [NUM]   ,  pulse  [NUM]   .  [DB]  [SB] ",
				new TextNormalizer().htmlToText("<p>BP 120/80, pulse 72.</p><br>"));
	}

	@Test
	public void blockedHeaderIsSkipped() throws IOException {
		// The div titled REPORT is dropped together with its text, and only the paragraph remains.
		assertEquals(" [DB]  Plan :  rest .  [DB] ",
				new TextNormalizer().htmlToText("<div title=\"REPORT\">Secret header</div><p>Plan: rest.</p>"));
		// x2, a token that starts with a letter, is kept as it is, while 120.5 becomes [NUM].
		assertEquals(" x2  [NUM] ", new TextNormalizer().normalizeRule("x2 120.5"));
		// Hyphens inside words are split off with spaces around them.
		assertEquals(" x - ray follow - up", new TextNormalizer().normalizeRule("x-ray follow-up"));
	}

	@Test
	public void numberFilterDropsNumbersOnly() throws IOException {
		TokenStream stream = new NumberFilter(Version.LUCENE_4_10_4,
				new WhitespaceTokenizer(Version.LUCENE_4_10_4, new StringReader("BP 120 3.5 ... 3a pulse")));
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		List<String> kept = new ArrayList<String>();
		stream.reset();
		while (stream.incrementToken()) {
			kept.add(term.toString());
		}
		stream.end();
		stream.close();
		// 120, 3.5 and the run of periods are removed, while 3a, which contains a letter, stays.
		assertEquals(Arrays.asList("BP", "3a", "pulse"), kept);
	}
}
