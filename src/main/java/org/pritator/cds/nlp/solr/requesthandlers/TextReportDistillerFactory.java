/*
 * Solr update processor factory that strips XML or HTML markup from report_text for documents
 * whose report_type is exactly text/xml or text/html, replacing the field with the plain text.
 * init reads only the enabled flag. getInstance wraps the next chain link in an inner processor
 * that reads that flag from the enclosing factory. Other report types pass through unchanged, and
 * a document missing report_type or report_text is logged and still forwarded.
 */
package org.pritator.cds.nlp.solr.requesthandlers;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextReportDistillerFactory extends UpdateRequestProcessorFactory  {
	
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	final Logger logger = LoggerFactory.getLogger(TextReportDistillerFactory.class);
		
	private boolean isEnabled = true;

	@Override
	public void init( NamedList args )
	{
			if( args != null ) {
				SolrParams params = SolrParams.toSolrParams( args );
			    // A null args or a missing enabled entry leaves the default of true.
			    this.isEnabled = params.getBool("enabled", true);
		 }	
	}
	
	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req,
			SolrQueryResponse rsp, UpdateRequestProcessor nextProcessor) {
		return new TextReportDistillerRequestProcessor(nextProcessor);
	}
	
	class TextReportDistillerRequestProcessor extends UpdateRequestProcessor{

		public TextReportDistillerRequestProcessor(UpdateRequestProcessor next) {
			super(next);
		}
		
		@Override
		public void processAdd(AddUpdateCommand cmd) throws IOException {
			System.out.println("Distilling/Detagging report");
			if(!TextReportDistillerFactory.this.isEnabled)
				return;
			
			SolrInputDocument doc = cmd.getSolrInputDocument();
			Object report_type_obj = doc.getFieldValue("report_type");
			Object report_id = doc.getFieldValue("report_id");
			if(report_id == null)
				report_id = "";
			Object report_obj = doc.getFieldValue("report_text");
			if(report_type_obj!= null && report_obj != null)
			{
				String report_text = (String)report_obj;
				String report_type = (String)report_type_obj;
				// Exact, case-sensitive comparison; any other value leaves report_text untouched.
				if(report_type.equals("text/xml") || report_type.equals("text/html"))
				{
					//Detag the report_text
					cmd.solrDoc.removeField("report_text");
					// Removing first leaves exactly one report_text value, the stripped text; if
					// stripping fails, detagReport returns the original text and that is what gets
					// stored.
					cmd.solrDoc.addField("report_text",detagReport(report_text, report_id.toString()));
						
				}
			}
			else
			{
				logger.error("Unable to distill report, unkown values for report type and report text");
			}
			
			super.processAdd(cmd);
		}
		
		private String detagReport(String report_content, String report_id)
		{
			Reader in = null;
			StringWriter result = new StringWriter(report_content.length());
			try
			{
				in = new HTMLStripCharFilter(new StringReader(report_content));
		        // Reading through HTMLStripCharFilter removes tags and decodes entities, and
		        // IOUtils.copy drains the result into the writer.
		        IOUtils.copy(in, result);
			}
			catch(IOException ex)
			{
				logger.error("Detag Exception occurred for report id:" + report_id );
				// The unmodified input is returned so the document is still indexed with its
				// original text.
				return report_content;
			}
			finally
			{
				IOUtils.closeQuietly(in);
			}
			return result.toString();
		}
		
	}

}
