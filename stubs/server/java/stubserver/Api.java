/*
 * Part of the replacement of the app's server (a small stand-in, not the real service), written
 * from the calls the app makes: one handler per JSON endpoint, keyed by the last path segment.
 * What a Set* call sends is stored and comes back from the Get*, search and paged calls.
 */
package stubserver;

import static stubserver.Store.arr;
import static stubserver.Store.b;
import static stubserver.Store.copy;
import static stubserver.Store.d;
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
import com.google.gson.JsonPrimitive;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Api {
    /** One request: its JSON body and the session's entity id (0 without a session). */
    static final class Call {
        final JsonObject body;
        final int me;
        String newSessionKey;

        Call(JsonObject body, int me) {
            this.body = body;
            this.me = me;
        }
    }

    interface Endpoint {
        /** The whole response body. */
        JsonElement handle(Call c);
    }

    private static final int ENTITY_KINDS = 32 | 64 | 128 | 16384, ENTRY_KINDS = 4 | 16 | 64 | 128 | 256 | 4096;
    /** Fields of the app's models that only the app uses; they are not stored. */
    private static final Set<String> CLIENT_ONLY = Set.of("parentEntry", "parentEntity", "parentLead", "leadObject",
            "priorityObject", "projectStage", "caseStatus", "ownerImage", "bitmapReferencePath", "photoPath", "activityName");

    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Set<String> publicCalls = new HashSet<>();
    private final Store st;
    private final CalendarViews views;

    Api(Store st) {
        this.st = st;
        this.views = new CalendarViews(st);
        JsonObject seed = st.seed;

        // Sign-in and account settings. The WebSafe calls work without a session.
        open("AuthenticateWebSafe", c -> d(signIn(c, s(c.body, "email"), s(c.body, "pass"), null)));
        open("SignInWithGoogleWebSafe", c -> d(signIn(c, s(c.body, "email"), null, s(c.body, "googleId"))));
        // The app reads this reply as a bare boolean, not inside "d".
        open("SendPasswordWebSafe", c -> new JsonPrimitive(st.passwords.containsKey(lower(s(c.body, "email")))));
        open("CheckVeetroSession", c -> d(new JsonPrimitive(c.me != 0)));
        open("GetCountriesWebSafe", c -> d(seed.get("countries")));
        on("GetCurrentCurrencySymbol", c -> d(seed.get("currencySymbol")));
        on("GetLeadPrefix", c -> d(seed.get("leadPrefix")));
        on("GetAccountPrefix", c -> d(seed.get("accountPrefix")));
        on("GetEmailSignature", c -> d(seed.get("emailSignature")));
        on("GetCompanySetting", c -> d(obj(seed, "companySettings").get(s(c.body, "name"))));
        on("GetTranslations", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement key : arr(c.body, "keys")) {
                JsonElement value = obj(seed, "translations").get(key.getAsString());
                if (value == null) continue;
                JsonObject pair = new JsonObject();
                pair.add("Key", key);
                pair.add("Value", value);
                out.add(pair);
            }
            return d(out);
        });

        // Look-up lists
        on("GetEntryCustomStages", c -> d(byType("entryCustomStages", c)));
        on("GetAllTags", c -> d(byType("tags", c)));
        on("GetCustomFields2", c -> d(byType("customFields", c)));
        on("GetProjectStageGroups", c -> d(seed.get("projectStageGroups")));
        on("GetSalesProcesses", c -> d(seed.get("salesProcesses")));
        on("GetSupportCaseTypes", c -> d(seed.get("supportCaseTypes")));
        on("GetActvities", c -> d(seed.get("timesheetActivities")));
        on("GetCalendars", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement cal : arr(seed, "calendars")) {
                int owner = i(cal.getAsJsonObject(), "EntityID");
                if (b(cal.getAsJsonObject(), "IsPublic") || owner == 0 || owner == i(c.body, "EntityID")) out.add(cal);
            }
            return d(out);
        });
        on("GetMailingLists", c -> d(mailingLists(-1)));
        on("GetMailingListsByRelation", c -> d(mailingLists(i(c.body, "EntityID"))));
        on("SetSubscription", c -> d(new JsonPrimitive(subscribers(c).add(i(c.body, "EntityID")))));
        on("RemoveSubscription", c -> d(new JsonPrimitive(subscribers(c).remove(i(c.body, "EntityID")))));

        // Contacts
        for (String name : new String[] {"GetEntity", "GetPerson", "GetCompany", "GetEmployee", "GetWorkgroup"}) {
            on(name, c -> {
                JsonObject o = st.get("entity", i(c.body, "EntityID"));
                // Only the contact screens ask for full details; the other calls look a person up.
                if (o != null && b(c.body, "fullDetails")) st.markViewed(c.me, i(o, "EntityID"));
                return d(o == null ? null : withBranchMembers(out("entity", o)));
            });
        }
        setEntity("SetPerson", "person", 64);
        setEntity("SetCompany", "company", 32);
        setEntity("SetEmployee", "employee", 128 | 64);
        setEntity("SetWorkgroup", "group", 16384);
        on("SetAvatar", c -> {
            JsonObject a = obj(c.body, "a");
            st.avatars.put(i(a, "EntityID"), Base64.getMimeDecoder().decode(s(a, "Base64String")));
            JsonObject reply = new JsonObject();
            reply.addProperty("EntityID", i(a, "EntityID"));
            return reply;
        });
        for (String name : new String[] {"GetEntitySearchResults2Simple", "GetEntitySearchResults2NoFiltersSimple", "GetEntitySearchResults2"}) {
            on(name, this::searchEntities);
        }
        on("GetEntitySearchResults2SimpleUpdated", this::updatedEntities);

        // Entries: events, tasks and timesheets (Event), projects, cases, expenses
        for (String name : new String[] {"GetEvent", "GetProject", "GetSupportCase", "GetDisbursementEntry"}) {
            on(name, c -> {
                JsonObject o = st.get("entry", i(c.body, "EntryID"));
                if (o != null) st.markViewed(c.me, i(o, "EntryID"));
                return d(o == null ? null : out("entry", o));
            });
        }
        on("GetEntry", c -> {
            JsonObject o = st.get("entry", i(c.body, "EntryID"));
            return d(o == null ? null : entryRef(o));
        });
        on("SetEvent", this::setEvent);
        on("SetProject", c -> {
            JsonObject o = save(c, "entry", obj(c.body, "p"), 16, ENTRY_KINDS);
            normalizeDates(o, "DateStart", "DateEnd");
            // A new billing milestone takes its id here.
            for (JsonElement m : arr(o, "BillingMilestones")) {
                if (i(m.getAsJsonObject(), "BillingMilestoneID") == 0) m.getAsJsonObject().addProperty("BillingMilestoneID", st.newId());
            }
            return d(out("entry", o));
        });
        on("SetSupportCase", c -> {
            JsonObject o = save(c, "entry", obj(c.body, "supportCase"), 256, ENTRY_KINDS);
            normalizeDates(o, "DateDue", "DateEnd");
            return d(out("entry", o));
        });
        on("SetDisbursementEntry", c -> {
            // The form lets the user set when the expense was made; the amount owed is quantity times unit price.
            Long created = date(obj(c.body, "e"), "DateCreated");
            JsonObject o = save(c, "entry", obj(c.body, "e"), 4096, ENTRY_KINDS);
            if (created != null) {
                o.addProperty("DateCreated", fmt(created));
                o.addProperty("DateCreatedString", fmt(created));
            }
            o.addProperty("SupplierBalance", dbl(o, "Qty") * dbl(o, "Price"));
            return d(out("entry", o));
        });
        on("weldenix_GetInitEvent", this::initialEvent);
        on("GetEntrySearchResultsWithViewOrder", this::searchEntries);
        on("GetCalendarViewDataPaged", c -> views.page(obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject(), c.me));
        on("GetCalendarViewDataUnreadItemsSummary", c -> d(views.unreadSummary(date(c.body, "modifiedSinceUtc"), c.me)));
        on("SetMessageAgainstEntry", this::caseMessage);

        // Leads
        on("GetLead", c -> {
            JsonObject o = st.get("lead", i(c.body, "LeadID"));
            return d(o == null ? null : out("lead", o));
        });
        on("SetLead", c -> {
            JsonObject o = save(c, "lead", obj(c.body, "lead"), 0, 0);
            normalizeDates(o, "DateStart", "EstimatedDeliveryDate", "EstimatedMaturityDate");
            return d(out("lead", o));
        });
        on("GetLeadSearchResults2", this::searchLeads);

        // Notes and discussions
        on("SetNotation", this::setNotation);
        on("GetNotation", c -> {
            JsonObject o = st.get("notation", i(c.body, "NotationID"));
            return d(o == null ? null : notationOut(o, c.me));
        });
        on("GetNotationThread", this::thread);
        on("GetNotationSearchResult", this::searchNotations);
        on("RedirectNotation", c -> {
            for (int id : ints(arr(c.body, "NotationIDs"))) {
                JsonObject n = st.get("notation", id);
                if (n == null) continue;
                for (JsonElement r : arr(c.body, "RedirectTo")) addRecipient(n, i(r.getAsJsonObject(), "EntityID"), b(r.getAsJsonObject(), "IsRequest"));
            }
            return d(new JsonPrimitive(true));
        });
        on("MarkRead2", c -> {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, JsonElement> list : (obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject()).entrySet()) {
                if (list.getValue().isJsonArray()) for (int id : ints(list.getValue().getAsJsonArray())) st.markRead(c.me, id, now);
            }
            return d(new JsonPrimitive(true));
        });

        // Knowledge base
        on("GetArticles", c -> d(articles(i(c.body, "ArticleID_Parent"))));
        on("GetArticle", c -> {
            JsonObject a = st.get("article", i(c.body, "ArticleID"));
            return d(a == null ? null : articleOut(a));
        });
        on("SetArticleWithParent", this::setArticle);

        on("Search", this::search);
        on("SetDocument", c -> d(saveDocument(c, obj(c.body, "doc"))));

        // The admin host's feedback calls
        open("GetEntityIDnWebSafe", c -> {
            for (JsonObject o : st.all("entity").values()) {
                if (!b(o, "Delete") && s(o, "Email").equalsIgnoreCase(s(c.body, "email"))) return d(new JsonPrimitive(i(o, "EntityID")));
            }
            return d(new JsonPrimitive(0));
        });
        open("GetTemplateWebSafe", c -> {
            for (JsonElement t : arr(seed, "templates")) {
                if (i(t.getAsJsonObject(), "TemplateID") == i(c.body, "TemplateID")) return d(t);
            }
            return d(null);
        });
        open("CreateDocumentWebSafe", c -> d(saveDocument(c, obj(c.body, "doc"))));
        // Proposal is read at the top level, not under "d".
        open("SetProposalWebSafe", c -> copy(save(c, "proposal", obj(c.body, "prop"), 0, 0)));

        // The dashboard's recently viewed items. Opening a lead, a discussion or an article counts
        // as viewing it, as opening a contact or an entry does.
        on("GetViewHistoryPaged", this::viewHistory);
        for (Map.Entry<String, String> view : Map.of("GetLead", "LeadID", "GetNotationThread", "NotationID", "GetArticle", "ArticleID").entrySet()) {
            Endpoint get = endpoints.get(view.getKey());
            on(view.getKey(), c -> {
                st.markViewed(c.me, i(c.body, view.getValue()));
                return get.handle(c);
            });
        }
    }

    private void on(String name, Endpoint e) {
        endpoints.put(name, e);
    }

    private void open(String name, Endpoint e) {
        on(name, e);
        publicCalls.add(name);
    }

    private JsonElement byType(String seedKey, Call c) {
        JsonElement list = obj(st.seed, seedKey).get(s(c.body, "type"));
        return list != null ? list : new JsonArray();
    }

    // ---- sign-in ----

    /** Password sign-in when pass is given, Google sign-in when googleId is. */
    private JsonObject signIn(Call c, String email, String pass, String googleId) {
        JsonObject user = null;
        for (JsonObject o : st.all("entity").values()) {
            if ((i(o, "Flags") & 128) != 0 && !b(o, "Delete") && s(o, "Email").equalsIgnoreCase(email)) user = o;
        }
        String key = lower(email);
        if (user == null || pass != null && !pass.equals(st.passwords.get(key))) {
            return signInResult(0, googleId == null ? "Invalid email or password" : "No employee account uses this Google address");
        }
        if ((i(user, "Flags") & (512 | 2048)) != 0) return signInResult(2, "This account is disabled");
        if (googleId != null) {
            String known = st.googleIds.putIfAbsent(key, googleId);
            if (known != null && !known.equals(googleId)) return signInResult(3, "This email is linked to another Google account");
        }
        c.newSessionKey = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(c.newSessionKey, i(user, "EntityID"));
        JsonObject r = signInResult(1, "");
        r.addProperty("SessionKey", c.newSessionKey);
        r.add("User", out("entity", user));
        r.addProperty("AccountID", 1);
        r.add("AccountName", st.seed.get("companyName"));
        return r;
    }

    private static JsonObject signInResult(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("Code", code);
        r.addProperty("Message", message);
        return r;
    }

    // ---- storing ----

    /**
     * Merges a Set* body into the stored record (a new one when its id is 0 or unknown), sets the
     * kind bits in Flags, the server-side dates and the custom-field instance ids. List items
     * marked Delete or Remove are dropped.
     */
    private JsonObject save(Call c, String kind, JsonObject in, int kindBits, int kindMask) {
        String idKey = Store.idKey(kind);
        Map<Integer, JsonObject> all = st.all(kind);
        JsonObject old = all.get(i(in, idKey));
        JsonObject o = old != null ? old : new JsonObject();
        JsonArray oldFields = arr(o, "CustomFields");
        Map<String, JsonElement> created = new HashMap<>();
        for (String k : new String[] {"DateCreated", "DateCreatedString", "DateCreatedUtcString"}) {
            if (o.has(k)) created.put(k, o.get(k));
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!CLIENT_ONLY.contains(e.getKey())) o.add(e.getKey(), withoutRemoved(e.getValue()));
        }
        created.forEach(o::add);
        // The app often names a person by id alone (new Employee(id)); the stored record gets the name.
        for (String k : new String[] {"Owner", "owner", "Relation", "Company", "Supplier", "Referrer"}) {
            JsonObject ref = obj(o, k);
            if (ref != null && i(ref, "EntityID") != 0 && s(ref, "Name").isEmpty()) o.add(k, st.entityRef(i(ref, "EntityID")));
        }
        for (String k : new String[] {"Members", "Attendees", "Contacts"}) {
            JsonArray people = new JsonArray();
            for (JsonElement p : arr(o, k)) {
                boolean bare = p.isJsonObject() && i(p.getAsJsonObject(), "EntityID") != 0 && s(p.getAsJsonObject(), "Name").isEmpty();
                people.add(bare ? st.entityRef(i(p.getAsJsonObject(), "EntityID")) : p);
            }
            if (o.has(k)) o.add(k, people);
        }
        int id = old != null ? i(old, idKey) : st.newId();
        o.addProperty(idKey, id);
        if (kindMask != 0) o.addProperty("Flags", (i(o, "Flags") & ~kindMask) | kindBits);
        long now = System.currentTimeMillis();
        boolean notation = kind.equals("notation");
        o.addProperty(kind.equals("lead") ? "DateLastModifiedUtcString" : "DateLastModifiedString", fmt(now));
        if (!kind.equals("entity")) {
            o.addProperty("DateLastModified", notation ? net(now) : fmt(now));
            if (old == null) {
                o.addProperty("DateCreated", notation ? net(now) : fmt(now));
                o.addProperty(kind.equals("lead") ? "DateCreatedUtcString" : "DateCreatedString", fmt(now));
            }
        }
        String fieldsType = fieldsType(kind, o);
        if (fieldsType != null && o.has("CustomFields")) o.add("CustomFields", storedFields(arr(o, "CustomFields"), oldFields, fieldsType));
        all.put(id, o);
        st.markRead(c.me, id, now);
        return o;
    }

    private static JsonElement withoutRemoved(JsonElement value) {
        if (!value.isJsonArray()) return value;
        JsonArray kept = new JsonArray();
        for (JsonElement item : value.getAsJsonArray()) {
            if (!item.isJsonObject() || !b(item.getAsJsonObject(), "Delete") && !b(item.getAsJsonObject(), "Remove")) kept.add(item);
        }
        return kept;
    }

    /** Rewrites "yyyy-MM-dd HH:mm:ss" UTC (and the matching *String field) from any accepted form. */
    private static void normalizeDates(JsonObject o, String... keys) {
        for (String k : keys) {
            Long t = date(o, k);
            if (t == null) continue;
            o.addProperty(k, fmt(t));
            o.addProperty(k + "String", fmt(t));
        }
    }

    /** The template type of a record's custom fields, as GetCustomFields2 names it. */
    private static String fieldsType(String kind, JsonObject o) {
        int flags = i(o, "Flags");
        switch (kind) {
            case "entity": return (flags & 32) != 0 ? "Company" : (flags & (128 | 16384)) != 0 ? "Entity" : "Person";
            case "lead": return "Lead";
            case "entry":
                switch (CalendarViews.entryType(flags)) {
                    case CalendarViews.PROJECT: return "Project";
                    case CalendarViews.CASE: return "Support_Case";
                    case CalendarViews.TODO: return "ToDo";
                    case CalendarViews.JOURNAL: return "Journal";
                    case CalendarViews.EVENT: return "Event";
                    case CalendarViews.EXPENSE: return "Disbursement";
                    default: return null;
                }
            default: return null;
        }
    }

    private JsonArray templates(String type) {
        return arr(obj(st.seed, "customFields"), type);
    }

    private static JsonObject fieldCopiedFrom(JsonArray fields, int templateId) {
        for (JsonElement f : fields) {
            if (i(f.getAsJsonObject(), "FieldID_CopiedFrom") == templateId) return f.getAsJsonObject();
        }
        return null;
    }

    /**
     * A sent field with FieldID 0 (or a template's own id) becomes an instance of its template,
     * reusing the record's earlier instance of that template or taking a new id.
     */
    private JsonArray storedFields(JsonArray sent, JsonArray oldFields, String type) {
        Set<Integer> templateIds = new HashSet<>();
        for (JsonElement t : templates(type)) templateIds.add(i(t.getAsJsonObject(), "FieldID"));
        JsonArray result = new JsonArray();
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : sent) {
            JsonObject f = e.getAsJsonObject();
            int id = i(f, "FieldID"), from = i(f, "FieldID_CopiedFrom");
            if (from == 0 && templateIds.contains(id)) {
                from = id;
                id = 0;
            }
            if (id == 0) {
                JsonObject earlier = fieldCopiedFrom(oldFields, from);
                id = earlier != null ? i(earlier, "FieldID") : st.newId();
            }
            f.addProperty("FieldID", id);
            f.addProperty("FieldID_CopiedFrom", from);
            f.remove("Groups");
            result.add(f);
            ids.add(id);
        }
        for (JsonElement f : oldFields) {
            if (!ids.contains(i(f.getAsJsonObject(), "FieldID"))) result.add(f);
        }
        return result;
    }

    /** One field per template of the record's type, with the record's values and the template's Groups. */
    private JsonArray fullFields(JsonObject o, String type) {
        JsonArray stored = arr(o, "CustomFields");
        JsonArray out = new JsonArray();
        for (JsonElement te : templates(type)) {
            JsonObject t = te.getAsJsonObject();
            JsonObject instance = fieldCopiedFrom(stored, i(t, "FieldID"));
            if (instance == null) {
                instance = new JsonObject();
                instance.addProperty("FieldID", st.newId());
                instance.addProperty("FieldID_CopiedFrom", i(t, "FieldID"));
                instance.addProperty("Value", "");
                stored.add(instance);
                o.add("CustomFields", stored);
            }
            JsonObject f = copy(t);
            f.add("FieldID", instance.get("FieldID"));
            f.add("FieldID_CopiedFrom", t.get("FieldID"));
            f.addProperty("Value", s(instance, "Value"));
            if (instance.has("FileUploadConfig")) f.add("FileUploadConfig", instance.get("FileUploadConfig"));
            out.add(f);
        }
        return out;
    }

    /** A stored record as sent to the app. */
    private JsonObject out(String kind, JsonObject o) {
        JsonObject r = copy(o);
        String type = fieldsType(kind, o);
        if (type != null) r.add("CustomFields", fullFields(o, type));
        return r;
    }

    // ---- contacts ----

    private void setEntity(String name, String bodyKey, int kindBits) {
        on(name, c -> {
            JsonObject o = save(c, "entity", obj(c.body, bodyKey), kindBits, ENTITY_KINDS);
            // A person's name is made of its parts, which the edit form sets.
            String parts = (s(o, "FirstName") + " " + s(o, "Surname")).trim();
            if (s(o, "Name").isEmpty() || (kindBits & 64) != 0 && !parts.isEmpty()) o.addProperty("Name", parts);
            for (JsonElement branch : arr(o, "Branches")) {
                if (i(branch.getAsJsonObject(), "BranchID") == 0) branch.getAsJsonObject().addProperty("BranchID", st.newId());
                branch.getAsJsonObject().addProperty("EntityID", i(o, "EntityID"));
            }
            if (o.has("RelatedBranches")) relateBranches(o);
            return d(out("entity", o));
        });
    }

    /**
     * A person joins a company through one of its branches: one named by id, else the company's
     * primary (or first) branch, made when the company has none. RelatedCompanies follows.
     */
    private void relateBranches(JsonObject person) {
        JsonArray companies = new JsonArray();
        for (JsonElement e : arr(person, "RelatedBranches")) {
            JsonObject link = e.getAsJsonObject(), company = st.get("entity", i(link, "EntityID"));
            if (company == null) continue;
            JsonArray branches = arr(company, "Branches");
            JsonObject branch = null;
            for (JsonElement b : branches) {
                JsonObject candidate = b.getAsJsonObject();
                if (i(candidate, "BranchID") == i(link, "BranchID") || branch == null && i(link, "BranchID") == 0
                        || i(link, "BranchID") == 0 && b(candidate, "IsPrimaryBranch")) branch = candidate;
            }
            if (branch == null) {
                branch = new JsonObject();
                branch.addProperty("BranchID", st.newId());
                branch.addProperty("EntityID", i(company, "EntityID"));
                branch.addProperty("IsPrimaryBranch", true);
                branches.add(branch);
                company.add("Branches", branches);
            }
            link.addProperty("BranchID", i(branch, "BranchID"));
            if (branch.has("BranchName")) link.add("BranchName", branch.get("BranchName"));
            link.add("CompanyName", company.get("Name"));
            companies.add(st.entityRef(i(company, "EntityID")));
        }
        person.add("RelatedCompanies", companies);
    }

    /** A company's branches with the people who belong to them. */
    private JsonObject withBranchMembers(JsonObject company) {
        for (JsonElement b : arr(company, "Branches")) {
            JsonArray members = new JsonArray();
            for (JsonObject person : st.all("entity").values()) {
                for (JsonElement link : b(person, "Delete") ? new JsonArray() : arr(person, "RelatedBranches")) {
                    if (i(link.getAsJsonObject(), "BranchID") != i(b.getAsJsonObject(), "BranchID")) continue;
                    JsonObject member = new JsonObject();
                    member.addProperty("BranchMemberID", i(person, "EntityID"));
                    member.add("Person", st.entityRef(i(person, "EntityID")));
                    if (link.getAsJsonObject().has("Position")) member.add("Position", link.getAsJsonObject().get("Position"));
                    members.add(member);
                }
            }
            b.getAsJsonObject().add("Members", members);
        }
        return company;
    }

    private JsonElement searchEntities(Call c) {
        JsonObject e = obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject();
        String keywords = lower(s(e, "Keywords"));
        int flags = i(e, "Flags");
        boolean nameOnly = !e.has("NameOnly") || b(e, "NameOnly");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : st.all("entity").values()) {
            int f = i(o, "Flags");
            if (b(o, "Delete") || flags != 0 && (f & flags) == 0 || b(e, "OnlyActiveContacts") && (f & 512) != 0) continue;
            if (!keywords.isEmpty() && !lower(s(o, "Name")).contains(keywords) && (nameOnly || !lower(s(o, "Email")).contains(keywords))) continue;
            found.add(o);
        }
        Comparator<JsonObject> byName = Comparator.comparing(o -> lower(s(o, "Name")));
        Comparator<JsonObject> order;
        switch (s(e, "Sort")) {
            case "Viewed": order = Comparator.comparingLong(o -> st.viewedAt(c.me, i(o, "EntityID"))); break;
            case "EntityID": case "CreationDate": order = Comparator.comparingInt(o -> i(o, "EntityID")); break;
            case "Email": order = Comparator.comparing(o -> lower(s(o, "Email"))); break;
            case "DateLastModified": order = Comparator.comparingLong(CalendarViews::modified); break;
            default: order = byName;
        }
        found.sort((b(e, "Ascending") ? order : order.reversed()).thenComparing(byName));
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject o : found) {
            JsonObject r = copy(o);
            r.remove("CustomFields");
            if (!b(e, "IncludeTags")) r.remove("Tags");
            results.add(r);
        }
        return Store.page(results, i(e, "StartIndex"), i(e, "FetchSize"));
    }

    private JsonElement updatedEntities(Call c) {
        Long since = date(c.body, "LastUpdatedUtc");
        int fetch = i(c.body, "FetchSize") > 0 ? i(c.body, "FetchSize") : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (JsonObject o : st.all("entity").values()) {
            if (since != null && CalendarViews.modified(o) <= since || out.size() >= fetch) continue;
            JsonObject simple = new JsonObject();
            simple.addProperty("Action", b(o, "Delete") ? 1 : 0);
            for (String k : new String[] {"EntityID", "Name", "FirstName", "Surname", "Email", "Flags", "Tags"}) {
                if (o.has(k)) simple.add(k, o.get(k));
            }
            JsonArray companies = new JsonArray();
            for (JsonElement company : arr(o, "RelatedCompanies")) companies.add(st.entityRef(i(company.getAsJsonObject(), "EntityID")));
            simple.add("RelatedCompanies", companies);
            out.add(simple);
        }
        return d(out);
    }

    private JsonArray mailingLists(int entityId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(st.seed, "mailingLists")) {
            JsonObject list = copy(e.getAsJsonObject());
            Set<Integer> members = st.subscribers.getOrDefault(i(list, "MailingListID"), Set.of());
            list.addProperty("SubscribersCount", members.size());
            if (entityId == -1 || members.contains(entityId)) out.add(list);
        }
        return out;
    }

    private Set<Integer> subscribers(Call c) {
        return st.subscribers.computeIfAbsent(i(c.body, "MailingListID"), k -> new LinkedHashSet<>());
    }

    // ---- entries ----

    private static JsonObject entryRef(JsonObject o) {
        JsonObject r = new JsonObject();
        for (String k : new String[] {"EntryID", "Name", "Flags", "Delete"}) {
            if (o.has(k)) r.add(k, o.get(k));
        }
        return r;
    }

    /** Tasks, events and timesheets; a new one's kind comes from EventType (0 task, 1 timesheet, 2 event). */
    private JsonElement setEvent(Call c) {
        JsonObject in = obj(c.body, "e");
        JsonObject old = st.all("entry").get(i(in, "EntryID"));
        int kindBits = old != null ? i(old, "Flags") & ENTRY_KINDS : 0;
        if (kindBits == 0) kindBits = new int[] {128, 4, 64}[Math.max(0, Math.min(2, i(in, "EventType")))];
        JsonObject o = save(c, "entry", in, kindBits, ENTRY_KINDS);
        if (kindBits == 64 && i(o, "CalendarID") == 0) o.addProperty("CalendarID", defaultCalendar(ownerId(o) != 0 ? ownerId(o) : c.me));
        normalizeDates(o, "DateStart", "DateEnd", "DateDue");
        JsonObject length = obj(o, "Duration");
        Long start = date(o, "DateStart"), end = date(o, "DateEnd");
        if (length != null && seconds(length) > 0) {
            o.add("Duration", duration(seconds(length)));
            if (kindBits == 4 && start != null && end == null) {
                o.addProperty("DateEnd", fmt(start + Math.round(seconds(length) * 1000)));
                o.addProperty("DateEndString", s(o, "DateEnd"));
            }
        } else if (kindBits == 4 && start != null && end != null) {
            o.add("Duration", duration((end - start) / 1000.0));
        }
        if (dbl(o, "EstDurationTicks") > 0) o.add("EstDuration", duration(dbl(o, "EstDurationTicks") / 1e7));
        int interval = i(o, "IntervalType");
        if (interval >= 1 && interval <= 4) {
            StringBuilder rule = new StringBuilder("FREQ=" + new String[] {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"}[interval - 1]
                    + ";INTERVAL=" + Math.max(1, i(o, "FrequencyInterval")) + ";");
            if (interval == 2 && arr(o, "Offsets").size() > 0) {
                List<String> days = new ArrayList<>();
                for (JsonElement off : arr(o, "Offsets")) days.add(new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[Math.floorMod(i(off.getAsJsonObject(), "Day"), 7)]);
                rule.append("BYDAY=").append(String.join(",", days)).append(";");
            }
            if (i(o, "FrequencyEndType") == 1) rule.append("COUNT=").append(i(o, "MaxOccurances")).append(";");
            o.addProperty("OffsetsRule", rule.toString());
        } else {
            o.addProperty("OffsetsRule", "");
        }
        return d(out("entry", o));
    }

    /** An event saved with no calendar (the app's "All Event", id 0) goes to its owner's own calendar, else the first shared one. */
    private int defaultCalendar(int owner) {
        int shared = 0;
        for (JsonElement e : arr(st.seed, "calendars")) {
            JsonObject cal = e.getAsJsonObject();
            if (i(cal, "EntityID") == owner) return i(cal, "CalendarID");
            if (shared == 0 && b(cal, "IsPublic")) shared = i(cal, "CalendarID");
        }
        return shared;
    }

    /** Whole seconds from Days/Hours/Minutes/Seconds, or from Ticks when those are all 0. */
    private static double seconds(JsonObject length) {
        double parts = i(length, "Days") * 86400.0 + i(length, "Hours") * 3600.0 + i(length, "Minutes") * 60.0 + i(length, "Seconds");
        return parts > 0 ? parts : dbl(length, "Ticks") / 1e7;
    }

    /** A .NET TimeSpan as JSON. */
    private static JsonObject duration(double totalSeconds) {
        long sec = Math.round(totalSeconds);
        JsonObject t = new JsonObject();
        t.addProperty("Ticks", sec * 10_000_000L);
        t.addProperty("Days", sec / 86400);
        t.addProperty("Hours", sec / 3600 % 24);
        t.addProperty("Minutes", sec / 60 % 60);
        t.addProperty("Seconds", sec % 60);
        t.addProperty("Milliseconds", 0);
        t.addProperty("TotalDays", sec / 86400.0);
        t.addProperty("TotalHours", sec / 3600.0);
        t.addProperty("TotalMinutes", sec / 60.0);
        t.addProperty("TotalSeconds", (double) sec);
        t.addProperty("TotalMilliseconds", sec * 1000.0);
        return t;
    }

    /** A new timesheet's defaults: the parent's default activity, else the first active one. */
    private JsonElement initialEvent(Call c) {
        JsonObject a = obj(c.body, "arg");
        JsonObject event = new JsonObject();
        for (String k : new String[] {"EntryID_Parent", "LeadID", "CalendarID"}) event.addProperty(k, i(a, k));
        event.addProperty("EventType", i(a, "InitType"));
        if (i(a, "Relation") != 0) event.add("Relation", st.entityRef(i(a, "Relation")));
        event.add("Owner", st.entityRef(c.me));
        JsonObject parent = st.get("entry", i(a, "EntryID_Parent"));
        int activity = parent != null ? i(parent, "ActivityID_Default") : 0;
        for (JsonElement act : arr(st.seed, "timesheetActivities")) {
            if (activity == 0 && b(act.getAsJsonObject(), "Active")) activity = i(act.getAsJsonObject(), "ActivityID");
        }
        event.addProperty("Activity", activity);
        JsonObject r = new JsonObject();
        r.add("Event", event);
        return d(r);
    }

    /** The "attached to" picker: entries of one kind (Flags), most recently opened first. */
    private JsonElement searchEntries(Call c) {
        JsonObject e = obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject();
        int flags = i(e, "Flags");
        String keywords = lower(s(e, "Keywords"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : st.all("entry").values()) {
            if (!b(o, "Delete") && (flags == 0 || (i(o, "Flags") & flags) != 0) && lower(s(o, "Name")).contains(keywords)) found.add(o);
        }
        found.sort(Comparator.comparingLong((JsonObject o) -> st.viewedAt(c.me, i(o, "EntryID")))
                .thenComparingLong(CalendarViews::modified).reversed());
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject o : found) results.add(entryRef(o));
        return Store.page(results, i(e, "StartIndex"), i(e, "FetchSize"));
    }

    /** A case reply: stored as a message on the case, which takes the new status and assignee. */
    private JsonElement caseMessage(Call c) {
        JsonObject r = obj(c.body, "r");
        JsonArray attachments = new JsonArray();
        for (JsonElement a : arr(r, "Attachments")) {
            JsonObject attachment = a.getAsJsonObject();
            if (!s(attachment, "Base64String").isEmpty()) {
                attachment.addProperty("EntryID", i(r, "EntryID"));
                attachment = saveDocument(c, attachment);
            }
            attachments.add(attachment);
        }
        r.add("Attachments", attachments);
        r.add("Owner", st.entityRef(c.me));
        JsonObject message = save(c, "message", r, 0, 0);
        JsonObject supportCase = st.get("entry", i(r, "EntryID"));
        if (supportCase != null) {
            if (!s(r, "SupportStatus").isEmpty()) supportCase.addProperty("Status", i(r, "SupportStatus"));
            if (i(r, "SupportReAssign") != 0) supportCase.add("Owner", st.entityRef(i(r, "SupportReAssign")));
            supportCase.addProperty("DateLastModified", fmt(System.currentTimeMillis()));
            supportCase.addProperty("DateLastModifiedString", fmt(System.currentTimeMillis()));
        }
        return copy(message);
    }

    // ---- leads ----

    private JsonElement searchLeads(Call c) {
        JsonObject e = obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject();
        Set<Integer> statuses = ints(arr(e, "Status")), owners = ints(arr(e, "Owner")), priorities = ints(arr(e, "Priorities"));
        String keywords = lower(s(e, "Keywords"));
        Long from = date(e, "UtcDateFrom"), to = date(e, "UtcDateTo");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : st.all("lead").values()) {
            int owner = ownerId(o);
            long created = CalendarViews.created(o);
            if (b(o, "Delete") || !statuses.isEmpty() && !statuses.contains(i(o, "Status"))) continue;
            if (!owners.isEmpty() && !owners.contains(owner) && !(b(e, "IncludeUnassigned") && owner == 0)) continue;
            if (!priorities.isEmpty() && !priorities.contains(i(o, "Priority")) || !lower(s(o, "Name")).contains(keywords)) continue;
            if (from != null && created < from || to != null && created > to) continue;
            found.add(o);
        }
        Comparator<JsonObject> order = ("Name".equals(s(e, "SortColumn")) ? Comparator.comparing((JsonObject o) -> lower(s(o, "Name")))
                : Comparator.comparingLong(CalendarViews::created)).thenComparingInt(o -> i(o, "LeadID"));
        found.sort(b(e, "Ascending") ? order : order.reversed());
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject o : found) results.add(out("lead", o));
        return Store.page(results, i(e, "StartIndex"), i(e, "FetchSize"));
    }

    // ---- notations ----

    /** Notes (Flags 0) and discussion posts (Flags 2); the record they attach to may come as AttachTo. */
    private JsonElement setNotation(Call c) {
        JsonObject in = obj(c.body, "n");
        JsonObject attachTo = obj(in, "AttachTo");
        if (attachTo != null && i(attachTo, "PrimaryKey") != 0) {
            in.addProperty(i(attachTo, "Type") == CalendarViews.LEAD ? "LeadID" : "EntryID", i(attachTo, "PrimaryKey"));
        }
        boolean isNew = st.all("notation").get(i(in, "NotationID")) == null;
        JsonObject o = save(c, "notation", in, 0, 0);
        int id = i(o, "NotationID");
        if (isNew && ownerId(o) == 0) o.add("Owner", st.entityRef(c.me));
        JsonObject parent = st.all("notation").get(i(o, "NotationID_Parent"));
        o.addProperty("NotationID_Root", parent == null ? id : i(parent, "NotationID_Root") != 0 ? i(parent, "NotationID_Root") : i(parent, "NotationID"));
        JsonArray to = new JsonArray();
        for (JsonElement r : arr(o, "To")) {
            JsonObject recipient = r.getAsJsonObject();
            int person = i(obj(recipient, "Person"), "EntityID");
            if (person == 0) continue;
            if (i(recipient, "NotationRecipientID") == 0) recipient.addProperty("NotationRecipientID", st.newId());
            recipient.addProperty("NotationID", id);
            if (s(obj(recipient, "Person"), "Name").isEmpty()) recipient.add("Person", st.entityRef(person));
            to.add(recipient);
        }
        o.add("To", to);
        // A reply by someone asked to respond (recipient flag 0x10) is a response post (0x10) and
        // marks the post it answers as responded (0x40).
        if (isNew && parent != null && addressedTo(parent, c.me, true)) {
            o.addProperty("Flags", i(o, "Flags") | 0x10);
            parent.addProperty("Flags", i(parent, "Flags") | 0x40);
        }
        if (b(o, "Delete")) o.addProperty("DateDeleted", fmt(System.currentTimeMillis()));
        return d(notationOut(o, c.me));
    }

    private void addRecipient(JsonObject notation, int entityId, boolean request) {
        JsonArray to = arr(notation, "To");
        for (JsonElement r : to) {
            if (i(obj(r.getAsJsonObject(), "Person"), "EntityID") == entityId) return;
        }
        JsonObject recipient = new JsonObject();
        recipient.addProperty("NotationRecipientID", st.newId());
        recipient.add("Person", st.entityRef(entityId));
        recipient.addProperty("NotationID", i(notation, "NotationID"));
        recipient.addProperty("Flags", 0x20 | (request ? 0x10 : 0));
        to.add(recipient);
        notation.add("To", to);
    }

    /** Every reply below a notation, parents before children. */
    private List<JsonObject> replies(int notationId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : st.all("notation").values()) {
            int p = i(n, "NotationID_Parent");
            for (int guard = 0; p != 0 && guard < 100; guard++) {
                if (p == notationId) {
                    out.add(n);
                    break;
                }
                JsonObject up = st.all("notation").get(p);
                p = up == null ? 0 : i(up, "NotationID_Parent");
            }
        }
        out.sort(Comparator.comparingInt(n -> i(n, "NotationID")));
        return out;
    }

    /** A notation with its attachment, reply counts and last reply filled in. */
    private JsonObject notationOut(JsonObject o, int me) {
        JsonObject r = copy(o);
        int id = i(o, "NotationID");
        JsonObject entry = st.get("entry", i(o, "EntryID")), lead = st.get("lead", i(o, "LeadID"));
        if (entry != null || lead != null) {
            JsonObject attach = new JsonObject();
            attach.addProperty("PrimaryKey", entry != null ? i(entry, "EntryID") : i(lead, "LeadID"));
            attach.addProperty("EntryID", entry != null ? i(entry, "EntryID") : 0);
            attach.addProperty("Name", s(entry != null ? entry : lead, "Name"));
            attach.addProperty("Type", entry != null ? CalendarViews.entryType(i(entry, "Flags")) : CalendarViews.LEAD);
            r.add("AttachTo", attach);
        }
        if (!r.has("To")) r.add("To", new JsonArray());
        int requests = 0;
        for (JsonElement recipient : arr(r, "To")) {
            if (openRequest(o, i(obj(recipient.getAsJsonObject(), "Person"), "EntityID"))) requests++;
        }
        r.addProperty("RequestCount", requests);
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject n : replies(id)) {
            if (!b(n, "Delete")) replies.add(n);
        }
        int direct = 0;
        for (JsonObject n : replies) {
            if (i(n, "NotationID_Parent") == id) direct++;
        }
        r.addProperty("ReplyCount", direct);
        r.addProperty("TotalReplyCount", replies.size());
        if (!replies.isEmpty()) {
            JsonObject last = replies.get(replies.size() - 1);
            r.add("LastReply", copy(last));
            r.addProperty("NotationID_LastReplied", i(last, "NotationID"));
            r.addProperty("DateLastReplied", s(last, "DateCreatedString"));
        }
        r.addProperty("IsRead", st.readAt(me, id) != null);
        return r;
    }

    private JsonElement thread(Call c) {
        JsonObject n = st.all("notation").get(i(c.body, "NotationID"));
        for (int guard = 0; n != null && i(n, "NotationID_Parent") != 0 && guard < 100; guard++) {
            JsonObject up = st.all("notation").get(i(n, "NotationID_Parent"));
            if (up == null) break;
            n = up;
        }
        // A thread that is gone, or a note, has no root discussion.
        if (n == null || b(n, "Delete") || (i(n, "Flags") & 2) == 0) return d(new JsonObject());
        JsonArray notations = new JsonArray();
        Set<Integer> employees = new LinkedHashSet<>();
        List<JsonObject> thread = new ArrayList<>(List.of(n));
        thread.addAll(replies(i(n, "NotationID")));
        for (JsonObject post : thread) {
            notations.add(notationOut(post, c.me));
            employees.add(ownerId(post));
        }
        for (JsonElement r : arr(n, "To")) employees.add(i(obj(r.getAsJsonObject(), "Person"), "EntityID"));
        JsonArray included = new JsonArray();
        for (int id : employees) {
            JsonObject e = st.get("entity", id);
            if (e != null && (i(e, "Flags") & 128) != 0) included.add(new JsonPrimitive(id));
        }
        JsonObject r = new JsonObject();
        r.add("RootNotation", notationOut(n, c.me));
        r.add("Notations", notations);
        r.add("AllEmployeesIncluded", included);
        return d(r);
    }

    private static boolean addressedTo(JsonObject n, int entity, boolean requestOnly) {
        for (JsonElement r : arr(n, "To")) {
            JsonObject recipient = r.getAsJsonObject();
            if (i(obj(recipient, "Person"), "EntityID") == entity && (!requestOnly || (i(recipient, "Flags") & 0x10) != 0)) return true;
        }
        return false;
    }

    /** Whether the person is asked to respond to the post and has not replied to it yet. */
    private boolean openRequest(JsonObject n, int entity) {
        if (!addressedTo(n, entity, true)) return false;
        for (JsonObject reply : st.all("notation").values()) {
            if (i(reply, "NotationID_Parent") == i(n, "NotationID") && ownerId(reply) == entity && !b(reply, "Delete")) return false;
        }
        return true;
    }

    /** Discussion posts, newest activity (the post or its latest reply) first. */
    private JsonElement searchNotations(Call c) {
        JsonObject a = obj(c.body, "args") != null ? obj(c.body, "args") : new JsonObject();
        String keyword = lower(s(a, "Keyword")), filter = s(a, "Filter").toUpperCase(Locale.ROOT);
        int member = i(a, "EntityID_MemberOrOwner");
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Long> activity = new HashMap<>();
        for (JsonObject n : st.all("notation").values()) {
            int owner = ownerId(n);
            if (b(n, "Delete") || (i(n, "Flags") & 2) == 0 || b(a, "RootOnly") && i(n, "NotationID_Parent") != 0) continue;
            if (i(a, "EntryID") != 0 && i(n, "EntryID") != i(a, "EntryID") || i(a, "LeadID") != 0 && i(n, "LeadID") != i(a, "LeadID")) continue;
            if (i(a, "ArticleID") != 0 && i(n, "ArticleID") != i(a, "ArticleID")) continue;
            if (member != 0 && owner != member && !addressedTo(n, member, false)) continue;
            if (!lower(s(n, "Name") + " " + s(n, "Note")).contains(keyword)) continue;
            if (b(a, "UnreadOnly") && st.readAt(c.me, i(n, "NotationID")) != null) continue;
            boolean matches;
            switch (filter) {
                case "FROM_ME": matches = owner == c.me; break;
                case "INCLUDES_ME": matches = addressedTo(n, c.me, false); break;
                case "FOLLOWING": matches = owner == c.me || addressedTo(n, c.me, false); break;
                case "REQUEST": matches = openRequest(n, c.me); break;
                case "LIKED_BY_ME": matches = false; break;
                default: matches = true;
            }
            if (!matches) continue;
            long latest = CalendarViews.created(n);
            for (JsonObject reply : replies(i(n, "NotationID"))) latest = Math.max(latest, CalendarViews.created(reply));
            activity.put(n, latest);
            found.add(n);
        }
        found.sort(Comparator.comparingLong((JsonObject n) -> activity.get(n)).reversed());
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject n : found) results.add(notationOut(n, c.me));
        JsonObject page = Store.page(results, i(a, "StartIndex"), i(a, "FetchSize"));
        page.getAsJsonObject("d").add("NotationCounts", new JsonArray());
        return page;
    }

    // ---- articles ----

    private JsonArray articles(int parentId) {
        JsonArray out = new JsonArray();
        for (JsonObject a : st.all("article").values()) {
            if (!b(a, "Delete") && i(obj(a, "Parent"), "ArticleID") == parentId) out.add(articleOut(a));
        }
        return out;
    }

    private JsonObject articleOut(JsonObject a) {
        JsonObject r = copy(a);
        JsonObject parent = st.get("article", i(obj(a, "Parent"), "ArticleID"));
        if (parent != null) {
            JsonObject ref = new JsonObject();
            ref.add("ArticleID", parent.get("ArticleID"));
            ref.add("Title", parent.get("Title"));
            r.add("Parent", ref);
        } else {
            r.remove("Parent");
        }
        r.add("Articles", articles(i(a, "ArticleID")));
        return r;
    }

    private JsonElement setArticle(Call c) {
        JsonObject in = obj(c.body, "a");
        in.remove("Articles");
        in.remove("Parent");
        JsonObject old = st.all("article").get(i(in, "ArticleID"));
        int revision = old != null ? i(old, "Revision") + 1 : 1;
        JsonObject o = save(c, "article", in, 0, 0);
        o.addProperty("Revision", String.valueOf(revision));
        o.addProperty("LastModifiedBy", c.me);
        int parent = i(c.body, "parentId");
        if (parent != 0 && parent != i(o, "ArticleID")) {
            JsonObject ref = new JsonObject();
            ref.addProperty("ArticleID", parent);
            o.add("Parent", ref);
        } else {
            o.remove("Parent");
        }
        return d(articleOut(o));
    }

    // ---- the dashboard ----

    /**
     * What the user viewed, the latest first, as ViewHistory items: Type is the history kind (0
     * entry, 1 discussion or note, 6 contact, 7 lead, 13 article), CalendarViewTypeReadOnly the
     * type the app opens it by.
     */
    private JsonElement viewHistory(Call c) {
        JsonObject e = obj(c.body, "e") != null ? obj(c.body, "e") : new JsonObject();
        Set<Integer> types = ints(arr(e, "Types"));
        List<JsonObject> items = new ArrayList<>();
        for (int id : st.viewedBy(c.me)) {
            for (String kind : new String[] {"entry", "notation", "entity", "lead", "article"}) {
                JsonObject o = st.get(kind, id);
                if (o == null) continue;
                int historyType = Map.of("entry", 0, "notation", 1, "entity", 6, "lead", 7, "article", 13).get(kind);
                if (!types.isEmpty() && !types.contains(historyType)) break;
                JsonObject item = new JsonObject();
                item.addProperty("PrimaryKey", id);
                item.addProperty("ItemNameReadOnly", kind.equals("article") ? s(o, "Title") : s(o, "Name"));
                item.addProperty("Type", historyType);
                item.addProperty("CalendarViewTypeReadOnly", kind.equals("entity") || kind.equals("article") ? historyType : CalendarViews.typeOf(kind, o));
                item.addProperty("DateUtc", fmt(st.viewedAt(c.me, id)));
                items.add(item);
                break;
            }
        }
        int start = Math.min(Math.max(0, i(e, "StartIndex")), items.size());
        int end = i(e, "FetchSize") > 0 ? Math.min(items.size(), start + i(e, "FetchSize")) : items.size();
        return d(Store.array(items.subList(start, end)));
    }

    // ---- search and documents ----

    /** The global search: SearchIndexType codes as the app maps them to screens. */
    private JsonElement search(Call c) {
        JsonObject q = obj(c.body, "q") != null ? obj(c.body, "q") : new JsonObject();
        String keywords = lower(s(q, "Keywords"));
        Set<Integer> types = ints(arr(q, "Types"));
        List<JsonObject> items = new ArrayList<>();
        for (String kind : new String[] {"entity", "entry", "lead", "notation", "document"}) {
            for (JsonObject o : st.all(kind).values()) {
                int flags = i(o, "Flags"), code;
                switch (kind) {
                    case "entity": code = (flags & 32) != 0 ? 20 : (flags & 16384) != 0 ? 27 : (flags & 128) != 0 ? 21 : 19; break;
                    case "entry": code = Map.of(CalendarViews.EVENT, 1, CalendarViews.TODO, 2, CalendarViews.JOURNAL, 3,
                            CalendarViews.PROJECT, 5, CalendarViews.CASE, 6, CalendarViews.EXPENSE, 7).getOrDefault(CalendarViews.entryType(flags), 0); break;
                    case "lead": code = 22; break;
                    case "notation": code = 28; break;
                    default: code = 12;
                }
                String title = s(o, "Name");
                if (b(o, "Delete") || code == 0 || !types.isEmpty() && !types.contains(0) && !types.contains(code)) continue;
                if (keywords.isEmpty() || !lower(title).contains(keywords)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("Title", title);
                item.addProperty("VeetroID", i(o, Store.idKey(kind)));
                item.addProperty("SearchIndexType", code);
                item.addProperty("Score", 1);
                items.add(item);
            }
        }
        int size = i(q, "PageSize") > 0 ? i(q, "PageSize") : 10, start = (Math.max(1, i(q, "Page")) - 1) * size;
        JsonObject r = new JsonObject();
        r.add("Items", Store.array(items.subList(Math.min(start, items.size()), Math.min(start + size, items.size()))));
        r.addProperty("Status", 0);
        r.addProperty("Feedback", "");
        r.add("Request", q);
        return d(r);
    }

    /**
     * Stores an upload's bytes under a new Guid. With DocumentID_LinkedFrom it fills that custom
     * field of record EntryID: "Guid|Name" for a file field, "Guid" for an image field.
     */
    private JsonObject saveDocument(Call c, JsonObject doc) {
        byte[] bytes = Base64.getMimeDecoder().decode(s(doc, "Base64String"));
        JsonObject o = copy(doc);
        o.remove("Base64String");
        o.remove("DocumentID");
        String name = s(o, "Name").replaceAll(".*[/\\\\]", "");
        String guid = UUID.randomUUID().toString();
        o.addProperty("Name", name);
        o.addProperty("Guid", guid);
        o.addProperty("Length", bytes.length);
        if (s(o, "Extension").isEmpty() && name.contains(".")) o.addProperty("Extension", name.substring(name.lastIndexOf('.')));
        if (s(o, "MIMEType").isEmpty()) {
            String mime = URLConnection.guessContentTypeFromName(name);
            o.addProperty("MIMEType", mime != null ? mime : "application/octet-stream");
        }
        o.add("Owner", st.entityRef(c.me));
        o = save(c, "document", o, 0, 0);
        st.files.put(guid, bytes);
        int fieldId = i(o, "DocumentID_LinkedFrom");
        JsonObject record = fieldId != 0 ? st.find(i(o, "EntryID")) : null;
        if (record != null) {
            JsonArray fields = arr(record, "CustomFields");
            JsonObject field = null;
            for (JsonElement f : fields) {
                JsonObject candidate = f.getAsJsonObject();
                if (i(candidate, "FieldID") == fieldId || i(candidate, "FieldID_CopiedFrom") == fieldId) field = candidate;
            }
            if (field == null) {
                field = new JsonObject();
                field.addProperty("FieldID", st.newId());
                field.addProperty("FieldID_CopiedFrom", fieldId);
                fields.add(field);
                record.add("CustomFields", fields);
            }
            boolean image = i(field, "Type") == 40 || "Image".equals(s(o, "docType"));
            field.addProperty("Value", image ? guid : guid + "|" + name);
        }
        return copy(o);
    }
}
