/*
 * Starts the solr home's reports core in-process once for the class and indexes a fixed set of
 * reports through either the distill chain or the core's default chain. The tests then query that
 * index to check stored text, token payloads, scoring and the section post-filter. All tests share
 * the one container and index, so they only read from it.
 */
package org.pritator.cds.nlp.solr;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pritator.cds.nlp.solr.nlpsupport.NlpAttributeEncoder;

/**
 * The reports core of solr/, run in-process, with every plug-in registered as the start has it.
 */
public class ReportsCoreTest {

	/**
	 * Shared by every test; set in startAndIndex and shut down in stop.
	 */
	private static CoreContainer container;
	private static EmbeddedSolrServer server;

	@BeforeClass
	public static void startAndIndex() throws Exception {
		// A fresh temporary data folder on each run, so the index holds only the documents added
		// below.
		System.setProperty("solr.data.dir", Files.createTempDirectory("reports-data").toString());
		// The solr home is the solr folder relative to the working directory.
		container = new CoreContainer(new File("solr").getAbsolutePath());
		container.load();
		server = new EmbeddedSolrServer(container, "reports");

		// A null chain sends no update.chain, so the core's default chain runs. The nlp test shows
		// that chain rewriting the text into annotated tokens, while distill keeps or strips
		// markup as the distill test checks.
		add("distill", doc("bare", "text/plain", "fever as sent"));
		add(null, doc("nlp", "text/html", "<p>Chief Complaint: chest pain</p>"
				+ "<p>History of Present Illness: The patient denies fever. Seen on March 3, 2014.</p>"));
		add(null, doc("cc", "text/html", "<p>Chief Complaint: chest pain</p>"));
		add(null, doc("hpi", "text/html", "<p>History of Present Illness: chest pain for two days.</p>"));
		add(null, doc("affirms", "text/html", "<p>The patient reports cough.</p>"));
		add(null, doc("negates", "text/html", "<p>The patient denies cough.</p>"));
		add("distill", doc("html", "text/html", "<html><body><p>Chest pain.</p></body></html>"));
		add("distill", doc("plain", "text/plain", "<b>as sent</b>"));
		add("distill", doc("untyped", null, "<p>no type</p>"));
		// The text is already in the word|flag,section,pos,chunk form and goes through distill so
		// it is stored as given. Flag 2 is the concept bit, so concept and mention differ only in
		// that bit.
		add("distill", doc("concept", "text/plain", "ache|2,0,0,0"));
		add("distill", doc("mention", "text/plain", "ache|0,0,0,0"));
		// These reports have only a payloads field, with no text or type.
		SolrInputDocument wd = doc("wd", null, null);
		wd.addField("payloads", "fever|WD");
		SolrInputDocument ng = doc("ng", null, null);
		ng.addField("payloads", "fever|NG");
		// ng goes in before wd, so wd leading in payloadSearchRanksWdFirst comes from its score
		// and not from index order.
		add(null, ng);
		add(null, wd);
		// The commit makes the added reports searchable.
		server.commit();
	}

	@AfterClass
	public static void stop() {
		container.shutdown();
	}

