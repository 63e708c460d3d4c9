/*
 * Looks for negation cues around the medical concepts of one sentence. The constructor loads a
 * trie of NegEx terms from the path in the system property `negex.terms.model.path`. Each call
 * splits the sentence into lowercased word tokens, with character offsets in document coordinates
 * and most punctuation removed. It matches those tokens against the trie to get candidate terms,
 * then runs one NegExAlgorithm over every concept passed in.
 */
package org.pritator.cds.nlp.solr.realtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import opennlp.tools.util.Span;

import org.apache.log4j.Logger;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.NegExToken;
import org.pritator.cds.nlp.model.realtime.Sentence;
import org.pritator.nlp.solr.negex.CandidateTerm;
import org.pritator.nlp.solr.negex.NegExAlgorithm;
import org.pritator.nlp.solr.negex.TrieBasedIndexer;

public class NegationTokenizer {

	private static final Logger log = Logger.getLogger(NegationTokenizer.class);
	
	private TrieBasedIndexer negexIndex;

	public NegationTokenizer() {
		
		try {

			// The model path comes from a system property, so it must be set before this
			// constructor runs. An IOException fails construction.
			this.negexIndex = new TrieBasedIndexer(System.getProperty("negex.terms.model.path"));

		} catch (IOException e) {

			throw new IllegalStateException("Problem occured during loading of the NegEx index", e);

		}

	}

	public List<NegExToken> annotateNegations(Sentence sentence, List<BasicTaggedWord> conceptsWithinSentence) {
		
		List<NegExToken> results = new ArrayList<NegExToken>();
		
		// The trie is shared by all calls, but the candidates are found again for each sentence,
		// so a negation cue only affects concepts in its own sentence.
		LinkedList<CandidateTerm> candidates = this.negexIndex.matchNegExTerms(tokenize(sentence));
		
		// One algorithm instance is built from the candidate list for each sentence and reused for
		// each concept in that sentence.
		NegExAlgorithm negex = new NegExAlgorithm(candidates);
		
		for (BasicTaggedWord concept : conceptsWithinSentence) {
			
			negex.annotateNegationForIdentifiedConcept(concept);
			
		}
		
		return results;
	}
	
	/**
	 * Returns tokens in the order the word tokenizer yields them. An empty sentence text gives an
	 * empty list.
	 */
	private List<CandidateTerm> tokenize(Sentence sentence) {
		
		CustomWordTokenizer tokenizer = CustomWordTokenizer.INSTANCE;
		
		List<CandidateTerm> tokens = new ArrayList<CandidateTerm>();
		
		int sentenceBeginOffset = sentence.getBegin();
		
		for (Span eachToken : tokenizer.tokenizePos(sentence.getSentenceText())) {
			
			CharSequence coveredText = sentence.getSentenceText().subSequence(eachToken.getStart(), eachToken.getEnd());
			
			// Drops tokens that are exactly ":", "?", "," or "-", and any token starting with a
			// dot, such as "." or "...". Other punctuation, such as ";" or ")", is kept as a word.
			if (coveredText.toString().matches(":|\\?|,|-") || (coveredText.toString().startsWith("."))) {
				
				continue;
			}
			
			CandidateTerm term = new CandidateTerm();
			
			// Token spans are relative to the sentence text, so the sentence's document offset is
			// added. For example, a sentence beginning at 120 with a token span of 4–9 gives a
			// term covering 124–129.
			term.setBeginIndex(sentenceBeginOffset + eachToken.getStart());
			term.setEndIndex(sentenceBeginOffset + eachToken.getEnd());
			// Lowercasing lets matching ignore case.
			term.setWord(coveredText.toString().toLowerCase());
			
			tokens.add(term);
		}
		return tokens;
	}
}
