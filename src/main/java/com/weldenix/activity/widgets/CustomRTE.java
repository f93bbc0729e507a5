/*
 * Extends a rich text editor with a hook for the back key while the soft keyboard is up, HTML
 * loading through HTMLRenderer, and export of its text as HTML markup with trailing whitespace and
 * the outer paragraph wrapper removed. Callers register a KeyboardHiddenListener to learn when the
 * keyboard is dismissed, and read content back through getTrimmedSpannable.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.commonsware.cwac.richedit.RichEditText;
import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.util.HTMLRenderer;

public class CustomRTE extends RichEditText {
    private KeyboardHiddenListener mOnKeyboardHidden;

    public interface KeyboardHiddenListener {
        void onKeyImeBack();
    }

    public CustomRTE(Context context) {
        super(context);
    }

    public CustomRTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRTE(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release notifies the listener, so one press fires once, and the event still
        // goes to super so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnKeyboardHidden != null) {
            mOnKeyboardHidden.onKeyImeBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardHiddenListener(KeyboardHiddenListener listener) {
        mOnKeyboardHidden = listener;
    }

    public void setHtml(String html, SpiceManager spiceManager) {
        HTMLRenderer renderer = new HTMLRenderer(this, spiceManager);
        renderer.render(html);
    }

    public SpannableStringBuilder getTrimmedSpannable() {
        String content = Html.toHtml(this.getText());
        SpannableStringBuilder builder;
        if (content == null) {
            builder = new SpannableStringBuilder("");
        } else {
            int spannableLength = content.length();
            // Walks back from the last character past trailing whitespace; for an all-whitespace
            // result the index ends at -1 and source becomes empty.
            while (--spannableLength >= 0 && Character.isWhitespace(content.charAt(spannableLength))) {
            }
            String source = content.subSequence(0, spannableLength + 1).toString();

            // Strip the last paragraph wrapper added by Html.toHtml
            try {
                // If a target is absent, lastIndexOf gives -1, replace throws and the catch keeps
                // source as it stood after the step before, so an empty source stays empty.
                source = replaceLast(source, "<p dir=\"ltr\">", "");
                source = replaceLast(source, "</p>", "");
            } catch (Exception e) {}
            builder = new SpannableStringBuilder(source);
        }
        return builder;
    }

    public String replaceLast(String source, String target, String replacement) {
        StringBuilder b = new StringBuilder(source);
        // Removes only the last occurrence, e.g. replaceLast("a</p>b</p>", "</p>", "") gives
        // "a</p>b"; target must occur in source or replace throws.
        b.replace(source.lastIndexOf(target), source.lastIndexOf(target) + target.length(), replacement);

        return b.toString();
    }
}
