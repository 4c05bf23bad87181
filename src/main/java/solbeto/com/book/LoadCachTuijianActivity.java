/*
 * Copies the recommended list from HuibenTuijanActivity.mData and caches each item's cover image
 * one at a time, while a WaterWaveView shows how many items are done. Control loops through
 * begcach, throdcachimg and begcach2. begcach starts a download, or adds a null entry when the
 * image string is empty. begcach2 polls CachefileYc every half second until item num completes,
 * then advances num and calls begcach again. After the last item, begcach3 polls once a second
 * until CachefileYc reports every download finished, then sets result code 1 and closes.
 */
package solbeto.com.book;

import android.os.Handler;
import android.view.KeyEvent;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.WaterWaveView;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class LoadCachTuijianActivity extends BaseActivity {
    HttpUtils httpUtils = new HttpUtils();
    private WaterWaveView bar;
    /**
     * Index of the item being cached. After each item completes it is also the progress value, so
     * it runs from 0 up to mData.size().
     */
    private int num = 0;
    private List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData = new ArrayList<>();
    @Override
    protected void initView() {

    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_load_cach);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initData() {
        bar = findViewById(R.id.water_wave_view);
        get_data();
    }

    private void get_data() {
        mData.addAll(HuibenTuijanActivity.mData);
        // The maximum equals the item count, so with 3 items the bar reads 1, 2 and 3 as num
        // advances.
        bar.setMax(mData.size());
        bar.setProgressSync(0);
        begcach();
    }

    /**
     * Caches the item at index num. When the image string is empty, the item is passed over like
     * one already cached.
     */
    public void begcach() {
        //缓存当前绘本的封面图片
        if (!mData.get(num).getImg().equals("")) {
            throdcachimg(mData.get(num).getImg(), mData.get(num).getId());
        } else {
            CachefileYc.allFileDownloadThread.add(null);
            begcach2();
        }
    }
    public  void begcach2() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                //检查当前图片是否缓存完毕，完毕后刷新进度条
                if (!CachefileYc.isCompleted(num)) {
                    begcach2();
                }else {
                    // With 3 items num goes 0, 1, 2, 3. At 3 the size check below stops new
                    // downloads and switches to waiting for all of them.
                    num = num + 1;
                    bar.setProgressSync(num);
                    if (num >= mData.size()) {//所有图片都已开始缓存
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                //等待全部图片缓存完毕
                                if (!CachefileYc.isCompletedall()) {
                                    begcach3();
                                } else {
                                    setResult(1);
                                    finish();
                                }
                            }
                        }, 1500);//1.5秒后检查是否全部缓存完毕
                    } else begcach();
                }
            }
        }, 500);//每0.5秒检查一次当前图片是否缓存完毕
    }

    public  void begcach3() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                //等待全部图片缓存完毕
                if (!CachefileYc.isCompletedall()) {
                    begcach3();
                } else {
                    setResult(1);
                    finish();
                }
            }
        }, 1000);//每1秒检查一次是否全部缓存完毕
    }
    public void throdcachimg(final String imgurl,final String id) {
        // The cache file name comes from the item id through GetMD5Code, with .jpg added, not from
        // the image URL.
        String caceh_name = CachefileYc.GetMD5Code(id);
        CachefileYc.findandsave(LoadCachTuijianActivity.this, imgurl,caceh_name,".jpg");
        begcach2();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is consumed, which keeps the user on this screen while
        // caching runs. Repeated key events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
