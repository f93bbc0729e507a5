/*
 * Gson deserializer that unwraps a server envelope before binding, and falls back to binding the
 * whole JSON when there is no "d" member. Each branch parses with a fresh default Gson, so
 * adapters registered on the calling Gson are not applied.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ArrayDeserializer<T>  implements JsonDeserializer<T>
{

    @Override
    public T deserialize(JsonElement json, Type type,
                         JsonDeserializationContext context) throws JsonParseException
    {
        // unwrap the "d" envelope and its "Results" member when present
        JsonElement content = json.getAsJsonObject().get("d");
        // Both the top-level value and any "d" value must be JSON objects, or getAsJsonObject
        // throws IllegalStateException.
        if(content != null) {
            JsonElement elem = content.getAsJsonObject().get("Results");

            if(elem != null) {
                return new Gson().fromJson(elem, type);
            } else {
                return new Gson().fromJson(content, type);
            }

        } else {
            return new Gson().fromJson(json, type);
        }

    }
}
