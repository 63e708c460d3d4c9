/*
 * Turns a report's text into a list of tagged words. The constructor first copies nlp.properties
 * into the system properties and then builds the processing components, some of which read those
 * properties. encodeTokens splits the text into sentences, finds section tags, tokenizes words,
 * and labels dates and concepts. It then indexes the words by begin offset, runs negation
 * detection for each sentence and copies section categories onto the words. The same word list,
 * changed in place by these steps, is returned.
 */
package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ranges;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.SectionTag;
import org.pritator.cds.nlp.model.realtime.Sentence;

public class RealtimeProcessor {

	/*
	 * Utility classes for processing the text report
	 */
	private SentenceTokenizer sentenceTokenizer;

	private ConceptIdentifier conceptIdentifier;

	private SectionTagTokenizer sectionTagProcessor;

	private BasicTokenizer basicTokenizer;

	private NegationTokenizer negationTokenizer;

	private DateNER dateNer;

	/*
	 * Copies nlp.properties into the system properties and creates the
	 * processing components
	 */
	public RealtimeProcessor() {

		// A failure while loading the properties is only printed, so construction goes on with
		// whatever system properties already exist.
		try {

			Properties properties = new Properties();
			InputStream propertiesStream = getClass().getClassLoader().getResourceAsStream("nlp.properties");
			properties.load(propertiesStream);
			propertiesStream.close();

			// Each key is copied, and it replaces any system property with the same name.
			Set keySet = properties.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) properties.get(key);
				System.setProperty(key, value);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		// These constructors must run after the properties are copied, because NegationTokenizer
		// reads `negex.terms.model.path` while it is being built.
		this.sentenceTokenizer = new SentenceTokenizer();

		this.conceptIdentifier = new ConceptIdentifier();

		this.sectionTagProcessor = new SectionTagTokenizer();

		this.basicTokenizer = new BasicTokenizer();

		this.negationTokenizer = new NegationTokenizer();

		this.dateNer = new DateNER();

	}

	public List<BasicTaggedWord> encodeTokens(String reportid, String text) {

		// Initial tokenization of sentences
		List<Sentence> sentences = this.sentenceTokenizer.tokenizeToSentences(text);

		// Extract the section tags
		List<SectionTag> sectionTags = this.sectionTagProcessor.getSectionTags(sentences);

		// Tokenize the text into words
		List<BasicTaggedWord> words = this.basicTokenizer.tokenizeSentences(sentences);

		// Label the dates
		this.dateNer.annotateDates(words);

		// Label the concepts for encoding
		this.conceptIdentifier.tagAsConcepts(words);

		// Create the range map for determining negation of concepts
		Map<Integer, BasicTaggedWord> conceptStartVectors = createRangeIndex(words);

		// Add negation annotations
		for (Sentence sentence : sentences) {

			// Picks the word offsets inside the closed range [begin, end], with both ends
			// included. The keys come from a HashMap, so these words are in no fixed order.
			@SuppressWarnings("unchecked")
			Iterable<Integer> conceptsWithin = Iterables
					.filter(conceptStartVectors.keySet(), Ranges.closed(sentence.getBegin(), sentence.getEnd()));
			
			// The index holds every word, not only tagged concepts, so this list has all words
			// that begin inside the sentence.
			List<BasicTaggedWord> conceptsWithinSentence = new ArrayList<BasicTaggedWord>();
			
			for (Iterator<Integer> iterator = conceptsWithin.iterator(); iterator.hasNext();) {
				Integer eachInteger = iterator.next();
				
				conceptsWithinSentence.add(conceptStartVectors.get(eachInteger));
			}
			
			// The returned list is not used here.
			this.negationTokenizer.annotateNegations(sentence, conceptsWithinSentence);
			
		}

		// Add section tags
		for (SectionTag tags : sectionTags) {

			// Tags with an empty or inverted span are skipped.
			if (tags.getBegin() < tags.getEnd()) {

				@SuppressWarnings("unchecked")
				Iterable<Integer> conceptsWithin = Iterables
						.filter(conceptStartVectors.keySet(), Ranges.closed(tags.getBegin(), tags.getEnd()));

				for (Integer eachInteger : conceptsWithin) {
					
					BasicTaggedWord matchingConcept = conceptStartVectors.get(eachInteger);
					// The word is found again with indexOf, which uses equals and scans the whole
					// list each time. A null cid is stored as an empty string. For example, a tag
					// covering 0–40 with words starting at 0, 8 and 45 sets the category on the
					// first two words.
					words.get(words.indexOf(matchingConcept)).setSecTagCategory(Strings.nullToEmpty(tags.getCid()));
					
				}
			}
			
		}

		return words;

	}

	/**
	 * Keyed by each word's begin offset. If two words start at the same offset, the later one
	 * replaces the earlier one.
	 */
	private Map<Integer, BasicTaggedWord> createRangeIndex(List<BasicTaggedWord> words) {
		
		Map<Integer, BasicTaggedWord> negationMap = new HashMap<Integer, BasicTaggedWord>();
		
		for (BasicTaggedWord each : words) {

			negationMap.put(each.getBegin(), each);
			
		}
		
		return negationMap;
	}

	/**
	 * Writes the content to a file named after the report id in a fixed directory, using the
	 * platform default charset. Write errors are only printed.
	 */
	private void debugWriter(String report_id, String content) {

		try {
			Files.write(content,
					new File("C:\\Users\\devuser\\NLPTools\\reports\\solrtestset\\" + report_id + ".txt"),
					Charset.defaultCharset());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
