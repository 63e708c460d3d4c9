package org.pritator.nlp.solr.negex;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Word-level trie node. A node can be a leaf, ending a complete phrase, and still have children.
 */
public class Node {

	String content;
	boolean isLeaf;
	Collection<Node> child;

	public Node(String nodeContent) {
		this.child = new LinkedList<Node>();
		this.isLeaf = false;
		this.content = nodeContent;
	}

	/**
	 * Find a particular Child node having this content
	 * 
	 * @param childContent
	 * @return the matching child node, or null if there is none
	 */
	
	public Node childNode(String childContent) {
		// Linear, case-sensitive scan that returns the first child with equal content.
		if (child != null) {
			for (Node eachChild : child) {
				if (eachChild.content.equals(childContent)) {
					return eachChild;
				}
			}
		}
		return null;
	}
	
	public Collection<Node> getChildren()
	{
		return child;
	}

	public boolean hasChildren() {
		return !child.isEmpty();
	}


	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Node Content: ").append(this.content);
		builder.append('\n').append("[ChildNodes:");
		// Recursive, so the output covers the whole subtree.
		for (Node node : child) {
			builder.append(node).append('\n');
		}
		builder.append("]");
		return builder.toString();
	}
}
