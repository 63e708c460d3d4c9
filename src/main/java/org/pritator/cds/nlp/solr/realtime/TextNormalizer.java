package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * 
 * Text normalizer accepts HTML (with formatting such as header scrub map in square braces) or plain text,
 * and outputs normalized plain text.
 */
public class TextNormalizer {
	private final String SINGLE_BREAK = " [SB] ";
	private final String DOUBLE_BREAK = " [DB] ";
	private final String NUMERIC = " [NUM] ";
	
	

	//Convert document to raw text string
	public String htmlToText (String html) throws IOException {
		// Jsoup wraps plain text in a body, so plain input works too.
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		StringBuffer stringBuffer = buildStringFromNode(body);
		return stringBuffer.toString();
	}	
	
	
	/**
	 * Strips the HTML markup from a Jsoup node and its children and creates plain text, skipping blocked report headers
	 * 
	 * @param node
	 */
	//NB: This one is a quite tricky, could use some cleanup at some point
	private StringBuffer buildStringFromNode (Node node) {
		StringBuffer textBuffer = new StringBuffer();
		//Set up refs
		Element currentElement = null;		
		String tagName = null;
		//This is a node that has an HTML element represented (currentElement)
		if (node instanceof Element) {
			//Check if we're supposed to ignore any headers, report headers, etc.
			if (!hasBlockedHeader(node.attributes())) {
				currentElement = (Element) node;
				tagName = currentElement.tagName();
				// "p" and "text" elements are wrapped in [DB] on both sides; "br" adds [SB] after.
				if ("p".equals(tagName) || "text".equals(tagName)) {
					textBuffer.append(DOUBLE_BREAK); //Start a new paragraph, or progress of paragraph
				}
				
			}
		}
		//Is this a text node?  If so, grab it then
		if (node instanceof TextNode) {
			TextNode textNode = (TextNode) node;
			//Note that we also break down numbers here
			textBuffer.append(normalizeRule(textNode.text().trim()));
		}
		
		//Before we go deeper, check if the current node has blocked headers
		if (!hasBlockedHeader(node.attributes())) {
			for (Node childNode: node.childNodes()) {
				textBuffer.append(buildStringFromNode(childNode));
			}
			
		}
		if (node instanceof Element) {
			//Check again for blocked headers
			if (!hasBlockedHeader(node.attributes())) {		
				//Terminate this element (we're now bubbling up and appending everything))
				if ("p".equals(tagName) || "text".equals(tagName)) {
					textBuffer.append(DOUBLE_BREAK); //Completely done with this one, append a newline
				}
				if ("br".equals(tagName)) {
					textBuffer.append(SINGLE_BREAK); //Just chill for a moment.
				}
			}
		}
		return textBuffer;
	}
	
	/**
	 * One-stop solution
	 */
	public String normalizeRule (String  input) {
		// Numbers are replaced before punctuation splitting, so "120.5" becomes one [NUM] rather
		// than "120 . 5"; digits inside words such as "x2" have no word boundary and stay.
		String temp = input.replaceAll("\\b([\\d.]+)\\b", NUMERIC );
		//Rule 8: Splitting by punctuation marks - each punctuation mark becomes a separate token
		StringBuilder tackOnBuffer = new StringBuilder();
		Iterable<String> tokens = Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings().trimResults().split(temp);
		for (Iterator<String> iter = tokens.iterator();iter.hasNext();) {
			String eachToken = iter.next();
			
			// Each of these characters becomes its own space-separated token, e.g. "Plan:" gives
			// " Plan : ".
			if (CharMatcher.anyOf("-:;,.").matchesAnyOf(eachToken)){
				//NB: If this breaks on South Korean characters, convert to codepoints
				tackOnBuffer.append(' ');
				char[] charArray = eachToken.toCharArray();
				for (int i = 0; i < charArray.length; i++) {
					// metaChars holds the same five characters as the anyOf test above.
					if (metaChars.contains(charArray[i])) {
						tackOnBuffer.append(' ');
						tackOnBuffer.append(charArray[i]);
						tackOnBuffer.append(' ');
					} else {
						tackOnBuffer.append(charArray[i]);
					}
				}
			} else {
				tackOnBuffer.append(" ");
				tackOnBuffer.append(eachToken);
				tackOnBuffer.append(" ");
			}
		}
		return tackOnBuffer.toString();
	}
	
	private boolean hasBlockedHeader(Attributes attr) {
		for (Attribute eachAttr: attr.asList()) {
			// Key and value are compared exactly, so case matters.
			if (eachAttr.getKey().equals("title")) {
				if (scrubbedReportHeaderIds.contains(eachAttr.getValue())) return true;
			}
		}
		return false;
	}

	private HashSet<String> scrubbedReportHeaderIds = new HashSet<String>(Lists.newArrayList("REPORT", 
			"ENCOUNTER DATE", "ENTERER ID", "DR ID", "HOSP LOCATION", "VERIFIED BY"));
	
	private HashSet<Character> metaChars = new HashSet<Character>(Lists.newArrayList('-', ':', '.', ';', ',')) ;
	
}
