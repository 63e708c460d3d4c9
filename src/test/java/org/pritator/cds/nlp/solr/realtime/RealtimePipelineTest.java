/*
 * Runs the real-time annotation pieces against the configured models and indexes. It covers the
 * full encodeTokens path, sentence splitting, section headers and their scores, concept lookup and
 * date tagging, and it checks that constructors fail when their model or index cannot be read.
 * Words come from SentenceTokenizer and then BasicTokenizer, as in the pipeline. Token attributes
 * are checked as bit masks: 1 for negated, 2 for concept and 8 for date.
 */
package org.pritator.cds.nlp.solr.realtime;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.IdentifiedConcept;
import org.pritator.cds.nlp.model.realtime.SectionTag;
import org.pritator.cds.nlp.model.realtime.Sentence;

public class RealtimePipelineTest {

	/**
	 * Built once before any test, so the system properties exist by the time the other parts are
	 * constructed.
	 */
	private static RealtimeProcessor processor;

	/** The processor copies nlp.properties into the system properties the other parts read. */
	@BeforeClass
	public static void loadModels() {
		processor = new RealtimeProcessor();
	}

	private static List<BasicTaggedWord> words(String text) {
		// Runs the same two steps as the pipeline, so the list includes each sentence's end
		// marker.
		return new BasicTokenizer().tokenizeSentences(new SentenceTokenizer().tokenizeToSentences(text));
	}

	private static BasicTaggedWord find(List<BasicTaggedWord> words, String word) {
		for (BasicTaggedWord each : words) {
			if (each.getWord().equals(word)) {
				return each;
			}
		}
		// Failing with the word as the message names the token that was missing.
		throw new AssertionError(word);
	}

	@Test
	public void encodeTokensAnnotatesSectionsDatesConceptsAndNegation() {
		// The newline and the colons split this text into sentences under two headers, which
		// become sections 1 and 3.
		List<BasicTaggedWord> words = processor.encodeTokens("r1",
				"Chief Complaint: chest pain\nHistory of Present Illness: The patient denies fever. Seen on March 3, 2014.");
		// Section categories are strings.
		assertEquals("1", find(words, "Complaint").getSecTagCategory());
		assertEquals(2, find(words, "chest").getTokenAttributes());
		assertEquals("3", find(words, "patient").getSecTagCategory());
		BasicTaggedWord fever = find(words, "fever");
		assertEquals("NEGATED", fever.getNegationFlag());
		// fever is both negated by denies and a concept, so both bits are set.
		assertEquals(1 | 2, fever.getTokenAttributes());
		assertEquals(8, find(words, "March").getTokenAttributes());
		assertEquals(8, find(words, "2014").getTokenAttributes());
		// Seen shares its sentence with the date yet gets no bit, so the date bit does not spread
		// beyond the date's own words.
		assertEquals(0, find(words, "Seen").getTokenAttributes());
	}

	@Test
	public void sentencesKeepDocumentOffsetsAndSplitAtLineBreaksAndColons() {
		String text = "Diet: low salt\nNo fever today. Cough is better.";
		List<Sentence> sentences = new SentenceTokenizer().tokenizeToSentences(text);
		List<String> texts = new ArrayList<String>();
		for (Sentence each : sentences) {
			texts.add(each.getSentenceText());
			assertEquals(each.getSentenceText(), text.substring(each.getBegin(), each.getEnd()));
		}
		// The colon is dropped and the text on each side of it becomes its own sentence, as does
		// each line and each sentence ended by a period.
		assertEquals("[Diet, low salt, No fever today., Cough is better.]", texts.toString());
		// Order counts from 1, so the fourth sentence has order 4.
		assertEquals(4, sentences.get(3).getOrder());
	}

	@Test
	public void headerLinesStartSectionsThatRunToTheNext() {
		String text = "Medications:\nAspirin daily.\nThe patient is well.\nAssessment and Plan:\nContinue aspirin.";
		SectionTagTokenizer tokenizer = new SectionTagTokenizer();
		List<SectionTag> tags = tokenizer.getSectionTags(new SentenceTokenizer().tokenizeToSentences(text));
		// Only the two header lines start sections; the lines under them do not.
		assertEquals(2, tags.size());
		assertEquals("7", tags.get(0).getCid());
		assertEquals("medications", tags.get(0).getCategory());
		assertEquals(0, tags.get(0).getBegin());
		// The first section runs to the end of the last sentence before the next header, here the
		// end of well., and not to the start of that header.
		assertEquals(text.indexOf("well.") + 5, tags.get(0).getEnd());
		assertEquals("assessment_and_plan", tags.get(1).getCategory());
		// The last section runs to the end of the text.
		assertEquals(text.length(), tags.get(1).getEnd());

		// A blank line before a header adds 1, a tab before it costs 0.8.
		assertEquals(headerScore("Aspirin daily.", "Medications:") + 1, headerScore("", "Medications:"), 1e-6);
		assertEquals(headerScore("", "Medications:") - 0.8, headerScore("", "\tMedications:"), 1e-6);

		File ngrams = new File("/opt/n-gram/section-ngrams/section-ngram");
		// Deleting the file first makes the isFile check prove that writeNGramFile wrote it, which
		// it does even when the n-gram table is empty.
		ngrams.delete();
		tokenizer.writeNGramFile();
		assertTrue(ngrams.isFile());
	}

