/*
 * A mutable bean that the pipeline fills field by field, so every value stays 0 or null until it
 * is set.
 */
package org.pritator.cds.nlp.model.realtime;

/**
 * One sentence of a report: its text, its offsets in the document and its order (from 1).
 */
public class Sentence {

	/**
	 * begin and end are document character offsets with end exclusive, so the document's
	 * substring(begin, end) is sentenceText; BasicTokenizer puts its end-of-sentence marker at
	 * end.
	 */
	private int begin, end, order;
	private String sentenceText;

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

	public String getSentenceText() {
		return sentenceText;
	}

	public void setSentenceText(String sentenceText) {
		this.sentenceText = sentenceText;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

}
