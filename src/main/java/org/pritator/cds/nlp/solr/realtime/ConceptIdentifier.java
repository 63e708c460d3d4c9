package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.model.realtime.IdentifiedConcept;
import org.pritator.cds.nlp.model.realtime.RegenTermResult;
import org.pritator.cds.nlp.solr.nlpsupport.NlpAttributeEncoder;

public class ConceptIdentifier {

    private static final Logger log = Logger
	    .getLogger(ConceptIdentifier.class.getName());
    private int LUCENE_RESULTS_THRESHOLD = 150;
    private IndexReader luceneIndexReader;
    private IndexSearcher searcher;

    /**
     * The index path comes from the lucene.index.path.regenconcept system property. If it is unset
     * or opening fails, the exception is logged and searcher stays null, so every later lookup
     * returns an empty map.
     */
    public ConceptIdentifier() {
	try {
	    String filePath = System
		    .getProperty("lucene.index.path.regenconcept");
	    Directory dir = FSDirectory.open(new File(filePath));

	    luceneIndexReader = IndexReader.open(dir);
	    searcher = new IndexSearcher(this.luceneIndexReader);
	    if (!Optional.of(searcher).isPresent())
		log.error("Lucene searcher is not intitialized");

	} catch (IOException | NullPointerException e1) {
	    log.error("Unable to find lucene index directory", e1);
	}

    }

    /**
     * Returns one concept per word whose lowercased text is itself an indexed name. Words inside a
     * phrase also start their own concepts, since i is not advanced past them.
     */
    @SuppressWarnings("unchecked")
    public List<IdentifiedConcept> identifyConcepts(List<BasicTaggedWord> words) {
	// Groups words by sentence index; within a sentence they keep input order, which the phrase
	// extension relies on.
	ListMultimap<Integer, BasicTaggedWord> sentenceList = ArrayListMultimap
		.create();
	for (BasicTaggedWord eachWord : words) {
	    sentenceList.put(eachWord.getSentenceOrderIndex(), eachWord);
	}
	List<IdentifiedConcept> idConcepts = new ArrayList<IdentifiedConcept>();
	for (Integer eachSentIndex : sentenceList.keySet()) {
	    List<BasicTaggedWord> wordsView = sentenceList.get(eachSentIndex);
	    int listSize = wordsView.size();
	    for (int i = 0; i < listSize; i++) {
		BasicTaggedWord eachTargetWord = wordsView.get(i);
		String searchTerm = eachTargetWord.getWord().toLowerCase();
		Map<String, RegenTermResult> termCandidates = getTermCandidatesRegenConcepts(
			this.searcher, searchTerm, LUCENE_RESULTS_THRESHOLD);
		// if the current word is itself one of the candidate concepts
		if (termCandidates.containsKey(searchTerm)) {
		    int next = i;
		    StringBuilder buffer = new StringBuilder();
		    IdentifiedConcept term = new IdentifiedConcept();
		    term.setBegin(eachTargetWord.getBegin());
		    buffer.append(searchTerm);
		    // Each step tests the phrase so far plus the next word, lowercased like the candidate
		    // keys; the buffer keeps the words as given.
		    while (next < listSize) {
			// this is used to determine if the segment exists as
			// well
			StringBuilder temp = new StringBuilder(buffer.toString().toLowerCase());
			temp.append(' ');

			// if there is a next word available
			if ((next + 1 < listSize)) {
			    // get the next word
			    BasicTaggedWord nextInSeq = wordsView.get(next + 1);
			    // add it to the temporary `searchterm`
			    temp.append(nextInSeq.getWord().toLowerCase());
			    // if the segment is among the candidates, add it to
			    // the buffer
			    if (termCandidates.containsKey(temp.toString())) {
				buffer.append(' ');
				buffer.append(nextInSeq.getWord());
				next++;

			    } else
				break;
			} else
			    break;
		    }
		    // next still equals i when no word was absorbed, so a single word spans its own begin
		    // and end.
		    term.setEnd(wordsView.get(next).getEnd());
		    term.setWord(buffer.toString());
		    RegenTermResult matching_result = termCandidates
			    .get(buffer.toString().toLowerCase());
		    // A miss is recorded as "none".
		    if (matching_result == null) {
			term.setClassification("none");
			term.setCode("none");
		    } else {
			term.setClassification(matching_result
				.getClassification());
			term.setCode(matching_result.getCode());
		    }
		    // Keeps the starting word only, not the whole phrase.
		    term.setOriginalTerm(searchTerm);
		    term.setSecTagCategory("");
		    idConcepts.add(term);
		}
	    }
	}

	return idConcepts;
    }

