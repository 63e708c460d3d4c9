/*
 * A mutable bean for one tagged token: its text, character span, sentence position, an int of
 * token attributes, and string labels for tag, section category, negation and classification.
 * Fields start at 0 or null until a setter runs, and nothing here checks that begin and end are in
 * order.
 */
package org.pritator.cds.nlp.model.realtime;

public class BasicTaggedWord {
	
	/**
	 * Plain ints, so an unset span or index reads as 0, which cannot be told apart from a real
	 * position 0.
	 */
	private int begin, end, sentenceOrderIndex, tokenAttributes;
	private String word, tagName, secTagCategory, negationFlag, negationClassification, classification;
	
	
	
	public int getBegin() {
		return begin;
	}



	public void setBegin(int begin) {
		this.begin = begin;
	}



	public int getEnd() {
		return end;
	}



	public void setEnd(int end) {
		this.end = end;
	}



	public int getSentenceOrderIndex() {
		return sentenceOrderIndex;
	}



	public void setSentenceOrderIndex(int sentenceOrderIndex) {
		this.sentenceOrderIndex = sentenceOrderIndex;
	}



	public String getWord() {
		return word;
	}



	public void setWord(String word) {
		this.word = word;
	}



	public String getTagName() {
		return tagName;
	}



	public void setTagName(String tagName) {
		this.tagName = tagName;
	}



	public int getTokenAttributes() {
		return tokenAttributes;
	}



	public void setTokenAttributes(int tokenAttributes) {
		this.tokenAttributes = tokenAttributes;
	}



	public String getSecTagCategory() {
		return secTagCategory;
	}



	public void setSecTagCategory(String secTagCategory) {
		this.secTagCategory = secTagCategory;
	}



	public String getNegationFlag() {
		return negationFlag;
	}



	public void setNegationFlag(String negationFlag) {
		this.negationFlag = negationFlag;
	}

	


	public String getNegationClassification() {
		return negationClassification;
	}



	public void setNegationClassification(String negationClassification) {
		this.negationClassification = negationClassification;
	}
	


	public String getClassification() {
		return classification;
	}



	/**
	 * IdentifiedConcept overrides this pair with its own field, so for those instances this setter
	 * is bypassed and the field here stays null.
	 */
	public void setClassification(String classification) {
		this.classification = classification;
	}



	/**
	 * Only word and tagName are printed, and an unset one shows as "null"; spans, negation and
	 * classification are left out.
	 */
	@Override
	public String toString() {
		
		return new StringBuilder("BasicTaggedWord [")
			.append("word=").append(this.word)
			.append(", tagName=").append(this.tagName)
			.append("]").toString();
	
	}
	
	

}
