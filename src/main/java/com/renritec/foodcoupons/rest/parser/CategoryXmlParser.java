/*
 * Streams the category XML through a pull parser, building one TitleInfo per category element and
 * keeping it only when its end tag is reached.
 */
package com.renritec.foodcoupons.rest.parser;

import android.util.Xml;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.d.TitleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the shopping-alert categories, &lt;categories&gt;&lt;category&gt;&lt;id&gt;..&lt;/id&gt;&lt;name&gt;..&lt;/name&gt;&lt;/category&gt;..,
 * into TitleInfo items: subtitle holds the id, heading the name.
 */
public final class CategoryXmlParser {

	/** Malformed XML ends the list where it breaks; what was read before is returned. */
	public ArrayList<TitleInfo> parse(InputStream in) throws IOException {
		ArrayList<TitleInfo> categories = new ArrayList<TitleInfo>();
		TitleInfo category = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the document.
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// A new category start replaces an unfinished one, which is then lost.
					if (tag.equals("category")) {
						category = new TitleInfo();
					} else if (category != null && tag.equals("id")) {
						// nextText reads the element's text and moves to its end tag; an id or
						// name outside a category is skipped.
						category.subtitle = parser.nextText().trim();
					} else if (category != null && tag.equals("name")) {
						category.heading = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("category") && category != null) {
					// Only a closed category is added: <category><id> 7
					// </id><name>Dairy</name></category> gives subtitle "7" and heading "Dairy",
					// while one cut off by malformed input is dropped.
					categories.add(category);
					category = null;
				}
			}
		} catch (XmlPullParserException e) {
			// Only XML errors are caught; I/O errors from the stream reach the caller.
			AppLog.error("CategoryXmlParser", "Malformed category XML", e);
		}
		return categories;
	}
}
