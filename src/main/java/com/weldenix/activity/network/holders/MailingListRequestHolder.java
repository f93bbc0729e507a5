package com.weldenix.activity.network.holders;

/**
 * Object for linking an entity to a mailing list
 */
public class MailingListRequestHolder {
    private int MailingListID;
    private int EntityID;

    /**
     * Mailing list id comes first, then entity id.
     */
    public MailingListRequestHolder(int mailingListID, int entityId) {
        this.MailingListID = mailingListID;
        this.EntityID = entityId;
    }
}
