package com.server.auditor.ssh.client.iaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Image;
import com.myjeeva.digitalocean.pojo.Network;
import com.myjeeva.digitalocean.pojo.Networks;
import com.myjeeva.digitalocean.pojo.Region;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.iaas.base.chooser.HostChooserFragment;
import com.server.auditor.ssh.client.iaas.imports.DigitalOceanImportFragment;
import com.server.auditor.ssh.client.models.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

/**
 * Cloud import as the account screen opens it: the servers found are offered in the chooser, and
 * the chosen one becomes a host.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServersActivityTest {

    @Test
    public void aChosenDropletBecomesAHost() {
        Activity activity = Robolectric.buildActivity(CloudServersActivity.class,
                new Intent().setAction("action_do")).setup().get();
        DigitalOceanImportFragment form = (DigitalOceanImportFragment) ((CloudServersActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);

        Droplet droplet = new Droplet();
        droplet.setName("web-1");
        Image image = new Image();
        image.setSlug("ubuntu-22-04-x64");
        droplet.setImage(image);
        Region region = new Region();
        region.setSlug("ams3");
        droplet.setRegion(region);
        Network network = new Network();
        network.setIpAddress("203.0.113.7");
        Networks networks = new Networks();
        networks.setVersion4Networks(Collections.singletonList(network));
        droplet.setNetworks(networks);
        // The DigitalOcean API is outside reach here: its loader's answer is handed on as the loader would.
        form.onLoadFinished(null, Collections.singletonList(droplet));
        shadowOf(Looper.getMainLooper()).idle();

        Host host = chooseFirstAndImport((CloudServersActivity) activity, 0);
        assertEquals("203.0.113.7", host.getHost());
        assertEquals("web-1", host.getAlias());
        assertEquals("DigitalOcean", host.getGroup().getTitle());
    }

    @Test
    public void aChosenEc2InstanceBecomesAHost() throws Exception {
        // EC2 as a server on this machine, holding one instance; the EC2 client is pointed at it.
        HttpServer ec2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ec2.createContext("/", exchange -> {
            byte[] reply = ("<DescribeInstancesResponse><reservationSet><item><instancesSet><item>"
                    + "<instanceType>t3.micro</instanceType><placement><availabilityZone>eu-west-1a</availabilityZone></placement>"
                    + "<privateIpAddress>10.0.0.5</privateIpAddress><dnsName>ec2-1.example.org</dnsName>"
                    + "<tagSet><item><key>Name</key><value>api</value></item></tagSet>"
                    + "</item></instancesSet></item></reservationSet></DescribeInstancesResponse>").getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().contains("Action=DescribeInstances") ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        ec2.start();
        System.setProperty(AmazonEC2Client.ENDPOINT_PROPERTY, "http://127.0.0.1:" + ec2.getAddress().getPort());
        try {
            CloudServersActivity activity = Robolectric.buildActivity(CloudServersActivity.class,
                    new Intent().setAction("action_aws")).setup().get();
            ((TextView) activity.findViewById(R.id.editForAccessKey)).setText("AKIDEXAMPLE");
            ((TextView) activity.findViewById(R.id.editForSecretKey)).setText("secret");
            activity.findViewById(R.id.import_button).performClick();
            for (int i = 0; i < 250 && !(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HostChooserFragment); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The first row is the zone's header, the instance follows it.
            Host host = chooseFirstAndImport(activity, 1);
            assertEquals("ec2-1.example.org", host.getHost());
            assertEquals("api", host.getAlias());
        } finally {
            System.clearProperty(AmazonEC2Client.ENDPOINT_PROPERTY);
            ec2.stop(0);
        }
    }

    private static Host chooseFirstAndImport(CloudServersActivity activity, int row) {
        View chooser = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((RecyclerView) chooser.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.clickable_layout).performClick();
        chooser.findViewById(R.id.import_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        return hosts.get(0);
    }
}
