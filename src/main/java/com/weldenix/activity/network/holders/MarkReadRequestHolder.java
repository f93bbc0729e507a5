/*
 * Gathers ids, grouped by kind, for a mark-read call. Each list is created on its first add, so a
 * kind that is never added stays null. EntryIDs can only be filled through the one-argument
 * constructor.
 */
package com.weldenix.activity.network.holders;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder, which contain lists id of objects, for marking as read
 */
public class MarkReadRequestHolder implements ISearchType {
    private List<Integer> LeadIDs;
    private List<Integer> NotationIDs;
    private List<Integer> ArticleIDs;
    private List<Integer> EntityIDs;

    private List<Integer> EntryIDs;

    /**
     * Starts EntryIDs with just this id; every other list stays null.
     */
    public MarkReadRequestHolder(int entryID) {
        EntryIDs = new ArrayList<>();
        EntryIDs.add(entryID);
    }

    /**
     * Leaves all five lists null, and no add method reaches EntryIDs.
     */
    public MarkReadRequestHolder() {
    }

    public void addLeadId(int leadId) {
        // Duplicates are kept: adding the same id twice puts it in the list twice.
        if (LeadIDs == null) {
            LeadIDs = new ArrayList<>();
        }
        LeadIDs.add(leadId);
    }

    public void addEntityId(int entityId) {
        if (EntityIDs == null) {
            EntityIDs = new ArrayList<>();
        }
        EntityIDs.add(entityId);
    }

    public void addNotationId(int entityId) {
        if (NotationIDs == null) {
            NotationIDs = new ArrayList<>();
        }
        NotationIDs.add(entityId);
    }

    public void addArticleId(int articleId) {
        if (ArticleIDs == null) {
            ArticleIDs = new ArrayList<>();
        }
        ArticleIDs.add(articleId);
    }
}
