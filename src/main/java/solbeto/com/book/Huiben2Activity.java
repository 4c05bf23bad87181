/*
 * Runs a picture-book reading screen whose page view, a BookPage2View, is started from initData
 * with the page list held statically by FirstBookActivity. Two buttons toggle auto page turning
 * and auto audio. Each keeps its state as a string tag and copies it into the page view's autopage
 * and automusic flags, with starting values taken from intent extras. The page view, pager and dot
 * list are static so that shuax_viewpage can install a fragment adapter and keep the indicator
 * dots in step with the selected page. Audio focus is requested on resume and abandoned on
 * destroy, when the player is also reset.
 */
package solbeto.com.book;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class Huiben2Activity extends BaseActivity{
    private AudioManager mAm;

    private ImageLoader imageLoader;
    /**
     * Static so shuax_viewpage and other classes can reach the page view; the two toggle buttons
     * write its autopage and automusic flags directly.
     */
    public static BookPage2View mBookPage;
    private ImageView mBtnafter, mBtnpull, mBtnplay;


    private TextView mNewpagenum;
    private ConstraintLayout mHomeLine;
    public static LinearLayout mBeforeLine, mPoingline;
    public static String qiniutoke = "";
    private int viewWidth, viewHeight;




    /**
     * The pager and the two lists are assigned in initView, so shuax_viewpage must not be called
     * before initView has run.
     */
    public static MyViewPager mcContainer;
    public static List<Fragment> fragmentList;
    public static List<ImageView> imgViewList;




    protected void setRootView() {
        setContentView(R.layout.activity_huiben2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus is requested on every resume with the same listener object; it is a field so that
        // onDestroy can abandon focus with that same object.
        mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAm.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);


    }

    /**
     * view 初始化
     */
    @Override
    protected void initView() {
        //初始化类
        imageLoader = ImageLoader.getInstance();
        //初始化view
        mBookPage = findViewById(R.id.view_book_page);


        mBtnafter = findViewById(R.id.after_btn);

        mHomeLine = findViewById(R.id.home_line);
        mBeforeLine = findViewById(R.id.before_line);


        mNewpagenum = findViewById(R.id.new_page_num);

        ImageView mBtnout = findViewById(R.id.out_btn);
        mBtnout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBtnpull = findViewById(R.id.pull_btn);
        mBtnpull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag "no" means auto paging is off. The tag is always set by the intent
                // branch just below before any click can arrive. Switching on also starts audio,
                // but only when auto music is on and the player is idle.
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

        // The starting state comes from the "autopage" extra, false when absent. Unlike a click,
        // it sets the flag without starting audio.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("autopage", false)) {
            mBookPage.autopage = true;
            mBtnpull.setBackgroundResource(R.drawable.pull_on);
            mBtnpull.setTag("on");
        } else {
            mBookPage.autopage = false;
            mBtnpull.setBackgroundResource(R.drawable.pull_off);
            mBtnpull.setTag("no");

        }

        mBtnplay = findViewById(R.id.play_btn);
        mBtnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags here are "no" for muted and "auto" for on. Turning on starts playback at
                // once; turning off pauses only if something is playing.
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
        // The "automusic" extra, false when absent, picks the starting icon and flag. Playback is
        // left to the page view.
        if (getIntent().getBooleanExtra("automusic", false)) {
            mBookPage.automusic = true;
            mBtnplay.setBackgroundResource(R.drawable.play_mp3);
            mBtnplay.setTag("auto");
        } else {
            mBookPage.automusic = false;
            mBtnplay.setBackgroundResource(R.drawable.jingyin);
            mBtnplay.setTag("no");
        }

        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

        mcContainer = findViewById(R.id.vp_container);

        // The lists are static but replaced on each initView, so every new screen starts with no
        // dots and no fragments.
        imgViewList = new ArrayList<>();
        fragmentList = new ArrayList<>();
        mPoingline = findViewById(R.id.poing_line);

    }


    @Override
    protected void initTitle() {

    }

    @Override
    protected void initData() {

        mBookPage.post(new Runnable() {
            @Override
            public void run() {
                // init runs on the main thread once the page view has been laid out, with the page
                // data held statically in FirstBookActivity. It receives the views and the pager,
                // so initView must have completed before this runs.
                mBookPage.init(Huiben2Activity.this, FirstBookActivity.mData,
                        mBtnafter, mBtnpull, mBtnplay,
                        mHomeLine, mNewpagenum, Huiben2Activity.this,mcContainer);
            }
        });

    }


    /**
     * Transient loss and full loss pause playback; a loss that allows ducking leaves it playing.
     */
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
        // Focus is given up first, then the page view's player is reset so its audio does not
        // outlive the screen.
        mAm.abandonAudioFocus(mAudioFocusChange);
        mBookPage.get_mp3player().reset();
    }

    /**
     * Pages come straight from the static fragmentList, so the list must be filled before the
     * adapter is set, and later changes show only after notifyDataSetChanged.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        private int mChildCount = 0;

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public void notifyDataSetChanged() {
            //重点: getItemPosition中，判断mChildCount是否大于0
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
            }
            //返回POSITION_NONE告诉PageView，所有fragment均已经失效，需要重新创建
            return POSITION_NONE;
        }
    }

    /**
     * Installs the given adapter and wires the dots: after each selection, exactly one dot shows
     * point_yes. imgViewList needs at least as many dots as there are pages, or get(position)
     * throws. With three dots, selecting page 2 sets all three to point_no and then dot 2 to
     * point_yes.
     */
    public static void shuax_viewpage(int position, AppFragmentPageAdapter adapter) {
        // The first dot is lit because a newly set adapter starts on page 0. The size check skips
        // this when there are no dots.
        if (imgViewList.size() > 0) {
            imgViewList.get(0).setImageResource(R.drawable.point_yes);
        }
        mcContainer.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // A listener is added on every call. Listeners added earlier stay attached to the pager.
        mcContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                for (ImageView imgView : imgViewList) {
                    imgView.setImageResource(R.drawable.point_no);
                }
                imgViewList.get(position).setImageResource(R.drawable.point_yes);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }





}
