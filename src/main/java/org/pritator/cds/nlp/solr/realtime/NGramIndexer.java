/*
 * Keeps n-gram counts in a sorted map and writes them out as a tab-separated file on request. The
 * constructor keeps only the folder, so writing an empty table still produces an empty file.
 */
package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Table of n-grams and their counts, written under a folder on request. Nothing feeds it grams
 * while n-gram analysis is switched off, so the table stays empty.
 */
public class NGramIndexer {

	private static final Logger log = Logger.getLogger(NGramIndexer.class);

	private final String path;
	/**
	 * TreeMap keeps its keys sorted, so the file lists the grams in String order.
	 */
	private final Map<String, Integer> grams = new TreeMap<String, Integer>();

	/**
	 * Touches no file; only the path is kept.
	 */
	public NGramIndexer(String path, boolean lowerCase, int gramSize, String splitChars, Collection<String> stopWords, int minCount) {
		this.path = path;
	}

	/**
	 * Writes one "gram count" line per n-gram to the named file under the path, creating the path.
	 */
	public synchronized void writeToFile(String name) {
		File file = new File(path, name);
		try {
			// Creates any missing folders above the file, including the path folder itself.
			Files.createParentDirs(file);
			// Files.newWriter truncates an existing file, so each call replaces the previous
			// contents.
			Writer writer = Files.newWriter(file, Charsets.UTF_8);
			try {
				for (Map.Entry<String, Integer> each : grams.entrySet()) {
					writer.write(each.getKey() + "\t" + each.getValue() + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A failure is logged and swallowed, so the caller gets no sign that the file was not
			// written.
			log.error("Unable to write the n-gram file " + file, e);
		}
	}
}
