/*
 * Serializes an Event into a JSON tree and then removes keys from it: EstDurationTicks when its
 * value is zero, and a fixed list of six other keys. The result is returned as the tree Gson
 * writes for the Event.
 */
package com.weldenix.activity.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.weldenix.activity.data.network.AnnotationExclusionStrategy;
import com.weldenix.activity.network.holders.Event;

import java.lang.reflect.Type;

public class EventSerializer implements JsonSerializer<Event> {
    private static final String TAG = EventSerializer.class.getSimpleName();


    @Override
    public JsonElement serialize(Event src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        // Uses a fresh Gson with the exclusion strategy set rather than the context, so the whole
        // Event becomes a tree that can be edited before it is returned.
        Gson gson = new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create();

        JsonElement jsonElement = gson.toJsonTree(src);


        if (jsonElement.isJsonObject()) {

            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonPrimitive estimateObject = jsonObject.getAsJsonPrimitive("EstDurationTicks");


            // A zero estimate is left out of the output: 0 removes the key, while 3600 keeps it.
            if (estimateObject.getAsLong() == 0) {
                jsonElement.getAsJsonObject().remove("EstDurationTicks");
            }

            jsonObject.remove("leadObject");

            jsonObject.remove("parentEntry");

            jsonObject.remove("priorityObject");

            jsonObject.remove("projectStage");

            jsonObject.remove("activityName");

            jsonObject.remove("bitmapReferencePath");

        }


        return jsonElement;

    }



}
