/*
 * A node in a tree of tagged text spans. It holds span, category, identifiers, level and a score
 * that starts at 1.0 and is shifted by adjustScore. Each node can point to a parent and keeps a
 * list of child annotations that callers grow through the add methods.
 */
package org.pritator.cds.nlp.model.realtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a section tag
 */
public class SectionTag {
	
	private int begin, end;
	private String category, name, cid, systemId, relatedId;
	private short level;
	private String tree;
	/**
	 * Starts at 1.0 so adjustments are relative to a neutral score.
	 */
	private double score = 1.0;
	private SectionTag parent;
	private List<SectionTag> annotations = new ArrayList<SectionTag>();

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public void setRelatedId(String relatedId) {
		this.relatedId = relatedId;
	}

	public short getLevel() {
		return level;
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public String getTree() {
		return tree;
	}

	public void setTree(String tree) {
		this.tree = tree;
	}
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
	
	/**
	 * Declared after its accessors but still a field like the others, copied by clone.
	 */
	private String sid;
	
	
	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public SectionTag getParent() {
		return parent;
	}

	public void setParent(SectionTag parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so changes by the caller alter this tag's annotations directly.
	 */
	public List<SectionTag> getAnnotations() {
		return annotations;
	}
	
	/**
	 * contains uses equals, which this class does not override, so only the same object is treated
	 * as a duplicate; two separate tags with identical fields are both kept.
	 */
	public void addAnnotation(SectionTag item) {
		if(!this.annotations.contains(item)){
			this.annotations.add(item);
		}
		
	}
	
	/**
	 * Unlike addAnnotation, this skips the duplicate check, so adding the same tag twice leaves
	 * two entries.
	 */
	public void addAnnotations(Collection<SectionTag> items){
		this.annotations.addAll(items);
	}
	
	/**
	 * Additive: a score of 1.0 with a delta of -0.25 becomes 0.75.
	 */
	public void adjustScore(double delta){
		this.score = this.score + delta;
	}

	/**
	 * Appends the annotation list, whose toString prints each child tag in turn, so a deep tree
	 * gives a long string.
	 */
	@Override
	public String toString() {
	
		return new StringBuilder("SectionTag [")
			.append("category=").append(this.category)
			.append(", name=").append(this.name)
			.append(", cid=").append(this.cid)
			.append(", span=").append(this.begin).append(":").append(this.end)
			.append(", score=").append(this.score)
			.append(", annotations:").append(this.annotations)
			.append("]").toString();
	}

	/**
	 * A shallow copy built through setters rather than Object.clone: the annotations go into a new
	 * list but the child tags, and the parent, are the same objects as in the original.
	 */
	@Override
	public SectionTag clone() {

		SectionTag clone = new SectionTag();
		clone.addAnnotations(this.getAnnotations());
		clone.setBegin(this.getBegin());
		clone.setCategory(this.getCategory());
		clone.setCid(this.getCid());
		clone.setEnd(this.getEnd());
		clone.setLevel(this.getLevel());
		clone.setName(this.getName());
		clone.setParent(this.getParent());
		clone.setRelatedId(this.getRelatedId());
		clone.setScore(this.getScore());
		clone.setSid(this.getSid());
		clone.setSystemId(this.getSystemId());
		clone.setTree(this.getTree());

		return clone;
	}
	

}
