/*
 * Loads an OpenNLP sentence model once per instance, from the file named by the
 * sentenceDetection.model.path system property. tokenizeToSentences then cuts each detected
 * sentence again at newlines and colons. Each trimmed, non-empty piece becomes a Sentence that
 * keeps its offsets in the original text and a running order number.
 */
package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.Span;

import org.apache.log4j.Logger;
import org.pritator.cds.nlp.model.realtime.Sentence;

public class SentenceTokenizer {
	
	
	/**
	 * Optional.of rejects null, so an unset property throws NullPointerException while fields are
	 * initialized, before the constructor body runs.
	 */
	private String MODEL_PATH = Optional.of(System.getProperty("sentenceDetection.model.path")).get();
	private SentenceDetectorME sentenceDetector;
	private static final Logger log = Logger.getLogger(SentenceTokenizer.class);
	
	public SentenceTokenizer() {
		
		InputStream modelIn = null;
		try {
			modelIn = new FileInputStream(MODEL_PATH);
		} catch (FileNotFoundException e1) {
			log.error("Cannot find the model file. Check that it is in the correct path or that the property is set", e1);
		}
		try {
			SentenceModel model = new SentenceModel(modelIn);
			this.sentenceDetector = new SentenceDetectorME(model);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load the sentence model " + MODEL_PATH, e);
		} finally {
			if (modelIn != null) {
				try {
					modelIn.close();
				}
				catch (IOException e) {}
			}
		}
	}

	public List<Sentence> tokenizeToSentences (String docText) {
		if (sentenceDetector == null) {
			log.error("SentenceDetector (OpenNLP) is null, check that the model file is in the correct path or that the property is set)");
		}
		List<Sentence> sentenceList = new ArrayList<>();
		Span[] sentences = sentenceDetector.sentPosDetect(docText);
		// The order number runs across all spans and starts at 1, so it numbers pieces in document
		// order.
		int order_count = 1;
		for (Span eachSpan: sentences) {
			String sentenceText = docText.substring(eachSpan.getStart(), eachSpan.getEnd()); //First split - checking for any line separators
			// Colons split too, so "Plan: rest" gives the pieces "Plan" and "rest"; trimming and
			// omitEmptyStrings drop blank pieces.
			Iterable<String> splitSentences = Splitter.on(CharMatcher.anyOf("\n:")).omitEmptyStrings().trimResults().split(sentenceText);
			//Now with the new, finer sentences identified, let's make sure that the indices of the original document is kept.
			//Search from the end of the previous piece so repeated pieces get their own offsets
			int searchFrom = 0;
			for (String eachString: splitSentences) {
				Sentence sentence = new Sentence();
				// For example, with the span at 100 and text "Plan: x", "Plan" gets 100 to 104 and
				// searchFrom becomes 4; "x" is then found at 6, giving 106 to 107.
				int begin = eachSpan.getStart() + sentenceText.indexOf(eachString, searchFrom);
				int end = begin + eachString.length();
				searchFrom = end - eachSpan.getStart();
				
				sentence.setBegin(begin);
				sentence.setEnd(end);
				sentence.setSentenceText(eachString);
				sentence.setOrder(order_count++);
				sentenceList.add(sentence);
			}			
		}
		return sentenceList;
	}
}
