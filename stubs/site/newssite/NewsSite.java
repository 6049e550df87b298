/*
 * Imitates the news site's WordPress REST API on the local machine, answering from site.json and
 * starting once per JVM.
 */
package newssite;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the news site (a WordPress REST API), for the tests and the start here. It answers
 * the app's own URLs from the data file newssite/site.json: /wp-json/wp/v2/posts with per_page,
 * categories, search, after and before (newest first), /posts/{id}, /media/{id}, /users/{id}, and
 * the media files under /wp-content/uploads/. It listens on 127.0.0.1, HTTP on port 80 and HTTPS
 * on 443 with the build's certificate; the build's hosts file sends the app's host names there.
 * Its state lives in the system properties, so that it starts once per JVM and every class loader
 * sees the same posts and request log.
 */
public final class NewsSite {

    private static final String KEY = "newssite.state", DOWN = "newssite.down";
    private static final Gson GSON = new Gson();

    private NewsSite() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperties().get(KEY) != null) {
            return;
        }
        Map<String, Object> site = GSON.fromJson(new InputStreamReader(resource("site.json"), StandardCharsets.UTF_8), Map.class);
        site.put("log", Collections.synchronizedList(new ArrayList<String>()));
        System.getProperties().put(KEY, site);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", NewsSite::handle);
        http.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", NewsSite::handle);
        https.start();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> site() {
        return (Map<String, Object>) System.getProperties().get(KEY);
    }

    /** The posts the site has, as in site.json; a post added here is served from then on. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> posts() {
        return (List<Map<String, Object>>) site().get("posts");
    }

    /** A copy of every path with its query that the site was asked for, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return new ArrayList<>((List<String>) site().get("log"));
    }

    /** While down, every request gets a 500 answer. */
    public static void setDown(boolean down) {
        System.setProperty(DOWN, String.valueOf(down));
    }

    private static InputStream resource(String name) {
        return NewsSite.class.getClassLoader().getResourceAsStream("newssite/" + name);
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        ((List<String>) site().get("log")).add(query == null ? path : path + "?" + query);
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        Object body = null;
        if (Boolean.getBoolean(DOWN)) {
            send(exchange, 500, "application/json", "{\"code\":\"down\"}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/wp-content/uploads/")) {
            InputStream file = resource("uploads/" + parts[parts.length - 1]);
            if (file != null) {
                try (InputStream in = file) {
                    send(exchange, 200, "image/png", in.readAllBytes());
                }
                return;
            }
        } else if (path.equals("/wp-json/wp/v2/posts")) {
            body = list(query);
        } else if (parts.length == 6 && path.startsWith("/wp-json/wp/v2/")) {
            Map<String, Object> item = find(parts[4], parts[5]);
            if (item != null && parts[4].equals("posts")) {
                body = render(item);
            } else if (item != null && parts[4].equals("media")) {
                body = media(item, base);
            } else if (item != null && parts[4].equals("users")) {
                body = item;
            }
        }
        if (body == null) {
            // Every miss gets this one rest_no_route body, with no message, whereas WordPress
            // answers a missing post id with rest_post_invalid_id.
            send(exchange, 404, "application/json", "{\"code\":\"rest_no_route\",\"data\":{\"status\":404}}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The posts list: filtered by the query's parameters, newest first, at most per_page (10). */
    private static List<Object> list(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (posts()) {
            for (Map<String, Object> post : posts()) {
                String date = post.get("date").toString();
                String words = (post.get("title") + " " + post.get("content")).toLowerCase();
                if ((!params.containsKey("categories") || ((List<?>) post.get("categories")).contains(Double.valueOf(params.get("categories"))))
                        && (!params.containsKey("search") || words.contains(params.get("search").toLowerCase()))
                        && (!params.containsKey("after") || date.compareTo(params.get("after")) > 0)
                        && (!params.containsKey("before") || date.compareTo(params.get("before")) < 0)) {
                    found.add(post);
                }
            }
        }
        found.sort((a, b) -> b.get("date").toString().compareTo(a.get("date").toString()));
        // Only the first page is ever served: the page parameter is ignored and per_page has no
        // upper limit, while WordPress pages its results and rejects a per_page above 100; the
        // X-WP-Total headers are not sent either.
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "10"));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> post : found.subList(0, Math.min(perPage, found.size()))) {
            page.add(render(post));
        }
        return page;
    }

    private static Map<String, Object> find(String kind, String id) {
        List<Map<String, Object>> items = kind.equals("posts") ? posts() : (List<Map<String, Object>>) site().get(kind);
        if (items != null) {
            synchronized (items) {
                for (Map<String, Object> item : items) {
                    if (String.valueOf(Math.round((Double) item.get("id"))).equals(id)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** A post as WordPress gives it: the texts as "rendered" HTML, the ids as numbers. */
    private static Map<String, Object> render(Map<String, Object> post) {
        // A post carries only these fields; WordPress also gives others, such as slug, status,
        // modified and _links.
        long id = Math.round((Double) post.get("id"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("date", post.get("date"));
        out.put("link", "https://www.news.example/?p=" + id);
        for (String field : new String[]{"title", "content", "excerpt"}) {
            out.put(field, Collections.singletonMap("rendered", post.get(field)));
        }
        out.put("author", Math.round((Double) post.get("author")));
        out.put("featured_media", Math.round((Double) post.get("featured_media")));
        out.put("categories", post.get("categories"));
        return out;
    }

    private static Map<String, Object> media(Map<String, Object> item, String base) {
        String uploads = base + "/wp-content/uploads/";
        // WordPress media also has a top-level source_url and mime_type, which are left out here.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Math.round((Double) item.get("id")));
        out.put("guid", Collections.singletonMap("rendered", uploads + item.get("file")));
        // An image no bigger than a thumbnail has no thumbnail size.
        out.put("media_details", Collections.singletonMap("sizes", item.get("thumbnail") == null ? Collections.emptyMap()
                : Collections.singletonMap("thumbnail", Collections.singletonMap("source_url", uploads + item.get("thumbnail")))));
        return out;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
