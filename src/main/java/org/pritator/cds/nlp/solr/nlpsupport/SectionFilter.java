package org.pritator.cds.nlp.solr.nlpsupport;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.search.DelegatingCollector;
import org.apache.solr.search.ExtendedQueryBase;
import org.apache.solr.search.PostFilter;

/**
 * Solr runs a query as a post filter only when caching is off and its cost is at least 100.
 * getCache and getCost below keep both true.
 */
public class SectionFilter extends ExtendedQueryBase implements PostFilter {
	private String filterIds;

	public SectionFilter(String section_ids) {
		this.filterIds = section_ids;
	}

	@Override
	public DelegatingCollector getFilterCollector(IndexSearcher searcher) {
		return new SectionMatchCollector(filterIds);
	}

	@Override
	public boolean getCache() {
		return false;
	}

	@Override public int getCost() { return Math.max(super.getCost(),100); }

	private static class SectionMatchCollector extends DelegatingCollector {

		BinaryDocValues matchSections;
		Scorer keepscore;
		private final HashSet<Integer> sectionFilterIds = Sets.newHashSet();

		/**
		 * The ids are split on commas and trimmed. Empty entries and entries that are not all digits
		 * are dropped, so "3, 7,,x" yields {3, 7}.
		 */
		public SectionMatchCollector(String filterIds) {
			// Allowing commas to specify the acceptable section IDs
				for (String eachid : Splitter.on(",").trimResults().omitEmptyStrings().split(filterIds)) {

					if (CharMatcher.JAVA_DIGIT.matchesAllOf(eachid)) {

						sectionFilterIds.add(Integer.parseInt(eachid));

					}

				}
		}

		/**
		 * A doc reaches the next collector only through a payload-term scorer on that doc (the
		 * scorer itself, or one of its children) whose sectionId contains one of the filter ids. It
		 * is passed on once.
		 */
		@Override
		public void collect(int doc) throws IOException {

			// Reads the scorer that DelegatingCollector keeps from setScorer.
			if (scorer.getChildren() != null) {
				Collection<Scorer.ChildScorer> kids = Lists.newArrayList(scorer.getChildren());
				kids.add(new Scorer.ChildScorer(scorer, "SELF"));

				
				for(Scorer.ChildScorer each : kids) {
					
					
					if(!each.child.getChildren().isEmpty()) {
						System.out.println("hey there is more");
					}
					
					if (each.child instanceof NlpTermQuery.PayloadTermWeight.PayloadTermSpanScorer && each.child.docID() == doc) {
						NlpTermQuery.PayloadTermWeight.PayloadTermSpanScorer payload = (NlpTermQuery.PayloadTermWeight.PayloadTermSpanScorer) each.child;
						if (payload.payload == null) continue;
						int attr = PayloadHelper.decodeInt(payload.payload.bytes, payload.payload.offset);
						for(int filterId : sectionFilterIds){
							
								
								if(payload.sectionId.contains(filterId)) {
									
									super.collect(doc);
									return;
									
								}
								
							
						}
						
						System.out.println("Collector Attr: " + attr + " Doc ID:" + doc);
						System.out.println(payload.sectionId);
					
					}
				}
					
					
			}

			BytesRef result = new BytesRef();
			System.out.println(result.utf8ToString());
		}

		/**
		 * In order, so that the scorer handed to setScorer is the query's own, with its children.
		 */
		@Override
		public boolean acceptsDocsOutOfOrder() {
			return false;
		}

		@Override
		public void setScorer(Scorer scorer) throws IOException {

			keepscore = scorer;

			// The super call stores the scorer for collect and hands it to the delegate.
			super.setScorer(scorer);

		}

		@Override
		public void setNextReader(AtomicReaderContext context) throws IOException {
			// Runs once per index segment. The super call lets the delegate see the new segment,
			// since doc ids are relative to it.
			matchSections = FieldCache.DEFAULT.getTerms(context.reader(),
					"report_text", true);
			System.out.println("");
			super.setNextReader(context);
		}

	}

}
