/*
 * Loads a tab-separated NegEx term list from the classpath into two lookups. One is a multimap
 * from each term's first word to NegExTerm records holding the text, the third column as
 * classification and the word count. The other maps every word prefix of each term to either the
 * marker <MORE> or the full term. Lines starting with "//" or a space are skipped, and lines
 * without a tab are printed with their line number and skipped.
 */
package org.pritator.nlp.solr.negex;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Class to create an index of NegEx terms for easy lookup
 *
 */
public class NegExTermIndexer {

	/**
	 * Several terms can share one key, e.g. "no" and "no evidence of" both sit under "no".
	 */
	ListMultimap<String, NegExTerm> termIndex = ArrayListMultimap.create();
	Map<String, String> altMap = new HashMap<String, String>();
	
	public NegExTermIndexer(String resource_path) throws IOException
	{
		URL resource = getClass().getClassLoader().getResource(resource_path);
		if(resource == null)  throw new IOException("Negex grammar file was not found. Make sure its in the classpath");
		
		BufferedReader file = new BufferedReader(new InputStreamReader(resource.openStream()));
		String eachLine = file.readLine();
		int lineCount = 1;
		while(eachLine!=null)
		{
			// lineCount advances with every read so the printed number matches the file line.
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
			
			int firstspace = token[0].indexOf(" ");
			String firstword;
			if(firstspace >0)
				firstword = token[0].substring(0, firstspace);
			else
				firstword = token[0];
			
			// Splitting on single spaces and dropping empty pieces counts words, e.g. "no
			// evidence of" gives 3.
			List<String> tokens = Lists.newArrayList(Splitter.on(' ').trimResults().omitEmptyStrings().split(token[0]));
			int token_count = tokens.size();
			
			NegExTerm term = new NegExTerm();
			term.setText(token[0]);
			term.setClassification(token[2]);
			term.setWordCount(token_count);
			
			termIndex.put(firstword, term);
			loadTree(token[0], token[2]);
			eachLine = file.readLine();
			lineCount++;			
		}
		file.close();
	}
	
	public List<NegExTerm> searchTerm(String target)
	{
		// Keys are stored as written in the file, so this lowercased lookup finds only entries
		// written in lowercase.
		return termIndex.get(target.toLowerCase());
	}
	
	public String searchAltMap(String target)
	{
		return altMap.get(target.toLowerCase());
	}
	
	public boolean searchTermPresent(String target)
	{
		// Unlike searchAltMap, the target is not lowercased here.
		return altMap.containsKey(target);
	}
	
	//Maps every word prefix of the term to <MORE>, and the complete term to itself
	
	private void loadTree(String target, String tag)
	{
		// For "no evidence of", "no" and "no evidence" map to <MORE> and "no evidence of" maps to
		// itself; a later line sharing a key overwrites the earlier value.
		Iterable<String> itr = Splitter.on(" ").trimResults().split(target);
		PeekingIterator<String> iter = Iterators.peekingIterator(itr.iterator()); 
		StringBuilder buffer = new StringBuilder();
		while(iter.hasNext())
		{
			String word = iter.next();
			buffer.append(word);
			if(iter.hasNext())
				altMap.put(buffer.toString(), "<MORE>");
			else
				altMap.put(buffer.toString().trim(), target);
			
			buffer.append(" ");
		}
	}
	
	
}