	/** The score of the section that the header line, after the line before, starts. */
	private static double headerScore(String before, String header) {
		// Builds two sentences by hand, 20 characters apart, so the score changes only with the
		// line placed before the header.
		List<Sentence> sentences = new ArrayList<Sentence>();
		for (String text : Arrays.asList(before, header)) {
			Sentence sentence = new Sentence();
			sentence.setBegin(sentences.size() * 20);
			sentence.setEnd(sentence.getBegin() + text.length());
			sentence.setSentenceText(text);
			sentences.add(sentence);
		}
		List<SectionTag> tags = new SectionTagTokenizer().getSectionTags(sentences);
		// The last tag is the section that the header line starts.
		return tags.get(tags.size() - 1).getScore();
	}

	@Test
	public void conceptsAreFoundAndTagged() {
		List<BasicTaggedWord> words = words("Chest Pain and heart failure exacerbation.");
		List<IdentifiedConcept> concepts = new ConceptIdentifier().identifyConcepts(words);
		// Three concepts are found, and only the first and third are checked.
		assertEquals(3, concepts.size());
		// The concept word keeps the text's case, hence the lowercasing.
		assertEquals("chest pain", concepts.get(0).getWord().toLowerCase());
		assertEquals("finding", concepts.get(0).getClassification());
		assertEquals("f003", concepts.get(0).getCode());
		assertEquals("heart failure exacerbation", concepts.get(2).getWord());
		assertEquals("d013", concepts.get(2).getCode());
		// tagAsConcepts sets bit 2 on the words inside the found concepts and leaves every other
		// word at 0.
		new ConceptIdentifier().tagAsConcepts(words);
		assertEquals(2, find(words, "Chest").getTokenAttributes());
		assertEquals(0, find(words, "and").getTokenAttributes());
	}

	@Test
	public void unopenableConceptIndexGivesNoConcepts() {
		// Saved so the finally block can put the real index path back for later tests.
		String path = System.getProperty("lucene.index.path.regenconcept");
		System.setProperty("lucene.index.path.regenconcept", new File("target/no-such-index").getAbsolutePath());
		try {
			// A folder with no index gives an empty result instead of an exception, and an unset
			// property does the same.
			assertTrue(new ConceptIdentifier().identifyConcepts(words("Fever.")).isEmpty());
			System.clearProperty("lucene.index.path.regenconcept");
			assertTrue(new ConceptIdentifier().identifyConcepts(words("Fever.")).isEmpty());
		} finally {
			System.setProperty("lucene.index.path.regenconcept", path);
		}
	}

	/**
	 * Points the property at the given file, expects the constructor to throw
	 * IllegalStateException and then restores the property.
	 */
	private static void assertLoadFails(String property, String path, ThrowingRunnable load) {
		String old = System.getProperty(property);
		System.setProperty(property, new File(path).getAbsolutePath());
		try {
			assertThrows(IllegalStateException.class, load);
		} finally {
			System.setProperty(property, old);
		}
	}

	/** A copy of the model cut short, which OpenNLP cannot read. */
	private static String truncated(String property) throws IOException {
		File copy = new File("target/truncated-" + property);
		// Keeps only the first 2000 bytes of the configured model file and returns the path of the
		// copy.
		Files.write(copy.toPath(), Arrays.copyOf(Files.readAllBytes(new File(System.getProperty(property)).toPath()), 2000));
		return copy.getPath();
	}

	@Test
	public void unreadableModelsAndIndexesFailConstruction() throws IOException {
		// The two OpenNLP models are given as truncated copies, while the trigger list and the
		// section-tag index are given as paths that do not exist.
		assertLoadFails("sentenceDetection.model.path", truncated("sentenceDetection.model.path"), SentenceTokenizer::new);
		assertLoadFails("dateNERDetection.model.path", truncated("dateNERDetection.model.path"), DateNER::new);
		assertLoadFails("negex.terms.model.path", "target/no-such-file", NegationTokenizer::new);
		assertLoadFails("lucene.index.path.sectagindex", "target/no-such-index", SectionTagTokenizer::new);
	}

	@Test
	public void dateWordsAndNoOthersGetTheDateBit() {
		List<BasicTaggedWord> words = words("Admitted on April 9, 2013 with cough.");
		new DateNER().annotateDates(words);
		StringBuilder dated = new StringBuilder();
		for (BasicTaggedWord each : words) {
			if ((each.getTokenAttributes() & 8) != 0) {
				dated.append(each.getWord()).append(' ');
			}
		}
		// The comma inside the date is tagged too, while Admitted, on, with and cough are not.
		assertEquals("April 9 , 2013 ", dated.toString());
	}
}
