// Stand-in for com.adoisstudio.helper.Api: the adoisstudio helper library is not served by any
// package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One JSON call to the server: run() POSTs the request Json as application/json on OkHttp's worker
 * and hands the answer, parsed as Json, to the listeners. A network failure or an answer that is
 * not a JSON object is an error (onResult gets null). Every listener runs on the main thread:
 * onLoading(true) first, onLoading(false) when the answer is in, then the success or error
 * listeners, then onResult. Nothing is called after cancel().
 */
public class Api {
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Loading, success and error in one listener; it is also an OnLoadingListener.
     */
    public interface OnAllApiEventListener extends OnLoadingListener {
        void onSuccess(Json json);

        void onError();
    }

    public interface OnLoadingListener {
        void onLoading(boolean isLoading);
    }

    public interface OnSuccessListener {
        void onSuccess(Json json);
    }

    public interface OnErrorListener {
        void onError();
    }

    public interface OnResultListener {
        /**
         * The answer, or null when the call failed.
         */
        void onResult(Json json);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String name;
    private final String url;
    private Json json = new Json();
    private Json headers = new Json();
    private OnAllApiEventListener allEventListener;
    private OnLoadingListener loadingListener;
    private OnSuccessListener successListener;
    private OnErrorListener errorListener;
    private OnResultListener resultListener;
    private Call call;
    private volatile boolean cancelled;

    private Api(Context context, String url) {
        this.name = context == null ? "Api" : context.getClass().getSimpleName();
        this.url = url;
    }

    public static Api newApi(Context context, String url) {
        return new Api(context, url);
    }

    public Api addJson(Json json) {
        this.json = json == null ? new Json() : json;
        return this;
    }

    /**
     * Each key of the Json is sent as a request header.
     */
    public Api onHeaderRequest(Json headers) {
        this.headers = headers == null ? new Json() : headers;
        return this;
    }

    public Api onAllEvent(OnAllApiEventListener listener) {
        allEventListener = listener;
        return this;
    }

    public Api onLoading(OnLoadingListener listener) {
        loadingListener = listener;
        return this;
    }

    public Api onSuccess(OnSuccessListener listener) {
        successListener = listener;
        return this;
    }

    public Api onError(OnErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public Api onResult(OnResultListener listener) {
        resultListener = listener;
        return this;
    }

    public Api run(final String tag) {
        H.log(name, tag + " -> " + url + "\n" + json);
        onMain(() -> loading(true));
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url)
                    .post(RequestBody.create(JSON, json.toString()));
            for (Iterator<String> keys = headers.object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.header(key, headers.getString(key));
            }
            request = builder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            // no or malformed url / header
            H.log(name, tag + " bad request: " + e);
            answer(null);
            return this;
        }
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                H.log(name, tag + " failed: " + e);
                answer(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Json result = null;
                try {
                    String text = response.body() == null ? "" : response.body().string();
                    H.log(name, tag + " <- " + response.code() + "\n" + text);
                    result = new Json(text);
                } catch (IOException | JSONException e) {
                    H.log(name, tag + " bad answer: " + e);
                } finally {
                    response.close();
                }
                answer(result);
            }
        });
        return this;
    }

    /**
     * Drops the call; none of its listeners is called afterwards.
     */
    public void cancel() {
        cancelled = true;
        if (call != null) call.cancel();
    }

    private void answer(final Json result) {
        main.post(() -> {
            if (cancelled) return;
            loading(false);
            if (result != null) {
                if (successListener != null) successListener.onSuccess(result);
                if (allEventListener != null) allEventListener.onSuccess(result);
            } else {
                if (errorListener != null) errorListener.onError();
                if (allEventListener != null) allEventListener.onError();
            }
            if (resultListener != null) resultListener.onResult(result);
        });
    }

    private void loading(boolean isLoading) {
        if (cancelled) return;
        if (loadingListener != null) loadingListener.onLoading(isLoading);
        if (allEventListener != null && allEventListener != loadingListener) allEventListener.onLoading(isLoading);
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }
}
