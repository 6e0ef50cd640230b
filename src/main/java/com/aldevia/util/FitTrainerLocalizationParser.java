package com.aldevia.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a localization file (text_en.xml, text_ru.xml) into phrases. The format is
 *
 * <pre>
 * &lt;phrases&gt;
 *     &lt;phrase id="exercise_name_1"&gt;Bench press&lt;/phrase&gt;
 *     ...
 * &lt;/phrases&gt;
 * </pre>
 *
 * in UTF-8. Each phrase element gives one Phrase: its id attribute is the identifier and its text
 * (trimmed) the text. Other elements are skipped; a phrase without an id is skipped too.
 */
public class FitTrainerLocalizationParser {

    private static final String TAG_PHRASE = "phrase";
    private static final String ATTR_ID = "id";

    public static class Phrase {
        public String identifier;
        public String text;

        public Phrase(String identifier, String text) {
            this.identifier = identifier;
            this.text = text;
        }
    }

    /**
     * The stream is read to its end but not closed; the caller owns it.
     */
    public List<Phrase> parse(InputStream in) throws XmlPullParserException, IOException {
        final List<Phrase> phrases = new ArrayList<Phrase>();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && TAG_PHRASE.equals(parser.getName())) {
                final String identifier = parser.getAttributeValue(null, ATTR_ID);
                // readText leaves the parser on the phrase's end tag.
                final String text = readText(parser);
                if (identifier != null && identifier.length() > 0) {
                    phrases.add(new Phrase(identifier, text));
                }
            }
            eventType = parser.next();
        }
        return phrases;
    }

    /**
     * Collects the text of the current element up to its end tag; text inside nested elements
     * counts too.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        final StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document inside <phrase>");
            }
        }
        return text.toString().trim();
    }
}