	/**
	 * A null type or text leaves that field out instead of adding an empty one.
	 */
	private static SolrInputDocument doc(String id, String type, String text) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("report_id", id);
		if (type != null) doc.addField("report_type", type);
		if (text != null) doc.addField("report_text", text);
		return doc;
	}

	private static void add(String chain, SolrInputDocument doc) throws Exception {
		UpdateRequest request = new UpdateRequest();
		if (chain != null) request.setParam("update.chain", chain);
		request.add(doc);
		request.process(server);
	}

	/**
	 * Requests the score pseudo-field so that tests can compare scores; the filter query is
	 * optional.
	 */
	private static SolrDocumentList search(String q, String fq) throws Exception {
		SolrQuery query = new SolrQuery(q).setFields("report_id", "report_text", "score");
		if (fq != null) query.addFilterQuery(fq);
		return server.query(query).getResults();
	}

	/**
	 * Takes the first hit for the id; if there is no hit, get(0) throws.
	 */
	private static String text(String id) throws Exception {
		return (String) search("report_id:" + id, null).get(0).getFieldValue("report_text");
	}

	/**
	 * Joins the ids in rank order with commas; no hits give the empty string.
	 */
	private static String ids(SolrDocumentList docs) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < docs.size(); i++) {
			ids.append(i > 0 ? "," : "").append(docs.get(i).getFieldValue("report_id"));
		}
		return ids.toString();
	}

	@Test
	public void distillChainStripsMarkupOfHtmlOnly() throws Exception {
		// trim allows for whitespace left behind where the tags were stripped.
		assertEquals("Chest pain.", text("html").trim());
		// Plain-text and untyped reports keep their markup, because only text/html is stripped.
		assertEquals("<b>as sent</b>", text("plain"));
		assertEquals("<p>no type</p>", text("untyped"));
	}

	@Test
	public void nlpChainWritesAnnotatedTokens() throws Exception {
		// The leading space lets every expected token, the first one included, be matched with a
		// space before it.
		String text = " " + text("nlp");
		// The attributes read flag, section, pos, chunk, so the header words carry flag 0 in
		// section 1.
		assertTrue(text, text.startsWith(" Chief|0,1,0,0 Complaint|0,1,0,0 "));
		// chest and pain carry the concept flag 2. In the next check, fever carries 3, which is
		// negated plus concept, and every part of the date, the comma included, carries the date
		// flag 8.
		assertTrue(text, text.contains(" chest|2,1,0,0 pain|2,1,0,0 "));
		assertTrue(text, text.contains(" patient|0,3,0,0 denies|1,3,0,0 fever|3,3,0,0 "));
		assertTrue(text, text.contains(" March|8,3,0,0 3|8,3,0,0 ,|8,3,0,0 2014|8,3,0,0 "));
	}

	@Test
	public void fieldAnalysisPutsTheAttributesInThePayload() throws Exception {
		// Runs the report_text field's own index analyzer on one annotated token and one bare
		// token.
		TokenStream stream = container.getCore("reports").getLatestSchema().getFieldType("report_text")
				.getIndexAnalyzer().tokenStream("report_text", "pain|3,2,1,1 pain");
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		PayloadAttribute payload = stream.addAttribute(PayloadAttribute.class);
		NlpAttributeEncoder encoder = new NlpAttributeEncoder();
		stream.reset();
		assertTrue(stream.incrementToken());
		assertEquals("pain", term.toString());
		// deepCopyOf gives an array that starts at the payload's first byte, which the decoders
		// need because they take only the array.
		byte[] bytes = BytesRef.deepCopyOf(payload.getPayload()).bytes;
		assertEquals(3, encoder.decodeFlag(bytes));
		assertEquals(2, encoder.decodeSection(bytes));
		assertEquals(1, encoder.decodePos(bytes));
		assertEquals(1, encoder.decodeChunk(bytes));
		assertTrue(stream.incrementToken());
		assertEquals("pain", term.toString());
		// A token without the attribute suffix gets no payload at all.
		assertNull(payload.getPayload());
		stream.end();
		stream.close();
	}

	@Test
	public void nlpSearchScoresNegatedZeroAndConceptsHigher() throws Exception {
		// The negated report still matches but ranks last with a score of exactly 0, while the
		// affirmed report scores above 0.
		SolrDocumentList docs = search("{!nlp qf=report_text}cough", null);
		assertEquals("affirms,negates", ids(docs));
		assertTrue((Float) docs.get(0).getFieldValue("score") > 0f);
		assertEquals(0f, (Float) docs.get(1).getFieldValue("score"), 0f);
		docs = search("{!nlp qf=report_text}ache", null);
		// The concept-flagged ache outranks the plain mention.
		assertEquals("concept,mention", ids(docs));
		assertTrue((Float) docs.get(0).getFieldValue("score") > (Float) docs.get(1).getFieldValue("score"));
	}

	@Test
	public void sectionPostFilterKeepsReportsWithTheWordsInThoseSections() throws Exception {
		// Section 1 keeps both reports whose chest pain sits under the first header. hpi, whose
		// chest pain is in section 3, is dropped.
		assertEquals("cc,nlp", ids(search("{!nlp qf=report_text}chest pain", "{!nlp sections=1}")));
		// The empty and non-numeric entries must not fail the filter; only section 3 takes effect,
		// which leaves hpi.
		assertEquals("hpi", ids(search("{!nlp qf=report_text}chest", "{!nlp sections=3,,x}")));
		// A section that no token carries keeps nothing.
		assertEquals("", ids(search("{!nlp qf=report_text}chest pain", "{!nlp sections=99}")));
		// Section 0 is no section: the cough scorer, already on a later report, counts for no other.
		assertEquals("affirms,negates", ids(search("{!nlp qf=report_text}chest cough", "{!nlp sections=0}")));
		// A report indexed without annotations, the first match of both words, lies in no section.
		assertEquals("nlp", ids(search("{!nlp qf=report_text}sent fever", "{!nlp sections=3}")));
	}

	@Test
	public void payloadSearchRanksWdFirst() throws Exception {
		// The payloads field scores the WD payload above the NG payload, so wd ranks first.
		assertEquals("wd,ng", ids(search("{!payload qf=payloads}fever", null)));
	}
}
