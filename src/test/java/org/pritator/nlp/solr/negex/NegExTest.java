/*
 * Feeds single sentences through BasicTokenizer and NegationTokenizer with the trigger list named
 * below, then checks the negation flags, classifications and bit 1 that they set. It also tests
 * the trie and the term indexer that hold the triggers. The property has to be set before any
 * NegationTokenizer is built, which is why it is set in BeforeClass.
 */
package org.pritator.nlp.solr.negex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.Sentence;
import org.pritator.cds.nlp.solr.realtime.BasicTokenizer;
import org.pritator.cds.nlp.solr.realtime.NegationTokenizer;

public class NegExTest {

	private static final String TRIGGERS = "negex_triggers.txt";

	@BeforeClass
	public static void triggers() {
		System.setProperty("negex.terms.model.path", TRIGGERS);
	}

	/** Runs NegationTokenizer on one sentence and returns the named word, annotated. */
	private static BasicTaggedWord annotate(String text, String target) {
		Sentence sentence = new Sentence();
		// A begin of 10 makes the word offsets document offsets rather than sentence-relative
		// ones.
		sentence.setBegin(10);
		sentence.setEnd(10 + text.length());
		sentence.setSentenceText(text);
		sentence.setOrder(1);
		List<BasicTaggedWord> words = new BasicTokenizer().tokenizeSentences(Collections.singletonList(sentence));
		// The sentence and its own words go in together, and the words are annotated in place.
		new NegationTokenizer().annotateNegations(sentence, words);
		for (BasicTaggedWord word : words) {
			// Matches case-insensitively and returns the first matching word.
			if (word.getWord().equalsIgnoreCase(target)) {
				return word;
			}
		}
		throw new AssertionError(target);
	}

	@Test
	public void preNegationNegatesAndSetsBitOne() {
		BasicTaggedWord word = annotate("No evidence of pneumonia.", "pneumonia");
		assertEquals("NEGATED", word.getNegationFlag());
		// The classification is the trigger type followed by the matched phrase in brackets, in
		// lower case.
		assertEquals("PREN [no evidence of]", word.getNegationClassification());
		// Bit 1 of the attributes marks negation.
		assertEquals(1, word.getTokenAttributes() & 1);
	}

	@Test
	public void postNegationNegatesThroughTheBackwardPass() {
		// The trigger comes after the target, so it is found only by the pass that runs from the
		// end backward.
		BasicTaggedWord word = annotate("Pneumonia was ruled out.", "pneumonia");
		assertEquals("NEGATED", word.getNegationFlag());
		assertEquals("POST [was ruled out]", word.getNegationClassification());
	}

	@Test
	public void possibleAndConjunction() {
		assertEquals("POSSIBLE", annotate("Possible pneumonia.", "pneumonia").getNegationFlag());
		BasicTaggedWord cough = annotate("no fever but cough", "cough");
		// but ends the scope of no: cough, after it, stays affirmed with no bits set, while fever,
		// before it, is negated.
		assertEquals("AFFIRMED", cough.getNegationFlag());
		assertEquals(0, cough.getTokenAttributes());
		assertEquals("NEGATED", annotate("no fever but cough", "fever").getNegationFlag());
	}

	@Test
	public void trieMatchesWholePhrasesOnly() throws IOException {
		TrieBasedIndexer trie = new TrieBasedIndexer(TRIGGERS);
		assertTrue(trie.search("no evidence of"));
		// A prefix of a trigger does not match; only a complete phrase does.
		assertFalse(trie.search("no evidence"));
		assertTrue(trie.searchForNode("no").getChildren().size() > 0);
		// An inner node that ends no trigger holds the <NO MATCH> content.
		assertEquals("<NO MATCH>", trie.searchForNode("no evidence").content);
		assertEquals("", trie.possibleMatches("no"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void duplicateTermAbortsTheLoad() throws IOException {
		File file = File.createTempFile("negex", ".txt");
		file.deleteOnExit();
		// Listing the same trigger twice makes the constructor throw IllegalArgumentException
		// instead of keeping one copy.
		Files.write(file.toPath(), "no\t\tPREN\nno\t\tPREN\n".getBytes("UTF-8"));
		new TrieBasedIndexer(file.getPath());
	}

	@Test
	public void termIndexerLooksUpByFirstWordAndPrefix() throws IOException {
		NegExTermIndexer indexer = new NegExTermIndexer(TRIGGERS);
		// Lookup by first word ignores case, so No finds no and every trigger that starts with no
		// followed by a space.
		List<NegExTerm> terms = indexer.searchTerm("No");
		assertTrue(terms.size() > 1);
		for (NegExTerm term : terms) {
			assertTrue(term.getText().equals("no") || term.getText().startsWith("no "));
		}
		// A prefix of a longer trigger returns <MORE>, and a whole trigger returns itself.
		assertEquals("<MORE>", indexer.searchAltMap("No evidence"));
		assertEquals("no evidence of", indexer.searchAltMap("no evidence of"));
		assertTrue(indexer.searchTermPresent("no evidence of"));
		// searchTermPresent is case-sensitive, unlike searchTerm.
		assertFalse(indexer.searchTermPresent("No evidence of"));
	}

	@Test(expected = IOException.class)
	public void missingTermResourceIsAnIOException() throws IOException {
		// A missing trigger resource surfaces here as IOException, whereas NegationTokenizer's
		// constructor fails with IllegalStateException.
		new NegExTermIndexer("no-such-triggers.txt");
	}
}
