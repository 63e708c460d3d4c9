package org.pritator.nlp.solr.negex;

import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.LinkedList;

import org.pritator.cds.nlp.model.realtime.BasicTaggedWord;
import org.pritator.cds.nlp.solr.nlpsupport.NlpAttributeEncoder;

/**
 *
 * Algorithm to determine if a Term process through the Trie traversal is negated or not.
 * If the node terminates at a NegExTerm, then we check other aspects of the sentence to 
 * determine if the term is also negated or not. 
 * 
 * Negated terms could be of the form:
 * 
 *            is not             no evidence of  
 *    ----------|----------   -------|--------
 *   A   [patient]   [may]   have   Type III   diabetes
 *   
 *   
 *              negated terms
 * ------------------|--------------------
 *   A    [patient]   [may]   not  have   T3   diabetes
 *   --------|----
 *           |--- PREP (negation_term enclosed in |s)
 *   
 *   
 *             no evidence of
 *  -------------|-------------
 *   A    [patient]  [may]   have   T3   diabetes
 *   ----------|------------
 *      Objects |   DC (ends scope) 
 *              |
 *          PreNegation 
 *  
 *  
 *           |---  pseudoneg
 *  ---------|------------
 *   A    [patient]  [may]   not   exclude   T3   diabetes
 *   ----------|---------     ---|---
 *      OBJECT |----DC         |--|--PRENEG
 *                             | 
 *                             |--- PSEUDONEG (term used to tag terms that are affirmative)
 *             terms inside |s are actually negator concepts
 *          
 *          
 *                 whatever negex determines as the classification
 *             ___________|_________   
 *  -------------|-------------     |
 *   A    [patient]  [may]   not   have   T3   diabetes
 *   ----------|---------     ---|---          |------|
 *      OBJECT |----DC         |--|--PRENEG    POSP
 *                             | 
 *                             |--- PSEUDONEG 
 *
 */
public class NegExAlgorithm {

	/**
	 * Triggers are entries whose word is one of PREN, DC, PREP, PSEU, CONJ, POST or POSP. Every
	 * other entry is treated as a sentence token.
	 */
	private LinkedList<CandidateTerm> tokens;
	
	public NegExAlgorithm(LinkedList<CandidateTerm> tokens)
	{
		this.tokens = tokens;		
	}
	
	/**
	 * Starts as AFFIRMED/NONE, which is kept when no token begins at the term's offset. A DC
	 * result is reported as AFFIRMED for terms whose classification is non-empty and not "drug".
	 */
	public void annotateNegationForIdentifiedConcept(BasicTaggedWord term) {
		
		//Create a new negation result object and annotate if term is negated or not
		NegationResult result = new NegationResult();
		result.beginPos = term.getBegin();
		result.negationState = "AFFIRMED";
		result.classification = "NONE";
		
		evaluateAndAnnotateResult(result);
		if(!Strings.isNullOrEmpty(term.getClassification())
			&& !term.getClassification().equals("drug")
				&& result.negationState.equals("DC"))
		{
				term.setNegationClassification("NONE");
				term.setNegationFlag("AFFIRMED");
		}
		else
		{
				term.setNegationClassification(result.classification);
				term.setNegationFlag(result.negationState);
				// Bit 0 of the token attributes marks negation. The OR keeps all other bits.
				if(result.negationState.equals("NEGATED"))
					term.setTokenAttributes(term.getTokenAttributes() | NlpAttributeEncoder.IS_NEGATED);
		}
		
	}

	/**
	 * Iterate Candidate terms and check what kind of term brought about evaluation.
	 * For ex: if encountered a DC, the negationState becomes DC; a pseudo-negation or conjunction
	 * resets it to affirmative. When the concept term itself is reached, the current state is recorded.
	 * 
	 */
	private void evaluateAndAnnotateResult(NegationResult result) {
		// The state carries forward, and each trigger overwrites the previous one, so the nearest
		// trigger before the concept wins. For example, PREN followed by CONJ is reset to
		// AFFIRMED.
		String negationState = "AFFIRMED";
		String typeOfNegation = "NONE";
		String negationTerm = "";
		boolean doPostEval = false;
		Iterator<CandidateTerm> iterator = tokens.iterator();
		do
		{
			if(!iterator.hasNext()) break;			
			
			CandidateTerm eachTerm = iterator.next(); 
				String word = Strings.nullToEmpty(eachTerm.getWord());
			
			
			if(word.equals("PREN"))
			{
				negationState = "NEGATED";
				typeOfNegation = word;
				negationTerm = eachTerm.getNegationTerm();
			}
			else
			if(word.equals("DC"))
			{
				negationState = "DC";
				typeOfNegation = word;
				negationTerm = eachTerm.getNegationTerm();
			}
			else
			if(word.equals("PREP"))
			{
				negationState = "POSSIBLE";
				typeOfNegation = word;
				negationTerm = eachTerm.getNegationTerm();
			}
			else
			if(word.equals("PSEU")|| word.equals("CONJ"))
			{
				negationState = "AFFIRMED";
				typeOfNegation = word;
				negationTerm = eachTerm.getNegationTerm();
			}
			else
			if(word.equals("POST") || word.equals("POSP"))
			{
				// Post triggers do not change the forward state. They only request the backward
				// pass.
				doPostEval = true;
			}
			else
			{
				/* Check if preNegation term has brought in negative context to this term. when iterating
				 * the candidate terms forward the preNeg should always come before the concept term.
				 * 
				 */
				if(eachTerm.getBeginIndex() == result.beginPos)
				{
					// The concept is matched by begin offset, not by word. The classification
					// reads like "PREN [no evidence of]".
					result.negationState = negationState;
					StringBuilder typeb = new StringBuilder();
					typeb.append(typeOfNegation).append(" [").append(negationTerm).append("]");
					result.classification = typeb.toString();
				}
			}
		}while(true);
		
		// The backward pass can overwrite the forward result with NEGATED.
		if(doPostEval)
		{
			//iterate candidateTerms backwards to determine if there is a postneg that is
			// within scope of the concept before hitting any other term delimiters.
			doPostEvaluation(tokens, result);
		}
	}
	
	/**
	 * Walks from the sentence end toward the concept. A pre trigger, pseudo-negation or
	 * conjunction stops the walk, but DC does not. The POST or POSP nearest the concept wins, and
	 * either one yields NEGATED.
	 */
	private void doPostEvaluation(LinkedList<CandidateTerm> candidates, NegationResult concept)
	{
		String negationStatus = "";
		String triggerTerm="";
		Iterator<CandidateTerm> candidateIter = candidates.descendingIterator();
		
		while(candidateIter.hasNext())
		{
			CandidateTerm eachTerm = candidateIter.next();
			String word = Strings.nullToEmpty(eachTerm.getWord());
			
			if(word.equals("PREN") || word.equals("PREP") || word.equals("PSEU") || word.equals("CONJ"))
				break;
			else
			if(word.equals("POST") || word.equals("POSP"))
			{
				negationStatus = word;
				triggerTerm = eachTerm.getNegationTerm();
			}
			else
			{
				if(eachTerm.getBeginIndex() == concept.beginPos)
				{
					concept.negationState = "NEGATED";
					StringBuilder typeb = new StringBuilder();
					typeb.append(negationStatus).append(" [").append(triggerTerm).append("]");
					concept.classification = typeb.toString();
					return;
					
				}
			}
		}
		
	}
	
	/**
	 * Mutable holder filled in by both passes.
	 */
	private class NegationResult
	{
		public String negationState;
		public String classification;
		public int beginPos;
	}
	
	
}
