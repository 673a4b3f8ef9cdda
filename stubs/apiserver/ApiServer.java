/*
 * Stand-in for the LorneZo HTTP API server (api/v4), which can't be had here: a small working
 * server on loopback, in memory, speaking what the app parses. Every answer carries
 * {"status":{"code":"ok"|"error","description":text}}. Users, sessions (one device each),
 * subscriptions with remaining days counted from their start, points (searched inside the box the
 * app sends, by type, nearest first, cut at the limit; reports add them, votes score them) and
 * traffic cameras with their images. Plans, the initial points and cameras come from data.json;
 * a purchase is never granted (no store receipt can be verified here).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ApiServer {

    private static final String PREFIX = "/api/v4/";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final int FREE_PLAN_ID = 1;

    /** A plan of data.json. */
    static final class Plan {
        int id, days, maxDevices;
        String name, playId, priceInCents;
        boolean bestDeal;
    }

    public static final class User {
        final String email;
        final String password;
        boolean emailVerified;
        boolean freeUsed;
        Plan plan;
        long planStart;
        final Set<String> devices = new HashSet<>();

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    static final class Session {
        final User user;
        final String deviceId;

        Session(User user, String deviceId) {
            this.user = user;
            this.deviceId = deviceId;
        }
    }

    static final class Poi {
        int id, type, score;
        double lat, lng;
        Integer direction;
        String icon;
    }

    static final class Camera {
        String id, title;
        double lat, lng;
        int refresh;
    }

    private final HttpServer server;
    private final Map<Integer, Plan> plans = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Poi> pois = new ArrayList<>();
    private final List<Camera> cameras = new ArrayList<>();
    private byte[] cameraImage;
    private int nextPoiId;
    private final List<String> requests = new ArrayList<>();

    /** Starts on 127.0.0.1 at the given port (0: a free one). */
    public ApiServer(int port) throws IOException, JSONException {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** The API's base URL, with its trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** Forgets every user, session and change, and loads data.json again. */
    public synchronized void reset() throws IOException, JSONException {
        users.clear();
        sessions.clear();
        requests.clear();
        load();
    }

    /** The paths and queries asked so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** An account as one made with user/register, with its e-mail verified or not. */
    public synchronized User addUser(String email, String password, boolean emailVerified) {
        User user = new User(email, password);
        user.emailVerified = emailVerified;
        users.put(email, user);
        return user;
    }

    /** Gives the user a plan of data.json, started at the given time. */
    public synchronized void setPlan(String email, int planId, long startMillis) {
        User user = users.get(email);
        user.plan = plans.get(planId);
        user.planStart = startMillis;
    }

    private void load() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = ApiServer.class.getResourceAsStream("camera.png")) {
            cameraImage = in.readAllBytes();
        }
        plans.clear();
        JSONArray array = data.getJSONArray("plans");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Plan plan = new Plan();
            plan.id = o.getInt("id");
            plan.name = o.getString("name");
            plan.playId = o.optString("play_id", null);
            plan.days = o.getInt("days");
            plan.maxDevices = o.getInt("max_devices");
            plan.priceInCents = o.optString("price_in_cents", "0");
            plan.bestDeal = o.optBoolean("best_deal");
            plans.put(plan.id, plan);
        }
        pois.clear();
        array = data.getJSONArray("pois");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Poi poi = new Poi();
            poi.id = o.getInt("id");
            poi.lat = o.getDouble("latitude");
            poi.lng = o.getDouble("longitude");
            poi.type = o.getInt("type");
            poi.direction = o.isNull("direction") ? null : o.getInt("direction");
            poi.icon = o.getString("icon");
            pois.add(poi);
            nextPoiId = Math.max(nextPoiId, poi.id + 1);
        }
        cameras.clear();
        array = data.getJSONArray("cameras");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Camera camera = new Camera();
            camera.id = o.getString("id");
            camera.lat = o.getDouble("latitude");
            camera.lng = o.getDouble("longitude");
            camera.title = o.getString("title");
            camera.refresh = o.getInt("refresh");
            cameras.add(camera);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] body;
        String type = "application/json";
        try {
            synchronized (this) {
                requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
                if (path.equals("trafficcam/image")) {
                    body = cameraImage;
                    type = "image/png";
                } else {
                    body = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            body = error(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", "ok").put("description", ""));
    }

    private static JSONObject error(String description) {
        try {
            return new JSONObject().put("status", new JSONObject().put("code", "error").put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "user/register":
                return register(p);
            case "user/login":
                return login(p);
            case "user/forgot_pass":
                return users.containsKey(p.get("email")) ? ok() : error("Unknown e-mail address");
            default:
                break;
        }
        Session session = sessions.get(p.get("session_id"));
        if (session == null) return error("Invalid session, please log in again");
        User user = session.user;
        switch (path) {
            case "user/resend_email":
            case "user/blockpush":
            case "user/push":
                return ok();
            case "user/remove_device":
                user.devices.remove(session.deviceId);
                sessions.remove(p.get("session_id"));
                return ok();
            case "user/activate_free_subs":
                if (user.freeUsed) return error("The free subscription has already been used");
                user.freeUsed = true;
                user.plan = plans.get(FREE_PLAN_ID);
                user.planStart = System.currentTimeMillis();
                return ok().put("subscription_data", subscriptionData(user));
            case "user/get_subscriptions":
                return getSubscriptions(user);
            case "user/google_iap":
                return error("The purchase could not be verified");
            case "user/get_poi":
                return getPoi(Integer.parseInt(p.get("id")));
            case "poi/search":
                return search(p);
            case "poi/report":
                return report(p);
            case "poi/vote":
                return vote(Integer.parseInt(p.get("poi_id")), Integer.parseInt(p.get("vote")));
            case "trafficcam/get_cameras":
                return cameras(p);
            default:
                return error("Unknown request " + path);
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String email = p.get("email");
        if (users.containsKey(email)) return error("This e-mail address is already registered");
        User user = addUser(email, p.get("password"), false);
        return ok().put("session_id", openSession(user, p.get("device_id")))
                .put("subscription_data", subscriptionData(user));
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("email"));
        if (user == null) return error("Unknown e-mail address");
        if (!user.password.equals(p.get("password"))) return error("Wrong password");
        return ok().put("session_id", openSession(user, p.get("device_id")))
                .put("subscription_data", subscriptionData(user))
                .put("is_email_verified", user.emailVerified);
    }

    private String openSession(User user, String deviceId) {
        String id = UUID.randomUUID().toString().replace("-", "");
        user.devices.add(deviceId);
        sessions.put(id, new Session(user, deviceId));
        return id;
    }

    private static JSONObject planJson(Plan plan, int daysRemaining) throws JSONException {
        return new JSONObject().put("id", plan.id).put("name", plan.name).put("play_id", plan.playId == null ? JSONObject.NULL : plan.playId)
                .put("days_remaining", daysRemaining).put("max_devices", plan.maxDevices)
                .put("price_in_cents", plan.priceInCents).put("best_deal", plan.bestDeal);
    }

    /** The user's plan with its remaining days and devices, or null without a plan. */
    private Object subscriptionData(User user) throws JSONException {
        if (user.plan == null) return JSONObject.NULL;
        int used = (int) Math.floorDiv(System.currentTimeMillis() - user.planStart, DAY);
        int devices = user.devices.size() > user.plan.maxDevices ? -1 : user.plan.maxDevices - user.devices.size();
        return planJson(user.plan, user.plan.days - used).put("devices_remaining", devices);
    }

    private JSONObject getSubscriptions(User user) throws JSONException {
        JSONArray all = new JSONArray();
        for (Plan plan : plans.values()) {
            if (plan.id != FREE_PLAN_ID) all.put(planJson(plan, plan.days));
        }
        Plan free = plans.get(FREE_PLAN_ID);
        JSONObject freeJson = new JSONObject().put("status", user.freeUsed ? 0 : 1).put("name", free.name)
                .put("message", user.freeUsed ? "The free subscription has already been used on this account" : "Try every alert free for " + free.days + " days");
        return ok().put("allsubs", all).put("free_subscription", freeJson);
    }

    private static JSONObject poiJson(Poi poi, boolean directionAsFalse) throws JSONException {
        Object direction = poi.direction != null ? poi.direction : (directionAsFalse ? Boolean.FALSE : 180);
        String icon = poi.score >= 3 ? "red" : poi.icon;
        return new JSONObject().put("id", poi.id).put("latitude", poi.lat).put("longitude", poi.lng)
                .put("type", poi.type).put("direction", direction).put("icon", icon);
    }

    private JSONObject getPoi(int id) throws JSONException {
        for (Poi poi : pois) {
            if (poi.id == id) return ok().put("poi_data", new JSONArray().put(poiJson(poi, false)));
        }
        return error("Unknown point");
    }

    /** Distance in metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean inBox(Map<String, String> p, double lat, double lng) {
        double latSw = Double.parseDouble(p.get("lat_sw")), lngSw = Double.parseDouble(p.get("lng_sw"));
        double latNe = Double.parseDouble(p.get("lat_ne")), lngNe = Double.parseDouble(p.get("lng_ne"));
        return lat >= Math.min(latSw, latNe) && lat <= Math.max(latSw, latNe)
                && lng >= Math.min(lngSw, lngNe) && lng <= Math.max(lngSw, lngNe);
    }

    private static <T> List<T> nearest(List<T> found, Map<String, String> p, java.util.function.Function<T, double[]> position) {
        final double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
        found.sort((a, b) -> {
            double[] pa = position.apply(a), pb = position.apply(b);
            return Double.compare(distance(lat, lng, pa[0], pa[1]), distance(lat, lng, pb[0], pb[1]));
        });
        int limit = Integer.parseInt(p.get("limit"));
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        Set<Integer> types = new HashSet<>();
        for (String type : p.get("types").split(",")) {
            if (!type.isEmpty()) types.add(Integer.parseInt(type));
        }
        List<Poi> found = new ArrayList<>();
        for (Poi poi : pois) {
            if (types.contains(poi.type) && inBox(p, poi.lat, poi.lng)) found.add(poi);
        }
        JSONArray data = new JSONArray();
        for (Poi poi : nearest(found, p, poi -> new double[]{poi.lat, poi.lng})) data.put(poiJson(poi, true));
        return ok().put("poi_data", data);
    }

    private JSONObject report(Map<String, String> p) throws JSONException {
        Poi poi = new Poi();
        poi.id = nextPoiId++;
        poi.lat = Double.parseDouble(p.get("latitude"));
        poi.lng = Double.parseDouble(p.get("longitude"));
        poi.type = Integer.parseInt(p.get("enforcement_type"));
        poi.direction = Integer.parseInt(p.get("direction"));
        poi.icon = "yellow";
        pois.add(poi);
        return ok().put("id", poi.id);
    }

    /** An up vote (10) raises the point's score, a down vote (1) lowers it. */
    private JSONObject vote(int poiId, int vote) throws JSONException {
        for (Poi poi : pois) {
            if (poi.id == poiId) {
                poi.score += vote >= 10 ? 1 : -1;
                return ok();
            }
        }
        return error("Unknown point");
    }

    private JSONObject cameras(Map<String, String> p) throws JSONException {
        double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
        List<Camera> found = new ArrayList<>();
        for (Camera camera : cameras) {
            if (inBox(p, camera.lat, camera.lng)) found.add(camera);
        }
        JSONArray data = new JSONArray();
        for (Camera camera : nearest(found, p, c -> new double[]{c.lat, c.lng})) {
            data.put(new JSONObject().put("id", camera.id).put("latitude", camera.lat).put("longitude", camera.lng)
                    .put("title", camera.title).put("refresh", camera.refresh)
                    .put("fullimage_url", url() + "trafficcam/image?id=" + camera.id));
        }
        boolean usa = lat > 24 && lat < 50 && lng > -125 && lng < -66;
        return ok().put("is_usa", usa ? "1" : "0").put("cam_data", data);
    }
}
