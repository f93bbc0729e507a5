/*
 * Wraps a case payload together with an AppendMessage that the constructor always creates, so that
 * field is never null.
 */
package com.weldenix.activity.network.holders;

public class SetCaseRequestHolder {
    private ISearchType supportCase;
    private AppendMessage appendMessage;

    public SetCaseRequestHolder(ISearchType supportCase) {
        appendMessage = new AppendMessage();
        this.supportCase = supportCase;
    }
}
