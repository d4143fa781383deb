package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory data of the stand-in server: named tables of JSON rows (users, boards, threads, groups,
 * enquiries, … as seed.json beside this file lists them; areas may add more) and the account state
 * (SMS codes sent, avatars, outbox). Handlers run one at a time, so rows need no locking.
 */
public final class Store {
    public static final Map<String, List<JSONObject>> TABLES = new ConcurrentHashMap<>();
    /** Last SMS code sent to each mobile number (what the user would read on the phone). */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** Every SMS and mail the server "sent", as text lines. */
    public static final List<String> OUTBOX = new ArrayList<>();
    public static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<>();
    /** meid → rand issued for sending an SMS code; count of user-centre code sends per mobile. */
    static final Map<String, String> SMS_TOKENS = new ConcurrentHashMap<>();
    static final Map<String, Integer> SENDS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reloads the seed (file named by -Dstubserver.seed, default stubs/server/stubserver/seed.json)
     * and empties the IM server's messages and sessions.
     */
    public static synchronized void reset() {
        stubserver.im.ImServer.reset();
        TABLES.clear();
        CODES.clear();
        OUTBOX.clear();
        AVATARS.clear();
        SMS_TOKENS.clear();
        SENDS.clear();
        try {
            File f = new File(System.getProperty("stubserver.seed", "stubs/server/stubserver/seed.json"));
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = seed.optJSONArray(name);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    table(name).add(prepare(name, rows.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubserver seed", e);
        }
    }

    public static List<JSONObject> table(String name) {
        return TABLES.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** First row whose key (compared as text) equals value; null if none or value is empty. */
    public static JSONObject find(String table, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject row : table(table)) {
            if (value.equals(row.optString(key))) {
                return row;
            }
        }
        return null;
    }

    /** Adds row with idKey set to the next number in the table, and returns it. */
    public static synchronized JSONObject insert(String table, String idKey, JSONObject row) throws Exception {
        int max = 0;
        for (JSONObject r : table(table)) {
            max = Math.max(max, r.optInt(idKey));
        }
        table(table).add(prepare(table, row.put(idKey, max + 1)));
        return row;
    }

    /** Users get their session tokens: ec_auth3 (also the uc_auth cookie), uc_token, wz_token if wz > 0. */
    private static JSONObject prepare(String table, JSONObject row) throws Exception {
        if ("users".equals(table)) {
            row.put("ec_auth3", hex(16)).put("uc_token", hex(16));
            if (row.optInt("wz") > 0) {
                row.put("wz_token", hex(16));
            }
        }
        return row;
    }

    /** The user that the ec_uid and ec_auth3 parameters name, or null. */
    public static JSONObject user(StubServer.Req r) {
        JSONObject u = find("users", "uid", r.p("ec_uid"));
        return u != null && u.optString("ec_auth3").equals(r.p("ec_auth3")) ? u : null;
    }

    /** The user of the user-centre cookie (uc_auth = ec_auth3), or null. */
    public static JSONObject userByCookie(StubServer.Req r) {
        return find("users", "ec_auth3", r.cookies.get("uc_auth"));
    }

    public static String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return s.toString();
    }
}
