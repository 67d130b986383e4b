/*
 * Serves a small HTTP API on the loopback address, on a port the system picks, from the
 * index-data.json resource: /server.dat returns the base URL, /download/<apk_name> returns
 * apk_size bytes, /action2x.php hands the query's action and the form body to answer, and anything
 * else gets 404. Search, random picks, series pages, torrent details and the favourites list come
 * back encoded with AuthCode under KEY, while error JSON, version, ad source, loyalty, tips and
 * favourite changes come back unencoded. Favourites live only in memory, per device id in
 * insertion order. setVersion and setRefused change replies at run time under answer's lock.
 */
package com.qualevik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.p2psearcher.AuthCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the app's index server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that answers the actions the app calls (see ../shared/SCOPE.md) from the data in
 * index-data.json, with replies encoded by the app's own AuthCode under the key "trsearcher".
 * Favourites are kept per device id in memory.
 */
public class IndexServer {
    private static final String KEY = "trsearcher";
    private static IndexServer sShared;

    private final HttpServer mServer;
    private final JsonObject mData;
    private final JsonObject mVersion;
    private final Map<String, Map<String, JsonObject>> mFavs = new HashMap<>();
    private final Set<String> mRefused = new HashSet<>();

    private IndexServer(int port) throws IOException {
        InputStream in = IndexServer.class.getResourceAsStream("/index-data.json");
        mData = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        mVersion = mData.getAsJsonObject("version");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** One server for the whole JVM: the app caches the server address for the process's life. */
    public static synchronized IndexServer shared() throws IOException {
        if (sShared == null) {
            sShared = new IndexServer(0);
        }
        return sShared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The URL that the app's server_list setting takes. */
    public String serverListUrl() {
        return baseUrl() + "/server.dat";
    }

    /** Announces a newer (or any) version through get_version. */
    public synchronized void setVersion(int code, String name) {
        mVersion.addProperty("version_code", code);
        mVersion.addProperty("version_name", name);
    }

    /** While refused, the action answers the error JSON, as a server out of service would. */
    public synchronized void setRefused(String action, boolean refused) {
        if (refused) {
            mRefused.add(action);
        } else {
            mRefused.remove(action);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body;
        if (path.equals("/server.dat")) {
            body = baseUrl().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/download/" + mVersion.get("apk_name").getAsString())) {
            body = new byte[mVersion.get("apk_size").getAsInt()];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) i;
            }
        } else if (path.equals("/action2x.php")) {
            body = answer(String.valueOf(query.get("action")), form).getBytes(StandardCharsets.UTF_8);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String action, Map<String, String> form) {
        if (mRefused.contains(action)) {
            return error(503, "Service unavailable");
        }
        switch (action) {
            case "get_version": {
                JsonObject v = mVersion.deepCopy();
                v.addProperty("apk_path", baseUrl() + "/download/" + v.get("apk_name").getAsString());
                return v.toString();
            }
            case "get_ad_source":
                return mData.get("ad_source").getAsString();
            case "get_loyalty":
                return mData.get("loyalty").getAsString();
            case "get_tips": {
                JsonArray tips = new JsonArray();
                for (JsonElement tip : mData.getAsJsonArray("tips")) {
                    JsonObject o = new JsonObject();
                    o.add("tip", tip);
                    tips.add(o);
                }
                return tips.toString();
            }
            case "search_tr":
                return search(AuthCode.decode(form.get("key_word"), KEY, 0),
                        parseInt(form.get("page"), 1), parseInt(form.get("page_size"), 20));
            case "good_luck":
                return goodLuck(parseInt(form.get("page_size"), 20));
            case "get_episodes_list_page":
                return episodesPage(parseInt(form.get("page"), 1), parseInt(form.get("page_size"), 10),
                        parseInt(form.get("order"), 0));
            case "get_info_and_list":
                return infoAndList(form.get("info_id"));
            case "get_favs":
                return encode(new Gson().toJsonTree(favsOf(form.get("device_id")).values()).toString());
            case "add_fav": {
                JsonObject fav = new JsonObject();
                fav.addProperty("info_id", parseInt(form.get("info_id_2x"), 0));
                fav.addProperty("info_hash", form.get("info_hash_2x"));
                fav.addProperty("info_name", AuthCode.decode(form.get("info_name_2x"), KEY, 0));
                favsOf(form.get("device_id_2x")).put(form.get("info_hash_2x"), fav);
                return "1";
            }
            case "del_fav":
                favsOf(form.get("device_id_2x")).remove(form.get("info_hash_2x"));
                return "1";
            default:
                return error(404, "Unknown action: " + action);
        }
    }

    private String search(String keyword, int page, int pageSize) {
        if (keyword.isEmpty()) {
            return error(400, "Bad keyword");
        }
        String key = keyword.toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement t : mData.getAsJsonArray("torrents")) {
            if (name(t, "info_name").contains(key)) {
                matches.add(torrent(t.getAsJsonObject()));
            }
        }
        JsonArray series = new JsonArray();
        if (page == 1) {
            for (JsonElement e : mData.getAsJsonArray("episodes")) {
                if (name(e, "episodes_name").contains(key)) {
                    series.add(episodes(e.getAsJsonObject()));
                }
            }
        }
        return encode(result(matches.size(), page(matches, page, pageSize), series));
    }

    private String goodLuck(int pageSize) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement t : mData.getAsJsonArray("torrents")) {
            all.add(torrent(t.getAsJsonObject()));
        }
        Collections.shuffle(all);
        return encode(result(all.size(), page(all, 1, pageSize), new JsonArray()));
    }

    private String episodesPage(int page, int pageSize, int order) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("episodes")) {
            list.add(episodes(e.getAsJsonObject()));
        }
        Comparator<JsonObject> byUpdate = Comparator.comparing(e -> e.get("episodes_item_firist_added_time").getAsString());
        if (order == 1) {
            list.sort(Comparator.<JsonObject>comparingInt(e -> e.get("episodes_upday").getAsInt())
                    .thenComparing(byUpdate.reversed()));
        } else if (order == 2) {
            list.sort(Comparator.<JsonObject, String>comparing(e -> e.get("episodes_pinyin_initial").getAsString())
                    .thenComparing(e -> e.get("episodes_pinyin").getAsString()));
        } else {
            list.sort(byUpdate.reversed());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", list.size());
        reply.add("data", page(list, page, pageSize));
        return encode(reply.toString());
    }

    private String infoAndList(String infoId) {
        JsonObject t = findTorrent(parseInt(infoId, -1));
        if (t == null) {
            return error(1, "No such torrent: " + infoId);
        }
        JsonObject reply = new JsonObject();
        reply.add("torrent", torrent(t));
        reply.add("files", t.get("files"));
        return encode(reply.toString());
    }

    private JsonObject findTorrent(int id) {
        for (JsonElement t : mData.getAsJsonArray("torrents")) {
            if (t.getAsJsonObject().get("id").getAsInt() == id) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    /** A torrent as the app reads it: its record without the file list. */
    private static JsonObject torrent(JsonObject t) {
        JsonObject copy = t.deepCopy();
        copy.remove("files");
        return copy;
    }

    /** A series with episode number → its torrents, as the app reads it. */
    private JsonObject episodes(JsonObject e) {
        JsonObject copy = e.deepCopy();
        JsonObject items = new JsonObject();
        for (Map.Entry<String, JsonElement> item : e.getAsJsonObject("episodes_item").entrySet()) {
            JsonArray torrents = new JsonArray();
            for (JsonElement id : item.getValue().getAsJsonArray()) {
                torrents.add(torrent(findTorrent(id.getAsInt())));
            }
            items.add(item.getKey(), torrents);
        }
        copy.add("episodes_item", items);
        return copy;
    }

    private static String result(int total, JsonArray items, JsonArray series) {
        JsonObject reply = new JsonObject();
        reply.addProperty("total", total);
        reply.add("items", items);
        reply.add("list_episodes", series);
        return reply.toString();
    }

    private static JsonArray page(List<JsonObject> list, int page, int pageSize) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, (page - 1) * pageSize); i < Math.min(list.size(), page * pageSize); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private Map<String, JsonObject> favsOf(String deviceId) {
        return mFavs.computeIfAbsent(String.valueOf(deviceId), k -> new LinkedHashMap<>());
    }

    private static String name(JsonElement o, String field) {
        return o.getAsJsonObject().get(field).getAsString().toLowerCase(Locale.ROOT);
    }

    private static String encode(String json) {
        return AuthCode.encode(json, KEY, 0);
    }

    private static String error(int code, String msg) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", code);
        e.addProperty("error_msg", msg);
        return e.toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }
}
