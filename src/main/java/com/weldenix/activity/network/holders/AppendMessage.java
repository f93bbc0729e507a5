/*
 * Plain data shape that pairs a message body and type with its owning entity.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Entity;

public class AppendMessage {
    String Body;
    Entity Owner;
    String Type;
}
