/*
 * Lucene token filter that removes any token made only of digits and dots, such as "42", "3.5" or
 * "1.2.3", and keeps mixed tokens like "12mg".
 */
package org.pritator.cds.nlp.solr.realtime;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.FilteringTokenFilter;
import org.apache.lucene.util.Version;

public class NumberFilter extends FilteringTokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    private final Pattern numberPattern = Pattern.compile("([\\d.]+)");

    public NumberFilter(Version version, TokenStream input) {
        super(version, input);
    }

    @Override
    protected boolean accept() throws IOException {
        // Reads only the first length() characters, because the term buffer can be longer than the
        // current token.
        final String word = new String(termAtt.buffer(), 0, termAtt.length());
        Matcher m = this.numberPattern.matcher(word);

        // matches() requires the whole token to fit the pattern, so a partial numeric match like
        // "12a" is not removed.
        if (m.matches()) {
        	
            return false;
        }
        
        return true;
    }
}
