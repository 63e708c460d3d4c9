package org.pritator.cds.nlp.solr.nlpsupport;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.payloads.IntegerEncoder;
import org.apache.lucene.analysis.payloads.PayloadEncoder;
import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * Splits tokens of the form "term|flags,section,pos,chunk" into the bare term
 * and a payload carrying those attributes.
 */
public class NlpAttributeFilter extends TokenFilter {
	
	public final static char TOKEN_DELIMITER = '|';
	public final static char ATTRIBUTE_DELIMITER = ',';
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final PayloadAttribute payAtt = addAttribute(PayloadAttribute.class);
	private final NlpAttributeEncoder encoder;
	private final PayloadEncoder p_encoder;

	public NlpAttributeFilter(TokenStream input, NlpAttributeEncoder encoder) {
		super(input);
		this.encoder = encoder;
		this.p_encoder = new IntegerEncoder();
	}

	@Override
	public boolean incrementToken() throws IOException {

		if (input.incrementToken()) {
			
			char[] buffer = termAtt.buffer();
			int length = termAtt.length();
			int payload_length = 0; // will keep track of how large the offset has to be for the payload
			
			int attribute_code = 0; // flags representing probable named entity type, is negated, is header, etc.
			int section_code = 0; // code to represent the section context for the term
			int pos_code = 0; // part-of-speech code
			int chunk_code = 0; // chunk code
			int position = 0;
			String token = "";
			boolean in_attr_state = false;
			
			StringBuilder temp_buffer = new StringBuilder();
			// Characters before the first '|' form the term. After it, commas separate flags,
			// section and part of speech, and the rest is the chunk. For "pain|3,2,1,1" this gives
			// flags 3, section 2, pos 1 and chunk 1.
			for(int i=0; i<length; i++){
				if(buffer[i] == TOKEN_DELIMITER){
					// Next, we've reached the point where the term attributes are delimited from the token.
					// Set our token String first
					token = String.copyValueOf(buffer, 0, i);
					in_attr_state = true;
					// Drops the term characters gathered so far, so only attribute text is parsed.
					temp_buffer = new StringBuilder();
				}
				else if (buffer[i] == ATTRIBUTE_DELIMITER && in_attr_state) {
					position++;
					switch (position) {
					case 1:
						payload_length = payload_length + temp_buffer.length();
						// parseInt throws NumberFormatException on an empty or non-numeric field,
						// e.g. "pain|,2,1,1". The exception ends the token stream.
						attribute_code = Integer.parseInt(temp_buffer.toString());
						temp_buffer = new StringBuilder();
						break;
					case 2:
						payload_length = payload_length + temp_buffer.length();
						section_code = Integer.parseInt(temp_buffer.toString());
						temp_buffer = new StringBuilder();
						break;
					case 3:
						payload_length = payload_length + temp_buffer.length();
						pos_code = Integer.parseInt(temp_buffer.toString());
						temp_buffer = new StringBuilder();
						break;
					}
				} else {
					temp_buffer.append(buffer[i]);
				}
			}
			
			if(in_attr_state){
				payload_length = payload_length + temp_buffer.length();
				chunk_code = Integer.parseInt(temp_buffer.toString());
				if(token.equals("pain")) System.out.println(token + ":" + attribute_code + "," + section_code + "," + pos_code + "," + chunk_code);
				// The payload is the encoder's 10-byte layout: for "pain|3,2,1,1" flags 3, section 2,
				// pos 1 and chunk 1.
				payAtt.setPayload(encoder.encodeAttributes(attribute_code, section_code, pos_code, chunk_code));
				// Shortening the length in place removes the "|..." suffix, so "pain|3,2,1,1" is
				// indexed as "pain".
				termAtt.setLength(token.length());
				
			} else {
				// Tokens without '|' pass through unchanged. The payload is cleared so none
				// carries over from an earlier token.
				this.payAtt.setPayload(null);
			}
			
			
			
			
			
		} else {
			return false;
		}
		
		return true;
	}
	
	
	
	
	
	

}
