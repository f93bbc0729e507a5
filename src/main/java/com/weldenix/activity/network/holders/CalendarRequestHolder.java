/*
 * Carries one entity id, kept under the field name EntityID.
 */
package com.weldenix.activity.network.holders;

public class CalendarRequestHolder
{
    private int EntityID;

    public CalendarRequestHolder(int entityId) {
        EntityID = entityId;
    }

    public int getEntityID() {
        return EntityID;
    }
}
