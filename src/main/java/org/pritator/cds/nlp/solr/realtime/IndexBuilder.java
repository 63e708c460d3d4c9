/*
 * A command-line tool that, for each argument triple, recreates a Lucene index from a
 * tab-separated file, with one document per data row.
 */
package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Builds the section-tag and concept indexes at build time. Arguments come in threes: a
 * tab-separated file whose header row names the fields, the index folder, and "simple" or
 * "standard" for the analyzer that the index's reader queries it with.
 */
public class IndexBuilder {

	public static void main(String[] args) throws IOException {
		// A trailing group of fewer than three arguments is skipped.
		for (int i = 0; i + 2 < args.length; i += 3) {
			Analyzer analyzer = "simple".equals(args[i + 2]) ? new SimpleAnalyzer(Version.LUCENE_35)
					: new StandardAnalyzer(Version.LUCENE_35);
			// CREATE replaces any index already in the folder instead of adding to it.
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, analyzer).setOpenMode(OpenMode.CREATE);
			IndexWriter writer = new IndexWriter(FSDirectory.open(new File(args[i + 1])), config);
			List<String> lines = Files.readLines(new File(args[i]), Charsets.UTF_8);
			// The header is split without a limit, so trailing empty column names are dropped. An
			// empty file fails here because there is no row 0.
			String[] header = lines.get(0).split("\t");
			for (String line : lines.subList(1, lines.size())) {
				// The -1 limit keeps trailing empty values so that the columns stay aligned. A row
				// with fewer fields than the header throws ArrayIndexOutOfBoundsException.
				String[] values = line.split("\t", -1);
				Document doc = new Document();
				for (int f = 0; f < header.length; f++) {
					// An empty cell adds no field, so the document lacks that field instead of
					// holding an empty one: with columns name and code and a row of "chest pain"
					// and an empty cell, only name is stored.
					if (!values[f].isEmpty()) {
						// TextField analyzes the value with the chosen analyzer and also stores it
						// so that it can be read back.
						doc.add(new TextField(header[f], values[f], Field.Store.YES));
					}
				}
				writer.addDocument(doc);
			}
			// Closing commits the documents written to this index.
			writer.close();
		}
	}
}
