/*
 * Builds a word-level trie and a phrase-to-tag dictionary from a tab-separated NegEx statement
 * file, then rewrites token lists by inserting a marker term for each negation phrase found in
 * them. The file is looked up on the classpath first and otherwise opened as a UTF-8 file path;
 * lines starting with "//" or a space, or without a tab, are skipped. matchNegExTerms tries every
 * start position, uses backtrack to find the longest stored phrase, and looks that phrase up in
 * negationDictionary to build the marker. search, searchForNode and possibleMatches are direct
 * lookups on the same trie.
 */
package org.pritator.nlp.solr.negex;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TrieBasedIndexer {

	private Node root = new Node("<ROOT>");
	/**
	 * Maps each phrase from the first column to its tag from the third column.
	 */
	Map<String, String> negationDictionary = new HashMap<>();
	
	public TrieBasedIndexer(String resource_path) throws IOException
	{
		//First try to grab the resource from classpath. If it is not there, assume absolute filePath
		BufferedReader file = null;
		URL resource = getClass().getClassLoader().getResource(resource_path);
		
		if(resource == null)
		{
			file = Files.newReader(new File(resource_path), Charsets.UTF_8);
		}
		else
		{
			file = new BufferedReader(new InputStreamReader(resource.openStream()));
		}
		
		if(file == null)  throw new IOException("Negex statement file was not found");
		
		String eachLine = file.readLine();
		int lineCount = 1;
		while(eachLine!=null)
		{
			if(eachLine.startsWith("//") || eachLine.startsWith(" "))
			{
				eachLine = file.readLine();
				lineCount++;
				continue;
			}
			
			String[] token = eachLine.split("\t");
			if(token.length<2)
			{
				System.out.println("No Tab delimter? At line " + lineCount);
				System.out.println(eachLine);
				eachLine = file.readLine();
				lineCount++;
				continue;
			}
			
			insert(token[0]);
			// The phrase is already in the trie when a duplicate is found, but the exception
			// aborts construction, so that trie is never used.
			if(negationDictionary.containsKey(token[0]))
				throw new IllegalArgumentException(String.format("Error!: Duplicate dictionary term found for %s. All negation terms must "
						+ "be unique", token[0]));
			negationDictionary.put(token[0], token[2]);
			
			eachLine = file.readLine();
			lineCount++;			
		}
		file.close();

	}
	
	// Inserts a word into the trie
	private void insert(String phrase) {
		
		Node current = this.root;
		// Words are split on single spaces, each becoming one level below the root, so two spaces
		// in a row create an empty-word node.
		String[] wordList = phrase.split(" ");
		
		if(phrase.length() == 0) current.isLeaf = true;
 
        for(int i = 0; i<wordList.length; i++) {
        	
        	Node child = current.childNode(wordList[i]);
        	
            if(child != null) {
                current = child;
            } 
            else {
                current.child.add(new Node(wordList[i]));
                // Looked up again after adding, since the new node was appended to the end of the
                // child list.
                current = current.childNode(wordList[i]);
            } 
            
            // Set leaf node
            if(i == wordList.length - 1)
                current.isLeaf = true;
        }
        
	}
	
	// Tries to find word in trie
    public boolean search(String termToSearch) {
    	Node current = root;
        String[] wordList = termToSearch.split(" ");
        
    	if(current != null)
    	{
    	        for(int i = 0; i<wordList.length;i++) 
    	        {                                                                                                               
    	        	 if(current.childNode(wordList[i]) == null) return false;
    	        	 current = current.childNode(wordList[i]);
    	        }
    	        
    	        // Only a leaf ends a stored phrase: with just "no evidence of" stored, "no
    	        // evidence" walks a valid path but returns false.
    	        if(current.isLeaf == true)
    	            return true;
    	}
        
        return false;
    }
    
	public LinkedList<CandidateTerm> matchNegExTerms(List<CandidateTerm> tokens)
	{
		LinkedList<CandidateTerm> annotatedSentence = new LinkedList<>();
		List<CandidateTerm> searchResults = new ArrayList<CandidateTerm>();
		
		for(int i = 0; i < tokens.size(); i++)
		{
			List<CandidateTerm> sub = tokens.subList(i, tokens.size());
			// backtrack walks the trie from the root along tokens i onward and fills the shared
			// results list; the list is replaced after every match so the next start position
			// begins empty.
			backtrack(sub.iterator(), searchResults, null);
			
			if(!searchResults.isEmpty())
			{
				StringBuilder seq = new StringBuilder();
				// backtrack adds tokens on the way back up, so results hold the last word first
				// and are reversed before joining with single spaces.
				for (CandidateTerm match : Lists.reverse(searchResults)) {
					seq.append(" ").append(match.getWord());
				}
				String query = seq.toString().trim();
				// A trie match whose joined words are not a dictionary key adds no marker, but i
				// still advances past it.
				if(negationDictionary.containsKey(query))
					annotatedSentence.add(new CandidateTerm(negationDictionary.get(query), query));
				
				// With tokens no, evidence, of, pain and "no evidence of" stored: at i = 0 the
				// query is "no evidence of", the marker is added, i moves to 2 and the token at
				// index 2 is appended, then i = 3 appends pain.
				if(searchResults.size()>1)
					i = i +(searchResults.size()-1);
				searchResults = new ArrayList<CandidateTerm>();
			}
			
			// Runs for every i, including the last index of a match, so that original token is
			// kept after the marker.
			if(i<tokens.size())
				annotatedSentence.add(tokens.get(i));
		}
		
		return annotatedSentence;
	}
	
	/**
	 * Returns true when the path from this node reaches a leaf, and only then adds tokens, so only
	 * the longest leaf-ending path is collected. With "no" and "no evidence" stored, input "no
	 * evidence" yields evidence then no; input "no pain" fails one level down, "no" is a leaf, and
	 * results get just no.
	 */
	private boolean backtrack (Iterator<CandidateTerm> iter, List<CandidateTerm> results, Node node)
	{
		Node current;
		current = (node==null)?root:node;
		
		if(!iter.hasNext())
			return false;
		
		CandidateTerm token = iter.next();
		
		if(current.childNode(token.getWord()) == null)
			return false;
		
		current = current.childNode(token.getWord());
		
		if(!backtrack(iter, results, current) && !current.isLeaf)
			return false;
		
		results.add(token);
		return true;
	}
	
    // Tries to find word in trie
    public Node searchForNode(String phrase) {
    	
        Node current = this.root;
        String[] wordList = phrase.split(" ");
        
        if(current != null) {
                       
                for(int i = 0; i<wordList.length;i++) {
                                                                             
                	 if(current.childNode(wordList[i]) == null) {
                		 // A miss returns a fresh childless node rather than null, so
                		 // possibleMatches can read its children directly.
                		 return new Node("<NO MATCH>");
                	 }
                	
                     // Change current
                     current = current.childNode(wordList[i]);
                }
                
                //Return current node only if it is a leaf node
                if(current.isLeaf) return current;
                  
        } 
        
        // The same placeholder is returned for a path that exists but ends on an inner node.
        return new Node("<NO MATCH>");
    }

    /**
     * With "no evidence" and "no evidence of" stored, target "no evidence" prints "evidence of";
     * nothing is printed on a miss, and the return value is always an empty string.
     */
    public String possibleMatches(String target) {
    	
    	List<Node> path = new ArrayList<Node>();
    	Node node = searchForNode(target);
    	Collection<Node> nextNodes = node.getChildren();
    	
    	for(Node eachNode : nextNodes)
    		System.out.println(node.content + " " + eachNode.content);
    	

    	return "";
    }
	
	
}
