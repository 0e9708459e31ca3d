package com.lorvilio.dguard_android.util.ui;

import android.content.Context;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's single Picasso, loading over OkHttp with the current server's headers (authentication
 * and session cookie) and recording what each response said (type, time, text body) in
 * responseData, keyed by the request's full URL.
 */
public class PabloPicasso {

    /**
     * Oldest entries are dropped past this size: live polling asks a new URL for every frame.
     */
    private static final int MAX_RESPONSES = 500;

    public static final Map<String, DataResponse> responseData = Collections.synchronizedMap(
            new LinkedHashMap<String, DataResponse>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, DataResponse> eldest) {
                    return size() > MAX_RESPONSES;
                }
            });

    private static volatile Map<String, String> sHeaders;
    private static Picasso sInstance;
    private static Context sAppContext;

    private PabloPicasso() {
    }

    /**
     * Returns the shared Picasso; from now on every request carries these headers (none if null).
     */
    public static synchronized Picasso with(Context context, Map<String, String> headers) {
        sHeaders = headers;
        Context appContext = context.getApplicationContext();
        // Built once per application (a new application, as in tests, gets a new one).
        if (sInstance == null || sAppContext != appContext) {
            sAppContext = appContext;
            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    Map<String, String> current = sHeaders;
                    if (current != null) {
                        for (Map.Entry<String, String> header : current.entrySet()) {
                            if (header.getKey() != null && header.getValue() != null) {
                                builder.header(header.getKey(), header.getValue());
                            }
                        }
                    }
                    Request request = builder.build();
                    Response response = chain.proceed(request);
                    return keepResponseData(request.urlString(), response);
                }
            });
            sInstance = new Picasso.Builder(appContext)
                    .downloader(new OkHttpDownloader(client)).build();
        }
        return sInstance;
    }

    /**
     * Stores the response's data under url. A text body is read here, so the response handed on
     * gets a copy of it.
     */
    private static Response keepResponseData(String url, Response response) throws IOException {
        DataResponse data = new DataResponse();
        data.setContentType(response.header("Content-Type", ""));
        // Empty rather than null: DataResponse's date getters then answer "" instead of failing.
        data.setLastModified(response.header("Last-Modified", ""));
        if (data.isText() && response.body() != null) {
            MediaType type = response.body().contentType();
            byte[] bytes = response.body().bytes();
            data.setBodyString(new String(bytes, type != null && type.charset() != null ? type.charset().name() : "ISO-8859-1"));
            response = response.newBuilder().body(ResponseBody.create(type, bytes)).build();
        }
        responseData.put(url, data);
        return response;
    }
}
