// Stand-in for the HTML-to-Spannable helper (not served here): hands the HTML on to android.text.Html with the given
// tag handler.
package com.html.span.render;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;

public class HtmlSpanner {
    private final Html.TagHandler tagHandler;

    public HtmlSpanner(Html.TagHandler tagHandler) {
        this.tagHandler = tagHandler;
    }

    public Spannable fromHtml(String html) {
        return new SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, tagHandler));
    }
}
