package org.pritator.cds.nlp.model.realtime;

/**
 * Element type of NegationTokenizer's result list.
 */
public class NegExToken {

}
