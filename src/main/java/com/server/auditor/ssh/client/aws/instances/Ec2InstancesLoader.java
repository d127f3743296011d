/*
 * Background loader that lists EC2 instances across several regions with one access key pair. The
 * keys and a space-separated region list come from the Bundle entries access_key, secret_key and
 * regions. loadInBackground sends one DescribeInstances call per region and merges every instance
 * of every reservation into one list. Any exception, such as an unknown region name or rejected
 * credentials, makes it return null instead of a partial list.
 */
package com.server.auditor.ssh.client.aws.instances;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

public class Ec2InstancesLoader extends AsyncTaskLoader<List<Instance>> {

    private String accessKey;
    private String secretKey;
    private String regions;

    public Ec2InstancesLoader(Context context, Bundle args) {
        super(context);
        this.accessKey = args.getString("access_key");
        this.secretKey = args.getString("secret_key");
        this.regions = args.getString("regions");
    }

    @Override
    public List<Instance> loadInBackground() {
        List<Instance> hosts = new ArrayList<>();
        BasicAWSCredentials credentials = new BasicAWSCredentials(this.accessKey, this.secretKey);
        // One client serves all regions; setRegion retargets it before each call.
        AmazonEC2Client amazonEC2 = new AmazonEC2Client(credentials);
        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            // Region names are passed as one space-separated string.
            String[] regions = this.regions.split(" ");
            // For "us-east-1 eu-west-1" this makes two requests, and the result holds the first
            // region's instances followed by the second's.
            for (String regionName : regions){
                amazonEC2.setRegion(Region.getRegion(Regions.fromName(regionName)));
                DescribeInstancesResult describeInstancesResult = amazonEC2.describeInstances(request);
                List<Reservation> reservations = describeInstancesResult.getReservations();
                for (Reservation reservation : reservations) {
                    hosts.addAll(reservation.getInstances());
                }
            }
            return hosts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
