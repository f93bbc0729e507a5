package com.weldenix.activity.presentation.presenters;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders ul, ol and li tags that Html.fromHtml passes on: each item starts on its own line,
 * indented by its nesting level, with a bullet in ul and a running number in ol. Other tags are
 * ignored.
 */
public class ListTagsHandler implements Html.TagHandler {

    private static final String INDENT = "    ";

    /**
     * One entry per open list: -1 for ul, else the number of the last item written in that ol.
     */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            ensureNewLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            ensureNewLine(output);
            if (opening) {
                for (int i = 1; i < mLists.size(); i++) {
                    output.append(INDENT);
                }
                if (mLists.isEmpty() || mLists.peek() < 0) {
                    output.append("\u2022 ");
                } else {
                    int number = mLists.pop() + 1;
                    mLists.push(number);
                    output.append(number + ". ");
                }
            }
        }
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
