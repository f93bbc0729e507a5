/*
 * Part of the replacement of the app's server (a small stand-in, not the real service), written
 * from the calls the app makes: GetCalendarViewDataPaged, which shows every stored entry, lead,
 * notation, document and case message as a CalendarView item, filtered, sorted and paged.
 */
package stubserver;

import static stubserver.Store.arr;
import static stubserver.Store.b;
import static stubserver.Store.date;
import static stubserver.Store.dbl;
import static stubserver.Store.fmt;
import static stubserver.Store.i;
import static stubserver.Store.ints;
import static stubserver.Store.lower;
import static stubserver.Store.net;
import static stubserver.Store.obj;
import static stubserver.Store.ownerId;
import static stubserver.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class CalendarViews {
    static final int EVENT = 2, TODO = 4, JOURNAL = 8, PROJECT = 32, CASE = 64, EXPENSE = 128, NOTE = 256,
            MESSAGE = 512, DOCUMENT = 4096, LEAD = 524288, DISCUSSION = 4194304;
    private static final String[] KINDS = {"entry", "lead", "notation", "document", "message"};

    private final Store st;

    CalendarViews(Store st) {
        this.st = st;
    }

    /** The CalendarView type of an entry, from its Flags, in the order the app tests them. */
    static int entryType(int flags) {
        if ((flags & 16) != 0) return PROJECT;
        if ((flags & 256) != 0) return CASE;
        if ((flags & 128) != 0) return TODO;
        if ((flags & 4) != 0) return JOURNAL;
        if ((flags & 64) != 0) return EVENT;
        if ((flags & 512) != 0) return 2048;
        if ((flags & 1024) != 0) return 1024;
        if ((flags & (2 | 4096)) != 0) return EXPENSE;
        return 0;
    }

    static int typeOf(String kind, JsonObject o) {
        switch (kind) {
            case "entry": return entryType(i(o, "Flags"));
            case "lead": return LEAD;
            case "notation": return (i(o, "Flags") & 2) != 0 ? DISCUSSION : NOTE;
            case "document": return DOCUMENT;
            default: return MESSAGE;
        }
    }

    /** The entry or lead a record hangs under: EntryID_Parent for entries, else its EntryID or LeadID. */
    static int parentOf(String kind, JsonObject o) {
        if (kind.equals("entry")) return i(o, "EntryID_Parent");
        return i(o, "EntryID") != 0 ? i(o, "EntryID") : i(o, "LeadID");
    }

    private static final class Item {
        final JsonObject view;
        final long sortKey;
        final String path;

        Item(JsonObject view, long sortKey, String path) {
            this.view = view;
            this.sortKey = sortKey;
            this.path = path;
        }
    }

    JsonObject page(JsonObject e, int me) {
        int types = i(e, "Types"), flags = i(e, "Flags"), parent = i(e, "EntryID_Parent");
        int member = i(e, "EntityID_MemberOrOwner"), relation = i(e, "EntityID_Relation"), lead = i(e, "LeadID_Related");
        String keywords = lower(s(e, "SearchKeywords"));
        Long from = date(e, "PeriodFromUtc"), to = date(e, "PeriodToUtc");
        // The app sends "now" as its minute with ":00"; such a bound takes in the whole minute.
        if (to != null && to % 60000 == 0) to += 59999;
        Set<Integer> calendars = ints(arr(e, "CalendarIDs")), statuses = ints(arr(e, "SupportCaseStatuses"));
        String sort = s(e, "Sort");
        List<Item> items = new ArrayList<>();
        for (String kind : KINDS) {
            for (JsonObject o : st.all(kind).values()) {
                if (b(o, "Delete")) continue;
                int type = typeOf(kind, o);
                if (types != 0 && (type & types) == 0) continue;
                if (parent != 0 && ((flags & 64) != 0 ? !descends(kind, o, parent) : parentOf(kind, o) != parent)) continue;
                if (lead != 0 && i(o, "LeadID") != lead) continue;
                if (type == CASE && !statuses.isEmpty() && !statuses.contains(i(o, "Status"))) continue;
                if (type == EVENT && !calendars.isEmpty() && !calendars.contains(0) && !calendars.contains(i(o, "CalendarID"))) continue;
                JsonObject v = view(kind, o, me);
                if (member != 0 && !involves(v, member) && (relation == 0 || i(obj(v, "Relation"), "EntityID") != relation)) continue;
                if (!flagsMatch(flags, kind, o, v)) continue;
                if (!keywords.isEmpty() && !lower(s(v, "Name") + " " + s(v, "DescriptionPlainReadOnly")).contains(keywords)) continue;
                if (!inPeriod(type, o, v, from, to)) continue;
                items.add(new Item(v, sortKey(sort, o, v), path(kind, o)));
            }
        }
        Comparator<Item> order = "Hierarchy".equals(sort) ? Comparator.comparing((Item it) -> it.path)
                : Comparator.comparingLong((Item it) -> it.sortKey);
        if (!b(e, "SortAsc")) order = order.reversed();
        items.sort(order.thenComparingInt(it -> i(it.view, "PrimaryKey")));
        List<JsonObject> views = new ArrayList<>();
        for (Item it : items) views.add(it.view);
        return Store.page(views, i(e, "StartIndex"), i(e, "FetchSize"));
    }

    /**
     * GetCalendarViewDataUnreadItemsSummary: per type, the items changed after the given time
     * that the user has not read since (DateSummary: PrimaryKey, Name, Type, StartUtc, EndUtc,
     * ModifiedUtc).
     */
    JsonArray unreadSummary(Long since, int me) {
        Map<Integer, JsonArray> byType = new TreeMap<>();
        for (String kind : KINDS) {
            for (JsonObject o : st.all(kind).values()) {
                if (b(o, "Delete") || since != null && modified(o) <= since) continue;
                JsonObject v = view(kind, o, me);
                if (!b(v, "IsUnread") && !b(v, "IsUpdated")) continue;
                JsonObject item = new JsonObject();
                item.add("PrimaryKey", v.get("PrimaryKey"));
                item.add("Name", v.get("Name"));
                item.add("Type", v.get("Type"));
                item.addProperty("StartUtc", s(v, "StartUtcString"));
                item.addProperty("EndUtc", s(v, "EndUtcString"));
                item.add("ModifiedUtc", v.get("DateLastModifiedString"));
                byType.computeIfAbsent(i(v, "Type"), t -> new JsonArray()).add(item);
            }
        }
        JsonArray out = new JsonArray();
        byType.forEach((type, items) -> {
            JsonObject summary = new JsonObject();
            summary.addProperty("Type", type);
            summary.add("Items", items);
            out.add(summary);
        });
        return out;
    }

    private boolean descends(String kind, JsonObject o, int ancestor) {
        int p = parentOf(kind, o);
        for (int guard = 0; p != 0 && guard < 100; guard++) {
            if (p == ancestor) return true;
            JsonObject up = st.all("entry").get(p);
            p = up == null ? 0 : i(up, "EntryID_Parent");
        }
        return false;
    }

    /** Ids from the top entry down to this record, zero-padded, so parents sort before children. */
    private String path(String kind, JsonObject o) {
        StringBuilder path = new StringBuilder(String.format("%010d", i(o, Store.idKey(kind))));
        int p = parentOf(kind, o);
        for (int guard = 0; p != 0 && guard < 100; guard++) {
            path.insert(0, String.format("%010d/", p));
            JsonObject up = st.all("entry").get(p);
            p = up == null ? 0 : i(up, "EntryID_Parent");
        }
        return path.toString();
    }

    private static boolean involves(JsonObject v, int entity) {
        if (i(obj(v, "Owner"), "EntityID") == entity || (i(v, "EntryFlags") & 65536) != 0) return true;
        for (JsonElement m : arr(v, "Members")) {
            if (m.isJsonObject() && i(m.getAsJsonObject(), "EntityID") == entity) return true;
        }
        return false;
    }

    private static boolean flagsMatch(int flags, String kind, JsonObject o, JsonObject v) {
        int percent = i(o, "PercentComplete");
        boolean inactive = kind.equals("entry") ? (i(o, "Flags") & 524288) != 0
                : kind.equals("lead") ? i(o, "Status") != 0 : (i(o, "Flags") & 4) != 0;
        boolean unread = b(v, "IsUnread"), updated = b(v, "IsUpdated");
        return !((flags & 2) != 0 && percent >= 100 || (flags & 4) != 0 && percent < 100
                || (flags & 0x10) != 0 && ownerId(o) != 0 || (flags & 0x20) != 0 && !unread
                || (flags & 0x200) != 0 && (i(v, "EntryFlags") & 65536) == 0
                || (flags & 0x2000) != 0 && inactive || (flags & 0x4000) != 0 && !inactive
                || (flags & 0x100000) != 0 && !unread && !updated);
    }

    /**
     * Events and timesheets match by when they happen (a recurring event by its occurrences);
     * everything else also by when it was created or last changed.
     */
    private boolean inPeriod(int type, JsonObject o, JsonObject v, Long from, Long to) {
        long lo = from == null ? Long.MIN_VALUE : from, hi = to == null ? Long.MAX_VALUE : to;
        if (type == EVENT && i(o, "IntervalType") > 0) {
            JsonArray periods = new JsonArray();
            for (long[] occurrence : occurrences(o, lo, hi)) {
                JsonObject p = new JsonObject();
                p.addProperty("StartUtcString", fmt(occurrence[0]));
                p.addProperty("EndUtcString", fmt(occurrence[1]));
                periods.add(p);
            }
            v.add("RRulePeriods", periods);
            return periods.size() > 0;
        }
        Long start = date(o, "DateStart"), end = date(o, "DateEnd"), due = date(o, "DateDue");
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (Long t : new Long[] {start, end, due}) {
            if (t != null) {
                first = Math.min(first, t);
                last = Math.max(last, t);
            }
        }
        boolean spans = first != Long.MAX_VALUE && first <= hi && last >= lo;
        if (spans || type == EVENT || type == JOURNAL) return spans || from == null && to == null;
        long created = created(o), modified = modified(o);
        return created >= lo && created <= hi || modified >= lo && modified <= hi;
    }

    /**
     * Occurrences [start, end] of a recurring event that touch [lo, hi]: IntervalType 1 daily, 2
     * weekly (Offsets[].Day 0 = Sunday), 3 monthly (OffsetType 1: day Number, -1 = last; 0: the
     * Number-th weekday Day, -1 = last), 4 yearly; every FrequencyInterval periods, up to
     * MaxOccurances when FrequencyEndType is 1.
     */
    static List<long[]> occurrences(JsonObject o, long lo, long hi) {
        List<long[]> out = new ArrayList<>();
        Long startMs = date(o, "DateStart");
        if (startMs == null) return out;
        long length = Math.max(0, end(o) == null ? 0 : end(o) - startMs);
        LocalDateTime start = LocalDateTime.ofEpochSecond(startMs / 1000, 0, ZoneOffset.UTC);
        int type = i(o, "IntervalType"), every = Math.max(1, i(o, "FrequencyInterval"));
        int limit = i(o, "FrequencyEndType") == 1 ? Math.max(1, i(o, "MaxOccurances")) : Integer.MAX_VALUE;
        if (lo == Long.MIN_VALUE || hi == Long.MAX_VALUE) limit = Math.min(limit, 50);
        JsonArray offsets = arr(o, "Offsets");
        int count = 0;
        for (int step = 0; step < 20000 && count < limit; step++) {
            List<LocalDateTime> candidates = new ArrayList<>();
            if (type == 1) {
                candidates.add(start.plusDays((long) step * every));
            } else if (type == 2) {
                LocalDateTime week = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).plusWeeks((long) step * every);
                for (JsonElement off : offsets) candidates.add(week.plusDays(i(off.getAsJsonObject(), "Day")));
                if (offsets.size() == 0) candidates.add(start.plusWeeks((long) step * every));
                candidates.sort(null);
            } else if (type == 3) {
                LocalDateTime month = start.withDayOfMonth(1).plusMonths((long) step * every);
                JsonObject off = offsets.size() > 0 ? offsets.get(0).getAsJsonObject() : null;
                candidates.add(off == null ? month.withDayOfMonth(Math.min(start.getDayOfMonth(), month.toLocalDate().lengthOfMonth()))
                        : monthly(month, i(off, "OffsetType"), i(off, "Number"), i(off, "Day")));
            } else {
                candidates.add(start.plusYears((long) step * every));
            }
            for (LocalDateTime c : candidates) {
                if (c == null || c.isBefore(start) || count >= limit) continue;
                long ms = c.toEpochSecond(ZoneOffset.UTC) * 1000;
                if (ms > hi) return out;
                count++;
                if (ms + length >= lo) out.add(new long[] {ms, ms + length});
            }
        }
        return out;
    }

    /** The end as the app's lists read it: an all-day event ends at the start of the day after its last day. */
    static Long end(JsonObject o) {
        Long end = date(o, "DateEnd");
        boolean allDay = o.has("HasTimeComponent") && !b(o, "HasTimeComponent");
        if (end == null || !allDay || entryType(i(o, "Flags")) != EVENT) return end;
        return Math.floorDiv(end, 86400000L) * 86400000L + 86400000L;
    }

    private static LocalDateTime monthly(LocalDateTime month, int offsetType, int number, int day) {
        int length = month.toLocalDate().lengthOfMonth();
        if (offsetType == 1) {
            return number == -1 ? month.withDayOfMonth(length) : number >= 1 && number <= length ? month.withDayOfMonth(number) : null;
        }
        DayOfWeek weekday = DayOfWeek.of(day == 0 ? 7 : day);
        LocalDateTime first = month.with(TemporalAdjusters.dayOfWeekInMonth(number == -1 ? -1 : Math.max(1, number), weekday));
        return first.getMonth() == month.getMonth() ? first : null;
    }

    private static long sortKey(String sort, JsonObject o, JsonObject v) {
        Long t;
        switch (sort) {
            case "Priority": return i(o, "Priority");
            case "Due": t = date(o, "DateDue"); break;
            case "Start": t = date(o, "DateStart"); break;
            case "DateCreated": return created(o);
            default: return modified(o);
        }
        return t == null ? 0 : t;
    }

    static long created(JsonObject o) {
        Long t = date(o, "DateCreated");
        return t != null ? t : modified(o);
    }

    static long modified(JsonObject o) {
        Long t = date(o, "DateLastModified");
        if (t == null) t = date(o, "DateLastModifiedString");
        return t == null ? 0 : t;
    }

    private static void putDate(JsonObject v, String name, Long ms) {
        if (ms == null) return;
        v.addProperty(name, net(ms));
        v.addProperty(name + "Utc", net(ms));
        v.addProperty(name + "UtcString", fmt(ms));
    }

    /** A record as the CalendarView item the app's lists and cards read. */
    JsonObject view(String kind, JsonObject o, int me) {
        JsonObject v = new JsonObject();
        int id = i(o, Store.idKey(kind)), type = typeOf(kind, o), flags = i(o, "Flags");
        v.addProperty("PrimaryKey", id);
        v.addProperty("EntryID", id);
        v.addProperty("Type", type);
        v.addProperty("Name", !s(o, "Name").isEmpty() ? s(o, "Name") : s(o, "Subject"));
        String html = s(o, "DescriptionHtml") + s(o, "Note") + s(o, "Body");
        v.addProperty("DescriptionHtml", html);
        v.addProperty("DescriptionPlainReadOnly", html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim());
        for (String k : new String[] {"Owner", "Relation", "Company", "Priority", "PercentComplete", "CalendarID", "Color", "Duration"}) {
            if (o.has(k)) v.add(k, o.get(k));
        }
        if (!v.has("Relation") && i(o, "EntityID") != 0) v.add("Relation", st.entityRef(i(o, "EntityID")));
        v.addProperty("EntryID_Parent", kind.equals("entry") ? i(o, "EntryID_Parent") : i(o, "EntryID"));
        v.addProperty("NotationID_Parent", i(o, "NotationID_Parent"));
        v.addProperty(kind.equals("entry") ? "EntryFlags" : kind.equals("lead") ? "LeadFlags" : "NotationFlags", flags);
        JsonArray members = new JsonArray();
        for (String k : new String[] {"Members", "Attendees"}) members.addAll(arr(o, k));
        for (JsonElement to : arr(o, "To")) {
            JsonObject person = obj(to.getAsJsonObject(), "Person");
            if (person != null) members.add(person);
        }
        v.add("Members", members);
        long created = created(o), modified = modified(o);
        v.addProperty("DateCreated", net(created));
        v.addProperty("DateCreatedUtcString", fmt(created));
        v.addProperty("DateLastModified", net(modified));
        v.addProperty("DateLastModifiedString", fmt(modified));
        putDate(v, "Start", date(o, "DateStart"));
        putDate(v, "End", end(o));
        putDate(v, "Due", date(o, "DateDue"));
        v.addProperty("IsAllDay", o.has("HasTimeComponent") && !b(o, "HasTimeComponent"));
        v.addProperty("RRule", type == EVENT && i(o, "IntervalType") > 0 ? s(o, "OffsetsRule") : "");
        int group = i(o, "ProgressOwnStageGroup") != 0 ? i(o, "ProgressOwnStageGroup") : i(o, "ProgressStageGroup_Applied");
        if (knownStageGroup(group)) {
            v.addProperty("PSG_Applied", group);
            v.addProperty("PSG_Stage", i(o, "ProgressStageGroup_Stage"));
        }
        if (type == JOURNAL) {
            v.addProperty("ActivityID", i(o, "Activity"));
            v.addProperty("ActivityName", activityName(i(o, "Activity")));
        }
        if (type == EXPENSE) {
            double amount = dbl(o, "Price") * dbl(o, "Qty");
            v.addProperty("Amount", amount != 0 ? amount : dbl(o, "SupplierBalance"));
        }
        if (type == CASE) v.addProperty("SupportCaseStatus", i(o, "Status"));
        if (type == DOCUMENT) {
            v.addProperty("EditUrl", "/?SendFile=" + s(o, "Guid"));
            v.addProperty("Size", i(o, "Length"));
            v.addProperty("MIMEType", s(o, "MIMEType"));
            v.addProperty("Guid", s(o, "Guid"));
        }
        JsonObject top = null;
        for (int p = parentOf(kind, o), guard = 0; p != 0 && guard < 100; guard++) {
            JsonObject up = st.all("entry").get(p);
            if (up == null) break;
            top = up;
            p = i(up, "EntryID_Parent");
        }
        if (top != null) {
            JsonObject ancestor = new JsonObject();
            ancestor.addProperty("PrimaryKey", i(top, "EntryID"));
            ancestor.addProperty("EntryID", i(top, "EntryID"));
            ancestor.addProperty("Type", entryType(i(top, "Flags")));
            ancestor.addProperty("Name", s(top, "Name"));
            v.add("Ancestor", ancestor);
        }
        Long readAt = st.readAt(me, id);
        v.addProperty("IsUnread", readAt == null);
        v.addProperty("IsUpdated", readAt != null && readAt < modified);
        return v;
    }

    private boolean knownStageGroup(int gid) {
        for (JsonElement g : arr(st.seed, "projectStageGroups")) {
            if (gid != 0 && i(g.getAsJsonObject(), "GID") == gid) return true;
        }
        return false;
    }

    private String activityName(int activityId) {
        for (JsonElement a : arr(st.seed, "timesheetActivities")) {
            if (i(a.getAsJsonObject(), "ActivityID") == activityId) return s(a.getAsJsonObject(), "Name");
        }
        return "";
    }
}
