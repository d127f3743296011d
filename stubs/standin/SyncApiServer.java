/*
 * Serves the app's HTTP API from memory on a loopback port, handling one request at a time under
 * the object's lock: handle reads the body (JSON or form fields), the query and the bearer token,
 * route dispatches on "METHOD path", and the answer is written after the lock is released.
 * Registration, log in and the other open routes, then the email confirmation link, come before
 * the token check, so every later route answers 401 unless the token came from credentials.
 * Accounts are keyed by email, and each token maps to its account until log out or a password
 * change. Every stored change or deletion takes a fresh time from the ever-increasing clock. A
 * download returns each item whose change time is at or after the client's last_synced, while an
 * upload first gives each "local_id" a server id and then stores the items, so that references of
 * the form "set/local id" resolve.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own API server (accounts, devices, settings, bulk sync of hosts and their
 * parts, connection history), which cannot be reached here. It listens on loopback; the system
 * property sync.api.url (RetrofitHelper.BASE_URL_PROPERTY) points the app at {@link #getUrl()}.
 * It keeps what it is sent in memory and answers from that: accounts register and log in, keep
 * their personal key set (encrypted by the app) and hand it out at log in, items
 * get server ids and keep their (already encrypted) fields as sent, and downloads return what
 * changed since the given time. No billing is served: an account is paid for by nobody, and only a
 * trial registration gives a trial, which ends after its days like the real one. A team made here
 * is therefore unpaid. Two-factor codes go to the account's phone, which {@link #getSentCode}
 * reads; a code is used once and the next one is sent. An email verification request mails a link,
 * which {@link #getSentLink} reads; following it confirms the account's address.
 */
public class SyncApiServer {

    private static final long TRIAL_MILLIS = 14L * 24 * 60 * 60 * 1000;
    private static final Pattern LOCAL_REFERENCE = Pattern.compile("^(\\w+_set)/(\\d+)$");
    private static final String CONFIRMATION_PATH = "/api/v3/account/confirm-email/";
    /** Fields that name another item; sent as its id, answered as {"id": n}. */
    private static final List<String> REFERENCES = java.util.Arrays.asList("ssh_config", "telnet_config",
            "group", "parent_group", "identity", "proxycommand", "startup_snippet", "ssh_key", "host",
            "tag", "snippet", "hosts_chain");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** The keys of the verification links mailed and not yet followed, each with its account. */
    private final Map<String, Account> confirmations = new HashMap<>();
    private long nextId = 1;
    /** Moves forward with every change, so each change has its own time. */
    private long clock = System.currentTimeMillis();

    private static class Account {
        int userId;
        String email;
        String password;
        Long trialUntil;
        long createdAt;
        String salt;
        String hmacSalt;
        JsonObject personalKeySet;
        JsonObject settings = new JsonObject();
        final Map<String, Map<Long, JsonObject>> sets = new LinkedHashMap<>();
        final Map<String, Map<Long, Long>> changed = new HashMap<>();
        final Map<String, Map<Long, Long>> deleted = new HashMap<>();
        final Map<String, Map<Long, Long>> localIds = new HashMap<>();
        final List<JsonObject> history = new ArrayList<>();
        String phone;
        String sentCode;
        boolean twoFactor;
        boolean emailConfirmed;
        String sentLink;
        Team team;
    }

    private static class Team {
        String name;
        Account owner;
        final List<Account> members = new ArrayList<>();
        /** Each member's copy of the team key, as the member who shared it sent it. */
        final Map<Account, JsonObject> keys = new HashMap<>();
    }

    public SyncApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The stored items of one set of an account, as the server holds them, for a look from outside.
     */
    public synchronized List<JsonObject> getItems(String email, String set) {
        Account account = accounts.get(email);
        return account == null || !account.sets.containsKey(set)
                ? new ArrayList<>() : new ArrayList<>(account.sets.get(set).values());
    }

    /**
     * Changes one stored item as another device would, so the next download carries it.
     */
    public synchronized void putItem(String email, String set, long id, String field, String value) {
        Account account = accounts.get(email);
        account.sets.get(set).get(id).addProperty(field, value);
        touch(account, set, id);
    }

    /**
     * Changes an account's password as another device would, leaving its key set as it was.
     */
    public synchronized void setPassword(String email, String password) {
        accounts.get(email).password = password;
    }

