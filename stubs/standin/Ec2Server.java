package standin;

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
 * Stand-in for the EC2 Query API, which cannot be reached here: the one call that the instance
 * import makes, DescribeInstances. It listens on loopback; the system property aws.ec2.endpoint
 * (AmazonEC2Client.ENDPOINT_PROPERTY) points the app's EC2 client at {@link #getUrl()}. It answers
 * a request signed with the access key it is given with the instances it is given for the region
 * that the request is signed for, and refuses any other key with AuthFailure, as EC2 does;
 * signatures are not checked.
 */
public class Ec2Server {

    private final HttpServer server;
    private final String accessKey;
    /** Each region's instances, as their Name tag and public DNS name. */
    private final Map<String, List<String[]>> instances = new HashMap<>();

    public Ec2Server(String accessKey) throws IOException {
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an instance to a region, running in the region's first zone. */
    public synchronized void addInstance(String region, String name, String publicDnsName) {
        instances.computeIfAbsent(region, r -> new ArrayList<>()).add(new String[]{name, publicDnsName});
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Signature Version 4: "AWS4-HMAC-SHA256 Credential=KEY/date/region/ec2/aws4_request, ..."
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] scope = authorization == null || !authorization.contains("Credential=") ? new String[0]
                : authorization.substring(authorization.indexOf("Credential=") + 11).split("/");
        int status = 200;
        StringBuilder xml = new StringBuilder();
        synchronized (this) {
            if (scope.length < 3 || !accessKey.equals(scope[0])) {
                status = 401;
                xml.append(error("AuthFailure", "AWS was not able to validate the provided access credentials"));
            } else if (!("&" + exchange.getRequestURI().getRawQuery() + "&").contains("&Action=DescribeInstances&")) {
                status = 400;
                xml.append(error("InvalidAction", "The action is not valid for this web service."));
            } else {
                xml.append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><reservationSet>");
                // Filters, instance IDs and MaxResults/NextToken are ignored here, whereas EC2
                // applies them; every instance of the region comes back in one page.
                for (String[] instance : instances.getOrDefault(scope[2], new ArrayList<>())) {
                    xml.append("<item><instancesSet><item><placement><availabilityZone>").append(scope[2])
                            .append("a</availabilityZone></placement><dnsName>").append(escape(instance[1]))
                            .append("</dnsName><tagSet><item><key>Name</key><value>").append(escape(instance[0]))
                            .append("</value></item></tagSet></item></instancesSet></item>");
                }
                xml.append("</reservationSet></DescribeInstancesResponse>");
            }
        }
        byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String code, String message) {
        // EC2's error replies also carry a RequestID, which this stub leaves out.
        return "<Response><Errors><Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error></Errors></Response>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
