/*
 * Part of the stand-in for the app's backend (see BackendServer): notifications, support
 * tickets, referral, the monthly report e-mail, tutorials and ZNews posts and media.
 */
package stubs.server;

import static stubs.server.BackendServer.obj;
import static stubs.server.BackendServer.ok;
import static stubs.server.BackendServer.set;
import static stubs.server.Store.fmt;
import static stubs.server.Store.invalid;
import static stubs.server.Store.now;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Call;
import stubs.server.BackendServer.Reply;
import stubs.server.BackendServer.Upload;
import stubs.server.Store.User;

/**
 * Notifications are per user with a numeric "seq" cursor; seeded notices may name an image file
 * beside the seed. A ticket keeps its messages and attachments (internal arrays); the test
 * helpers supportReply/closeTicket play the support agent.
 */
final class InfoRoutes {
    static final ZoneOffset KL = ZoneOffset.ofHours(8);
    private final Store st;

    private InfoRoutes(Store st) { this.st = st; }

    static void register(BackendServer s) {
        InfoRoutes r = new InfoRoutes(s.store);
        s.route("notifications/list.php", r::notifications);
        s.route("notifications/mark_read.php", r::markRead);
        s.route("notifications/delete.php", r::deleteNotifications);
        s.route("notifications/image.php", r::notificationImage);
        s.route("support/config.php", r::supportConfig);
        s.route("support/categories.php", r::categories);
        s.route("support/recent_requests.php", r::recentRequests);
        s.route("support/create.php", r::createTicket);
        s.route("support/list.php", r::tickets);
        s.route("support/details.php", r::ticketDetails);
        s.route("support/reply.php", r::reply);
        s.route("support/attachment.php", r::attachment);
        s.route("referral/verify_device.php", r::verifyDevice);
        s.route("referral/status.php", r::referralStatus);
        s.route("referral/claim.php", r::claim);
        s.route("user/monthly_report_email.php", r::monthlyReport);
        s.route("public/tutorials.php", c -> ok(obj("videos", s.store.list("tutorials"))));
        s.route("znews/create.php", c -> r.savePost(c, false));
        s.route("znews/update.php", c -> r.savePost(c, true));
        s.route("znews/media/content.php", r::media);
    }

