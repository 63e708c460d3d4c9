/*
 * Plain holder for one concept-index hit; callers fill name, classification and code through the
 * setters and read classification and code back.
 */
package org.pritator.cds.nlp.model.realtime;

/**
 * One hit from the concept index.
 */
public class RegenTermResult {

	private String name, classification, code;

	public void setName(String name) {
		this.name = name;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
