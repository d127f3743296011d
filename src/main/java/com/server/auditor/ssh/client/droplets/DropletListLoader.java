package com.server.auditor.ssh.client.droplets;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.myjeeva.digitalocean.impl.DigitalOceanClient;
import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Droplets;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClients;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads every droplet of the DigitalOcean account that the access token opens, page by page. A
 * failed request (a wrong token, no network) gives null. The system property
 * {@value #API_URL_PROPERTY} points it at another API server, such as one on this machine.
 */
public class DropletListLoader extends AsyncTaskLoader<List<Droplet>> {
    public static final String API_URL_PROPERTY = "digitalocean.api.url";
    private static final int PAGE_SIZE = 100;

    private final String accessToken;

    public DropletListLoader(Context context, Bundle args) {
        super(context);
        // The token is read once, when the loader is made, and every page request uses it.
        accessToken = args.getString("access_token");
    }

    @Override
    public List<Droplet> loadInBackground() {
        DigitalOceanClient client = new DigitalOceanClient(accessToken);
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        if (apiUrl != null) {
            // The library always names its own https host: each request is routed to the given
            // server instead.
            URI api = URI.create(apiUrl);
            // A URL without a port gives -1, which HttpHost takes as the scheme's default port.
            HttpHost server = new HttpHost(api.getHost(), api.getPort(), api.getScheme());
            client.setHttpClient(HttpClients.custom()
                    .setRoutePlanner((target, request, context) -> new HttpRoute(server)).build());
        }
        List<Droplet> droplets = new ArrayList<>();
        try {
            // Pages start at 1. The loop ends on an empty page, on a missing total, or once the
            // total is reached. With a total of 230 and pages of 100 it makes three requests: 100,
            // 100 and 30 droplets.
            for (int page = 1; ; page++) {
                Droplets result = client.getAvailableDroplets(page, PAGE_SIZE);
                List<Droplet> pageDroplets = result.getDroplets();
                if (pageDroplets == null || pageDroplets.isEmpty()) {
                    break;
                }
                droplets.addAll(pageDroplets);
                if (result.getMeta() == null || result.getMeta().getTotal() == null
                        || droplets.size() >= result.getMeta().getTotal()) {
                    break;
                }
            }
            return droplets;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
