/*
 * Turns every regex match in a string into a tappable span in the theme color and reports the
 * matched text to a listener. addLinkPattern compiles and collects patterns. setLinkText clears
 * spans, runs each pattern in the order added through findLinks, and then puts a LinkSpan and a
 * ForegroundColorSpan over each match before setting the text. Taps reach the spans because the
 * constructor installs LinkMovementMethod.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KTLinkableTextView extends TextView {

    class LinkInfo {
        CharSequence text;
        LinkSpan span;
        int start;
        int end;
    }

    public interface OnTextLinkClickListener {
        void onTextLinkClick(View widget, String clickedString);
    }

    public class LinkSpan extends ClickableSpan {
        private String text;

        public LinkSpan(String clickString) {
            text = clickString;
        }

        @Override
        public void onClick(View widget) {
            // Reads the enclosing view's listener at click time, so a listener set later applies
            // to existing spans, and a null listener makes taps do nothing.
            if (listener != null)
                listener.onTextLinkClick(widget, text);
        }
    }

    private ArrayList<Pattern> patterns;
    private OnTextLinkClickListener listener;
    private ArrayList<LinkInfo> spans = new ArrayList<LinkInfo>();

    public KTLinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void addPattern(Pattern pattern) {
        if (pattern == null)
            return;

        if (patterns == null) {
            patterns = new ArrayList<Pattern>();
        }
        patterns.add(pattern);
    }

    public void addLinkPattern(String regx) {
        if (regx != null) {
            // A null expression is ignored; an invalid one makes Pattern.compile throw
            // PatternSyntaxException.
            addPattern(Pattern.compile(regx));
        }
    }

    public void setLinkText(String text) {
        SpannableString ss = new SpannableString(text);
        spans.clear();

        if (patterns != null) {
            int len = patterns.size();
            for (int i = 0; i < len; i++) {
                // Matches from different patterns are not merged, so overlapping matches each get
                // their own spans.
                findLinks(spans, ss, patterns.get(i));
            }
        }

        for (int j = 0; j < spans.size(); j++) {
            LinkInfo info = spans.get(j);
            ss.setSpan(info.span, info.start, info.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int normalColor = SdkCore.getAppContext().getResources().getColor(R.color.kt_theme_color);
            ss.setSpan(new ForegroundColorSpan(normalColor),info.start, info.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(ss);
    }

    public void setOnTextLinkClickListener(OnTextLinkClickListener newListener) {
        listener = newListener;
    }

    private void findLinks(ArrayList<LinkInfo> links, Spannable s, Pattern p) {
        Matcher m = p.matcher(s);
        // Example: the pattern #\w+ on "hi #tag" matches from start 3 to end 7, which gives a
        // LinkSpan that reports "#tag".
        while (m.find()) {
            int start = m.start();
            int end = m.end();

            LinkInfo info = new LinkInfo();
            info.text = s.subSequence(start, end);
            info.span = new LinkSpan(info.text.toString());
            info.start = start;
            info.end = end;
            links.add(info);
        }
    }
}
