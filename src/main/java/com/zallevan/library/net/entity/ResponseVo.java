package com.zallevan.library.net.entity;

/**
 * Answer of a server request: whether it came back and what it holds.
 */
public class ResponseVo<T> {
    private final boolean mSuccess;
    private final T mVo;

    public ResponseVo(boolean success, T vo) {
        mSuccess = success;
        mVo = vo;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public T getVo() {
        return mVo;
    }
}
