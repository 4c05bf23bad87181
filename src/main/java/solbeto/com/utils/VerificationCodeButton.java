/*
 * Button that remembers the text and background it was inflated with. It disables itself while a
 * code is sent and during a per-second countdown, and restores those remembered values when reset
 * or when the countdown ends.
 */
package solbeto.com.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The send-code button: shows that the code is being sent, then counts down before another code
 * may be asked for, and can be set back to normal.
 */
public class VerificationCodeButton extends AppCompatButton {
    private final CharSequence normalText;
    private final Drawable normalBackground;
    private CountDownTimer timer;

    public VerificationCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalText = getText();
        normalBackground = getBackground();
    }

    public void startLoad() {
        setEnabled(false);
        setText("发送中...");
    }

    public void aginAfterTime(int seconds) {
        setEnabled(false);
        // A running countdown is cancelled first, so two timers never write to the text.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59,200 ms left shows 60. Any time above zero shows
                // at least 1, so the label never reads 0 before onFinish.
                setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                setNoraml();
            }
        }.start();
    }

    public void setNoraml() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setEnabled(true);
        setText(normalText);
        setBackground(normalBackground);
    }
}
