/*
 * Abstract base for the app's screens: onCreate makes the window fullscreen, sets up the shared
 * Universal Image Loader, then calls the subclass hooks setRootView, initView and initData in that
 * order. A subclass must therefore set its layout before it looks up views, and may use those
 * views when it loads data. Each instance is passed to ActiviyController.addActivity on create and
 * to removeActivity on destroy.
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

public abstract class BaseActivity extends AppCompatActivity {
    private View mLoadingView;
    private WindowManager.LayoutParams mlodingParams;

    protected abstract void setRootView();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiviyController.addActivity(this);

       // Runs before setRootView, so the fullscreen flag is already on the window when the
       // subclass sets its content.
       this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs on each screen's creation with the application context, so the singleton loader is
        // not bound to this activity's lifetime.
        initImageLoader(getApplicationContext());
        // initView must come after setRootView because findViewById returns null before a content
        // view is set, and initData comes last because subclasses use those views in it.
        setRootView();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActiviyController.removeActivity(this);
    }

    /**
     * Returns early when no loading view is attached, and clears both fields after removing it, so
     * a second call does nothing instead of asking the WindowManager to remove a view it no longer
     * holds.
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
        // FLAG_TRANSLUCENT_STATUS exists from KITKAT on, hence the version check.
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
        // Images default to both memory and disk caching unless a display call passes its own
        // options.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Loader threads run at NORM_PRIORITY - 2, which is 5 - 2 = 3, below normal priority; LIFO
        // loads the most recently requested image first, and disk cache files are named by the MD5
        // hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // init installs this configuration on the process-wide singleton that every screen shares.
        ImageLoader.getInstance().init(config);
    }

    /**
     * 添加LoadView
     */
    protected void addLoadView() {

    }

}
