package com.server.auditor.ssh.client.droplets;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.myjeeva.digitalocean.impl.DigitalOceanClient;
import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Droplets;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every droplet of the DigitalOcean account that the access token opens, page by page. A
 * failed request (a wrong token, no network) gives null.
 */
public class DropletListLoader extends AsyncTaskLoader<List<Droplet>> {
    private static final int PAGE_SIZE = 100;

    private final String accessToken;

    public DropletListLoader(Context context, Bundle args) {
        super(context);
        accessToken = args.getString("access_token");
    }

    @Override
    public List<Droplet> loadInBackground() {
        DigitalOceanClient client = new DigitalOceanClient(accessToken);
        List<Droplet> droplets = new ArrayList<>();
        try {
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
