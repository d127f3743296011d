/*
 * Serves the droplet listing on a loopback port picked by the system, for the droplets given to
 * addDroplet. A request whose Authorization header does not carry the given token gets a 401.
 * Otherwise per_page (default 20) and page (default 1) choose the slice, and meta.total holds the
 * full count. Unlike the public API, any method and any path under /v2/droplets get this listing,
 * where the public API, for example, creates a droplet on POST.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.myjeeva.digitalocean.common.Constants;
import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Droplets;
import com.myjeeva.digitalocean.pojo.Meta;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DigitalOcean API (v2), which cannot be reached here: the call that the droplet
 * import makes, the account's droplets page by page. It listens on loopback; the system property
 * digitalocean.api.url (DropletListLoader.API_URL_PROPERTY) points the app at {@link #getUrl()}.
 * It answers the access token it is given with the droplets it is given, and refuses any other
 * token as the API does.
 */
public class DigitalOceanApiServer {

    private final HttpServer server;
    private final String accessToken;
    private final List<Droplet> droplets = new ArrayList<>();
    private final Gson gson = new GsonBuilder().setDateFormat(Constants.DATE_FORMAT).create();

    public DigitalOceanApiServer(String accessToken) throws IOException {
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/droplets", this::listDroplets);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addDroplet(Droplet droplet) {
        droplets.add(droplet);
    }

    private void listDroplets(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        synchronized (this) {
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                JsonObject error = new JsonObject();
                error.addProperty("id", "unauthorized");
                error.addProperty("message", "Unable to authenticate you.");
                status = 401;
                answer = gson.toJson(error);
            } else {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
                int from = Math.min((Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage, droplets.size());
                Droplets page = new Droplets();
                page.setDroplets(new ArrayList<>(droplets.subList(from, Math.min(from + perPage, droplets.size()))));
                Meta meta = new Meta();
                meta.setTotal(droplets.size());
                page.setMeta(meta);
                status = 200;
                answer = gson.toJson(page);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
