/*
 * Generic over the parsed type, so each request names what it yields.
 */
package io.obnovex.internal.http;

/**
 * Result of one request: the parsed response, or a code and the cause.
 */
public interface OkHttpCallback<T> {
    void onResponse(T response);

    void onException(int code, Exception e);
}