    /** A file beside the seed file (else in stubs/data, for a copied seed), as image bytes. */
    private Reply dataFile(String name) throws Exception {
        Path f = name.isEmpty() || name.contains("..") ? null : st.seedFile.getParent().resolve(name);
        if (f != null && !Files.isRegularFile(f)) f = Path.of("stubs", "data", name);
        if (f == null || !Files.isRegularFile(f)) throw new ApiError(404, "NOT_FOUND", "File not found.");
        return BackendServer.bytes(Files.readAllBytes(f), name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    // ---- ZNews ----

    /**
     * Multipart: post_title, post_text, formatting_runs, bold_ranges, category, device_type,
     * device_specs, remove_image and an optional image part; update also post_id, updated_at (the
     * version the author edited) and media_id. A post belongs to its author; its image is media.
     */
    Reply savePost(Call c, boolean update) throws Exception {
        User u = st.user(c);
        JSONObject p = null;
        for (JSONObject x : update ? st.posts : List.<JSONObject>of()) {
            if (x.optString("post_id").equals(c.str("post_id").trim()) && x.optString("uid").equals(u.uid)) p = x;
        }
        if (update && p == null) throw new ApiError(404, "POST_NOT_FOUND", "This post was not found.");
        long edited = c.str("updated_at").trim().matches("\\d+") ? Long.parseLong(c.str("updated_at").trim()) : 0;
        if (p != null && edited > 0 && edited < p.optLong("updated_at")) {
            throw new ApiError(409, "POST_CHANGED", "This post was changed meanwhile. Please open it again.");
        }
        String title = c.str("post_title").trim(), text = c.str("post_text");
        if (title.isEmpty() || title.length() > 160) throw invalid("Please add a title of at most 160 characters.");
        if (text.length() > 5000) throw invalid("The post text is too long.");
        JSONArray runs, bold, specs;
        try {
            runs = new JSONArray(c.str("formatting_runs").isBlank() ? "[]" : c.str("formatting_runs"));
            bold = new JSONArray(c.str("bold_ranges").isBlank() ? "[]" : c.str("bold_ranges"));
            specs = new JSONArray(c.str("device_specs").isBlank() ? "[]" : c.str("device_specs"));
        } catch (Exception e) {
            throw invalid("The post formatting could not be read.");
        }
        if (p == null) st.posts.add(p = obj("post_id", st.newId("ZN"), "uid", u.uid, "created_at", now()));
        Upload f = c.file("image");
        String media = p.optString("media_id");
        if (f != null && f.bytes().length > 0) {
            media = st.newId("ZM");
            st.blobs.put(media, f);
        } else if (Boolean.parseBoolean(c.str("remove_image").trim())) {
            media = "";
        }
        set(p, "post_title", title, "post_text", text, "formatting_runs", runs, "bold_ranges", bold, "category", c.str("category").trim(),
            "device_type", c.str("device_type").trim(), "device_specs", specs, "media_id", media, "status", "PUBLISHED", "updated_at", now());
        return ok(update ? "POST_UPDATED" : "POST_CREATED", update ? "Your changes are live." : "Your post is live.",
            obj("post_id", p.optString("post_id"), "status", "PUBLISHED", "review_required", false, "media_id", media, "updated_at", p.optLong("updated_at")));
    }

    /** ?media_id=: an uploaded post image, or a seeded one (seed "znews_media": id to file name). */
    Reply media(Call c) throws Exception {
        st.user(c);
        String id = c.str("media_id").trim();
        Upload f = id.startsWith("ZM") ? st.blobs.get(id) : null;
        return f != null ? BackendServer.bytes(f.bytes(), f.type()) : dataFile(st.section("znews_media").optString(id, ""));
    }

    /** A stored post, with media_bytes (the size of its image, 0 without one); null when unknown. */
    static JSONObject post(Store st, String postId) throws Exception {
        for (JSONObject p : st.posts) {
            if (!p.optString("post_id").equals(postId)) continue;
            Upload f = st.blobs.get(p.optString("media_id"));
            return set(new JSONObject(p.toString()), "media_bytes", f == null ? 0 : f.bytes().length);
        }
        return null;
    }

    private static JSONObject without(JSONObject o, String... keys) throws Exception {
        JSONObject x = new JSONObject(o.toString());
        for (String k : keys) x.remove(k);
        return x;
    }

    static String label(String status) {
        String s = status.replace('_', ' ').toLowerCase(Locale.US);
        return s.isEmpty() ? "Open" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- notifications ----

    /** The user's notifications, newest first. */
    private List<JSONObject> notesOf(User u) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : st.notifications) if (n.optString("uid").equals(u.uid)) mine.add(n);
        mine.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("seq")).reversed());
        return mine;
    }

    private int unread(User u) {
        return (int) notesOf(u).stream().filter(n -> !n.optBoolean("is_read")).count();
    }

    /** ?limit=10&filter=ALL|UNREAD[&before=<seq>]: unread_count, items[], next_before (0 at the end). */
    Reply notifications(Call c) throws Exception {
        User u = st.user(c);
        int limit = Math.min(50, Math.max(1, c.num("limit", 10))), before = c.num("before", 0);
        JSONArray items = new JSONArray();
        long last = 0;
        for (JSONObject n : notesOf(u)) {
            if ((before > 0 && n.optLong("seq") >= before) || (c.str("filter").equalsIgnoreCase("UNREAD") && n.optBoolean("is_read"))) continue;
            if (items.length() == limit) break;
            JSONObject x = without(n, "uid", "seq", "image_file");
            if (n.optBoolean("has_image")) set(x, "image_endpoint", "notifications/image.php?notification_id=" + n.optString("notification_id"));
            items.put(x);
            last = n.optLong("seq");
        }
        return ok(obj("unread_count", unread(u), "items", items, "next_before", items.length() == limit ? last : 0));
    }

    /** The user's notifications named by notification_id and/or notification_ids[]. */
    private List<JSONObject> picked(User u, Call c) throws Exception {
        JSONArray a = c.body.optJSONArray("notification_ids");
        String ids = "," + c.str("notification_id").trim() + "," + (a == null ? c.str("notification_ids") : a.join(",").replace("\"", "")) + ",";
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : notesOf(u)) if (ids.contains("," + n.optString("notification_id") + ",")) out.add(n);
        return out;
    }

    Reply markRead(Call c) throws Exception {
        User u = st.user(c);
        for (JSONObject n : picked(u, c)) set(n, "is_read", true);
        return ok(obj("unread_count", unread(u)));
    }

    Reply deleteNotifications(Call c) throws Exception {
        User u = st.user(c);
        st.notifications.removeAll(picked(u, c));
        return ok(obj("unread_count", unread(u)));
    }

    /** ?notification_id=: the image of a notice with has_image (the seed's image_file). */
    Reply notificationImage(Call c) throws Exception {
        for (JSONObject n : notesOf(st.user(c))) {
            if (n.optString("notification_id").equals(c.str("notification_id")) && n.optBoolean("has_image")) return dataFile(n.optString("image_file"));
        }
        throw new ApiError(404, "NOT_FOUND", "This notification has no image.");
    }

    // ---- support ----

    /** Public: config{support_phone, support_email, whatsapp, support_hours, policy URLs}, categories[], app_config{policy URLs}. */
    Reply supportConfig(Call c) {
        JSONObject s = st.section("support"), config = s.optJSONObject("config") == null ? new JSONObject() : s.optJSONObject("config");
        return ok(obj("config", config, "categories", s.optJSONArray("categories"), "app_config", obj("privacy_policy_url",
            config.optString("privacy_policy_url", null), "terms_conditions_url", config.optString("terms_conditions_url", null))));
    }

    Reply categories(Call c) throws ApiError {
        st.user(c);
        return ok(obj("categories", st.section("support").optJSONArray("categories")));
    }

    /** ?limit=30: items[{request_id, title, ...}] from the user's own transactions, newest first. */
    Reply recentRequests(Call c) throws ApiError {
        User u = st.user(c);
        JSONArray items = new JSONArray();
        for (JSONObject t : MoneyRoutes.txnsOf(st, u)) {
            if (items.length() >= Math.max(1, c.num("limit", 30))) break;
            items.put(obj("request_id", t.optString("request_id"), "type", t.optString("type"), "status", t.optString("status"), "title",
                label(t.optString("type") + (t.optString("type").equals("TRANSFER") ? " " + t.optString("direction") : "")) + " " + fmt(t.optDouble("amount"), t.optString("currency")) + " - "
                + LocalDate.ofEpochDay(t.optLong("created_at") / 86400) + " - " + label(t.optString("status"))));
        }
        return ok(obj("items", items));
    }

    /** The ticket without its internal keys. */
    private static JSONObject view(JSONObject t) throws Exception { return without(t, "uid", "messages", "attachments"); }

    private JSONObject ticketOf(User u, String id) throws ApiError {
        for (JSONObject t : st.tickets) if (t.optString("ticket_id").equals(id.trim()) && t.optString("uid").equals(u.uid)) return t;
        throw new ApiError(404, "SUPPORT_TICKET_NOT_FOUND", "This support request was not found.");
    }

    /** Appends a message, and the uploaded files as its attachments, to a ticket. */
    static JSONObject addMessage(Store st, JSONObject t, String sender, String text, String key, String replyTo, List<Upload> files, String base) {
        String id = st.newId("MSG");
        JSONObject m = obj("message_id", id, "ticket_id", t.optString("ticket_id"), "sender_type", sender,
            "source", sender.equals("USER") ? "ANDROID" : "ADMIN", "message", text, "idempotency_key", key, "created_at", now());
        JSONArray messages = t.optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject o = messages.optJSONObject(i);
            if (o.optString("message_id").equals(replyTo.trim())) {
                set(m, "reply_to_message_id", replyTo.trim(), "reply_preview", obj("message_id", replyTo.trim(), "message", o.optString("message"),
                    "sender_type", o.optString("sender_type")));
            }
        }
        messages.put(m);
        for (Upload f : files) {
            String a = st.newId("ATT");
            st.blobs.put(a, f);
            t.optJSONArray("attachments").put(obj("attachment_id", a, "message_id", id, "ticket_id", t.optString("ticket_id"), "file_name", f.filename(),
                "mime_type", f.type(), "size", f.bytes().length, "url", base + "support/attachment.php?attachment_id=" + a));
        }
        set(t, "updated_at", now(), "last_message", text, "message_count", messages.length());
        return m;
    }

    /** category_code, related_request_id, subject, message, idempotency_key (+ screenshots[] files): ticket{...}; once per key. */
    Reply createTicket(Call c) throws Exception {
        User u = st.user(c);
        String key = c.str("idempotency_key");
        Reply again = st.replay(u, "SUPPORT", key);
        if (again != null) return again;
        JSONObject category = null;
        JSONArray all = st.section("support").optJSONArray("categories");
        for (int i = 0; all != null && i < all.length(); i++) if (all.optJSONObject(i).optString("code").equals(c.str("category_code").trim())) category = all.optJSONObject(i);
        if (category == null) throw invalid("Please choose a topic.");
        if (c.str("message").isBlank()) throw invalid("Please describe the problem.");
        JSONObject t = obj("ticket_id", st.newId("TKT"), "uid", u.uid, "category_code", category.optString("code"), "category_name", category.optString("name"),
            "subject", AccountRoutes.first(c.str("subject"), category.optString("name")), "related_request_id", c.str("related_request_id").trim(),
            "status", "OPEN", "status_label", "Open", "created_at", now(), "messages", new JSONArray(), "attachments", new JSONArray());
        addMessage(st, t, "USER", c.str("message").trim(), key, "", c.files, c.base());
        st.tickets.add(t);
        return st.remember(u, "SUPPORT", ok("SUPPORT_TICKET_CREATED", "Support request created.", obj("ticket", view(t))), key);
    }

    /** ?limit=n: tickets[], most recently updated first. */
    Reply tickets(Call c) throws Exception {
        User u = st.user(c);
        JSONArray items = new JSONArray();
        List<JSONObject> mine = new ArrayList<>(st.tickets);
        mine.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("updated_at")).reversed());
        for (JSONObject t : mine) if (t.optString("uid").equals(u.uid) && items.length() < Math.max(1, c.num("limit", 20))) items.put(view(t));
        return ok(obj("tickets", items));
    }

    /** ?ticket_id=[&message_id=]: ticket, messages[], attachments[]. */
    Reply ticketDetails(Call c) throws Exception {
        JSONObject t = ticketOf(st.user(c), c.str("ticket_id"));
        return ok(obj("ticket", view(t), "messages", t.optJSONArray("messages"), "attachments", t.optJSONArray("attachments")));
    }

    /** ticket_id, message, idempotency_key, reply_to_message_id (+ screenshots[]): message; once per key; SUPPORT_TICKET_CLOSED/RESOLVED. */
    Reply reply(Call c) throws Exception {
        JSONObject t = ticketOf(st.user(c), c.str("ticket_id")), m = null;
        String key = c.str("idempotency_key").trim(), status = t.optString("status");
        JSONArray messages = t.optJSONArray("messages");
        for (int i = 0; !key.isEmpty() && i < messages.length(); i++) if (messages.optJSONObject(i).optString("idempotency_key").equals(key)) m = messages.optJSONObject(i);
        if (m == null && status.matches("CLOSED|RESOLVED")) throw new ApiError(409, "SUPPORT_TICKET_" + status, "This support request is " + status.toLowerCase(Locale.US) + ".");
        if (m == null && c.str("message").isBlank() && c.files.isEmpty()) throw invalid("Please write a message.");
        if (m == null) m = addMessage(st, t, "USER", c.str("message").trim(), key, c.str("reply_to_message_id"), c.files, c.base());
        return ok("SUPPORT_REPLY_SENT", "Reply sent.", obj("message", m, "ticket", view(t)));
    }

    /** ?attachment_id=: the file, to the ticket's owner. */
    Reply attachment(Call c) throws ApiError {
        User u = st.user(c);
        String id = c.str("attachment_id");
        Upload f = id.startsWith("ATT") ? st.blobs.get(id) : null;
        for (JSONObject t : st.tickets) {
            if (f != null && t.optString("uid").equals(u.uid) && t.optJSONArray("attachments").toString().contains("\"" + id + "\"")) return BackendServer.bytes(f.bytes(), f.type());
        }
        throw new ApiError(404, "NOT_FOUND", "Attachment not found.");
    }

    /** The agent side (test helpers): a SUPPORT message, the new status (IN_PROGRESS, or closeAs) and the user's notification. */
    static String agentReply(Store st, String ticketId, String text, String closeAs) {
        for (JSONObject t : st.tickets) {
            if (!t.optString("ticket_id").equals(ticketId)) continue;
            String id = addMessage(st, t, "SUPPORT", text, "", "", List.of(), "").optString("message_id"), status = closeAs == null ? "IN_PROGRESS" : closeAs;
            set(t, "status", status, "status_label", label(status));
            st.notify(t.optString("uid"), closeAs == null ? "SUPPORT_REPLY" : "SUPPORT_CLOSED", closeAs == null ? "Support replied" : "Support request " + label(status).toLowerCase(Locale.US),
                text, "ticket_id", ticketId, "message_id", id, "entity_id", ticketId);
            return id;
        }
        return null;
    }

    // ---- referral ----

    /** The seed's referral.codes entry, else letters of the name + the uid's digits (8+ characters). */
    private String code(User u) {
        JSONObject codes = st.section("referral").optJSONObject("codes");
        String letters = u.name.toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        String own = (letters.length() < 4 ? "ZPAY" : letters.substring(0, Math.min(5, letters.length()))) + u.uid.replaceAll("\\D", "");
        return codes == null ? own : codes.optString(u.uid, own);
    }

    private JSONObject relationOf(User u) {
        for (JSONObject r : st.relations) if (r.optString("referred_uid").equals(u.uid)) return r;
        return null;
    }

    /** referral_device_key: the phone is seen for this account (the first account seen owns it). */
    Reply verifyDevice(Call c) throws ApiError {
        User u = st.user(c);
        String key = c.str("referral_device_key").trim();
        if (key.isEmpty()) throw invalid("referral_device_key is required.");
        return ok(obj("device_owner", st.deviceKeys.computeIfAbsent(key, k -> obj("uid", u.uid)).optString("uid").equals(u.uid)));
    }

    /** ?scope=core: program, code, counts, relation, claim, rules; ?scope=history&limit=5[&before=&before_id=]: history{...}. */
    Reply referralStatus(Call c) throws Exception {
        User u = st.user(c);
        JSONObject ref = st.section("referral"), providers = st.section("mfs").optJSONObject("providers");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : st.payouts) if (p.optString("referrer_uid").equals(u.uid)) mine.add(p);
        mine.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("created_at")).thenComparing(p -> p.optString("payout_id")).reversed());
        if (c.str("scope").equalsIgnoreCase("history")) {
            long before = c.str("before").matches("\\d+") ? Long.parseLong(c.str("before")) : 0;
            JSONArray items = new JSONArray();
            JSONObject last = null;
            boolean more = false;
            for (JSONObject p : mine) {
                long at = p.optLong("created_at");
                if (before > 0 && (at > before || (at == before && p.optString("payout_id").compareTo(c.str("before_id")) >= 0))) continue;
                if (more = items.length() == Math.max(1, c.num("limit", 5))) break;
                items.put(without(last = p, "referrer_uid"));
            }
            return ok(obj("history", obj("items", items, "has_more", more, "next_before", last == null ? 0 : last.optLong("created_at"),
                "next_before_id", last == null ? "" : last.optString("payout_id"))));
        }
        double earned = 0;
        for (JSONObject p : mine) earned += p.optDouble("amount");
        JSONObject rel = relationOf(u);
        String code = code(u);
        return ok(obj("enabled", ref.optBoolean("enabled", true), "country", u.country, "reward_currency", u.currency, "referral_code", code,
            "share_url", ref.optString("share_base_url") + code, "total_earned", Store.r2(earned), "rewarded_count", mine.size(),
            "referred_count", st.relations.stream().filter(r -> r.optString("referrer_uid").equals(u.uid)).count(),
            "relation", rel == null ? null : obj("status", rel.optString("status")),
            "claim", obj("eligible", rel == null, "message", rel == null ? "Have a friend's code? Enter it here." : "Your account is already linked."),
            "rules", obj("bd_reward_bdt", ref.optDouble("bd_reward_bdt", 0), "my_tiers", st.section("mfs").optJSONArray("my_tiers"),
                "providers", obj("BKASH", providers.optJSONObject("BKASH").optBoolean("enabled", true), "NAGAD", providers.optJSONObject("NAGAD").optBoolean("enabled", true)),
                "claim_window_days", ref.optInt("claim_window_days", 7))));
    }

    /** referral_code, referral_device_key: links this account to the code's owner; a BD owner gets bd_reward_bdt at once. */
    Reply claim(Call c) throws ApiError {
        User u = st.user(c), referrer = null;
        String code = c.str("referral_code").toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", ""), key = c.str("referral_device_key").trim();
        if (code.length() < 8 || code.length() > 20 || key.isEmpty()) throw invalid("Please enter a valid referral code.");
        for (User x : st.users.values()) if (code(x).equals(code)) referrer = x;
        if (referrer == null) throw new ApiError(404, "REFERRAL_CODE_NOT_FOUND", "This referral code was not found.");
        if (referrer == u) throw Store.bad("REFERRAL_SELF_NOT_ALLOWED", "You cannot use your own referral code.");
        if (relationOf(u) != null) throw new ApiError(409, "REFERRAL_ALREADY_CLAIMED", "Your account is already linked to a referral.");
        boolean used = !st.deviceKeys.computeIfAbsent(key, k -> obj("uid", u.uid)).optString("uid").equals(u.uid);
        for (JSONObject r : st.relations) used |= r.optString("device_key").equals(key);
        if (used) throw new ApiError(409, "DEVICE_ALREADY_USED", "This phone was already used for a referral reward.");
        st.relations.add(obj("referrer_uid", referrer.uid, "referred_uid", u.uid, "device_key", key, "status", "ACTIVE", "created_at", now()));
        double reward = st.section("referral").optDouble("bd_reward_bdt", 0);
        if (referrer.country.equals("BD") && reward > 0) st.payout(referrer, u, "BD_ONETIME", "", reward);
        return ok("REFERRAL_CLAIMED", "Referral active.", obj("relation", obj("status", "ACTIVE")));
    }

    // ---- monthly report e-mail ----

    /** The strictly typed state the client validates (booleans, integers, email_masked with @); 5 codes a day, 60 s apart. */
    private JSONObject reportState(User u, JSONObject r) {
        long now = now();
        LocalDate today = LocalDate.now(KL);
        if (!today.toString().equals(r.optString("day"))) set(r, "day", today.toString(), "sent", 0);
        boolean pending = !r.optString("code").isEmpty() && r.optLong("code_expires") > now;
        int left = Math.max(0, 5 - r.optInt("sent"));
        long retry = left == 0 ? 0 : Math.max(0, r.optLong("last_sent") + 60 - now);
        return obj("available", true, "enabled", r.optBoolean("enabled"), "verified", r.optBoolean("verified"), "code_pending", pending,
            "daily_limit_reached", left == 0, "remaining_code_requests", left, "retry_after_seconds", (int) retry,
            "code_expires_in_seconds", pending ? (int) (r.optLong("code_expires") - now) : 0,
            "next_code_request_at", left == 0 ? today.plusDays(1).atStartOfDay().toEpochSecond(KL) : retry > 0 ? now + retry : 0,
            "email_masked", u.email.charAt(0) + "****" + u.email.substring(u.email.indexOf('@')));
    }

    /** GET: the state. POST operation send_code | verify (code) | enable | disable. Failures carry the state too. */
    Reply monthlyReport(Call c) throws ApiError {
        User u = st.user(c);
        if (u.email.indexOf('@') < 1) throw Store.bad("USER_REPORT_EMAIL_REQUIRED", "Please add an e-mail address in your profile first.");
        JSONObject r = st.reports.computeIfAbsent(u.uid, k -> new JSONObject()), state = reportState(u, r);
        String op = c.method.equals("POST") ? c.str("operation").trim().toLowerCase(Locale.US) : "";
        if (op.equals("send_code")) {
            if (state.optBoolean("verified")) throw new ApiError(400, "USER_REPORT_ALREADY_VERIFIED", "Your e-mail is already verified.", state);
            if (state.optBoolean("daily_limit_reached")) throw new ApiError(429, "USER_REPORT_DAILY_LIMIT", "No more codes today.", state);
            if (state.optInt("retry_after_seconds") > 0) throw new ApiError(429, "USER_REPORT_RETRY_LATER", "Please wait a minute.", state);
            String code = st.sixDigits();
            st.codes.put("email:" + u.email.toLowerCase(Locale.US), code);
            System.out.println("E-mail code for " + u.email + ": " + code);
            set(r, "code", code, "code_expires", now() + 600, "attempts", 0, "sent", r.optInt("sent") + 1, "last_sent", now());
        } else if (op.equals("verify")) {
            if (!state.optBoolean("code_pending")) throw new ApiError(400, "USER_REPORT_CODE_EXPIRED", "The code expired. Please ask for a new one.", state);
            if (!r.optString("code").equals(c.str("code").trim())) {
                set(r, "attempts", r.optInt("attempts") + 1, "code", r.optInt("attempts") >= 4 ? "" : r.optString("code"));
                throw new ApiError(400, "USER_REPORT_CODE_INVALID", "Wrong code.", reportState(u, r));
            }
            set(r, "code", "", "verified", true, "enabled", true);
        } else if (op.matches("enable|disable")) {
            if (!state.optBoolean("verified")) throw new ApiError(400, "USER_REPORT_NOT_VERIFIED", "Please verify your e-mail first.", state);
            set(r, "enabled", op.equals("enable"));
        } else if (!op.isEmpty()) {
            throw new ApiError(400, "VALIDATION_ERROR", "Unknown operation.", state);
        }
        return ok(op.isEmpty() ? "OK" : "USER_REPORT_" + op.toUpperCase(Locale.US) + "_DONE", op.isEmpty() ? "OK" : "Saved.", reportState(u, r));
    }
}
