/*
 * Shows a recommended picture book. It fetches the page list for the intent's id, copies each page
 * into the static mData with "tuijian" appended to its id, and checks that every page image has a
 * cached jpg. If any file is missing it starts LoadCachTuijianActivity for request 1. Otherwise,
 * or once that screen returns, a background thread decodes the first two pages through
 * changeBitmap, which fits an image into a white screen-sized bitmap, and hands the list to
 * BookPage2View. Two buttons toggle automatic paging and automatic audio on the page view, and
 * audio focus taken in onResume pauses playback when it is lost. onDestroy releases the player and
 * the page bitmaps and empties the shared list.
 */
package solbeto.com.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import solbeto.com.R;
import solbeto.com.mode.ActiviyClearController;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.model.HuibenDetilTuijanModel;
import solbeto.com.model.SimpleModel;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages a recommended book that is flipped through BookPage2View. The page list mData is static, so
 * it is shared by every instance and is only emptied in onDestroy.
 */
public class HuibenTuijanActivity extends BaseActivity {
    /**
     * One HttpUtils serves both requests made in initData: the book fetch and the history record.
     */
    HttpUtils httpUtils = new HttpUtils();
    public static List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData = new ArrayList<HuibenDetil2Model.DataBean.OdataBean.HuibenBean>();
    private BookPage2View mBookPage;
    private ImageLoader imageLoader;//图片加载类
    private AudioManager mAm;
    /**
     * Set from the default display in initView and read by changeBitmap, so every page bitmap is
     * one screen in size; they must be set before any page is decoded.
     */
    private int viewHeight,viewWidth;//屏幕宽高
    /**
     * Book id from the launching intent's "id" extra, sent with both requests.
     */
    private String id;
    /**
     * Page number view handed to BookPage2View.init together with the page list.
     */
    private TextView mNewpagenum;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_huiben);
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initView() {
        ActiviyClearController.addActivity(this);
        id=getIntent().getStringExtra("id");
        imageLoader = ImageLoader.getInstance();
        mNewpagenum=findViewById(R.id.new_page_num);
        mBookPage =findViewById(R.id.view_book_page);
        //定义悬浮层按钮
        final ImageView mBtnpull=findViewById(R.id.pull_btn);
        mBtnpull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the button state; any tag other than "no" is treated as on, so
                // what the first press does depends on the tag the layout sets.
                if(mBtnpull.getTag().equals("no")){
                    mBookPage.autopage=true;
                    mBtnpull.setBackgroundResource(R.drawable.pull_on);
                    mBtnpull.setTag("on");
                    // Turning auto paging on also starts playback, but only when auto audio is on
                    // and the player is idle, so a sound already playing is not restarted.
                    if(mBookPage.automusic && !mBookPage.get_mp3player().isPlaying()){
                        mBookPage.play_mp3();
                    }
                }else {
                    mBookPage.autopage=false;
                    mBtnpull.setBackgroundResource(R.drawable.pull_off);
                    mBtnpull.setTag("no");
                }
            }
        });

        final ImageView mBtnplay=findViewById(R.id.play_btn);
        mBtnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles automatic audio. Turning it on starts playback at once; turning it off
                // pauses the player only if it is playing, and auto paging is left as it is.
                if(mBtnplay.getTag().equals("no")){
                    mBtnplay.setBackgroundResource(R.drawable.play_mp3);
                    mBtnplay.setTag("auto");
                    mBookPage.automusic=true;
                    mBookPage.play_mp3();
                }else {
                    mBtnplay.setBackgroundResource(R.drawable.jingyin);
                    mBtnplay.setTag("no");
                    mBookPage.automusic=false;
                    if(mBookPage.get_mp3player().isPlaying()){
                        mBookPage.mp3_pause();
                    }
                }
            }
        });
        ImageView btn_out=findViewById(R.id.out_btn);
        btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }

        });
        // The display size in pixels becomes the size of every page bitmap built by changeBitmap.
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();
    }

    @Override
    protected void initData() {
        // The book fetch and the history record are sent one after the other without waiting for
        // each other; the record does not depend on the book loading.
        get_data();
        history_save();
    }
    private void get_data() {
        Map<String,String> params=new HashMap<>();
        params.put("id",id);
        httpUtils.post(params,getResources().getString(R.string.get_book_detail), new HttpCallBack<HuibenDetilTuijanModel>() {

            @Override
            public void onSuccess(HuibenDetilTuijanModel huibenDetilModel) {
                // Any status other than 1 counts as a failure and leaves mData as it was.
                if(huibenDetilModel.getStatus()==1){
                    mData.clear();
                    for (int i=0;i<huibenDetilModel.getData().getHuiben().size();i++){
                        HuibenDetil2Model.DataBean.OdataBean.HuibenBean page = new HuibenDetil2Model.DataBean.OdataBean.HuibenBean();
                        // Each page's cache file is named from this suffixed id, so it differs
                        // from a file keyed by the bare id, as LoadCachActivity uses.
                        page.setId(huibenDetilModel.getData().getHuiben().get(i).getId()+"tuijian");
                        page.setMp3(huibenDetilModel.getData().getHuiben().get(i).getMp3());
                        page.setImg(huibenDetilModel.getData().getHuiben().get(i).getImg());
                        // Pages are appended to the static list, emptied above so that entries
                        // left over from an earlier instance do not stay in front of the new ones.
                        mData.add(page);
                    }
                    // Every page needs its cached jpg before the book can be shown at once. The
                    // loop stops at the first missing file, because one gap is enough to send the
                    // user to the cache screen.
                    boolean needload=false;
                    for (int i=0;i<mData.size();i++){
                        File file;
                        // From Android 10 (Q) the file is looked for under the app's external
                        // cache directory, and on older versions under a fixed path on shared
                        // storage.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                            file=new File(getExternalCacheDir()+ CachefileYc.GetMD5Code(mData.get(i).getId())+".jpg");

                        }else {
                            file = new File("/sdcard/android/data/solbeto.com/cache/" + CachefileYc.GetMD5Code(mData.get(i).getId())+".jpg");
                        }
                        if (!file.exists()) {
                            needload=true;
                            break;
                        }
                    }
                    if(needload){
                        Intent mIntent=new Intent(HuibenTuijanActivity.this, LoadCachTuijianActivity.class);
                        // Request code 1 is matched in onActivityResult, which builds the first
                        // two pages once the cache screen closes.
                        startActivityForResult(mIntent,1);
                    }else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first two pages get a bitmap before init; a book of one
                                // page has no second. Decoding runs off the UI thread because
                                // loadImageSync blocks.
                                mData.get(0).setImgbit(changeBitmap(""+CachefileYc.findandsave(HuibenTuijanActivity.this,mData.get(0).getImg(),CachefileYc.GetMD5Code(mData.get(0).getId()),".jpg")));
                                if(mData.size()>1){
                                    mData.get(1).setImgbit(changeBitmap(""+CachefileYc.findandsave(HuibenTuijanActivity.this,mData.get(1).getImg(),CachefileYc.GetMD5Code(mData.get(1).getId()),".jpg")));
                                }
                                mBookPage.init(HuibenTuijanActivity.this,mData,mNewpagenum);
                            }
                        }).start();
                    }

                }else {
                    Toast.makeText(HuibenTuijanActivity.this,"书本获取失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError() {
                Toast.makeText(HuibenTuijanActivity.this,"书本获取失败",Toast.LENGTH_SHORT).show();
            }

        });
    }
    /*
     *保存阅读情况到历史记录
     */
    private void history_save() {
        Map<String,String> params=new HashMap<>();
        params.put("id",id);
        params.put("uid", LoginUser.getKey("uid",this));
        params.put("fengmian",getIntent().getStringExtra("fengmian"));
        params.put("book_title",getIntent().getStringExtra("book_title"));
        params.put("book_type","putong");
        httpUtils.post(params,getResources().getString(R.string.history_save), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel simpleModel) {
            }
            @Override
            public void onError() {
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the cache screen started from get_data. After it returns, the first two
        // pages are decoded from the cache in the same way as when every file was already there.
        if(requestCode==1){
             //处理前两页图片后初始化翻页控件
             new Thread(new Runnable() {
                 @Override
                 public void run() {
                     mData.get(0).setImgbit(changeBitmap(""+CachefileYc.findandsave(HuibenTuijanActivity.this,mData.get(0).getImg(),CachefileYc.GetMD5Code(mData.get(0).getId()),".jpg")));
                     if(mData.size()>1){
                         mData.get(1).setImgbit(changeBitmap(""+CachefileYc.findandsave(HuibenTuijanActivity.this,mData.get(1).getImg(),CachefileYc.GetMD5Code(mData.get(1).getId()),".jpg")));
                     }
                     mBookPage.init(HuibenTuijanActivity.this,mData,mNewpagenum);
                 }
             }).start();

         }
    }
    /*
    用于更改图片内容适应绘图尺寸
     */
    public Bitmap changeBitmap(String imgurl){
        Bitmap bitmap=imageLoader.loadImageSync(imgurl);
        // An image that cannot be loaded leaves the page empty, as the page view draws it.
        if(bitmap==null){
            return null;
        }
        int newWidth;
        int newHeight;
        if(bitmap.getHeight()<viewHeight && bitmap.getWidth()<viewWidth){
            //viewheight大于ivheight，viewwidth大于ivwidth
            newHeight=viewHeight;
            // Example on 1080x1920: a 600x800 image gives 600*1920/800 = 1440, which is more than
            // 1080, so the width is capped and the aspect ratio is not kept.
            newWidth=bitmap.getWidth()*newHeight/bitmap.getHeight();
            if(newWidth>viewWidth){
                newWidth=viewWidth;
            }
        }else if(bitmap.getHeight()>viewHeight && bitmap.getWidth()<viewWidth){
            //ivheight大于viewheight,ivwidth小于viewwidth
            newHeight=viewHeight;
            // Example on 1080x1920: a 500x2400 image gives 500*1920/2400 = 400, drawn at left
            // (1080-400)/2 = 340.
            newWidth=bitmap.getWidth()*newHeight/bitmap.getHeight();
        }else {
            //其他情况直接铺满整个绘图区域
            newHeight=viewHeight;
            newWidth=viewWidth;
        }
        Bitmap pageBitmap;
        int spareWidth=viewWidth-newWidth;
        int left=0;
        if(newWidth<viewWidth){
            if(spareWidth>0){
                left=spareWidth/2;
            }
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // The white fill shows in the side margins when the image is narrower than the screen.
        pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(Color.parseColor("#FFFFFF"));
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(scaled, left, 0, null);
        // The scaled copy is recycled once it has been drawn. The original from loadImageSync is
        // left to the loader, also when scaling to its own size returns it unchanged.
        if(scaled!=bitmap){
            scaled.recycle();
        }
        return pageBitmap;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Gives back the focus requested in onResume, using the same listener.
        mAm.abandonAudioFocus(mAudioFocusChange);
        // The page view makes its player in init, which has not run if the book never loaded.
        if(mBookPage.get_mp3player()!=null){
            mBookPage.get_mp3player().release();
        }
        // Recycling frees each decoded page, and clearing the static list keeps those recycled
        // bitmaps from reaching the next instance.
        for (int i=0;i<mData.size();i++){
            if(mData.get(i).getImgbit()!=null){
                mData.get(i).getImgbit().recycle();
            }
        }
        mData.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus for music playback is requested again on each resume.
        mAm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mAm.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
    }
    /**
     * Both kinds of focus loss pause playback, and a duckable loss leaves it playing. A regained
     * focus also pauses, so audio is not resumed here.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange){
                case AudioManager.AUDIOFOCUS_LOSS:
                    mBookPage.mp3_pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mBookPage.mp3_pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case  AudioManager.AUDIOFOCUS_GAIN:
                    mBookPage.mp3_pause();
                    break;
            }
        }
    };
}
