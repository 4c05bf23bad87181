/*
 * Fetches one book's details by id, appends its pages and recommended books to static lists, and
 * checks whether every page image is already cached under the MD5 of its page id. If one is
 * missing, LoadCachActivity is started for result with request code 1, and the decode step runs in
 * onActivityResult; otherwise the decode step runs at once. The decode step fits the first two
 * page images onto white screen-sized bitmaps on a worker thread and starts the page view. Then a
 * handler message closes the loading dialog on the main thread. onDestroy recycles the decoded
 * bitmaps and empties both static lists.
 */
package solbeto.com.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leefeng.promptlibrary.PromptDialog;

public class HuibenActivity extends BaseActivity {

    private AudioManager mAm;

    private ImageLoader imageLoader;

    private String id;

    private BookPage2View mBookPage;

    private TextView mNewpagenum;

    /**
     * Static page list: onSuccess appends to it and onDestroy clears it. Its decoded bitmaps, set
     * through setImgbit, are recycled in onDestroy.
     */
    public static List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData = new ArrayList<>();

    /**
     * Recommended books from the same response; they are cleared in onDestroy together with the
     * pages.
     */
    public static List<HuibenDetil2Model.DataBean.TuijianBen> mTuijianData = new ArrayList<HuibenDetil2Model.DataBean.TuijianBen>();

    /**
     * Target size for changeBitmap, in pixels. It must be set by initView before decoding, since a
     * zero size would make Bitmap.createBitmap throw.
     */
    private int viewWidth, viewHeight;
    HttpUtils httpUtils = new HttpUtils();

