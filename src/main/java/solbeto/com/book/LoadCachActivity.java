/*
 * Downloads the page images of a book into the cache one at a time, shows progress on a
 * WaterWaveView, and ends with result 1 once all of them are done. get_data fetches the page list,
 * begcach handles page num, and begcach2 polls CachefileYc.isCompleted(num) every 500 ms before
 * moving on to the next page. CachefileYc.allFileDownloadThread is cleared at the start and gets a
 * null entry for each page with an empty image URL. After the last page, isCompletedall is checked
 * after 1.5 s and then every second by begcach3.
 */
package solbeto.com.book;

import android.os.Handler;
import android.view.KeyEvent;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.WaterWaveView;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadCachActivity extends BaseActivity {
    private WaterWaveView  bar;
    private String id;
    HttpUtils    httpUtils=new HttpUtils();
    /**
     * Index of the page being handled; it is also the progress value and the index passed to
     * isCompleted.
     */
    private int num=0;
    public List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData = new ArrayList<HuibenDetil2Model.DataBean.OdataBean.HuibenBean>();
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_load_cach);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        id=getIntent().getStringExtra("id");
        bar=findViewById(R.id.water_wave_view);
        // Cleared so entries from an earlier download do not count toward isCompleted or
        // isCompletedall.
        CachefileYc.allFileDownloadThread.clear();
        get_data();
    }
    private void get_data() {
        Map<String,String> params=new HashMap<>();
        params.put("id",id);
        httpUtils.post(params,getResources().getString(R.string.getdetail_nouid), new HttpCallBack<HuibenDetil2Model>() {

            @Override
            public void onSuccess(HuibenDetil2Model huibenDetilModel) {
                //依次缓存所有图片
                mData.addAll(huibenDetilModel.getData().getOdata().getHuiben());
                // The bar's maximum is the page count, and its progress is the number of pages
                // finished.
                bar.setMax(mData.size());
                bar.setProgressSync(0);
                begcach();
            }

            @Override
            public void onError() {
                // Nothing can be cached without the page list: ends without result 1.
                finish();
            }

        });
    }
    /*
        开始下载
     */
    public void begcach(){
        // A page with an empty image URL is passed over like a page already cached. An empty list
        // throws here.
        if(!mData.get(num).getImg().equals("")){
            throdcachimg(mData.get(num).getImg(),mData.get(num).getId());
        }else {
            // A null entry is added for this page instead of a download, then polling starts as
            // usual.
            CachefileYc.allFileDownloadThread.add(null);
            begcach2();
        }
    }
    /*
        轮询当前图片是否下载完成
     */
    public void begcach2(){
        // 延时500毫秒检查下载状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(CachefileYc.isCompleted(num))) {
                    begcach2();
                } else {
                    // num advances only after page num is reported complete, so pages are handled
                    // one after another.
                    num++;
                    bar.setProgressSync(num);
                    if(num>=mData.size()){
                        // After the last page the check waits 1.5 s, then hands over to begcach3
                        // if any download is still unfinished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!CachefileYc.isCompletedall()){
                                    begcach3();
                                }else {
                                    // Result 1 tells the caller that the cache is filled.
                                    setResult(1);
                                    finish();
                                }
                            }
                        },1500);
                    }else {
                        begcach();
                    }

                }
            }
        }, 500);
    }
    /*
            轮询全部图片是否下载完成
         */
    public void begcach3(){
        // 延时1000毫秒检查下载状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(CachefileYc.isCompletedall())) {
                    begcach3();
                } else {
                    setResult(1);
                    finish();
                }
            }
        }, 1000);
    }
    /*
        下载当前图片并等待完成
     */
    public void throdcachimg(final String imgurl, final String idd){
        // Calls findandsave for the page, with its file named from GetMD5Code of the page id, then
        // polls for completion.
        CachefileYc.findandsave(LoadCachActivity.this,imgurl,CachefileYc.GetMD5Code(idd),".jpg");
        begcach2();
    }

    /* 屏蔽返回键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first back press is consumed; repeated key events and other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            //按下的如果是BACK，同时没有重复
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