    /**
     * The last two-factor code sent to the account's phone.
     */
    public synchronized String getSentCode(String email) {
        return accounts.get(email).sentCode;
    }

    /**
     * The last verification link mailed to the account's address.
     */
    public synchronized String getSentLink(String email) {
        return accounts.get(email).sentLink;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement answer;
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Account account = tokens.get(token(exchange.getRequestHeaders().getFirst("Authorization")));
            Object[] result = route(method, path, body, query, account, exchange);
            status = (Integer) result[0];
            answer = (JsonElement) result[1];
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Object[] route(String method, String path, JsonObject body, Map<String, String> query,
                           Account account, HttpExchange exchange) {
        switch (method + " " + path) {
            case "POST /api/v3/register/":
                return register(string(body, "username"), string(body, "password1"), string(body, "password2"), false, "username");
            case "POST /api/v3/register/trial/":
                return register(string(body, "email"), string(body, "password1"), string(body, "password2"), true, "email");
            case "POST /api/v3/check-username/":
                return answer(200, object("result", !accounts.containsKey(string(body, "username"))));
            case "POST /api/v3/login/":
                return login(body);
            case "POST /api/v3/team/is-member/":
                Account member = accounts.get(string(body, "email"));
                return answer(200, object("is_team_member", member != null
                        && member.password.equals(string(body, "password")) && member.team != null));
            case "POST /api/v3/account/reset-password/":
                return accounts.containsKey(string(body, "username")) ? answer(201, null)
                        : answer(400, errors("username", "No account with this email."));
            default:
                break;
        }
        if ("GET".equals(method) && path.startsWith(CONFIRMATION_PATH)) {
            Account confirmed = confirmations.remove(path.substring(CONFIRMATION_PATH.length()).replace("/", ""));
            if (confirmed == null) {
                return answer(404, object("detail", "Not found."));
            }
            confirmed.emailConfirmed = true;
            return answer(200, object("detail", "The email address is confirmed."));
        }
        if (account == null) {
            return answer(401, object("detail", "Invalid token."));
        }
        switch (method + " " + path) {
            case "POST /api/v3/logout/":
                tokens.values().removeIf(a -> a == account);
                return answer(204, null);
            case "GET /api/v3/account/":
                return answer(200, bulkAccount(account));
            case "GET /api/v3/account/email-confirmation/":
                String key = UUID.randomUUID().toString();
                confirmations.values().removeIf(a -> a == account);
                confirmations.put(key, account);
                account.sentLink = getUrl() + CONFIRMATION_PATH.substring(1) + key + "/";
                return answer(204, null);
            case "PUT /api/v3/device/":
                return answer(204, null);
            case "GET /api/v3/settings/":
                return answer(200, account.settings);
            case "PUT /api/v3/settings/":
                account.settings = body;
                return answer(204, null);
            case "GET /api/v3/bulk/":
                return answer(200, changesSince(account, query.get("last_synced"), new HashMap<>()));
            case "POST /api/v3/bulk/":
                return answer(200, upload(account, body));
            case "GET /api/v3/encryption/personal-key-set/":
                return account.personalKeySet == null ? answer(404, object("detail", "Not found."))
                        : answer(200, account.personalKeySet);
            case "POST /api/v3/encryption/personal-key-set/":
                // An account keeps its first key set; another device's later one is refused.
                if (account.personalKeySet != null) {
                    return answer(400, errors("non_field_errors", "The personal key set exists."));
                }
                body.addProperty("id", nextId++);
                body.addProperty("created_at", format(++clock));
                account.personalKeySet = body;
                return answer(201, body);
            case "GET /api/v3/account/crypto-regenerate/":
                JsonObject spec = object("salt", randomBase64());
                spec.addProperty("hmac_salt", randomBase64());
                return answer(200, spec);
            case "POST /api/v3/account/change-password/":
                return changePassword(account, body);
            case "POST /api/v3/account/change-email/":
                return changeEmail(account, body);
            case "POST /api/v3/2fa/register/":
                if (string(body, "cellphone") == null || string(body, "cellphone").isEmpty()) {
                    return answer(400, errors("cellphone", "This field is required."));
                }
                account.phone = string(body, "cellphone");
                account.sentCode = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
                return answer(204, null);
            case "POST /api/v3/2fa/enable/":
            case "POST /api/v3/2fa/disable/":
                if (account.phone == null || !useCode(account, string(body, "authy_token"))) {
                    return answer(400, errors("authy_token", "Invalid token."));
                }
                account.twoFactor = path.endsWith("/enable/");
                return answer(204, null);
            case "POST /api/v3/team/create/":
                return createTeam(account, string(body, "email"));
            case "GET /api/v3/team/":
                if (account.team == null) {
                    return answer(404, object("detail", "Not found."));
                }
                JsonObject team = object("name", account.team.name);
                team.addProperty("owner", account.team.owner.email);
                team.addProperty("members_count", account.team.members.size());
                team.addProperty("slots_count", account.team.members.size());
                return answer(200, team);
            case "GET /api/v3/team/public-keys/":
                return teamPublicKeys(account);
            case "GET /api/v3/encryption/team-key/":
                return account.team == null || !account.team.keys.containsKey(account)
                        ? answer(404, object("detail", "Not found.")) : answer(200, account.team.keys.get(account));
            case "POST /api/v3/encryption/team-key/":
                return shareTeamKey(account, body);
            case "POST /api/v3/subscription/":
                // No store is reachable to verify a purchase, so none is linked: accounts stay unpaid.
                return answer(400, object("detail", "The purchase could not be verified."));
            case "GET /api/v3/history/":
                return history(account, query);
            case "POST /api/v3/history/bulk/":
                return historyUpload(account, body);
            default:
                return answer(404, object("detail", "Not found."));
        }
    }

    private Object[] register(String email, String password1, String password2, boolean trial, String field) {
        if (email == null || email.isEmpty() || !email.contains("@")) {
            return answer(400, errors(field, "Enter a valid email address."));
        }
        if (accounts.containsKey(email)) {
            return answer(400, errors(field, "A user with that email already exists."));
        }
        if (password1 == null || password1.isEmpty() || !password1.equals(password2)) {
            return answer(400, errors("password2", "The two password fields didn't match."));
        }
        Account account = new Account();
        account.userId = accounts.size() + 1;
        account.email = email;
        account.password = password1;
        account.createdAt = System.currentTimeMillis();
        account.trialUntil = trial ? account.createdAt + TRIAL_MILLIS : null;
        account.salt = randomBase64();
        account.hmacSalt = randomBase64();
        accounts.put(email, account);
        return answer(201, null);
    }

    private Object[] login(JsonObject body) {
        Account account = accounts.get(string(body, "email"));
        if (account == null || !account.password.equals(string(body, "password"))) {
            return answer(401, errors("non_field_errors", "Unable to log in with provided credentials."));
        }
        Object[] refusal = twoFactorRefusal(account, body);
        return refusal != null ? refusal : answer(200, object("credentials", credentials(account)));
    }

    /**
     * With two-factor on, a request needs the code last sent to the phone: 487 names the missing or
     * wrong code, null lets the request pass.
     */
    private Object[] twoFactorRefusal(Account account, JsonObject body) {
        String code = string(body, "authy_token");
        if (!account.twoFactor) {
            return null;
        }
        if (code == null || code.isEmpty()) {
            return answer(487, errors("authy_token", "This field is required."));
        }
        return useCode(account, code) ? null : answer(487, errors("authy_token", "Invalid token."));
    }

    /** A right code is used up, and the next one is sent to the phone. */
    private boolean useCode(Account account, String code) {
        if (code == null || !code.equals(account.sentCode)) {
            return false;
        }
        account.sentCode = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
        return true;
    }

    private JsonObject credentials(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("key", token);
        credentials.addProperty("token", token);
        credentials.addProperty("salt", account.salt);
        credentials.addProperty("hmac_salt", account.hmacSalt);
        credentials.add("personal_keyset", account.personalKeySet);
        return credentials;
    }

    /**
     * Takes the new password, the salts and the private key encrypted under it, and the items the
     * app encrypted again; the account's other sessions end and a new key is answered.
     */
    private Object[] changePassword(Account account, JsonObject body) {
        if (!account.password.equals(string(body, "old_password"))) {
            return answer(400, errors("old_password", "Invalid password."));
        }
        Object[] refusal = twoFactorRefusal(account, body);
        if (refusal != null) {
            return refusal;
        }
        account.password = string(body, "new_password");
        account.salt = string(body, "salt");
        account.hmacSalt = string(body, "hmac_salt");
        if (account.personalKeySet != null && body.has("personal_keyset")) {
            account.personalKeySet.add("encrypted_private_key",
                    body.getAsJsonObject("personal_keyset").get("encrypted_private_key"));
        }
        for (JsonElement element : body.getAsJsonArray("objects")) {
            JsonObject sent = element.getAsJsonObject();
            String setName = string(sent, "set_name");
            sent.remove("set_name");
            merge(account, setName, sent.get("id").getAsLong(), sent);
        }
        tokens.values().removeIf(a -> a == account);
        return answer(201, credentials(account));
    }

    /**
     * Writes the sent fields over a stored item; a field sent as an object, where the item keeps
     * a reference, goes to the item referred to.
     */
    private void merge(Account account, String setName, long id, JsonObject sent) {
        for (Map.Entry<String, Map<Long, JsonObject>> set : account.sets.entrySet()) {
            JsonObject item = set.getValue().get(id);
            if (item == null || setName != null && !setName.equals(set.getKey())) {
                continue;
            }
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
                JsonElement stored = item.get(field.getKey());
                if (field.getValue().isJsonObject() && stored != null && stored.isJsonPrimitive()
                        && stored.getAsJsonPrimitive().isNumber()) {
                    merge(account, null, stored.getAsLong(), field.getValue().getAsJsonObject());
                } else if (!field.getValue().isJsonObject()) {
                    item.add(field.getKey(), field.getValue());
                }
            }
            touch(account, set.getKey(), id);
        }
    }

