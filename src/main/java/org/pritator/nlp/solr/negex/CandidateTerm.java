/*
 * A mutable holder used both for plain sentence tokens and for matched triggers; what word holds
 * tells the two apart.
 */
package org.pritator.nlp.solr.negex;

/**
 * A sentence token, or a trigger whose word is its type (PREN, POST, ...) and whose negationTerm is
 * the matched phrase.
 */
public class CandidateTerm {

	private String word, negationTerm;
	private int beginIndex, endIndex;

	/**
	 * Leaves word and negationTerm null and both indexes at 0 until they are set.
	 */
	public CandidateTerm() {
	}

	/**
	 * This constructor leaves both indexes at 0, so they have to be set separately.
	 */
	public CandidateTerm(String word, String negationTerm) {
		this.word = word;
		this.negationTerm = negationTerm;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getNegationTerm() {
		return negationTerm;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

}
