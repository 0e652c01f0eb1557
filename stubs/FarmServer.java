/*
 * Stand-in for the farm's HTTP server (the "smartfarm" PHP scripts under /smartfarm/), which can't be had here.
 * It holds the farm's members, switches, new-device Wi-Fi and timers in memory, seeded from stubs/farm-seed.json,
 * and computes every answer from that state. It listens on 127.0.0.1 at the JVM's http.proxyPort, so every
 * http:// call of the app reaches it as a proxy-form request (absolute URL), whatever host name the code uses.
 * Tests and the README's start command start it with FarmServer.start(); nobody starts it by hand.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmServer implements HttpHandler {

    private static HttpServer server;
    /** the server's state: arrays "members", "switches", "easy" and "timers" */
    public static JSONObject state;

    /** (Re)seeds the state and starts the server if it isn't running. */
    public static synchronized void start() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "farm-seed.json")), StandardCharsets.UTF_8));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18089)), 0);
            server.createContext("/", new FarmServer());
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        params.putAll(parse(new String(body.toByteArray(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            synchronized (FarmServer.class) {
                answer = path.startsWith("/smartfarm/") ? answer(path.substring("/smartfarm/".length()), params) : null;
            }
        } catch (JSONException e) {
            answer = "Error " + e.getMessage();
        }
        byte[] bytes = (answer == null ? "Not Found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // query strings and form bodies; the app's "&&" gives empty pairs, which are skipped
    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String answer(String script, Map<String, String> p) throws JSONException {
        JSONArray members = state.getJSONArray("members");
        JSONArray switches = state.getJSONArray("switches");
        JSONArray timers = state.getJSONArray("timers");
        switch (script) {
            case "upload_addnewmember.php": {
                if (where(members, "userEmail", p.get("postMemberEmail")).length() > 0) {
                    return "EmailDuplicate";
                }
                JSONObject member = new JSONObject()
                        .put("groupID", String.valueOf(max(members, "groupID") + 1))
                        .put("memberID", String.valueOf(max(members, "memberID") + 1))
                        .put("fname", p.get("postMemberFirstname"))
                        .put("lname", p.get("postMemberLastname"))
                        .put("userEmail", p.get("postMemberEmail"))
                        .put("userPassword", p.get("postMemberPassword"))
                        .put("userLevel", p.get("postUserLevel"))
                        .put("userPhone", p.get("postUserPhone"))
                        .put("emeiID", p.get("postUserEMEI"))
                        .put("userSerial", p.get("postUserSerial"))
                        .put("regisDate", LocalDate.now().toString())
                        .put("paymentDate", "")
                        .put("fcm", "");
                members.put(member);
                return "Uploaded";
            }
            case "sync_user_to_device.php":
                return list(members);
            case "sync_home_switch_to_device.php":
                return list(where(switches, "groupID", p.get("groupID"), "switchGroup", p.get("switchGroup")));
            case "sync_all_switch_to_device.php":
                return list(where(switches, "groupID", p.get("id")));
            case "switchcontrol.php": {
                JSONArray found = where(switches, "groupID", p.get("postGroupID"), "memberID", p.get("postMemberID"));
                for (int i = 0; i < found.length(); i++) {
                    found.getJSONObject(i).put("switchstatus", p.get("postStatus"));
                }
                return found.length() > 0 ? "Uploaded" : "NotFound";
            }
            case "delete_switch.php":
                return remove(switches, "memberID", p.get("deleteId"), "switchName", p.get("deleteName")) ? "Deleted" : "NotFound";
            case "sync_all_easy_to_device.php":
                return list(state.getJSONArray("easy"));
            case "update_switch_setting.php": {
                JSONArray found = where(switches, "groupID", p.get("postGroupID"), "memberID", p.get("postSwitchID"));
                JSONObject row = found.length() > 0 ? found.getJSONObject(0)
                        : new JSONObject().put("groupID", p.get("postGroupID")).put("memberID", p.get("postSwitchID")).put("switchstatus", "OFF");
                if (found.length() == 0) {
                    switches.put(row);
                }
                row.put("switchName", p.get("postSwitchName"))
                        .put("wifi_name", p.get("postWifiName"))
                        .put("wifi_pass", p.get("postWifiPass"))
                        .put("switchGroup", p.get("postSwitchGroup"));
                return "Updated";
            }
            case "sync_timer_to_device.php":
                return list(where(timers, "memberID", p.get("memberID")));
            case "update_switch_status.php": {
                JSONArray found = where(timers, "timerID", p.get("postTimerID"));
                for (int i = 0; i < found.length(); i++) {
                    found.getJSONObject(i).put("dailyStatus", p.get("postTimerStatus"));
                }
                return found.length() > 0 ? "Updated" : "NotFound";
            }
            case "delete_timer.php":
                return remove(timers, "memberID", p.get("memID"), "timerID", p.get("timeID")) ? "Deleted" : "NotFound";
            default:
                return null;
        }
    }

    // a list answer, as the scripts encode it: the literal null when there is no row
    private static String list(JSONArray rows) {
        return rows.length() == 0 ? "null" : rows.toString();
    }

    /** the rows whose fields equal the given values: key, value, key, value... */
    public static JSONArray where(JSONArray rows, String... keyValues) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (matches(rows.getJSONObject(i), keyValues)) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    private static boolean matches(JSONObject row, String... keyValues) {
        for (int k = 0; k < keyValues.length; k += 2) {
            if (!row.optString(keyValues[k]).equals(keyValues[k + 1])) {
                return false;
            }
        }
        return true;
    }

    private static boolean remove(JSONArray rows, String... keyValues) throws JSONException {
        boolean removed = false;
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (matches(rows.getJSONObject(i), keyValues)) {
                rows.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static int max(JSONArray rows, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, Integer.parseInt(rows.getJSONObject(i).getString(key)));
        }
        return max;
    }
}