    private Object[] changeEmail(Account account, JsonObject body) {
        String email = string(body, "email");
        if (!account.password.equals(string(body, "password"))) {
            return answer(400, errors("password", "Invalid password."));
        }
        if (email == null || !email.contains("@") || accounts.containsKey(email)) {
            return answer(400, errors("email", "Enter a valid email address that is not in use."));
        }
        Object[] refusal = twoFactorRefusal(account, body);
        if (refusal != null) {
            return refusal;
        }
        accounts.remove(account.email);
        account.email = email;
        account.emailConfirmed = false;
        confirmations.values().removeIf(a -> a == account);
        accounts.put(email, account);
        return answer(204, null);
    }

    /**
     * The account becomes the owner and first member of a team named by the sent address; with no
     * plan sold here, the team stays unpaid.
     */
    private Object[] createTeam(Account account, String email) {
        if (email == null || !email.contains("@")) {
            return answer(400, errors("email", "Enter a valid email address."));
        }
        if (account.team != null) {
            return answer(400, errors("email", "The account is in a team already."));
        }
        account.team = new Team();
        account.team.name = email;
        account.team.owner = account;
        account.team.members.add(account);
        return answer(201, null);
    }

    private Object[] teamPublicKeys(Account account) {
        JsonArray objects = new JsonArray();
        for (Account member : account.team == null ? new ArrayList<Account>() : account.team.members) {
            JsonObject key = object("user", member.email);
            key.add("public_key", member.personalKeySet == null ? JsonNull.INSTANCE : member.personalKeySet.get("public_key"));
            key.addProperty("has_team_key", account.team.keys.containsKey(member));
            objects.add(key);
        }
        JsonObject meta = object("total_count", objects.size());
        meta.addProperty("offset", 0);
        meta.addProperty("limit", objects.size());
        JsonObject page = object("objects", objects);
        page.add("meta", meta);
        return answer(200, page);
    }

