/*
 * Holder for one section-tag hit that exposes category, name, cid, relatedId and systemId through
 * getters only.
 */
package org.pritator.cds.nlp.model.realtime;

/**
 * One hit from the section-tag index.
 */
public class SecTagResult {

	private String category, name, cid, relatedId, systemId;

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getCid() {
		return cid;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public String getSystemId() {
		return systemId;
	}

}
