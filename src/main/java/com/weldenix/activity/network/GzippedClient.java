package com.weldenix.activity.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Decodes gzip or deflate response bodies. ApiHeaders sets Accept-Encoding itself, so OkHttp
 * leaves the bodies compressed; every response, errors included, passes through here.
 */
public class GzippedClient implements Client {

    private final Client mDelegate;

    public GzippedClient(Client delegate) {
        mDelegate = delegate;
    }

    @Override
    public Response execute(Request request) throws IOException {
        // Retrofit sends a @POST without @Body with no body, which OkHttp 2.7 refuses; it goes
        // with an empty one.
        if (request.getBody() == null && "POST".equals(request.getMethod())) {
            request = new Request(request.getMethod(), request.getUrl(), request.getHeaders(),
                    new TypedByteArray("application/json; charset=UTF-8", new byte[0]));
        }
        Response response = mDelegate.execute(request);
        TypedInput body = response.getBody();
        String encoding = null;
        List<Header> headers = new ArrayList<Header>();
        for (Header header : response.getHeaders()) {
            if ("Content-Encoding".equalsIgnoreCase(header.getName())) {
                encoding = header.getValue();
            } else if (!"Content-Length".equalsIgnoreCase(header.getName())) {
                headers.add(header);
            }
        }
        if (body == null || encoding == null) {
            return response;
        }
        encoding = encoding.toLowerCase();
        byte[] bytes = readAll(body.in());
        if (encoding.contains("gzip") && bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        } else if (encoding.contains("deflate") && bytes.length > 0) {
            bytes = readAll(new InflaterInputStream(new ByteArrayInputStream(bytes)));
        }
        return new Response(response.getUrl(), response.getStatus(), response.getReason(), headers,
                new TypedByteArray(body.mimeType(), bytes));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
