/*
 * Packs token attributes into a fixed 10-byte payload and reads them back. Bytes 0 to 3 hold the
 * flag bits and bytes 4 to 7 the section code, each written and read with PayloadHelper; byte 8
 * holds the part-of-speech code and byte 9 the chunk code. Decoders read from index 0, so they
 * need the array as encodeAttributes built it, not a slice at an offset.
 */
package org.pritator.cds.nlp.solr.nlpsupport;

import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.util.BytesRef;

public class NlpAttributeEncoder {
	
	/**
	 * Each flag is one bit, so flags can be OR'ed together: IS_NEGATED plus IS_CONCEPT_FLAG is 3.
	 */
	public final static int IS_NEGATED = 0x00000001;
	public final static int IS_CONCEPT_FLAG = 0x00000002;
	public final static int IS_MEASUREMENT = 0x00000004;
	public final static int IS_DATE = 0x00000008;
	public final static int IS_TIME = 0x00000010;
	public final static int IS_NUMBER = 0x00000020;
	public final static int IS_LOCATION = 0x00000040;
	public final static int IS_PERSON_NAME = 0x00000080;
	public final static int IS_SECTION = 0x00000100;
	public final static int IS_STOPWORD = 0x00000200;
	
	// constants for chunks
	public final static int NP = 1;
	/**
	 * Chunk codes are small integers, not bits; they fit the single byte at index 8 of the
	 * payload... index 9, set by encodeAttributes.
	 */
	public final static int PP = 2;
	public final static int VP = 3;
	public final static int ADVP = 4;
	public final static int ADJP = 5;
	public final static int SBAR = 6;
	public final static int PRT = 7;
	
	// constants for part-of-speech
	public final static int POS_VERB = 1;
	/**
	 * Part-of-speech codes 1 to 11, stored in the single byte at index 8.
	 */
	public final static int POS_NOUN = 2;
	public final static int POS_PRON = 3;
	public final static int POS_ADJ = 4;
	public final static int POS_ADV = 5;
	public final static int POS_ADP = 6;
	public final static int POS_CONJ = 7;
	public final static int POS_DET = 8;
	public final static int POS_NUM = 9;
	public final static int POS_PRT = 10;
	public final static int POS_X = 11;
	
		
	
	
	/**
	 * pos and chunk are narrowed to one byte, so only values from -128 to 127 round-trip; 200
	 * would decode as -56.
	 */
	public BytesRef encodeAttributes(int type_flags, int section, int pos, int chunk){
		byte[] data = new byte[10]; // reserve 8 bytes for 2 integers (flag and section) plus 2 more bytes for pos and chunk designators
		
		// add a 4 byte encoding of the attributes and section into the byte array
		PayloadHelper.encodeInt(type_flags, data, 0);
		PayloadHelper.encodeInt(section, data, 4);
		data[8] = (byte) pos;
		data[9] = (byte) chunk;
		
		return new BytesRef(data);
	}
	
	/**
	 * True only when every bit of whichFlag is set: flags 3 with whichFlag 2 gives true, and
	 * whichFlag 0 always gives true.
	 */
	public boolean flagIsSet(int flags, int whichFlag){
		if((flags & whichFlag) == whichFlag) return true;
		return false;
	}
	
	
	public int decodeFlag(byte[] payloadBytes){
		return PayloadHelper.decodeInt(payloadBytes, 0);
	}
	
	public int decodeSection(byte[] payloadBytes){
		return PayloadHelper.decodeInt(payloadBytes, 4);
	}
	
	/**
	 * Returns the signed byte value, matching the narrowing cast in encodeAttributes.
	 */
	public int decodePos(byte[] payloadBytes){
		return payloadBytes[8];
	}
	
	public int decodeChunk(byte[] payloadBytes){
		return payloadBytes[9];
	}

}
