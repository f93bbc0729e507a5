/*
 * Wraps a single Workgroup object in field group as the request body.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Workgroup;

public class SetWorkgroupRequestHolder {
    private Workgroup group;

    public SetWorkgroupRequestHolder(final Workgroup workgroup) {
        group = workgroup;
    }
}
