// Stand-in for the cwac-richedit library's RichEditText (com.commonsware.cwac.richedit), written from this app's callers.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An EditText that applies bold, italic and underline to its selection and reports the effects
 * present at the selection whenever it changes.
 */
public class RichEditText extends EditText {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }

    public static final Effect<Boolean> BOLD = new SpanEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new SpanEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new SpanEffect(SpanEffect.UNDERLINE);
    /**
     * Only bold, italic and underline are listed here, so only these are ever reported to the
     * listener. The library's RichEditText also defines further effects, such as strikethrough,
     * superscript and subscript, which this stub lacks.
     */
    private static final List<Effect<?>> EFFECTS = Arrays.<Effect<?>>asList(BOLD, ITALIC, UNDERLINE);

    private OnSelectionChangedListener mSelectionListener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mSelectionListener = listener;
    }

    public <T> void applyEffect(Effect<T> effect, T value) {
        effect.applyToSelection(this, value);
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        if (mSelectionListener != null) {
            List<Effect<?>> effects = new ArrayList<Effect<?>>();
            for (Effect<?> effect : EFFECTS) {
                if (effect.existsInSelection(this)) {
                    effects.add(effect);
                }
            }
            mSelectionListener.onSelectionChanged(start, end, effects);
        }
    }

    /**
     * A StyleSpan of one Typeface style, or an UnderlineSpan when the style is UNDERLINE.
     */
    private static class SpanEffect extends Effect<Boolean> {
        static final int UNDERLINE = -1;

        private final int mStyle;

        SpanEffect(int style) {
            mStyle = style;
        }

        private boolean matches(Object span) {
            if (mStyle == UNDERLINE) {
                return span instanceof UnderlineSpan;
            }
            return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == mStyle;
        }

        private Object newSpan() {
            return mStyle == UNDERLINE ? new UnderlineSpan() : new StyleSpan(mStyle);
        }

        /**
         * A cursor has the effect when a span touches it; a selection when a span overlaps it.
         */
        @Override
        public boolean existsInSelection(RichEditText editor) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
            if (text == null || start < 0) {
                return false;
            }
            for (Object span : text.getSpans(start, end, Object.class)) {
                if (matches(span) && (start == end
                        || (text.getSpanStart(span) < end && text.getSpanEnd(span) > start))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the effect from the selection, keeping it on the parts of spans outside, and
         * then covers the whole selection with one span when value is true.
         */
        @Override
        public void applyToSelection(RichEditText editor, Boolean value) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
            if (start < 0) {
                return;
            }
            for (Object span : text.getSpans(start, end, Object.class)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                if (!matches(span) || spanEnd <= start || spanStart >= end) {
                    continue;
                }
                int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                if (spanStart < start) {
                    text.setSpan(newSpan(), spanStart, start, flags);
                }
                if (spanEnd > end) {
                    text.setSpan(newSpan(), end, spanEnd, flags);
                }
            }
            if (Boolean.TRUE.equals(value) && start < end) {
                text.setSpan(newSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
