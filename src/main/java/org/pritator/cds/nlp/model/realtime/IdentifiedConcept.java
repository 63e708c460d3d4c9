/*
 * A tagged word that also carries the term it was matched from and a code. It keeps its own
 * classification value instead of the inherited one.
 */
package org.pritator.cds.nlp.model.realtime;

public class IdentifiedConcept extends BasicTaggedWord {
	
	/**
	 * This classification hides the private base field, and the overridden accessors below read
	 * and write only this one.
	 */
	private String originalTerm, classification, code;



	public String getOriginalTerm() {
		return originalTerm;
	}



	public void setOriginalTerm(String originalTerm) {
		this.originalTerm = originalTerm;
	}



	@Override
	public String getClassification() {
		return classification;
	}



	@Override
	public void setClassification(String classification) {
		this.classification = classification;
	}



	public String getCode() {
		return code;
	}



	public void setCode(String code) {
		this.code = code;
	}



	/**
	 * Base fields are read through getters because they are private to BasicTaggedWord; text is
	 * the inherited word.
	 */
	@Override
	public String toString() {
		
		return new StringBuilder("IdentifiedConcept [")
			.append("secTagCategory=").append(this.getSecTagCategory())
			.append(", negationFlag=").append(this.getNegationFlag())
			.append(", text=").append(this.getWord()) 
			.append(", originalTerm=").append(this.originalTerm)
			.append(", classification=").append(this.classification)
			.append(", code=").append(this.code)
			.append("]").toString();

	}
	
	

}
