package com.amazonaws.services.ec2.model;

import com.amazonaws.AmazonClientException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for aws-android-sdk-ec2's DescribeInstances result: the reservations read from the EC2
 * Query API's DescribeInstancesResponse XML.
 */
public class DescribeInstancesResult {
    private final List<Reservation> reservations;

    /**
     * This constructor is package-private and takes only the list, unlike the SDK's result, which
     * has a public no-argument constructor and setters.
     */
    DescribeInstancesResult(List<Reservation> reservations) {
        this.reservations = reservations;
    }

    public List<Reservation> getReservations() {
        return reservations;
    }

    public static DescribeInstancesResult fromXml(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            List<Reservation> reservations = new ArrayList<>();
            for (Element item : items(child(root, "reservationSet"))) {
                List<Instance> instances = new ArrayList<>();
                for (Element instance : items(child(item, "instancesSet"))) {
                    instances.add(Instance.fromXml(instance));
                }
                reservations.add(new Reservation(instances));
            }
            return new DescribeInstancesResult(reservations);
        } catch (Exception e) {
            throw new AmazonClientException("Unable to read the DescribeInstances response", e);
        }
    }

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(localName(node))) {
                return (Element) node;
            }
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element != null ? element.getTextContent().trim() : null;
    }

    static List<Element> items(Element set) {
        List<Element> items = new ArrayList<>();
        if (set != null) {
            for (Node node = set.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "item".equals(localName(node))) {
                    items.add((Element) node);
                }
            }
        }
        return items;
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }
}
