package org.pritator.cds.nlp.solr.realtime;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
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
import org.pritator.cds.nlp.model.realtime.SecTagResult;
import org.pritator.cds.nlp.model.realtime.SectionTag;
import org.pritator.cds.nlp.model.realtime.Sentence;

/**
 * Assigns section categories to sentences by looking up each sentence's leading words in a Lucene
 * index of section names, then scoring candidates by layout; sentences that are not headers extend
 * the span of the current section.
 */
public class SectionTagTokenizer {
	

	public SectionTagTokenizer ()  {
		try {
			// Optional.of rejects null, so an unset lucene.index.path.sectagindex property throws
			// NullPointerException here; an index that cannot be opened fails construction too.
			String luceneIndexPath = Optional.of(System.getProperty("lucene.index.path.sectagindex")).get();
			Directory luceneDir = FSDirectory.open(new File(luceneIndexPath));
			// The reader is opened once and shared; each getSectionTags call wraps it in a new
			// IndexSearcher.
			luceneIndexReader = IndexReader.open(luceneDir);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot open the section tag index", e);
		}
	}
	
	public List<SectionTag> getSectionTags(List<Sentence> sentences){
		return getSectionTags(sentences, null);
	}
	
	public  List<SectionTag> getSectionTags (List<Sentence> sentences, String noteId){
		if (noteId == null) {
			// The generated id looks like "0-currentTime_<millis>"; the counter only advances for
			// calls made without an id.
			noteId = String.valueOf(notesWritten++)+ "-currentTime_" + System.currentTimeMillis();
		}
		IndexSearcher luceneSearcher = new IndexSearcher(this.luceneIndexReader);
		// Starts as a placeholder so text before the first header has a tag to extend; this
		// placeholder is never added to the result list.
		SectionTag previousTag = new SectionTag();
		//Creating empty category to avoid null pointer exceptions later
		previousTag.setCategory("");
		SectionTag previousAnnotation = new SectionTag();
		previousAnnotation.setCategory("");
		List<SectionTag> sectionTagList = new ArrayList<>(); 
		
		sentenceLoop:
		for (Sentence eachSentence: sentences) {
			
			// skip if in ignore strings list
			for (String ignoreString : this.ignoreStrings) {
				// Case-sensitive substring match anywhere in the sentence; a hit skips the
				// sentence entirely, so it does not extend the current section's span.
				if (eachSentence.getSentenceText().indexOf(ignoreString) >= 0) {
					continue sentenceLoop;
				}
			}
			
			//First N tokens only (N = MAX_NUM_TOKENS_TO_SCAN)
			Iterable<String> tokens = Splitter.on(CharMatcher.WHITESPACE.or(CharMatcher.BREAKING_WHITESPACE).or(CharMatcher.anyOf(SECTION_PUNCT_CHARS))).trimResults().split(eachSentence.getSentenceText().toLowerCase());
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (String eachToken: tokens) {
				// Empty pieces from adjacent delimiters also use up the budget, so "history: of"
				// takes three of the four slots ("history", "", "of").
				if (count ++ >= MAX_NUM_TOKENS_TO_SCAN) break;
				// The separator is appended before the empty check, so that example yields
				// "history  of" with two spaces.
				if (sb.length() > 0) sb.append(' ');
				if (Strings.isNullOrEmpty(eachToken)) continue;
				sb.append(eachToken);
			}
			
			//Remove all punctuation (leaving in spaces)
			String normalizedPhrase = CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.anyOf(" ")).retainFrom(sb.toString());
			
			//If empty, that means it's a blank line - bail out
			if (Strings.isNullOrEmpty(normalizedPhrase)) {
				// Blank lines extend both the current section and the current annotation.
				previousTag.setEnd(eachSentence.getEnd());
				previousAnnotation.setEnd(eachSentence.getEnd());
				continue;
			}
			SectionTag currentSectionTag = getTermCandidatesForSecTags(luceneSearcher, sb.toString(), LUCENE_RESULTS_THRESHOLD, previousTag, eachSentence.getSentenceText(), sectionTagList);
			if (currentSectionTag != null) {
				
				//Set the start and end range of the section title - we may override this later if it's an annotation
				currentSectionTag.setBegin(eachSentence.getBegin());
				currentSectionTag.setEnd(eachSentence.getEnd());
				
				//Extracting annotation - this is if we find something like "Assessment and Plan/Medications:". In this case, the parent is 
				//A&P - current section, and annotation is Medications
				SectionTag currentAnnotation = currentSectionTag.clone();
				SectionTag parentTag = currentSectionTag.getParent();
				//Is the previous category Assessment and Plan?
				boolean currentlyInA_and_P = ("assessment_and_plan".equals(previousTag.getCategory()));
				
				//Is the parent tag the same category as the previous one?
				boolean parentTagIsSameAsPreviousTag = (parentTag.getCategory() != null && parentTag.getCategory().equals(previousTag.getCategory()));

				/**
				 * isTopLevel can be true for the following
				 * 	1. If the level read from the Lucene index is top level (level == 1)
				 * 	2. If this is Assessment and Plan section (regardless of the level from the Lucene index)
				 * 	3. If this is "Family Medical History"
				 * 	4. If this is "Personal and Social History"
				 * 	5. If this is objective data or subjective data
				 * 
				 * The bottom line, however, is that if any of these are true, then this will be flagged as the main category of the section tag
				 * however, if it's a "code status" section, then it should be flagged as an annotation
				 * instead.
				 *  
				 */
				boolean isTopLevel = ((currentAnnotation.getLevel() == TOP_LEVEL  || 
						"assessment_and_plan".equals(currentAnnotation.getCategory())
						|| "family_medical_history".equals(currentAnnotation.getCategory())
						|| "personal_and_social_history".equals(currentAnnotation.getCategory())
						|| "objective_data".equals(currentAnnotation.getCategory())
						|| "subjective_data".equals(currentAnnotation.getCategory())
						)
						&& !"code_status".equals(currentAnnotation.getCategory()));
				
				/**
				 * special case rules for some A and P sub-sections
				 * The following sections, when encountered in Assessment and Plan, are to be flagged as annotations (if they're inside an A and P header)
				 */
				boolean specialCaseAandPrule = ((
						"medications".equals(currentAnnotation.getCategory()) 
						|| "past_medical_history".equals(currentAnnotation.getCategory())
						|| "diet".equals(currentAnnotation.getCategory())
						|| "code_status".equals(currentAnnotation.getCategory())
						)		
				&& currentlyInA_and_P);
	
				
				//If the parent tag is the same as the previous tag, boost the score
				if (parentTagIsSameAsPreviousTag) {
					//If we found it matches with parent, we will boost it because the Medications is likely to follow Medications (as an example) 
					//and 0.5 is a cheap way to make it so. Otherwise, it might fall short of the CONFIDENCE_THRESHOLD
					currentSectionTag.adjustScore(0.5);
					
					//Note that we don't actually reset the previous tag here - we just make sure that we do not mark the current tag as a new one
				}
				
				
				if (parentTag != null) {
					//If section category and parent category is different, flag this as an annotation and reclassify.
					//This does not pertain to top-level items
					if (currentSectionTag.getCategory().equals(parentTag.getCategory()) || isTopLevel) {
						/* if parent and current category is the same, then this is definitely a parent -> not a child-annotation.
						 * This is really going to be  edge case. Bumping up score a bit if this is the case just to be sure :)
						 */
						currentSectionTag.adjustScore(1);
						currentSectionTag.setParent(null);						
					} else {
						currentSectionTag.addAnnotation(currentAnnotation);
						currentSectionTag.setCategory(parentTag.getCategory());
					}
				}
				
				
				
				//Flag for separating this into a new section
				/**
				 * We need to start a new one IF:
				 * 1. This is top level (see discussion above on top level)
				 * 2. This is not the same as the previous category
				 * 3. This is not a special case for A and P (special cases are annotations regardless of top levelness)
				 */
				boolean startANewSection = (isTopLevel
						&& !parentTagIsSameAsPreviousTag
						&& !specialCaseAandPrule
						);
				// Runs after begin and end are set, because performBoosting finds the sentence to
				// score by that span.
				performBoosting(currentSectionTag, sentences);				
				double confidenceThreshold = startANewSection ? CONFIDENCE_THRESHOLD: MIN_CONFIDENCE_THRESHOLD;
				//Passed the gauntlet?
				if (currentSectionTag.getScore() >= confidenceThreshold) {
					if (startANewSection) {
						sectionTagList.add(currentSectionTag);
						//Remember the current section
						previousTag = currentSectionTag;
						// previousAnnotation now refers to the section itself, so later setEnd
						// calls on both update one object.
						previousAnnotation = previousTag;
					} else {
						 //Copy current section end to previous section
						previousTag.setEnd(eachSentence.getEnd());
						// Attaches the annotation copy, not the section candidate itself.
						previousTag.addAnnotation(currentAnnotation);
						previousAnnotation = currentAnnotation;
					}
				}
				else { //didn't make the confidence threshold?  not a section tag, add it to previous section end span
					previousTag.setEnd(eachSentence.getEnd());
					previousAnnotation.setEnd(eachSentence.getEnd());
				}
			} else { // didn't pick up a Section tag pattern?  not a section tag, add it to previous section end span
				previousTag.setEnd(eachSentence.getEnd());
				previousAnnotation.setEnd(eachSentence.getEnd());
			}						
		}
		return sectionTagList;
	}
	

	private synchronized void updateGrams () {
		this.writeNGramFile();
	}
	
	public void writeNGramFile () {
		this.indexer.writeToFile("section-ngram");
	}
	
	
	/**
	 * Prints one block per section, with its annotations and every sentence lying wholly inside
	 * [begin, end]; a null list prints nothing.
	 */
	private void writeSectionReport (List<SectionTag> secTagList, List<Sentence> sentences, String noteId) {
		if (secTagList == null) return;
		StringBuilder sb = new StringBuilder();
		sb.append("Section report for note ").append(noteId).append(':');
		sb.append("\n==============================================================================\n");
		for (SectionTag eachSection: secTagList) {
			sb.append("\nSection: ").append(eachSection.getCategory()).append('\n');
			sb.append("Identified by: ").append(eachSection.getName()).append('\n');
			sb.append("Confidence score: ").append(eachSection.getScore()).append('\n');
			sb.append("Span: ").append(eachSection.getBegin()).append(':').append(eachSection.getEnd()).append('\n');
			sb.append("Sub-sections: ").append('\n');
			if (eachSection.getAnnotations() != null) {
				for (SectionTag eachAnnotation: eachSection.getAnnotations()) {
					sb.append("\t").append(eachAnnotation.getName()).append(" (").append(eachAnnotation.getBegin()).append(':').append(eachAnnotation.getEnd()).append(')').append('\n');
				}
			}
			sb.append("Text: ").append('\n');
			for (Sentence eachSentence: sentences) {
				if (eachSentence.getBegin() >= eachSection.getBegin() && eachSentence.getEnd() <=  eachSection.getEnd()) {
					sb.append("\t").append(eachSentence.getSentenceText()).append('\n');
				}
			}			
		}
		
		System.out.println(sb.toString());
	}
	
	/**
	 * Scores only the first sentence whose span lies inside the tag's span, because of the break
	 * at the end of the loop.
	 */
	private void performBoosting (SectionTag currentSectionTag, List<Sentence> sentences) {
		// Single-character names lose 0.6.
		if (currentSectionTag.getName().length() == 1) {
			currentSectionTag.adjustScore(-0.6);
		}
		Sentence prev = null;
		for (Sentence eachSentence: sentences) {
			// prev is the sentence before the one tested.
			if (eachSentence.getBegin() >= currentSectionTag.getBegin() && eachSentence.getEnd() <= currentSectionTag.getEnd()) {
				//Sentence is completely empty - good.
				if (prev != null && "".equals(prev.getSentenceText().trim())) {
					currentSectionTag.adjustScore(1);
				}
				if (eachSentence.getSentenceText().startsWith("-")){
					currentSectionTag.adjustScore(-1);
				}
				if (eachSentence.getSentenceText().startsWith("\t") || eachSentence.getSentenceText().startsWith("    ")){
					currentSectionTag.adjustScore(-0.8);
				}
				// Assumes the matched sentence has a non-blank character; otherwise charAt(0)
				// throws StringIndexOutOfBoundsException.
				char firstChar = eachSentence.getSentenceText().trim().charAt(0);
				if (CharMatcher.JAVA_LOWER_CASE.matches(firstChar)) {
					currentSectionTag.adjustScore(-0.8);
				}
				if (CharMatcher.JAVA_DIGIT.matches(firstChar)) {
					currentSectionTag.adjustScore(-2);
				}
				
				// Trims whitespace and finds the sentence part after the identified Section tag, using the length of the section tag name
				String sentenceAfterHeader = "";
				try {
					String trimmedSentence = eachSentence.getSentenceText().trim();
					int trimmedSentenceLength = trimmedSentence.length();
					int currentSectionTagNameLength = currentSectionTag.getName().length();
					// Only the name's length is used, assuming the sentence starts with the header
					// text; e.g. name "diet" on "Diet: low salt" leaves ": low salt".
					if ((currentSectionTagNameLength >=0) && (currentSectionTagNameLength <= trimmedSentenceLength)) {
						sentenceAfterHeader = trimmedSentence.substring(currentSectionTagNameLength, trimmedSentenceLength);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!Strings.isNullOrEmpty(sentenceAfterHeader)) {
					// The suffix ends at the trimmed sentence's last non-blank character, so its
					// trim is never empty here.
					boolean punctuationRemoved = CharMatcher.anyOf(SECTION_PUNCT_CHARS).matches(sentenceAfterHeader.trim().charAt(0));
					// Checked on the untrimmed suffix, so the two spaces must directly follow the
					// name.
					boolean hasMultipleSpacesAfter = sentenceAfterHeader.startsWith("  ");
					if (punctuationRemoved) {
						//A colon, or dash, or something immediately following.... pretty likely this is a header
						currentSectionTag.adjustScore(1);
					} else if (hasMultipleSpacesAfter) {
						//Multiple spaces immediately following, still a fairly high chance.
						currentSectionTag.adjustScore(0.5);
					} else {
						//TODO:Stuff written immediately after the point?  Lower your expectations.
						currentSectionTag.adjustScore(-0.8);
					}
				}
				// E.g. "Diet:" becomes "diet" and matches the name "diet" for +1; any trailing
				// text costs 0.5 instead.
				String sentenceWithPunctuationRemoved = CharMatcher.anyOf(SECTION_PUNCT_CHARS).removeFrom(eachSentence.getSentenceText()).toLowerCase().trim();
				String sectionTagName = currentSectionTag.getName().toLowerCase().trim();
				//Exact match on the section text
				if (sentenceWithPunctuationRemoved.equals(sectionTagName)) {
					currentSectionTag.adjustScore(1);
				} else {
					currentSectionTag.adjustScore(-0.5);
				}
				break;			
			}
			prev = eachSentence;
		}
	}
	
	/**
	 * Returns at most resultsThreshold hits for one query, in score order; on IOException or
	 * ParseException it returns what was collected so far, possibly nothing.
	 */
	private List<SectionTag> queryCandidates (String query, IndexSearcher luceneSearcher, int resultsThreshold) {

		List<SectionTag> termList = new ArrayList<>();
		
		Query q = null;
		Analyzer analyzer = new SimpleAnalyzer(Version.LUCENE_35);
		try {

			// Escaping keeps characters such as "/" and "&" from being read as query syntax;
			// SimpleAnalyzer then lowercases and splits on non-letters, so digits do not match.
			q = new QueryParser(Version.LUCENE_35, "name", analyzer).parse(QueryParser.escape(query));
			
			TopScoreDocCollector collector = TopScoreDocCollector.create(resultsThreshold, true);
			luceneSearcher.search(q, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			
			for(int i=0;i<hits.length;i++){
				
				int docId = hits[i].doc;
				
				Document d = luceneSearcher.doc(docId);
				
				if(i > resultsThreshold){
					break;
				}
				SectionTag resultFromIndex = new SectionTag();
				// Every indexed document needs name and category fields, since both are lowercased
				// without a null check.
				resultFromIndex.setName(d.get("name").toLowerCase());
				resultFromIndex.setCategory(d.get("category").toLowerCase());
				resultFromIndex.setCid(d.get("CID"));
				resultFromIndex.setRelatedId(d.get("related_id"));
				resultFromIndex.setSystemId(d.get("system_id"));
				String lvlString =  (d.get("level"));
				if (!Strings.isNullOrEmpty(lvlString)) {
					// A non-numeric level throws NumberFormatException, which is not caught here.
					resultFromIndex.setLevel(Short.valueOf(lvlString));
				}
				float score = hits[i].score;
				// The raw Lucene score is the base that later adjustments and thresholds work on.
				resultFromIndex.setScore(score);
				SectionTag parent = new SectionTag();
				
				// Parent fields are copied as stored, without lowercasing.
				parent.setCid(d.get("parentCID"));
				parent.setCategory(d.get("parentCategory"));
				parent.setName(d.get("parentName"));
				String pLvlString =  (d.get("parentLevel"));
				if (!Strings.isNullOrEmpty(pLvlString)) {
					parent.setLevel(Short.valueOf(pLvlString));
				}
				resultFromIndex.setParent(parent);												
				termList.add(resultFromIndex);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}								
		
		return termList;
	}	
	
	/**
	 * Picks one candidate for a sentence's leading words, preferring one whose parent category
	 * matches the current section; returns null when the searcher or query is missing or no
	 * candidate qualifies.
	 */
	private SectionTag getTermCandidatesForSecTags(IndexSearcher luceneSearcher, String query,
			int resultsThreshold, SectionTag previousTag, String sentence, List<SectionTag> sectionTagList) {
		
		if(luceneSearcher==null){
			System.out.println("Lucene searcher was null, un able to perform a lookup in the index");
			return null;
		}

		if (query == null || query.length() == 0) {
			return null;
		}
		List<SectionTag> termList = new ArrayList<>();
		
		//Removing all non-alphanumeric characters for search
		String[] tokens = query.split(" ");
		StringBuilder sb = new StringBuilder();
		for (String eachToken: tokens) {
			// "/" and "&" are kept so forms like "a&p" survive.
			String normalizedToken = CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.anyOf("/&")).retainFrom(eachToken);
			if (sb.length() > 0) sb.append(' ');
			sb.append(normalizedToken);
			// Skips only while nothing has been built yet.
			if (Strings.isNullOrEmpty(sb.toString())) continue;
			
			List<SectionTag> luceneResults = queryCandidates (sb.toString().trim(), luceneSearcher, resultsThreshold);
			termList.addAll(luceneResults);
		}
		
		 List<SectionTag> categoryTags = new ArrayList<>(); //candidates with a strong score
		 List<SectionTag> subCategoryTags = new ArrayList<>(); //candidates that are looking weak
		 for (SectionTag currentTag: termList) {
			// A lone "cc" is no longer taken as chief complaint once more than two sections have
			// been found.
			if ("cc".equalsIgnoreCase(query.trim()) && sectionTagList.size() > 2
					&& "chief_complaint".equals(currentTag.getCategory())) {
				continue; // only the first occurrence of CC is good CC
			}
			 //Yield a reasonable score
			if (currentTag.getScore() > MIN_CONFIDENCE_THRESHOLD || currentTag.getName().equalsIgnoreCase(query.trim())) {
				if (currentTag.getName().equalsIgnoreCase(sb.toString().trim())) {
					currentTag.adjustScore(3); //Earn yourself a few more points for tracking down an exact match
				}
				categoryTags.add(currentTag);
			} else {
				subCategoryTags.add(currentTag); //everyone else goes here until proven otherwise
			}
			 
		 }
		//If there's one main category, then we don't need to worry.
		if (categoryTags.size() == 1) {
			return categoryTags.get(0);
		}
		// With no strong candidate and at most one weak one, the sentence is not a header.
		if (categoryTags.size() > 1 || subCategoryTags.size() > 1) {

			SectionTag result_takeOne = null;
		// The first call's placeholder has an empty category, so this affinity step is skipped
		// there.
		if (previousTag != null && !Strings.isNullOrEmpty(previousTag.getCategory())) {
				SectionTag highestSectionTag = null;
				for (SectionTag currentTag: categoryTags) {
					// Strict comparison keeps the earliest of equal scores.
					if (highestSectionTag == null || highestSectionTag.getScore() < currentTag.getScore()) {
						highestSectionTag = currentTag;
					}
					//If the parent of the current section happens to be the same as the parent of the previous section, then we keep it simple
					SectionTag parentTag = currentTag.getParent();
					if (parentTag != null && !Strings.isNullOrEmpty(parentTag.getCategory()) 
							&& parentTag.getCategory().equals(previousTag.getCategory())) {
						result_takeOne = currentTag;
						break;
					}
				}
				// highestSectionTag is set whenever categoryTags is non-empty, so the weak list
				// below is searched only when there are no strong candidates.
				if (result_takeOne == null && highestSectionTag != null) {
					result_takeOne = highestSectionTag;
				}	
				
				//Still none?  Get some from the weaker section candidates
				if (result_takeOne == null) {
					for (SectionTag currentTag: subCategoryTags) {
						SectionTag parentTag = currentTag.getParent();
						if (parentTag != null && !Strings.isNullOrEmpty(parentTag.getCategory()) 
								&& parentTag.getCategory().equals(previousTag.getCategory())) {
							result_takeOne = currentTag;
							break;
						}
						
					}
				}
			}
			//TODO: work on these initial results
			if (result_takeOne == null && categoryTags.size() > 0) {
				//Take the first one
				 result_takeOne = categoryTags.get(0);
			}
			
			return result_takeOne;
		} else {
			//Kill it
			return null;
		}
	}

	
	/**
	 * Copies only category, name, cid, relatedId and systemId; score, level, parent and span are
	 * left unset.
	 */
	private SectionTag mapToTag(SecTagResult secResult) {
		if (secResult == null) return null;
		SectionTag sectionTag = new SectionTag();
		sectionTag.setCategory(secResult.getCategory());
		sectionTag.setName(secResult.getName());
		sectionTag.setCid(secResult.getCid());
		sectionTag.setRelatedId(secResult.getRelatedId());
		sectionTag.setSystemId(secResult.getSystemId());
		return sectionTag;
	}
	

	/**
	 * Section starts need 6, annotations 4; getTermCandidatesForSecTags also uses 4 as the
	 * strong-candidate cutoff.
	 */
	private static final double CONFIDENCE_THRESHOLD = 6;
	private static final double MIN_CONFIDENCE_THRESHOLD = 4;
	private IndexReader luceneIndexReader;
	private final int MAX_NUM_TOKENS_TO_SCAN = 4;
	private final static String SECTION_PUNCT_CHARS = ":-,;";
	private final int LUCENE_RESULTS_THRESHOLD = 30;
	private final short TOP_LEVEL = 1;
	private int notesWritten = 0;
	private final boolean writeFile = false;
	private final boolean doNgramAnalysis = false;
	private final String path = "/opt/sections-output/";
	private final String ngramPath = "/opt/n-gram/section-ngrams";
	private final NGramIndexer indexer = new NGramIndexer(ngramPath, false, 2, "/_", null, 0);
	/**
	 * Matched case-sensitively as substrings in getSectionTags.
	 */
	private final String[] ignoreStrings = new String[]{"Electronically verified on ", "MED1", "MED2", "MED3", "MED4", "CC MED"};

	
}
