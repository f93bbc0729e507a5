/*
 * Numbers the kinds of record a custom field group can belong to; besides None (0) each value is a
 * distinct power of two, so kinds combine into one int mask.
 */
package com.weldenix.activity.models;

public enum ECustomFieldGroupType {
    None(0),
    Entity(1),
    Lead(2),
    Journal(4),
    Project(16),
    Event(64),
    ToDo(128),
    Support_Case(256),
    Product(512),
    Subscription(1024),
    Disbursement(4096),
    Branch(8192),
    Company(16384),
    Person(32768),
    Employee(65536),
    Invoice(131072),
    Quote(262144),
    Workgroup(524288),
    Mailing_List(1048576),
    Message(2097152),
    IsSystemTag(4194304);

    public int type;

    ECustomFieldGroupType(int type) {

        this.type=type;

    }



    public int getType() {
        return type;
    }
}
