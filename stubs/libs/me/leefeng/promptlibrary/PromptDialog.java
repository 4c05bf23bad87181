// Stand-in for promptlibrary's PromptDialog: the library is not served by any reachable registry,
// so loading / toast-like / confirm prompts are built on android.app.AlertDialog.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PromptDialog {

    private static final long AUTO_DISMISS_MS = 1500;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog current;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The withAnim flag is ignored in this stub, while the library uses it to choose whether the
     * prompt appears animated.
     */
    public void showLoading(String text, boolean withAnim) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        layout.addView(progress);
        TextView label = new TextView(activity);
        label.setText(text);
        label.setPadding(pad, 0, 0, 0);
        layout.addView(label);
        show(new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create());
    }

    /**
     * showWarn and showSuccess look the same here, a plain message closed after AUTO_DISMISS_MS,
     * whereas the library marks them with different icons.
     */
    public void showWarn(String text) {
        showTimed(text);
    }

    public void showSuccess(String text) {
        showTimed(text);
    }

    public void showWarnAlert(String text, final PromptButton ok, final PromptButton cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(text);
        if (ok != null) {
            builder.setPositiveButton(ok.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ok.getListener() != null) {
                        ok.getListener().onClick(ok);
                    }
                }
            });
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancel.getListener() != null) {
                        cancel.getListener().onClick(cancel);
                    }
                }
            });
        }
        show(builder.create());
    }

    public void dismissImmediately() {
        if (current != null) {
            if (current.isShowing()) {
                current.dismiss();
            }
            current = null;
        }
    }

    private void showTimed(String text) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text).create();
        if (show(dialog)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == dialog) {
                        dismissImmediately();
                    } else if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, AUTO_DISMISS_MS);
        }
    }

    /** Replaces whatever this prompt shows with dialog; skipped when the activity is going away. */
    private boolean show(AlertDialog dialog) {
        dismissImmediately();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        current = dialog;
        dialog.show();
        return true;
    }
}
