/*
 * Wraps a single Avatar as the request body, stored in field a.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Avatar;

public class SetAvatarRequestHolder {
    private Avatar a;

    public SetAvatarRequestHolder(final Avatar avatar) {
        this.a = avatar;
    }
}
