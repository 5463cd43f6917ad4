/*
 * Exposes a Context and requests permissions with a fail string and success Runnable.
 */
package com.zallevan.library;

import android.content.Context;

public interface RequestPermissionListener {
    public Context getContext();

    public void requestPermission(String[] permission, String fail, Runnable success);
}
