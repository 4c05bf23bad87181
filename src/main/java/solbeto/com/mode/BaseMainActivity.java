/*
 * Same base screen setup as BaseActivity, but without the ActiviyController registration. onCreate
 * makes the window fullscreen, configures the shared Universal Image Loader from the application
 * context, then calls setRootView, initView and initData in that order. Subclasses must set their
 * layout in setRootView before initView looks up views.
 */
package solbeto.com.mode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public abstract class BaseMainActivity extends AppCompatActivity {
    private View mLoadingView;
    private WindowManager.LayoutParams mlodingParams;

    protected abstract void setRootView();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Set before the subclass sets its content, so the layout goes into a window that is
       // already fullscreen.
       this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Configures the singleton loader from the application context rather than from this
        // activity.
        initImageLoader(getApplicationContext());
        // The order matters: views exist only after setRootView, and initData may use what
        // initView found.
        setRootView();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null loading view means nothing is attached, so the method returns early; both fields are
     * nulled afterwards, which makes a repeat call a no-op.
     */
    protected final void dismissLoadView() {
        if (mLoadingView == null) {
            return;
        }
        mLoadingView.setVisibility(View.GONE);
        getWindowManager().removeView(mLoadingView);
        mLoadingView = null;
        mlodingParams = null;
    }

    private void initState() {
        // The translucent status flag is only available from KITKAT, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 跳转页面
     */
    protected void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }
    private void initImageLoader(Context context) {
        // Memory and disk caching are on by default for every image shown through the loader.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Threads run at priority 5 - 2 = 3, newer requests are served first (LIFO), only one size
        // per image is kept in memory, and disk files are named by MD5 of the URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // The configuration goes to the single process-wide loader instance.
        ImageLoader.getInstance().init(config);
    }

    /**
     * 添加LoadView
     */
    protected void addLoadView() {

    }

}
