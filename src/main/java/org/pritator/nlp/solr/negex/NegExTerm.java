/*
 * Bean for one trigger from the trigger list. wordCount is stored alongside the text and is not
 * derived from it here, so callers must set the two consistently.
 */
package org.pritator.nlp.solr.negex;

/**
 * One NegEx trigger: its text, its type (PREN, POST, ...) and its number of words.
 */
public class NegExTerm {

	private String text, classification;
	private int wordCount;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

}
