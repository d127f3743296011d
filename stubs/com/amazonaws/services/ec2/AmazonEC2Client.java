package com.amazonaws.services.ec2;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the EC2 client of aws-android-sdk-ec2, which the registry does not serve. It sends
 * the one call the app makes, DescribeInstances, to the EC2 Query API, signed with Signature
 * Version 4 by aws-android-sdk-core, and reads the reply. The endpoint is the region's, unless the
 * system property {@value #ENDPOINT_PROPERTY} points it elsewhere, such as at a server on this
 * machine.
 */
public class AmazonEC2Client {
    public static final String ENDPOINT_PROPERTY = "aws.ec2.endpoint";
    private static final String API_VERSION = "2016-11-15";

    private final AWSCredentials credentials;
    private Region region = Region.getRegion(Regions.US_EAST_1);

    public AmazonEC2Client(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public DescribeInstancesResult describeInstances(DescribeInstancesRequest describeInstancesRequest) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, "https://ec2." + region.getName() + ".amazonaws.com");
        DefaultRequest<DescribeInstancesRequest> request = new DefaultRequest<>(describeInstancesRequest, "AmazonEC2");
        request.setEndpoint(URI.create(endpoint));
        // The SDK's EC2 marshaller posts the parameters as a form body, while this stub sends GET
        // with them in the query string.
        request.setHttpMethod(HttpMethodName.GET);
        request.addParameter("Action", "DescribeInstances");
        request.addParameter("Version", API_VERSION);
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("ec2");
        signer.setRegionName(region.getName());
        signer.sign(request, credentials);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + "/?" + HttpUtils.encodeParameters(request)).openConnection();
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // One attempt only: the SDK client retries throttled and server errors by default, and
            // this stub does not.
            int status = connection.getResponseCode();
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = readAll(stream);
            if (status >= 400) {
                AmazonServiceException error = new AmazonServiceException(
                        "DescribeInstances failed with HTTP " + status + ": " + new String(body, "UTF-8"));
                error.setStatusCode(status);
                error.setServiceName("AmazonEC2");
                // The SDK parses the error XML into an error code and message, while here the
                // message is the raw body and no error code is set.
                throw error;
            }
            return DescribeInstancesResult.fromXml(body);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to reach EC2 at " + endpoint, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) {
            try (InputStream in = stream) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }
}
