package com.weldenix.activity.network.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weldenix.activity.util.DateTimeUtils2;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a Date from the server's forms (UTC, as DateTimeUtils2.serverToDate reads them), from a
 * millisecond number, and from the quoted local form the services' own date format writes to the
 * cache. Anything else gives null rather than failing the request.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String CACHE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            return null;
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            return new Date(json.getAsLong());
        }
        String value = json.getAsString().trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            try {
                return new SimpleDateFormat(CACHE_FORMAT, Locale.US).parse(value.substring(1, value.length() - 1));
            } catch (ParseException e) {
                return null;
            }
        }
        return DateTimeUtils2.serverToDate(value.replaceFirst("^/Date\\((-?\\d+)[+-]\\d{4}\\)/$", "/Date($1)/"));
    }
}
