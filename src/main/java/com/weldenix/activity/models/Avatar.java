package com.weldenix.activity.models;

/**
 * A contact's picture sent to SetAvatar: the entity it belongs to and the base64 JPEG.
 */
public class Avatar {
    private int EntityID;
    private String Base64String;

    private Avatar() {
    }

    public Avatar(int entityId, String base64String) {
        EntityID = entityId;
        Base64String = base64String;
    }
}
