// Stand-in for android-gif-drawable's GifImageView: the real decoder is native Android code that cannot
// load on the JVM host used by Robolectric, so this is a plain ImageView (GIFs show as static images).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * The library's view reads its GIF source attributes here; this stub passes them to ImageView
     * unread.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
