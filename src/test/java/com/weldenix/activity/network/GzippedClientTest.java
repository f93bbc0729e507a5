package com.weldenix.activity.network;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;

public class GzippedClientTest {

    private static String body(Response response) throws IOException {
        InputStream in = response.getBody().in();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Response respond(byte[] bytes, Header... headers) throws IOException {
        Request request = new Request("POST", "https://acme.company.example/json/GetLead", Collections.<Header>emptyList(), null);
        final Response raw = new Response(request.getUrl(), 200, "OK", Arrays.asList(headers),
                new TypedByteArray("application/json", bytes));
        return new GzippedClient(r -> raw).execute(request);
    }

    @Test
    public void gzipBodiesAreUnpacked() throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write("{\"d\":1}".getBytes(StandardCharsets.UTF_8));
        }
        Response response = respond(packed.toByteArray(), new Header("Content-Encoding", "gzip"));
        assertEquals("{\"d\":1}", body(response));
    }

    @Test
    public void plainBodiesPassAsTheyCame() throws IOException {
        assertEquals("{\"d\":2}", body(respond("{\"d\":2}".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aPostWithoutBodyGoesWithAnEmptyOne() throws IOException {
        Request[] sent = new Request[1];
        new GzippedClient(r -> {
            sent[0] = r;
            return new Response(r.getUrl(), 200, "OK", Collections.<Header>emptyList(), null);
        }).execute(new Request("POST", "https://acme.company.example/json/GetActvities", Collections.<Header>emptyList(), null));
        assertEquals(0, sent[0].getBody().length());
    }
}
