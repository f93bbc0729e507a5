/*
 * Builds the body for redirecting a single notation: one notation id and one RedirectEntity
 * target, each held in a one-element list.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.RedirectEntity;

import java.util.ArrayList;
import java.util.List;

public class RedirectNotationRequestHolder {

    private List<Integer> NotationIDs;
    private List<RedirectEntity> RedirectTo;


    /**
     * For example, (42, 7) gives NotationIDs = [42] and RedirectTo = [RedirectEntity(7)].
     */
    public RedirectNotationRequestHolder(final int notationsId, final int entityId) {
        super();

        NotationIDs = new ArrayList<Integer>();
        NotationIDs.add(notationsId);

        RedirectTo = new ArrayList<RedirectEntity>();
        RedirectTo.add(new RedirectEntity(entityId));
    }

    /**
     * Reads entity.getEntityID(), so a null entity throws NullPointerException.
     */
    public RedirectNotationRequestHolder(int notationId, Entity entity) {
        NotationIDs = new ArrayList<Integer>();
        NotationIDs.add(notationId);

        RedirectTo = new ArrayList<RedirectEntity>();
        RedirectTo.add(new RedirectEntity(entity.getEntityID()));
    }
}
