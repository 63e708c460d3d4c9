/*
 * A single stateless tokenizer that returns end-exclusive spans over the given text, with no token
 * text copied.
 */
package org.pritator.cds.nlp.solr.realtime;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Splits text into words: a word is a run of letters and digits, where a hyphen or period between
 * two such characters stays inside it ("x-ray", "98.6"). Every other non-space character is a token
 * of its own.
 */
public enum CustomWordTokenizer {

	/**
	 * The enum's only constant serves as the shared instance.
	 */
	INSTANCE;

	public Span[] tokenizePos(String text) {
		List<Span> spans = new ArrayList<Span>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i++;
			if (Character.isLetterOrDigit(c)) {
				// A hyphen or period joins a word only when a letter or digit follows it: "x-ray."
				// gives "x-ray" and ".", and "a--b" gives "a", "-", "-" and "b".
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i))
						|| ((text.charAt(i) == '-' || text.charAt(i) == '.') && i + 1 < text.length()
								&& Character.isLetterOrDigit(text.charAt(i + 1))))) {
					i++;
				}
			}
			spans.add(new Span(start, i));
		}
		return spans.toArray(new Span[spans.size()]);
	}
}
