/*
 * Shows a picture book's start screen, fills the shared static page list mData, and lets the
 * reader choose one of three reading passes, auto page turning and narration. get_data fetches the
 * book and indexes its config entries by page id into six JSON maps, one per pass and side
 * (before, after). It then rebuilds mData so that each page is typed and each page with a
 * before-config gets an extra item in front of it. changenum does the same rebuild for another
 * pass. Once every page image is cached, a background thread decodes pages into screen-sized
 * bitmaps, and the handler then closes the loading dialog.
 */
package solbeto.com.book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstBookActivity extends BaseActivity {

    /**
     * Config entries from the server. The six JSON maps store indices into this list, so its order
     * must stay fixed after get_data builds them.
     */
    private List<HuibenDetil2Model.DataBean.ConfigBean> mConfig = new ArrayList<>();
    /**
     * Static so that other screens read the same list, as HouzhiActivity does by index. After
     * get_data it holds the pages in order, with a synthetic "before" item in front of each page
     * that has a before-config for the current pass.
     */
    public static List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData = new ArrayList<>();
    public static List<HuibenDetil2Model.DataBean.TuijianBen> mTuijianData = new ArrayList<>();
    private TextView one, two, three;
    /**
     * Audio URL of the first page, set in get_data. Until the data arrives it is empty, and
     * play_mp3 fails into its catch block.
     */
    private String firstmp3 = "";
    /**
     * Both flags are passed to Huiben2Activity as extras. Their state is kept in the view tags of
     * the pull and play buttons.
     */
    private boolean autopage = false, automusic = false;
    private MediaPlayer mp3player;
    /**
     * The selected pass, 1 to 3. Because it is static it outlives this instance, so onResume and
     * get_data reapply it.
     */
    public static int next_chose = 1;
    private PromptDialog promptDialog;
    public static String suggest = "";


    /**
     * Created on the main thread, so handleMessage runs there. The decode threads post to it once
     * they finish.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            promptDialog.dismissImmediately();
        }
    };
    private ImageView book_img;
    private TextView book_title, newchose;
    private ImageLoader imageLoader;
    HttpUtils httpUtils = new HttpUtils();
    /**
     * Screen size in pixels, taken in initView. changeBitmap uses it as the size of every page
     * bitmap it returns.
     */
    private int viewWidth, viewHeight;

    @Override
    protected void setRootView() {

        setContentView(R.layout.activity_first_book);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the green highlight from the current button to the stored pass and rebuilds mData.
        // Pass 1 needs no action because button one starts highlighted.
        if (next_chose == 2) {
            newchose.setBackgroundResource(R.drawable.shape_gray);
            two.setBackgroundResource(R.drawable.shape_green);
            newchose = two;
            changenum(2);
        } else if (next_chose == 3) {
            newchose.setBackgroundResource(R.drawable.shape_gray);
            three.setBackgroundResource(R.drawable.shape_green);
            newchose = three;
            changenum(3);
        }
    }

    @Override
    protected void initTitle() {


    }

    @Override
    protected void initView() {

        promptDialog = new PromptDialog(this);
        promptDialog.showLoading("获取中", false);

        imageLoader = ImageLoader.getInstance();
        mp3player = new MediaPlayer();

        Display display = this.getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

        // Static, so LoadCachActivity and later screens see the same book id. get_data sends it to
        // the server.
        id = getIntent().getStringExtra("id");

        book_title = findViewById(R.id.book_title);
        book_img = findViewById(R.id.book_img);
        ImageView out = findViewById(R.id.out_btn);
        ImageView read = findViewById(R.id.start_book);
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        three = findViewById(R.id.three);
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstBookActivity.this, Huiben2Activity.class);
                intent.putExtra("autopage", autopage);
                intent.putExtra("automusic", automusic);
                // Stops narration before the reader opens.
                mp3player.reset();
                startActivity(intent);
            }
        });

        // The tag holds the state, "no" for off and "on" for on, so the layout must give the
        // button an initial tag. Turning auto paging on while narration mode is on and the player
        // is idle starts the narration, and its completion then opens the reader.
        ImageView mBtnpull = findViewById(R.id.pull_btn);
        mBtnpull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnpull.getTag().equals("no")) {
                    mBtnpull.setBackgroundResource(R.drawable.pull_on);
                    mBtnpull.setTag("on");
                    autopage = true;
                    if (automusic) {
                        if (!mp3player.isPlaying()) {
                            play_mp3();
                        }
                    }
                } else {
                    mBtnpull.setBackgroundResource(R.drawable.pull_off);
                    mBtnpull.setTag("no");
                    autopage = false;
                }
            }
        });
        // Tag "no" means muted and "auto" means narration on. Turning it on plays the first page's
        // audio, and turning it off resets the player.
        final ImageView mBtnplay = findViewById(R.id.play_btn);
        mBtnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnplay.getTag().equals("no")) {
                    mBtnplay.setBackgroundResource(R.drawable.play_mp3);
                    mBtnplay.setTag("auto");
                    automusic = true;
                    play_mp3();
                } else {
                    mBtnplay.setBackgroundResource(R.drawable.jingyin);
                    mBtnplay.setTag("no");
                    automusic = false;
                    mp3player.reset();

                }
            }
        });

        // newchose tracks the highlighted pass button, so the next click can gray it out.
        newchose = one;
        // Each pass button moves the highlight, stores its pass in the static next_chose and
        // rebuilds mData for that pass.
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newchose.setBackgroundResource(R.drawable.shape_gray);
                one.setBackgroundResource(R.drawable.shape_green);
                newchose = one;
                next_chose = 1;
                changenum(1);
            }
        });
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newchose.setBackgroundResource(R.drawable.shape_gray);
                two.setBackgroundResource(R.drawable.shape_green);
                newchose = two;
                next_chose = 2;
                changenum(2);
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newchose.setBackgroundResource(R.drawable.shape_gray);
                three.setBackgroundResource(R.drawable.shape_green);
                newchose = three;
                next_chose = 3;
                changenum(3);
            }
        });


    }

    /**
     * Each map is keyed by page id (pid) and holds an index into mConfig. The digit is the pass
     * (readtime), b holds before entries and a holds after entries.
     */
    private JSONObject configdata1b, configdata2b, configdata3b;
    private JSONObject configdata1a, configdata2a, configdata3a;

    @Override
    protected void initData() {
        get_data();
    }

    public static String id;

    private void get_data() {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("uid", LoginUser.getKey("uid", this));
        httpUtils.get(params, getResources().getString(R.string.getdetail), new HttpCallBack<HuibenDetil2Model>() {
            @Override
            public void onSuccess(HuibenDetil2Model result) {
                // addAll appends to the static lists, which are emptied only in onDestroy.
                mData.addAll(result.getData().getOdata().getHuiben());
                mConfig.addAll(result.getData().getConfig());
                mTuijianData.addAll(result.getData().getTuijian());
                suggest = result.getData().getSuggest();
                // Needs at least one page, because an empty list throws here.
                firstmp3 = mData.get(0).getMp3();
                book_title.setText(result.getData().getInfo());
                // The appended query asks the image host for a copy bounded by 1000 by 1000.
                Glide.with(FirstBookActivity.this).load(
                        result.getData().getOdata().getHuiben().get(0).getImg() + "?imageView2/2/w/1000/h/1000")
                        .into(book_img);


                configdata1b = new JSONObject();
                configdata2b = new JSONObject();
                configdata3b = new JSONObject();

                configdata1a = new JSONObject();
                configdata2a = new JSONObject();
                configdata3a = new JSONObject();
                try {
                    // Readtime "1" and "2" select passes 1 and 2, and any other value selects pass
                    // 3. Any type other than "before" counts as after. A later entry with the same
                    // pid in the same group overwrites the earlier index. For example, entry 4
                    // with readtime "2", type "after" and pid "17" gives configdata2a {"17": 4}.
                    for (int i = 0; i < mConfig.size(); i++) {
                        if (mConfig.get(i).getReadtime().equals("1")) {
                            if (mConfig.get(i).getType().equals("before")) {
                                configdata1b.put(mConfig.get(i).getPid(), i);
                            } else {
                                configdata1a.put(mConfig.get(i).getPid(), i);
                            }

                        } else if (mConfig.get(i).getReadtime().equals("2")) {
                            if (mConfig.get(i).getType().equals("before")) {
                                configdata2b.put(mConfig.get(i).getPid(), i);
                            } else {
                                configdata2a.put(mConfig.get(i).getPid(), i);
                            }
                        } else {
                            if (mConfig.get(i).getType().equals("before")) {
                                configdata3b.put(mConfig.get(i).getPid(), i);
                            } else {
                                configdata3a.put(mConfig.get(i).getPid(), i);
                            }
                        }
                    }
                    // The first build always uses the pass 1 maps. Any other stored pass is
                    // applied just below.
                    List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> t = new ArrayList<>();
                    for (int j = 0; j < mData.size(); j++) {
                        // A blank item that carries only a config and the type "before". It has no
                        // id or image, which is why the cache check and the decode loop skip it.
                        HuibenDetil2Model.DataBean.OdataBean.HuibenBean bean = new HuibenDetil2Model.DataBean.OdataBean.HuibenBean();
                        // For example, pages p1 and p2 with a pass 1 before-config on p2 give t =
                        // [p1, before(p2's config), p2].
                        if (configdata1b.has(mData.get(j).getId())) {
                            bean.setConfigdata(mConfig.get((int) configdata1b.get(mData.get(j).getId())));
                            bean.setType("before");
                            mData.get(j).setType("normal");

                            t.add(bean);
                        }
                        if (configdata1a.has(mData.get(j).getId())) {
                            mData.get(j).setType("after");
                            mData.get(j).setConfigdata(mConfig.get((int) configdata1a.get(mData.get(j).getId())));


                        }
                        if (!configdata1a.has(mData.get(j).getId()) || !configdata1a.has(mData.get(j).getId())) {
                            mData.get(j).setType("normal");
                        }
                        t.add(mData.get(j));
                    }
                    // clear followed by addAll replaces the contents in place, so the list object
                    // that other screens import stays the same.
                    mData.clear();

                    mData.addAll(t);
                    // The pass highlighted in onResume, which ran before the book had loaded.
                    if (next_chose != 1) {
                        changenum(next_chose);
                    }


                    // Checks the cache file of each item that is not "before" and stops at the
                    // first one that is missing.
                    boolean needload = false;
                    for (int k = 0; k < mData.size(); k++) {

                        if (!mData.get(k).getType().equals("before")) {
                            File file;
                            // The cache directory depends on the SDK level. The file name is the
                            // MD5 of the page id plus ".jpg", the same name that findandsave
                            // receives below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                 file = new File(getExternalCacheDir() + CachefileYc.GetMD5Code(mData.get(k).getId()) + ".jpg");
                            } else {
                                file = new File("/sdcard/android/data/solbeto.com/cache/" + CachefileYc.GetMD5Code(mData.get(k).getId()) + ".jpg");
                            }

                            if (!file.exists()) {
                                needload = true;
                                break;
                            }
                        }
                    }

                    // LoadCachActivity fetches the missing images, and decoding waits until
                    // onActivityResult receives request code 1.
                    if (needload) {
                        Intent intent = new Intent(FirstBookActivity.this, LoadCachActivity.class);
                        intent.putExtra("id", id);
                        startActivityForResult(intent, 1);
                    } else {
                        // A pass change rebuilds mData on the main thread while this decodes, so
                        // the thread walks its own copy; the pages in it are the same objects.
                        final List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> pages = new ArrayList<>(mData);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first half of the list is decoded, by integer division,
                                // so 7 items give indices 0 to 2. "before" items have no image and
                                // are skipped.
                                for (int m = 0; m < pages.size() / 2; m++) {
                                    if (!pages.get(m).getType().equals("before")) {
                                        pages.get(m).setImgbit(changeBitmap("" + CachefileYc.findandsave(FirstBookActivity.this, pages.get(m).getImg(), CachefileYc.GetMD5Code(pages.get(m).getId()), ".jpg")));

                                    }
                                }

                                handler.sendMessage(new Message());
                            }
                        }).start();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // Only closes the dialog, so the lists stay as they were.
            @Override
            public void onError() {
                promptDialog.dismissImmediately();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from LoadCachActivity. The result code is ignored, so decoding
        // starts however that screen ended.
        switch (requestCode) {
            case 1:
                // onResume rebuilds mData for pass 2 or 3 right after this, so the thread walks a
                // copy.
                final List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> pages = new ArrayList<>(mData);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int m = 0; m < pages.size() / 2; m++) {
                            if (!pages.get(m).getType().equals("before")) {
                                pages.get(m).setImgbit(changeBitmap("" + CachefileYc.findandsave(FirstBookActivity.this, pages.get(m).getImg(), CachefileYc.GetMD5Code(pages.get(m).getId()), ".jpg")));

                            }
                        }

                        handler.sendMessage(new Message());
                    }
                }).start();
                break;
        }
    }

    /**
     * Removes the previous pass's "before" items, then rebuilds mData with the maps for num; any
     * value other than 1 or 2 selects pass 3. For example, [p1, before, p2] switched to a pass
     * where p1 has only an after-config becomes [p1 (after), p2].
     */
    public void changenum(int num) {
        try {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).getType().equals("before")) {
                    mData.remove(i);
                }
            }
            // These placeholders are always replaced by one of the stored map pairs.
            JSONObject b = new JSONObject();
            JSONObject a = new JSONObject();
            if (num == 1) {
                b = configdata1b;
                a = configdata1a;
            } else if (num == 2) {
                b = configdata2b;
                a = configdata2a;
            } else {
                b = configdata3b;
                a = configdata3a;
            }
            List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> t = new ArrayList<>();
            for (int j = 0; j < mData.size(); j++) {
                HuibenDetil2Model.DataBean.OdataBean.HuibenBean bean = new HuibenDetil2Model.DataBean.OdataBean.HuibenBean();
                if (b.has(mData.get(j).getId())) {
                    bean.setConfigdata(mConfig.get((int) b.get(mData.get(j).getId())));
                    bean.setType("before");
                    mData.get(j).setType("normal");
                    t.add(bean);
                } else if (a.has(mData.get(j).getId())) {
                    mData.get(j).setType("after");
                    mData.get(j).setConfigdata(mConfig.get((int) a.get(mData.get(j).getId())));
                } else {
                    mData.get(j).setType("normal");
                }
                t.add(mData.get(j));
            }
            mData.clear();

            mData.addAll(t);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Loads the image synchronously, since it is called from the decode threads, and draws it on a
     * white bitmap the size of the screen. An image smaller in both dimensions is scaled to screen
     * height, and its width is capped at screen width. A taller but narrower one is also fitted to
     * screen height. Every other image is stretched to the full screen. For a 1080x1920 screen, a
     * 400x2000 image becomes 384x1920, drawn at left (1080-384)/2 = 348.
     */
    public Bitmap changeBitmap(String imgPath) {
        Bitmap bitmap = imageLoader.loadImageSync(imgPath);
        // An image that cannot be loaded leaves the page empty, as the page view draws it.
        if (bitmap == null) {
            return null;
        }
        int newWidth;
        int newHeight;
        if (bitmap.getHeight() < viewHeight && bitmap.getWidth() < viewWidth) {
            newHeight = viewHeight;
            newWidth = bitmap.getWidth() * newHeight / bitmap.getHeight();
            if (newWidth > viewWidth) {
                newWidth = viewWidth;
            }
        } else if (bitmap.getHeight() > viewHeight && bitmap.getWidth() < viewWidth) {
            newHeight = viewHeight;
            newWidth = bitmap.getWidth() * newHeight / bitmap.getHeight();
        } else {
            newWidth = viewWidth;
            newHeight = viewHeight;
        }
        int left = 0;
        if (newWidth < viewWidth) {
            left = (viewWidth - newWidth) / 2;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        Bitmap bitmap1 = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // The white fill shows in the side margins of a centered page.
        bitmap1.eraseColor(Color.parseColor("#FFFFFF"));
        Canvas canvas = new Canvas(bitmap1);

        // The image is drawn at the top, centered horizontally by left.
        canvas.drawBitmap(scaled, left, 0, null);
        // Only the scaled copy is freed. The returned bitmap1 stays in use. At the same size the
        // copy is the loader's own bitmap, which it keeps cached, so that one is left alone.
        if (scaled != bitmap) {
            scaled.recycle();
        }

        return bitmap1;
    }

    /**
     * Clears the static lists so that the next book's get_data, which appends, starts from empty.
     */
    @Override
    public void onDestroy() {
        mp3player.release();
        mData.clear();
        mTuijianData.clear();
        mConfig.clear();
        super.onDestroy();

    }

    public void play_mp3() {
        // The player only takes a data source after reset returns it to the idle state. This also
        // stops any narration that is playing.
        mp3player.reset();
        try {
            mp3player.setDataSource(firstmp3);
            // prepare blocks until the source is ready, and for a URL it reads over the network on
            // this thread.
            mp3player.prepare();
            mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // When the narration ends with auto paging on, the reader opens on its own.
            mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (autopage) {
                        Intent intent = new Intent(FirstBookActivity.this, Huiben2Activity.class);
                        intent.putExtra("autopage", autopage);
                        intent.putExtra("automusic", automusic);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