    /**
     * Same matching as identifyConcepts, but it only marks the starting word in place by OR-ing
     * the concept flag into its token attributes; nothing is returned.
     */
    @SuppressWarnings("unchecked")
    public void tagAsConcepts(List<BasicTaggedWord> words) {
	ListMultimap<Integer, BasicTaggedWord> sentenceList = ArrayListMultimap
		.create();
	for (BasicTaggedWord eachWord : words) {
	    sentenceList.put(eachWord.getSentenceOrderIndex(), eachWord);
	}
	for (Integer eachSentIndex : sentenceList.keySet()) {
	    List<BasicTaggedWord> wordsView = sentenceList.get(eachSentIndex);
	    int listSize = wordsView.size();
	    for (int i = 0; i < listSize; i++) {
		BasicTaggedWord eachTargetWord = wordsView.get(i);
		String searchTerm = eachTargetWord.getWord().toLowerCase();
		Map<String, RegenTermResult> termCandidates = getTermCandidatesRegenConcepts(
			this.searcher, searchTerm, LUCENE_RESULTS_THRESHOLD);
		// if the current word is itself one of the candidate concepts
		if (termCandidates.containsKey(searchTerm)) {
		    int next = i;
		    StringBuilder buffer = new StringBuilder();
		    buffer.append(searchTerm);
		    while (next < listSize) {
			// this is used to determine if the segment exists as
			// well
			StringBuilder temp = new StringBuilder(buffer.toString().toLowerCase());
			temp.append(' ');

			// if there is a next word available
			if ((next + 1 < listSize)) {
			    // get the next word
			    BasicTaggedWord nextInSeq = wordsView.get(next + 1);
			    // add it to the temporary `searchterm`
			    temp.append(nextInSeq.getWord().toLowerCase());
			    // if the segment is among the candidates, add it to
			    // the buffer
			    if (termCandidates.containsKey(temp.toString())) {
				buffer.append(' ');
				buffer.append(nextInSeq.getWord());
				next++;

			    } else
				break;
			} else
			    break;
		    }
		    RegenTermResult matching_result = termCandidates
			    .get(buffer.toString().toLowerCase());
		    if (null != matching_result) {
			// set the concept-word bit
			eachTargetWord
				.setTokenAttributes(eachTargetWord
					.getTokenAttributes()
					| NlpAttributeEncoder.IS_CONCEPT_FLAG);
		    }

		}
	    }
	}
    }

    /**
     * Returns hits other than "unclassifiable" ones, keyed by lowercased name. Hits come in
     * descending score order, so a later hit with the same name overwrites an earlier one. On
     * IOException or ParseException the map built so far is returned.
     */
    private Map<String, RegenTermResult> getTermCandidatesRegenConcepts(
	    IndexSearcher searcher, String target, int num_results) {
	if (null == searcher) {
	    log.error("Lucene searcher was null, unable to perform a lookup in the index");
	    return new HashMap<String, RegenTermResult>();
	}
	QueryParser parser;
	Map<String, RegenTermResult> termList = new HashMap<String, RegenTermResult>();
	Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_35);
	try {
	    // Searches first_word and name with the escaped term; the parser's default OR lets a match
	    // in either field count.
	    StringBuilder query = new StringBuilder();
	    query.append("first_word:");
	    query.append(QueryParser.escape(target));
	    query.append(" name:");
	    query.append(QueryParser.escape(target));
	    parser = new QueryParser(Version.LUCENE_35, "first_word", analyzer);
	    Query q = parser.parse(query.toString());

	    TopScoreDocCollector collector = TopScoreDocCollector.create(
		    num_results, true);
	    searcher.search(q, collector);
	    ScoreDoc[] hits = collector.topDocs().scoreDocs;

	    for (int i = 0; i < hits.length; ++i) {
		int docId = hits[i].doc;
		Document d = searcher.doc(docId);
		if (!d.get("classification").toLowerCase().equals("unclassifiable")) {

		    if (i > num_results) {
			break;
		    }

		    RegenTermResult result_from_index = new RegenTermResult();
		    result_from_index.setName(d.get("name").toLowerCase());
		    result_from_index.setClassification(d.get("classification")
			    .toLowerCase());
		    result_from_index.setCode((d.get("code")).toLowerCase());
		    termList.put(d.get("name").toLowerCase(), result_from_index);

		}

	    }
	} catch (IOException e) {
	    log.error("Unable to find lucene index directory", e);
	} catch (ParseException e) {
	    log.error("Unable to parse query: ", e);
	}
	return termList;
    }

}
