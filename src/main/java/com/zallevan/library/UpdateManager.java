/*
 * Runs an update offer from start to finish. showNoticeDialog asks the user, and the update button
 * leads to showDownloadDialog, which requests storage write permission and passes download as the
 * callback. download saves the file into the public Download folder through AsyncHttpClient while
 * a non-cancelable dialog shows the percent. On success the file is opened with the package
 * installer when mApk is true, or otherwise handed to the listener's onInstall. The optional
 * DownloadListener is told of each stage.
 */
package com.zallevan.library;

import android.Manifest;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.heaton.coolshoe.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zallevan.library.widget.AlertDialog;

import org.apache.http.Header;

import java.io.File;

/**
 * Offers a new version, downloads it with a progress dialog and installs it (an APK through the
 * package installer, another file through the listener's onInstall).
 */
public class UpdateManager {
    /**
     * Supplies the context and performs the permission request that gates every download.
     */
    private final RequestPermissionListener mPermissionListener;
    private final Context mContext;
    /**
     * True by default, so the finished file is opened as an APK; false hands it to onInstall
     * instead.
     */
    private boolean mApk = true;
    /**
     * Optional, and each call to it is null-checked.
     */
    private DownloadListener mDownloadListener;

    public interface DownloadListener {
        void onPreDownload(String fileName);

        /**
         * The percent downloaded so far.
         */
        void onDownloading(int percent);

        void onInstall(File file);

        void onDownloadComplete();

        void onDownloadFailed();
    }

    public UpdateManager(RequestPermissionListener permissionListener) {
        mPermissionListener = permissionListener;
        mContext = permissionListener.getContext();
    }

    public void setApk(boolean apk) {
        mApk = apk;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Update or later; with AppConfig.DIALOG_BUTTON_REVERSAL the update button is the positive one.
     */
    public void showNoticeDialog(String msg, final String url, final float size) {
        DialogInterface.OnClickListener update = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog(url, size);
            }
        };
        Builder builder = new Builder(mContext).setMessage(msg);
        // Update always runs showDownloadDialog and later just closes the dialog. Only the side
        // that carries update changes: it is the negative button by default.
        if (AppConfig.DIALOG_BUTTON_REVERSAL) {
            builder.setPositiveButton(R.string.update_now, update).setNegativeButton(R.string.update_later, null);
        } else {
            builder.setNegativeButton(R.string.update_now, update).setPositiveButton(R.string.update_later, null);
        }
        builder.show();
    }

    /**
     * Downloads url (size in KB) into the Download folder once storage may be written.
     */
    public void showDownloadDialog(final String url, final float size) {
        // download runs only through this callback, so nothing is fetched until the permission
        // listener runs it.
        mPermissionListener.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                mContext.getString(R.string.storage_permission), new Runnable() {
                    @Override
                    public void run() {
                        download(url, size);
                    }
                });
    }

    private void download(String url, float size) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The file takes the URL's last path segment as its name, so a URL ending in /shoe.apk
        // saves as shoe.apk.
        File target = new File(dir, Uri.parse(url).getLastPathSegment());
        final AlertDialog dialog = new AlertDialog(mContext, R.style.DialogTheme_Style_Progress);
        dialog.setView(R.layout.update_layout);
        // The dialog cannot be cancelled, so only success or failure closes it.
        dialog.setCancelable(false);
        dialog.show();
        final TextView tvText = dialog.findViewById(R.id.tv_text);
        tvText.setText(mContext.getString(R.string.downloading, 0));
        ((TextView) dialog.findViewById(R.id.tv_total)).setText(mContext.getString(R.string.download_total, size / 1024f));
        if (mDownloadListener != null) mDownloadListener.onPreDownload(target.getName());
        new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(target) {
            // Starts at -1 so the first report, even 0 percent, gets through.
            private int mPercent = -1;

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Multiplying before dividing keeps integer precision: 1,500,000 of 3,000,000
                // bytes gives 50. An unknown total, 0 or less, shows 0.
                int percent = totalSize > 0 ? (int) (bytesWritten * 100 / totalSize) : 0;
                // Repeated percents are dropped, so the text and the listener change once per
                // whole percent, however many chunks arrive.
                if (percent == mPercent) return;
                mPercent = percent;
                tvText.setText(mContext.getString(R.string.downloading, percent));
                if (mDownloadListener != null) mDownloadListener.onDownloading(percent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The dialog closes and completion is reported before the install starts.
                dialog.dismiss();
                if (mDownloadListener != null) mDownloadListener.onDownloadComplete();
                if (mApk) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // NEW_TASK lets the intent start from a context that may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else if (mDownloadListener != null) {
                    mDownloadListener.onInstall(file);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The stack trace prints only in debug builds; the dialog always closes and a
                // toast reports the failure.
                if (AppConfig.DEBUG) throwable.printStackTrace();
                dialog.dismiss();
                Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
                if (mDownloadListener != null) mDownloadListener.onDownloadFailed();
            }
        });
    }
}
