/*
 * Solr update processor factory that, for documents whose report_type is text/xml or text/html,
 * strips the markup from report_text and replaces the field with a token annotation string built
 * by a shared RealtimeProcessor. init reads the enabled flag and several model and index paths
 * from the configured arguments, copies the paths into JVM system properties and then creates the
 * processor. getInstance wraps each next chain link in an inner processor that reads the enclosing
 * factory's flag and processor. Documents of other types, or missing either field, are passed on
 * with report_text unchanged.
 */
package org.pritator.cds.nlp.solr.requesthandlers;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilter;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.solr.realtime.RealtimeProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLPReportDistiller extends UpdateRequestProcessorFactory  {
	
	final Logger logger = LoggerFactory.getLogger(TextReportDistillerFactory.class);
	/**
	 * Created once in init and shared by every processor that getInstance hands out.
	 */
	RealtimeProcessor nlpProcessor;
		
	/**
	 * Defaults to true and keeps that value when init gets no arguments or no enabled entry.
	 */
	private boolean isEnabled = true;

	@Override
	public void init( NamedList args )
	{
			if( args != null ) {
				SolrParams params = SolrParams.toSolrParams( args );
			    this.isEnabled = params.getBool("enabled", true);
			    // These paths become system properties, so they are global to the JVM rather than
			    // to this factory; the date model path is fixed rather than read from the
			    // arguments.
			    System.setProperty("lucene.index.path.regenconcept", params.get("lucene.index.path.regenconcept"));
			    System.setProperty("lucene.index.path.sectagindex", params.get("lucene.index.path.sectagindex"));
			    System.setProperty("sentenceDetection.model.path", params.get("sentenceDetection.model.path"));
			    System.setProperty("negex.terms.model.path", params.get("negex.terms.model.path"));
			    System.setProperty("dateNERDetection.model.path", "/opt/models/en-ner-date.bin");
		 }
		 // Built even when args is null, and only after any properties above have been set.
		 nlpProcessor = new RealtimeProcessor();
	}
	
	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req,
			SolrQueryResponse rsp, UpdateRequestProcessor nextProcessor) {
		// A new wrapper for each request; only nextProcessor is kept, and the request and response
		// are not used.
		return new TextReportDistillerRequestProcessor(nextProcessor);
	}
	
	class TextReportDistillerRequestProcessor extends UpdateRequestProcessor{

		public TextReportDistillerRequestProcessor(UpdateRequestProcessor next) {
			super(next);
		}
		
		@Override
		public void processAdd(AddUpdateCommand cmd) throws IOException {
			
			if(!NLPReportDistiller.this.isEnabled)
				return;
			
			SolrInputDocument doc = cmd.getSolrInputDocument();
			Object report_type_obj = doc.getFieldValue("report_type");
			Object report_id = doc.getFieldValue("report_id");
			// A missing id becomes an empty string so it can still be passed to detagReport and
			// encodeTokens and used in log text.
			if(report_id == null)
				report_id = "";
			Object report_obj = doc.getFieldValue("report_text");
			// The casts below assume both fields hold String values; a field of another type makes
			// the cast throw ClassCastException.
			if(report_type_obj!= null && report_obj != null)
			{
				String processedText = "";
				String report_text = (String)report_obj;
				String report_type = (String)report_type_obj;
				// The match is exact and case-sensitive, so "TEXT/HTML" or "text/html;
				// charset=utf-8" falls to the else branch and keeps its original text.
				if(report_type.equals("text/xml") || report_type.equals("text/html"))
				{
					//Detag the report_text
					cmd.solrDoc.removeField("report_text");
					// The old field is removed first so the document ends with a single
					// report_text value: the annotation string produced from the stripped text,
					// not the raw markup.
					processedText = detagReport(report_text, report_id.toString());
					cmd.solrDoc.addField("report_text",annotateConcepts(report_id.toString(), processedText));
				}
				else
				{ 
					processedText= report_text;
				}
			}
			else
			{
				logger.error("Unable to distill report, unknown values for report type and report text");
			}
			
			// Reached on every enabled path, including the error branch, so the document always
			// continues down the chain.
			super.processAdd(cmd);
		}
		
		
		/**
		 * Emits "word|flags,section,0,0 " for each token, flags being its token attributes and
		 * section the CID of its section, 0 when there is none. There is no part-of-speech or chunk
		 * tagger, hence 0,0. For example, "chest" in section 3 followed by a negated "pain" in none
		 * gives "chest|0,3,0,0 pain|1,0,0,0 ", with a trailing space.
		 */
		private String annotateConcepts(String report_id, String text)
		{
			StringBuilder buffer = new StringBuilder();
			List<BasicTaggedWord> concepts = nlpProcessor.encodeTokens(report_id, text);
			for (BasicTaggedWord conceptTerm : concepts) {
				buffer.append(conceptTerm.getWord());
				buffer.append("|");
				buffer.append(conceptTerm.getTokenAttributes()).append(',');
				if(Strings.isNullOrEmpty(conceptTerm.getSecTagCategory()))
					buffer.append('0');
				else
					buffer.append(conceptTerm.getSecTagCategory());
				
				buffer.append(",0,0 ");
			}
			// Each annotation string is also printed to standard output, followed by a separator
			// line.
			System.out.println(buffer.toString());
			System.out.println("===================================================");
			return buffer.toString();
		}
		
		private String detagReport(String report_content, String report_id)
		{
			Reader in = null;
			// The input length is only an initial capacity for the buffer; stripped text is
			// usually shorter.
			StringWriter result = new StringWriter(report_content.length());
			try
			{
				in = new HTMLStripCharFilter(new StringReader(report_content));
		        // HTMLStripCharFilter drops tags and decodes character entities as it is read, so
		        // copying the reader drains the whole stripped text into result.
		        IOUtils.copy(in, result);
			}
			catch(IOException ex)
			{
				logger.error("Detag Exception occurred for report id:" + report_id );
				// On a read failure the caller gets the original markup back, so annotation still
				// runs on the raw text.
				return report_content;
			}
			finally
			{
				// Closing in finally covers both the success and the error path.
				IOUtils.closeQuietly(in);
			}
			return result.toString();
		}
		
	}

}
