/*
 * Flattens all sentences, in input order, into one word list in which each word carries document
 * offsets and the order of its sentence; an empty sentence list gives an empty word list.
 */
package org.pritator.cds.nlp.solr.realtime;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.Sentence;

/**
 * Turns sentences into words with document offsets. Each sentence ends with a "{{END_SENTENCE}}"
 * word at the sentence end, which is how DateNER finds sentence ends.
 */
public class BasicTokenizer {

	public List<BasicTaggedWord> tokenizeSentences(List<Sentence> sentences) {
		List<BasicTaggedWord> words = new ArrayList<BasicTaggedWord>();
		for (Sentence sentence : sentences) {
			// Span offsets are relative to the sentence text, so adding the sentence's begin turns
			// them into document offsets: in a sentence that begins at 10, "No" at 0..2 becomes
			// 10..12.
			for (Span span : CustomWordTokenizer.INSTANCE.tokenizePos(sentence.getSentenceText())) {
				words.add(word(span.getCoveredText(sentence.getSentenceText()).toString(),
						sentence.getBegin() + span.getStart(), sentence.getBegin() + span.getEnd(), sentence.getOrder()));
			}
			// The marker has zero length, with begin and end both at the sentence end, and it is
			// added even to a sentence that has no words.
			words.add(word("{{END_SENTENCE}}", sentence.getEnd(), sentence.getEnd(), sentence.getOrder()));
		}
		return words;
	}

	private BasicTaggedWord word(String text, int begin, int end, int order) {
		BasicTaggedWord word = new BasicTaggedWord();
		word.setWord(text);
		word.setBegin(begin);
		word.setEnd(end);
		word.setSentenceOrderIndex(order);
		return word;
	}
}
