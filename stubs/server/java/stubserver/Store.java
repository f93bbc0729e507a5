/*
 * Part of the replacement of the app's server (a small stand-in, not the real service), written
 * from the calls the app makes: the in-memory store of JSON records per kind, the seed data, the
 * sessions, and the JSON and date helpers the handlers share.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records are kept as JSON objects in one map per kind. Entities, entries, leads, notations,
 * documents and the rest share one id counter, so an id names one record whatever its kind.
 */
final class Store {
    private static final Map<String, String> ID_KEYS = Map.of("entity", "EntityID", "entry", "EntryID",
            "lead", "LeadID", "notation", "NotationID", "document", "DocumentID", "article", "ArticleID",
            "message", "MessageID", "proposal", "ProposalID");

    final JsonObject seed;
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> googleIds = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Integer, byte[]> avatars = new HashMap<>();
    final Map<Integer, Set<Integer>> subscribers = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> records = new HashMap<>();
    private final Map<String, Long> read = new HashMap<>();
    private final Map<String, Long> viewed = new HashMap<>();
    private int nextId = 1000;

    /** Employees carry a Password in the seed; it is kept apart and never sent out. */
    Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : arr(seed, "employees")) {
            JsonObject employee = copy(e.getAsJsonObject());
            passwords.put(lower(s(employee, "Email")), s(employee, "Password"));
            employee.remove("Password");
            put("entity", employee);
        }
        JsonObject seeded = obj(seed, "records");
        if (seeded != null) {
            for (Map.Entry<String, JsonElement> kind : seeded.entrySet()) {
                for (JsonElement e : kind.getValue().getAsJsonArray()) put(kind.getKey(), copy(e.getAsJsonObject()));
            }
        }
    }

    static String idKey(String kind) {
        return ID_KEYS.get(kind);
    }

    int newId() {
        return nextId++;
    }

    Map<Integer, JsonObject> all(String kind) {
        return records.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    void put(String kind, JsonObject o) {
        int id = i(o, idKey(kind));
        nextId = Math.max(nextId, id + 1);
        all(kind).put(id, o);
    }

    /** The record, or null when it is absent or deleted. */
    JsonObject get(String kind, int id) {
        JsonObject o = all(kind).get(id);
        return o == null || b(o, "Delete") ? null : o;
    }

    /** The entity, entry or lead with this id, whichever holds it. */
    JsonObject find(int id) {
        for (String kind : new String[] {"entry", "entity", "lead"}) {
            JsonObject o = get(kind, id);
            if (o != null) return o;
        }
        return null;
    }

    /** The short form of an entity used inside other records. */
    JsonObject entityRef(int id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("EntityID", id);
        JsonObject o = all("entity").get(id);
        if (o != null) {
            for (String k : new String[] {"Name", "Email", "Flags", "FirstName", "Surname"}) {
                if (o.has(k)) ref.add(k, o.get(k));
            }
        }
        return ref;
    }

    void markRead(int user, int id, long when) {
        read.put(user + "/" + id, when);
    }

    Long readAt(int user, int id) {
        return read.get(user + "/" + id);
    }

    void markViewed(int user, int id) {
        viewed.put(user + "/" + id, System.currentTimeMillis());
    }

    long viewedAt(int user, int id) {
        return viewed.getOrDefault(user + "/" + id, 0L);
    }

    /** The ids the user viewed, the latest first. */
    List<Integer> viewedBy(int user) {
        List<Integer> ids = new ArrayList<>();
        for (String key : viewed.keySet()) {
            if (key.startsWith(user + "/")) ids.add(Integer.parseInt(key.substring(key.indexOf('/') + 1)));
        }
        ids.sort(Comparator.comparingLong((Integer id) -> viewedAt(user, id)).reversed());
        return ids;
    }

    // ---- JSON helpers ----

    static JsonObject d(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("d", value == null ? JsonNull.INSTANCE : value);
        return o;
    }

    static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static double dbl(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static int i(JsonObject o, String k) {
        return (int) dbl(o, k);
    }

    static boolean b(JsonObject o, String k) {
        return "true".equalsIgnoreCase(s(o, k));
    }

    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    static Set<Integer> ints(JsonArray a) {
        Set<Integer> out = new HashSet<>();
        for (JsonElement e : a) {
            if (e.isJsonPrimitive()) out.add((int) e.getAsDouble());
        }
        return out;
    }

    static int ownerId(JsonObject o) {
        return i(obj(o, "Owner"), "EntityID");
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** One page of a list in the paged wrapper the app reads; FetchSize 0 means all. */
    static JsonObject page(List<? extends JsonElement> items, int startIndex, int fetchSize) {
        int total = items.size();
        int start = Math.min(Math.max(0, startIndex), total);
        int size = fetchSize > 0 ? fetchSize : Math.max(1, total);
        int end = Math.min(start + size, total);
        JsonObject p = new JsonObject();
        p.add("Results", array(new ArrayList<>(items.subList(start, end))));
        p.addProperty("RecordCount", total);
        p.addProperty("StartIndex", start);
        p.addProperty("EndIndex", end);
        p.addProperty("Page", start / size + 1);
        p.addProperty("TotalPages", (total + size - 1) / size);
        return d(p);
    }

    // ---- dates: the app sends "yyyy-MM-dd HH:mm:ss" in UTC (not always zero-padded) or "/Date(ms)/" ----

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern TEXT_DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");
    private static final Pattern NET_DATE = Pattern.compile("/?Date\\((-?\\d+).*");

    static String fmt(long ms) {
        return FORMAT.format(Instant.ofEpochMilli(ms));
    }

    static String net(long ms) {
        return "/Date(" + ms + ")/";
    }

    static Long date(JsonObject o, String k) {
        String t = s(o, k).trim();
        Matcher m = NET_DATE.matcher(t);
        if (m.matches()) return Long.parseLong(m.group(1));
        if (t.matches("-?\\d+")) return Long.parseLong(t);
        m = TEXT_DATE.matcher(t);
        if (!m.matches()) return null;
        LocalDateTime time = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return time.toEpochSecond(ZoneOffset.UTC) * 1000;
    }
}
