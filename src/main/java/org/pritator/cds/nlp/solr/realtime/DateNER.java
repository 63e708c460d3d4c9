package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

import org.apache.log4j.Logger;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.solr.nlpsupport.NlpAttributeEncoder;

/**
 * Performs Named Entity Recognition using the opennlp api. Sets the date
 * bit in the token attributes of the BasicTaggedWord objects found during
 * processing.
 */
public class DateNER {
    private static final Logger log = Logger.getLogger(DateNER.class);
    /**
     * Optional.of throws NullPointerException when the property is unset, so construction fails
     * before the model is read.
     */
    private String MODEL_PATH = Optional.of(
	    System.getProperty("dateNERDetection.model.path")).get();
    private TokenNameFinderModel model;

    /**
     * A missing model file is logged; a model that cannot be read fails construction. The stream
     * is closed in finally however loading ends.
     */
    public DateNER() {
	InputStream modelIn = null;
	try {
	    modelIn = new FileInputStream(MODEL_PATH);
	} catch (FileNotFoundException e1) {
	    log.error(
		    "Cannot find the model file. Check that it is in the correct path or that the property is set",
		    e1);
	}
	try {
	    this.model = new TokenNameFinderModel(modelIn);
	} catch (IOException e) {
	    throw new IllegalStateException("Cannot load the date model " + MODEL_PATH, e);
	} finally {
	    if (modelIn != null) {
		try {
		    modelIn.close();
		} catch (IOException e) {}
	    }
	}
    }

    /**
     * Sets the date bit in the token attributes of each BasicTaggedWord that
     * is part of a date named entity. Sentences are delimited by
     * "{{END_SENTENCE}}" words.
     * 
     * 
     * @param words
     *            - the list of BasicTaggedWords to annotate
     */
    public void annotateDates(List<BasicTaggedWord> words) {
	// Words after the last "{{END_SENTENCE}}" marker never reach the finder, so a final sentence
	// without a marker stays untagged.
	NameFinderME nameFinder = new NameFinderME(model);
	List<String> eachSentence = new ArrayList<String>();

	int wordIndex;
	// Position in words of the current sentence's first word; span indices are sentence-relative.
	// Example: a marker at 4 gives offset 5, so span start 1 tags words[6] with bit value 8.
	int offsetPos = 0;
	for (int bagPosition = 0; bagPosition < words.size(); bagPosition++) {
	    BasicTaggedWord eachWord = words.get(bagPosition);

	    if (eachWord.getWord().equals("{{END_SENTENCE}}")) {
		Span[] nameSpans = nameFinder.find(eachSentence
			.toArray(new String[eachSentence.size()]));
		for (Span eachSpan : nameSpans) {
		    for (wordIndex = eachSpan.getStart(); wordIndex < eachSpan
			    .getEnd(); wordIndex++) {

			if (words.get(wordIndex + offsetPos) != null)
			    words.get(wordIndex + offsetPos).setTokenAttributes(
				    words.get(wordIndex + offsetPos)
					    .getTokenAttributes()
					    | NlpAttributeEncoder.IS_DATE);

		    }
		}
		eachSentence = new ArrayList<String>();
		offsetPos = bagPosition + 1;

	    } else {
		eachSentence.add(eachWord.getWord());

	    }

	}

    }

}