    /**
     * Keeps the team key that a member encrypted for another member (or for itself), with the
     * sender's public key that opens it.
     */
    private Object[] shareTeamKey(Account account, JsonObject body) {
        Account member = accounts.get(string(body, "encrypted_for"));
        if (account.team == null || member == null || member.team != account.team
                || account.personalKeySet == null) {
            return answer(400, errors("encrypted_for", "Not a member of your team."));
        }
        JsonObject key = object("id", nextId++);
        key.add("encrypted_key", body.get("encrypted_key"));
        key.add("encrypted_with", object("public_key", account.personalKeySet.get("public_key")));
        account.team.keys.put(member, key);
        return answer(201, key);
    }

    /**
     * With no subscription sold here, an account is a trial while its trial lasts and free after;
     * a trial's period runs from the registration to the trial's end.
     */
    private JsonObject bulkAccount(Account account) {
        long now = System.currentTimeMillis();
        boolean trialActive = account.trialUntil != null && now < account.trialUntil;
        JsonObject result = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("user_id", account.userId);
        info.addProperty("plan_type", trialActive ? "Trial" : "Free");
        info.addProperty("user_type", account.team != null ? "Team owner expired"
                : trialActive ? "Trial" : account.trialUntil != null ? "Trial expired" : "Free");
        info.addProperty("pro_mode", trialActive);
        info.addProperty("is_email_confirmed", account.emailConfirmed);
        info.addProperty("two_factor_auth", account.twoFactor);
        info.addProperty("now", format(now));
        info.add("feature_toggles", object("encryption_schema", "v3"));
        if (account.trialUntil != null) {
            JsonObject period = object("from", format(account.createdAt));
            period.addProperty("until", format(account.trialUntil));
            info.add("current_period", period);
        }
        result.add("account", info);
        if (account.team != null) {
            JsonObject team = object("name", account.team.name);
            team.addProperty("owner", account.team.owner.email);
            team.addProperty("owner_name", account.team.owner.email);
            team.addProperty("is_owner", account.team.owner == account);
            team.addProperty("members_count", account.team.members.size());
            team.addProperty("slots_count", account.team.members.size());
            result.add("team", team);
        }
        if (account.trialUntil != null) {
            JsonObject trial = new JsonObject();
            trial.addProperty("is_active", trialActive);
            trial.addProperty("valid_until", format(account.trialUntil));
            trial.addProperty("created_at", format(account.createdAt));
            result.add("trial", trial);
        }
        return result;
    }

