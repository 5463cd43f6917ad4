/*
 * Applies window flags chosen by subclasses when created, and runs an action once a set of runtime
 * permissions is held. requestPermission runs the action at once when all are granted. Otherwise
 * it stores the action and the failure text and asks Android, and onRequestPermissionsResult later
 * runs the action or shows the text.
 */
package com.zallevan.library.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zallevan.library.RequestPermissionListener;

/**
 * Activity of the app: window flags and runtime permissions.
 */
public class BaseActivity extends FragmentActivity implements RequestPermissionListener {
    private static final int REQUEST_PERMISSION = 0x501;
    /**
     * Both flags are read only in onCreate, so a subclass must set them before calling
     * super.onCreate.
     */
    protected boolean mFullScreen = false;
    protected boolean mHideNavigation = false;
    private Runnable mPermissionSuccess;
    private String mPermissionFail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The immersive sticky flag exists only from KitKat on.
        if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void requestPermission(String[] permissions, String fail, Runnable success) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Only one pending request is held: a second call before the answer replaces
                // these.
                mPermissionSuccess = success;
                mPermissionFail = fail;
                // The first missing permission asks for the whole array, granted ones included.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
                return;
            }
        }
        if (success != null) success.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;
        // An empty result array, as when the request is cancelled, counts as a denial.
        for (int result : grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, mPermissionFail, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (mPermissionSuccess != null) mPermissionSuccess.run();
    }
}
