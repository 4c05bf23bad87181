/*
 * Builds a dialog entirely in code, without a layout file, from text and listeners collected by
 * the Builder. create lays out, in order, the title, the message, the check box and a row with the
 * positive and the negative button. The check box is made when the Builder is made, so a caller
 * can keep it through get_box and read whether it was ticked when a button is pressed.
 */
package solbeto.com.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The update offer: a title, a message, a "don't ask again for 10 days" box and two buttons.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Created once per Builder and added to the dialog by create, so create should run only
         * once for each Builder, because a view can have only one parent.
         */
        private final CheckBox box;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
            box = new CheckBox(context);
            // The label is fixed here, and callers can only read the box through get_box.
            box.setText("10天内不再提示");
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Returns the same box that create places in the dialog, so reading isChecked from it
         * shows the user's choice.
         */
        public CheckBox get_box() {
            return box;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // These values are pixels, so the spacing looks smaller on denser screens.
            content.setPadding(40, 30, 40, 20);
            TextView titleView = new TextView(context);
            titleView.setText(title);
            // A plain float size is read as sp, so the title follows the user's font-size setting.
            titleView.setTextSize(20);
            content.addView(titleView);
            TextView messageView = new TextView(context);
            messageView.setText(message);
            content.addView(messageView);
            content.addView(box);
            LinearLayout buttons = new LinearLayout(context);
            // The positive button is added first, so it sits to the left of the negative one in
            // the horizontal row.
            buttons.addView(button(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE));
            buttons.addView(button(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE));
            content.addView(buttons);
            dialog.setContentView(content);
            return dialog;
        }

        private Button button(final CustomDialog dialog, String text, final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button whose listener is null does nothing. The buttons never close the
                    // dialog themselves, so a listener has to dismiss it.
                    if (listener != null) {
                        // The listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE,
                        // which matches the signature of a standard DialogInterface click.
                        listener.onClick(dialog, which);
                    }
                }
            });
            return button;
        }
    }
}
