// Stand-in for the HTML-to-Spannable helper's tag handler (not served here): tags that android.text.Html does not know
// keep their text and add no style.
package com.html.span.render;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
