package com.amazonaws.services.ec2.model;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for aws-android-sdk-ec2's Instance, with the fields the app imports hosts from, read
 * from an instancesSet item of the EC2 Query API's XML.
 */
public class Instance {
    private String instanceType;
    private Placement placement;
    private String platform;
    private String architecture;
    private String privateIpAddress;
    private String publicDnsName;
    private final List<Tag> tags = new ArrayList<>();

    /**
     * Only seven fields are read here, with no setters, whereas the SDK's Instance also carries
     * fields such as instance ID and state and has public setters.
     */
    static Instance fromXml(Element item) {
        Instance instance = new Instance();
        instance.instanceType = DescribeInstancesResult.text(item, "instanceType");
        instance.placement = new Placement(DescribeInstancesResult.text(
                DescribeInstancesResult.child(item, "placement"), "availabilityZone"));
        instance.platform = DescribeInstancesResult.text(item, "platform");
        instance.architecture = DescribeInstancesResult.text(item, "architecture");
        instance.privateIpAddress = DescribeInstancesResult.text(item, "privateIpAddress");
        instance.publicDnsName = DescribeInstancesResult.text(item, "dnsName");
        for (Element tag : DescribeInstancesResult.items(DescribeInstancesResult.child(item, "tagSet"))) {
            instance.tags.add(new Tag(DescribeInstancesResult.text(tag, "key"), DescribeInstancesResult.text(tag, "value")));
        }
        return instance;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public Placement getPlacement() {
        return placement;
    }

    public String getPlatform() {
        return platform;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
