/*
 * Wraps a single Person object in field person as the request body.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Person;

public class SetPersonRequestHolder {

    private Person person;

    public SetPersonRequestHolder(Person person) {
        this.person = person;
    }
}
