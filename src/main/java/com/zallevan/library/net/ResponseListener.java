package com.zallevan.library.net;

/**
 * Receives the answer of a NetApi request on the thread that made it.
 */
public interface ResponseListener<T> {
    void onResponse(T response);
}
