/*
 * Downloads a file by path through the service and hands back the raw body stream, with no
 * caching.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

import java.io.InputStream;

import retrofit.client.Response;

public class FileRequest extends RetrofitSpiceRequest<InputStream, WeldenixApiInterface> {
    private String fileName;

    public FileRequest(String path) {
        super(InputStream.class, WeldenixApiInterface.class);
        this.fileName = path;
    }

    @Override
    public InputStream loadDataFromNetwork() throws Exception {
        Response response = getService().getImage(fileName);
        // A null response yields null instead of a stream. A stream is returned unread, so whoever
        // receives it must consume and close it.
        return response != null ? response.getBody().in() : null;
    }
}