    private PromptDialog promptDialog;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_huiben);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAm.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * view 初始化
     */
    @Override
    protected void initView() {

        promptDialog = new PromptDialog(this);
        // The dialog stays up until the handler dismisses it once the first pages are ready, or
        // until onError replaces it with a warning.
        promptDialog.showLoading("获取中",false);
        // The book id is sent with the detail request and passed on to LoadCachActivity.
        id = getIntent().getStringExtra("id");
        //初始化类
        imageLoader = ImageLoader.getInstance();
        //初始化view
        mBookPage = findViewById(R.id.view_book_page);


        mNewpagenum = findViewById(R.id.new_page_num);
        ImageView mBtnpull = findViewById(R.id.pull_btn);
        mBtnpull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag "no" means auto paging is off. Switching on also starts audio when auto
                // music is on and the player is idle.
                if (mBtnpull.getTag().equals("no")) {
                    mBookPage.autopage = true;
                    mBtnpull.setBackgroundResource(R.drawable.pull_on);
                    mBtnpull.setTag("on");
                    if(mBookPage.automusic) {
                        if(!mBookPage.get_mp3player().isPlaying()){
                           mBookPage.play_mp3();
                        }

                    }
                } else {
                    mBookPage.autopage = false;
                    mBtnpull.setBackgroundResource(R.drawable.pull_off);
                    mBtnpull.setTag("no");

                }
            }
        });
        ImageView mBtnplay = findViewById(R.id.play_btn);
        mBtnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags are "no" for muted and "auto" for on. Turning on plays at once; turning off
                // pauses only if something is playing.
                if (mBtnplay.getTag().equals("no")) {
                    mBookPage.automusic = true;
                    mBtnplay.setBackgroundResource(R.drawable.play_mp3);
                    mBtnplay.setTag("auto");
                    mBookPage.play_mp3();
                } else {
                    mBookPage.automusic = false;
                    mBtnplay.setBackgroundResource(R.drawable.jingyin);
                    mBtnplay.setTag("no");
                    if(mBookPage.get_mp3player().isPlaying()){
                        mBookPage.mp3_pause();
                    }

                }
            }
        });
        ImageView mBtnout = findViewById(R.id.out_btn);
        mBtnout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Full display size, used as the canvas size for every decoded page.
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();
    }


    @Override
    protected void initTitle() {

    }

    @Override
    protected void initData() {

        get_data();

    }

    /**
     * The request carries the book id and the stored uid; its URL comes from the getdetail string
     * resource.
     */
    private void get_data() {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("uid", LoginUser.getKey("uid", HuibenActivity.this));

        httpUtils.get(params, getResources().getString(R.string.getdetail), new HttpCallBack<HuibenDetil2Model>() {
            @Override
            public void onSuccess(HuibenDetil2Model model) {
                // addAll appends rather than replaces, so clearing the list in onDestroy is what
                // keeps a later opening from showing these pages again.
                mData.addAll(model.getData().getOdata().getHuiben());
                boolean needload = false;
                // The loop stops at the first page whose cached file is absent. For pages a, b, c
                // with b's file missing, it breaks at i = 1 and never checks c.
                for (int i = 0; i < mData.size(); i++) {
                    File file;
                    // From Android Q the path is built from the app's external cache directory;
                    // earlier versions use a fixed path on shared storage. Both are named by the
                    // MD5 of the page id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        file = new File(getExternalCacheDir() + CachefileYc.GetMD5Code(mData.get(i).getId()) + ".jpg");
                    } else {
                        file = new File("/sdcard/android/data/solbeto.com/cache/" + CachefileYc.GetMD5Code(mData.get(i).getId()) + ".jpg");
                    }
                    if (!file.exists()) {
                        needload = true;
                        break;
                    }


                }

                mTuijianData.addAll(model.getData().getTuijian());
                // When any image is missing, downloading is handed to LoadCachActivity, and
                // onActivityResult with request code 1 then does the decoding.
                if (needload) {
                    Intent intent = new Intent(HuibenActivity.this, LoadCachActivity.class);
                    intent.putExtra("id", id);
                    startActivityForResult(intent, 1);
                } else {
                    // Decoding and page setup run off the UI thread. Only pages 0 and 1 get
                    // bitmaps here; a book of one page has no second. The handler message then
                    // closes the loading dialog on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The book must have at least one page. findandsave's result is turned
                            // into a string with + "" and given to changeBitmap as the image
                            // source.
                            mData.get(0).setImgbit(changeBitmap(CachefileYc.findandsave(HuibenActivity.this, mData.get(0).getImg(), CachefileYc.GetMD5Code(mData.get(0).getId()), ".jpg") + ""));
                            if (mData.size() > 1) {
                                mData.get(1).setImgbit(changeBitmap(CachefileYc.findandsave(HuibenActivity.this, mData.get(1).getImg(), CachefileYc.GetMD5Code(mData.get(1).getId()), ".jpg") + ""));
                            }
                           mBookPage.init(HuibenActivity.this, mData, mNewpagenum);
                            // Any message works, since handleMessage only closes the dialog.
                            handler.sendMessage(new Message());

                        }
                    }).start();
                }

            }

            @Override
            public void onError() {
                promptDialog.showWarn("书本获取失败");
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there,
     * where the dialog may be touched.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            promptDialog.dismissImmediately();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs the same decode-and-start step as the fully cached path in get_data, whatever
        // result code LoadCachActivity returned.
        if (requestCode == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mData.get(0).setImgbit(changeBitmap(CachefileYc.findandsave(HuibenActivity.this, mData.get(0).getImg(), CachefileYc.GetMD5Code(mData.get(0).getId()), ".jpg") + ""));
                    if (mData.size() > 1) {
                        mData.get(1).setImgbit(changeBitmap(CachefileYc.findandsave(HuibenActivity.this, mData.get(1).getImg(), CachefileYc.GetMD5Code(mData.get(1).getId()), ".jpg") + ""));
                    }
                   mBookPage.init(HuibenActivity.this, mData, mNewpagenum);
                    handler.sendMessage(new Message());
                }
            }).start();
        }
    }


    /**
     * Loads the image synchronously through ImageLoader, scales it by the size cases below, and
     * draws it top-aligned and horizontally centred on a new white bitmap of the screen size. The
     * caller owns the returned bitmap.
     */
    public Bitmap changeBitmap(String bitstr) {
        Bitmap bmp = imageLoader.loadImageSync(bitstr);
        // An image that cannot be loaded leaves the page empty, as the page view draws it.
        if (bmp == null) {
            return null;
        }

        int dtWidth = 0, dtHeight = 0;
        //图片宽带和高度
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        // Both sides are smaller, so the image is scaled to full height, keeping its aspect unless
        // the width must be capped. On a 1080x1920 screen, a 540x960 image gives 540*1920/960 =
        // 1080 wide, so 1080x1920.
        if (imgHeight < viewHeight && imgWidth < viewWidth) {
            //高度宽度都小于屏幕高宽
            int newWidth;
            int newHeight;
            newHeight = viewHeight;
            newWidth = (imgWidth * viewHeight) / imgHeight;
            if (newWidth > viewWidth) {
                newWidth = viewWidth;
            }
            dtWidth = newWidth;
            dtHeight = newHeight;
        } else if (imgHeight > viewHeight && imgWidth < viewWidth) {
            //高度大于屏幕高度，宽度小于屏幕宽度
            int newWidth;
            int newHeight;
            // Too tall but narrow: fit to the screen height, keeping the aspect. A 800x2400 image
            // on 1080x1920 becomes 640x1920.
            newHeight = viewHeight;
            newWidth = (imgWidth * viewHeight) / imgHeight;
            dtWidth = newWidth;
            dtHeight = newHeight;

        } else {
            // Every other case, including an image as wide as or wider than the screen or exactly
            // as tall, is stretched to fill the screen.
            dtWidth = viewWidth;
            dtHeight = viewHeight;

        }

        // Every branch sets dtHeight to viewHeight, so only a horizontal offset is needed. For 640
        // wide on 1080, startx = (1080 - 640) / 2 = 220.
        int startx = 0;
        if (dtWidth < viewWidth) {
            startx = (viewWidth - dtWidth) / 2;
        }

        // Passing true turns on filtering while scaling.
        Bitmap result = Bitmap.createScaledBitmap(bmp, dtWidth, dtHeight, true);

        Bitmap back = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        // The white fill shows in the side margins left by images narrower than the screen.
        back.eraseColor(Color.parseColor("#FFFFFF"));

        Canvas canvas = new Canvas(back);
        canvas.drawBitmap(result, startx, 0, null);
        // The scaled copy is recycled after it is drawn, so only the canvas bitmap lives on and is
        // recycled later in onDestroy. At the same size the copy is the loader's cached bitmap itself.
        if (result != bmp) {
            result.recycle();
        }
        return back;
    }

    //设置焦点变化监听器
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN://获取焦点
                    mBookPage.mp3_pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: //表示暂时失去焦点，你的App的音量应该是有所下降
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: //表示暂时失去焦点，但是需要在一个合理的时间内恢复, 不会又焦点干扰回调应该paush
                    mBookPage.mp3_pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS: //表示失去了焦点, 比较悲剧应该shap
                    mBookPage.mp3_pause();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAm.abandonAudioFocus(mAudioFocusChange);
        // The page view has no player when the book never loaded.
        if (mBookPage.get_mp3player() != null) {
            mBookPage.get_mp3player().reset();
        }
        // Each page's bitmap is recycled before the list is cleared, since onDestroy is the only
        // place these bitmaps are released.
        for (int i = 0; i < mData.size(); i++) {
            if(mData.get(i).getImgbit()!=null){
                mData.get(i).getImgbit().recycle();
            }

        }
        mData.clear();
        mTuijianData.clear();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 under a fixed directory, replacing any file with
     * the same name. Write errors are only printed.
     */
    public static void saveBitmapFile(Bitmap bitmap, String name) {
        File file = new File("/mnt/sdcard/DownFile/" + name + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
