/*
 * A term query whose weight builds, for each index segment, a span scorer that walks every
 * position of the term in the current document. For each position the scorer asks the field's
 * similarity for a payload factor and feeds it to the payload function, and it also collects the
 * section code stored in that payload. score then scales the ordinary span score by the function's
 * document score. The collected codes always describe the document the scorer is currently on.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.payloads.PayloadFunction;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.SpanWeight;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Term query scored by the payloads of the term's positions, as Lucene's PayloadTermQuery does. Its
 * scorer also keeps the section codes of those positions (bytes 4-7 of NlpAttributeEncoder's layout)
 * for SectionFilter.
 */
public class NlpTermQuery extends SpanTermQuery {

	/**
	 * Combines the per-position payload factors into one document factor; NlpQueryParser passes
	 * AveragePayloadFunction.
	 */
	private final PayloadFunction function;

	public NlpTermQuery(Term term, PayloadFunction function) {
		super(term);
		this.function = function;
	}

	@Override
	public Weight createWeight(IndexSearcher searcher) throws IOException {
		return new PayloadTermWeight(this, searcher);
	}

	class PayloadTermWeight extends SpanWeight {

		public PayloadTermWeight(NlpTermQuery query, IndexSearcher searcher) throws IOException {
			super(query, searcher);
		}

		@Override
		public Scorer scorer(AtomicReaderContext context, Bits acceptDocs) throws IOException {
			// The cast holds because a single-term SpanTermQuery yields TermSpans, whose postings
			// give direct access to each position's payload.
			return new PayloadTermSpanScorer((TermSpans) query.getSpans(context, acceptDocs, termContexts), this,
					similarity.simScorer(stats, context));
		}

		class PayloadTermSpanScorer extends org.apache.lucene.search.spans.SpanScorer {

			BytesRef payload;
			/**
			 * Section codes of the current document's positions. The set is cleared at the start
			 * of every document, so duplicate codes collapse and codes from earlier documents
			 * never carry over.
			 */
			final Set<Integer> sectionId = new HashSet<Integer>();
			private float payloadScore;
			private int payloadsSeen;
			private final TermSpans termSpans;

			public PayloadTermSpanScorer(TermSpans spans, Weight weight, Similarity.SimScorer docScorer) throws IOException {
				super(spans, weight, docScorer);
				this.termSpans = spans;
			}

			/**
			 * Reads every position of the term in the current document: its payload factor and its
			 * section code.
			 */
			@Override
			protected boolean setFreqCurrentDoc() throws IOException {
				// more is false once the spans are exhausted, and then there is no current
				// document.
				if (!more) {
					return false;
				}
				doc = spans.doc();
				freq = 0.0f;
				numMatches = 0;
				payloadScore = 0;
				payloadsSeen = 0;
				sectionId.clear();
				payload = null;
				// Consumes every span of this document. Afterwards spans sits on the next document
				// or is exhausted, and more records which.
				while (more && doc == spans.doc()) {
					// For a single term, end minus start is 1, so freq adds the similarity's slop
					// factor for a one-position span.
					freq += docScorer.computeSlopFactor(spans.end() - spans.start());
					numMatches++;
					if (termSpans.isPayloadAvailable()) {
						payload = termSpans.getPostings().getPayload();
						// A position without a payload counts with factor 1 and adds no section
						// code.
						float factor = 1F;
						if (payload != null) {
							factor = docScorer.computePayloadFactor(doc, spans.start(), spans.end(), payload);
							// PayloadHelper.decodeInt reads four bytes starting at byte 4 of the
							// payload. The read is relative to payload.offset because the BytesRef
							// may point into a larger array.
							sectionId.add(PayloadHelper.decodeInt(payload.bytes, payload.offset + 4));
						}
						payloadScore = function.currentScore(doc, term.field(), spans.start(), spans.end(), payloadsSeen,
								payloadScore, factor);
						// payloadsSeen counts every position where payloads are available,
						// including those whose payload is null, and the average divides by this
						// count.
						payloadsSeen++;
					}
					more = spans.next();
				}
				// Mirrors SpanScorer: it reports a current document while spans remain or when a
				// nonzero frequency was gathered.
				return more || (freq != 0);
			}

			@Override
			public float score() throws IOException {
				// With the average function, payload factors 0 and 0 give 0 and zero out the
				// score, while factors 2 and 4 give 3 and triple it.
				return super.score() * function.docScore(doc, term.field(), payloadsSeen, payloadScore);
			}
		}
	}
}
