/*
 * Shows a modal dialog that can't be cancelled, holding a horizontal progress bar, and passes max
 * and progress reads and writes straight to that bar. The bar is built in the constructor, so
 * values set before initDialog are kept and shown once the dialog opens.
 */
package solbeto.com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The update download's progress dialog. setMax and setProgress may be called from the download
 * thread.
 */
public class MyProgressBar {
    private final Context mContext;
    private final ProgressBar progressBar;
    private AlertDialog dialog;

    public MyProgressBar(Context context) {
        mContext = context;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void initDialog() {
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("正在下载")
                .setView(progressBar)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public int getMax() {
        return progressBar.getMax();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    /**
     * Does nothing when initDialog was never called.
     */
    public void colseDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
