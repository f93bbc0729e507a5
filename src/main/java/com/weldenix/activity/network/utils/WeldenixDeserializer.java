/*
 * Unwraps JSON responses whose payload sits under a "d" key before handing them to Gson. For an
 * object with "d": parameterized types and six named response classes are parsed from "d" itself.
 * Any other type is parsed from "d".Results when that member exists, and from "d" otherwise. When
 * there is no "d" object, the whole input is parsed.
 */
package com.weldenix.activity.network.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weldenix.activity.util.DevLogger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class WeldenixDeserializer<T> implements JsonDeserializer<T> {

    public final static String TAG = WeldenixDeserializer.class.getSimpleName();


    @Override
    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {
        DevLogger.d(TAG, json.toString());
        if (json.isJsonObject()) {
            // get the "d" element of the JSON
            JsonElement content = json.getAsJsonObject().get("d");

            if (content != null) {

                if (content.isJsonObject()) {



                    if(typeOfT instanceof ParameterizedType){
                        // A fresh Gson has none of the caller's adapters registered, so this parse
                        // does not come back into this method.
                        return new Gson().fromJson(content, typeOfT);
                    }

                    // Reached only for types that are not parameterized; the cast treats typeOfT
                    // as a Class.
                    Class<T> cls = (Class<T>) typeOfT;

                    // Classes are matched on their simple name, ignoring case. These classes skip
                    // the Results step below and are built from the whole "d" object.
                    if (cls.getSimpleName().equalsIgnoreCase("PagedCalendarViewResponse")) {
                        return new Gson().fromJson(content, typeOfT);

                    } else if (cls.getSimpleName().equalsIgnoreCase("DiscussionResponse")) {

                        return new Gson().fromJson(content, typeOfT);

                    } else if (cls.getSimpleName().equalsIgnoreCase("PagedEntityResponse")) {

                        return new Gson().fromJson(content, typeOfT);
                    } else if (cls.getSimpleName().equalsIgnoreCase("PagedEntrySearchResponse")) {

                        return new Gson().fromJson(content, typeOfT);
                    } else if (cls.getSimpleName().equalsIgnoreCase("GoogleSignInResponseDTO")) {

                        return new Gson().fromJson(content, typeOfT);
                    }else if (cls.getSimpleName().equalsIgnoreCase("PagedLeadResponse")) {

                        return new Gson().fromJson(content, typeOfT);
                    }

                    // Other types take their payload from Results: for {"d":{"Results":[...]}},
                    // only the array is parsed.
                    JsonElement results = content.getAsJsonObject().get("Results");

                    if (results != null) {
                        return new Gson().fromJson(results, typeOfT);
                    }
                }




                // Reached when "d" is not an object, or when it is an object without a Results
                // member.
                return new Gson().fromJson(content, typeOfT);
            }
        }

        // The input is not an object, or it has no "d" key, so it is parsed as it stands.
        return new Gson().fromJson(json, typeOfT);
    }
}
