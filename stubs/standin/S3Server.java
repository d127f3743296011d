package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Amazon S3, which cannot be reached here: the calls that the bucket screens and the
 * SFTP panes make through aws-android-sdk-s3 (list buckets, list a bucket's objects, get and put
 * an object), addressed path-style as the SDK does for an IP endpoint. It listens on loopback; the
 * system property aws.s3.endpoint (AwsCredentialsHelper.S3_ENDPOINT_PROPERTY) points the app's S3
 * clients at {@link #getUrl()}. It keeps in memory the buckets and objects that it is given or
 * sent, and answers from them. A request signed with another access key than the one it is given
 * is refused, as S3 refuses an unknown key; signatures are not checked.
 */
public class S3Server {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final String accessKey;
    private final Map<String, Map<String, StoredObject>> buckets = new TreeMap<>();

    private static class StoredObject {
        final byte[] data;
        final Instant modified = Instant.now();

        StoredObject(byte[] data) {
            this.data = data;
        }

        String eTag() {
            try {
                StringBuilder hex = new StringBuilder("\"");
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    hex.append(String.format("%02x", b));
                }
                return hex.append('"').toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public S3Server(String accessKey) throws IOException {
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

    /** Stores an object, making its bucket if it has none yet. */
    public synchronized void putObject(String bucket, String key, byte[] data) {
        buckets.computeIfAbsent(bucket, name -> new TreeMap<>()).put(key, new StoredObject(data));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String key = path.substring(bucket.length()).replaceFirst("^/", "");
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String type = "application/xml";
        byte[] answer;
        synchronized (this) {
            Map<String, StoredObject> objects = buckets.get(bucket);
            if (!accessKey.equals(accessKeyOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                status = 403;
                answer = error("InvalidAccessKeyId", "The AWS access key Id you provided does not exist in our records.", path);
            } else if (bucket.isEmpty() && "GET".equals(method)) {
                StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>owner</ID></Owner><Buckets>");
                for (String name : buckets.keySet()) {
                    // Every bucket's creation date is the epoch here, where S3 gives the time the
                    // bucket was made.
                    xml.append("<Bucket><Name>").append(escape(name)).append("</Name><CreationDate>")
                            .append(ISO.format(Instant.EPOCH)).append("</CreationDate></Bucket>");
                }
                answer = xml.append("</Buckets></ListAllMyBucketsResult>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (objects == null) {
                status = 404;
                answer = error("NoSuchBucket", "Not found", bucket);
            } else if (key.isEmpty() && "GET".equals(method)) {
                // Prefix, marker, delimiter and max-keys are ignored here. Every object comes in
                // one untruncated page, where S3 filters by them and pages after 1000 keys.
                StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(escape(bucket))
                        .append("</Name><Prefix></Prefix><Marker></Marker><IsTruncated>false</IsTruncated>");
                for (Map.Entry<String, StoredObject> object : objects.entrySet()) {
                    xml.append("<Contents><Key>").append(escape(object.getKey())).append("</Key><LastModified>")
                            .append(ISO.format(object.getValue().modified)).append("</LastModified><ETag>")
                            .append(escape(object.getValue().eTag())).append("</ETag><Size>")
                            .append(object.getValue().data.length)
                            .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
                }
                answer = xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
            } else if ("PUT".equals(method) && !key.isEmpty()) {
                // The SDK sends an object's body aws-chunked, each chunk with its signature.
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                StoredObject stored = new StoredObject(sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body);
                objects.put(key, stored);
                exchange.getResponseHeaders().add("ETag", stored.eTag());
                answer = new byte[0];
            } else if ("GET".equals(method) && objects.containsKey(key)) {
                StoredObject object = objects.get(key);
                exchange.getResponseHeaders().add("ETag", object.eTag());
                exchange.getResponseHeaders().add("Last-Modified",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(object.modified.atOffset(ZoneOffset.UTC)));
                type = "application/octet-stream";
                answer = object.data;
            } else {
                status = 404;
                answer = error("NoSuchKey", "Not found", key);
            }
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] error(String code, String message, String resource) {
        return ("<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>" + escape(resource)
                + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The access key that signed a request: "AWS4-HMAC-SHA256 Credential=KEY/date/region/s3/aws4_request, ..."
     * (Signature Version 4) or "AWS KEY:signature" (version 2); null when it is unsigned.
     */
    private static String accessKeyOf(String authorization) {
        if (authorization == null) {
            return null;
        }
        int credential = authorization.indexOf("Credential=");
        return (credential >= 0 ? authorization.substring(credential + 11)
                : authorization.substring(authorization.indexOf(' ') + 1)).split("[/:]", 2)[0];
    }

    /** Each chunk is its size in hex, ";chunk-signature=...", CRLF, the data and CRLF; the last is empty. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