    /**
     * Stores an upload: new items (with "local_id") get server ids first, so that references of
     * the form "&lt;set&gt;/&lt;local id&gt;" can be resolved, then every item and deletion is
     * stored. The answer holds all changes since the upload's last sync.
     */
    private JsonObject upload(Account account, JsonObject body) {
        Map<String, Map<Long, Long>> created = new HashMap<>();
        for (Map.Entry<String, JsonElement> set : body.entrySet()) {
            if (!set.getKey().endsWith("_set") || !set.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement element : set.getValue().getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("local_id") && !item.get("local_id").isJsonNull()) {
                    long localId = item.get("local_id").getAsLong();
                    Long known = account.localIds.computeIfAbsent(set.getKey(), k -> new HashMap<>()).get(localId);
                    long id = known != null ? known : nextId++;
                    account.localIds.get(set.getKey()).put(localId, id);
                    created.computeIfAbsent(set.getKey(), k -> new HashMap<>()).put(id, localId);
                }
            }
        }
        for (Map.Entry<String, JsonElement> set : body.entrySet()) {
            if (!set.getKey().endsWith("_set") || !set.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement element : set.getValue().getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                long id = item.has("local_id") && !item.get("local_id").isJsonNull()
                        ? account.localIds.get(set.getKey()).get(item.get("local_id").getAsLong())
                        : item.get("id").getAsLong();
                item.remove("local_id");
                item.addProperty("id", id);
                for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                    field.setValue(resolve(account, field.getValue()));
                }
                account.sets.computeIfAbsent(set.getKey(), k -> new LinkedHashMap<>()).put(id, item);
                touch(account, set.getKey(), id);
            }
        }
        if (body.has("delete_sets") && body.get("delete_sets").isJsonObject()) {
            for (Map.Entry<String, JsonElement> set : body.getAsJsonObject("delete_sets").entrySet()) {
                for (JsonElement id : set.getValue().getAsJsonArray()) {
                    Map<Long, JsonObject> items = account.sets.get(set.getKey());
                    if (items != null && items.remove(id.getAsLong()) != null) {
                        account.deleted.computeIfAbsent(set.getKey(), k -> new HashMap<>()).put(id.getAsLong(), ++clock);
                    }
                }
            }
        }
        return changesSince(account, string(body, "last_synced"), created);
    }

    private JsonElement resolve(Account account, JsonElement value) {
        if (value.isJsonArray()) {
            JsonArray resolved = new JsonArray();
            for (JsonElement element : value.getAsJsonArray()) {
                resolved.add(resolve(account, element));
            }
            return resolved;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            Matcher matcher = LOCAL_REFERENCE.matcher(value.getAsString());
            if (matcher.matches()) {
                Map<Long, Long> ids = account.localIds.get(matcher.group(1));
                Long id = ids != null ? ids.get(Long.parseLong(matcher.group(2))) : null;
                return id != null ? new com.google.gson.JsonPrimitive(id) : JsonNull.INSTANCE;
            }
        }
        return value;
    }

    private JsonObject changesSince(Account account, String lastSynced, Map<String, Map<Long, Long>> created) {
        long since = parse(lastSynced);
        JsonObject result = new JsonObject();
        JsonObject deleteSets = new JsonObject();
        for (Map.Entry<String, Map<Long, JsonObject>> set : account.sets.entrySet()) {
            JsonArray items = new JsonArray();
            for (Map.Entry<Long, JsonObject> item : set.getValue().entrySet()) {
                if (account.changed.get(set.getKey()).get(item.getKey()) >= since) {
                    JsonObject out = item.getValue().deepCopy();
                    for (String reference : REFERENCES) {
                        if (out.has(reference)) {
                            out.add(reference, asReference(out.get(reference)));
                        }
                    }
                    Long localId = created.getOrDefault(set.getKey(), new HashMap<>()).get(item.getKey());
                    if (localId != null) {
                        out.addProperty("local_id", localId);
                    }
                    items.add(out);
                }
            }
            result.add(set.getKey(), items);
        }
        for (Map.Entry<String, Map<Long, Long>> set : account.deleted.entrySet()) {
            JsonArray ids = new JsonArray();
            set.getValue().forEach((id, time) -> {
                if (time >= since) {
                    ids.add(id);
                }
            });
            deleteSets.add(set.getKey(), ids);
        }
        result.add("delete_sets", deleteSets);
        result.addProperty("now", format(++clock));
        return result;
    }

    private static JsonElement asReference(JsonElement value) {
        if (value.isJsonArray()) {
            JsonArray references = new JsonArray();
            for (JsonElement element : value.getAsJsonArray()) {
                references.add(asReference(element));
            }
            return references;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            JsonObject reference = new JsonObject();
            reference.add("id", value);
            return reference;
        }
        return value;
    }

    private Object[] history(Account account, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(account.history.size(), offset + limit); i++) {
            objects.add(account.history.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", account.history.size());
        meta.addProperty("next", offset + limit < account.history.size()
                ? "api/v3/history/?limit=" + limit + "&offset=" + (offset + limit) : null);
        JsonObject page = new JsonObject();
        page.add("meta", meta);
        page.add("objects", objects);
        return answer(200, page);
    }

    private Object[] historyUpload(Account account, JsonObject body) {
        JsonArray stored = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("objects")) {
            JsonObject entry = element.getAsJsonObject().deepCopy();
            entry.remove("local_id");
            entry.addProperty("id", nextId++);
            String now = format(++clock);
            entry.addProperty("created_at", now);
            entry.addProperty("updated_at", now);
            entry.add("device", object("id", 1));
            account.history.add(entry);
            stored.add(entry);
        }
        JsonArray deleted = body.has("deleted") ? body.getAsJsonArray("deleted") : new JsonArray();
        for (JsonElement id : deleted) {
            account.history.removeIf(entry -> entry.get("id").getAsLong() == id.getAsLong());
        }
        JsonObject result = new JsonObject();
        result.add("objects", stored);
        result.add("deleted", deleted);
        result.addProperty("now", format(clock));
        return answer(200, result);
    }

    private void touch(Account account, String set, long id) {
        account.changed.computeIfAbsent(set, k -> new HashMap<>()).put(id, ++clock);
        account.sets.get(set).get(id).addProperty("updated_at", format(clock));
    }

    private static String token(String authorization) {
        return authorization == null ? null : authorization.substring(authorization.indexOf(' ') + 1);
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String format(long millis) {
        return timeFormat().format(new Date(millis)) + "Z";
    }

    /**
     * The client sends back the time it was given, at second precision; null or unreadable means
     * from the start.
     */
    private static long parse(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        try {
            SimpleDateFormat format = timeFormat();
            format.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
            return format.parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private String randomBase64() {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    private static Object[] answer(int status, JsonElement body) {
        return new Object[]{status, body};
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof Boolean) {
            object.addProperty(name, (Boolean) value);
        } else if (value instanceof Number) {
            object.addProperty(name, (Number) value);
        } else if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static JsonObject errors(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject object = new JsonObject();
        object.add(field, messages);
        return object;
    }

    private static String string(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8.name());
        if (text.isEmpty()) {
            return new JsonObject();
        }
        if (text.trim().startsWith("{")) {
            return JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject form = new JsonObject();
        query(text).forEach(form::addProperty);
        return form;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                try {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }
}
