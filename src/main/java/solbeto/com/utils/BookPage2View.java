/*
 * Shows a picture book one page at a time and turns pages with a curling fold that follows the
 * finger. It also plays each page's audio and, for pages of type "before", hosts a pager of
 * question fragments instead of a picture. init must run first: drawing, scrolling and touch
 * handling all wait on start, which init sets. It keeps the page list and caches the current page
 * bitmap (region A) and the neighbour page bitmap (region B). A touch picks a turn style by screen
 * region, and setTouchPoint derives the fold points from the touch point and the lifted corner;
 * onDraw then clips the canvas to A, to the mirrored back of the flap (C) and to the uncovered
 * page beneath (B). On release startCancelAnim gives a Scroller either the rest of the turn or the
 * way back to the corner, and computeScroll replays it through setTouchPoint2, moving nowP and
 * reapplying the page's buttons and bitmaps in rest_now_page when a turn ends.
 */
package solbeto.com.utils;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import solbeto.com.R;
import solbeto.com.book.EndBookActivity;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.book.HouzhiActivity;
import solbeto.com.book.Huiben2Activity;
import solbeto.com.book.ViewpageFragment;
import solbeto.com.model.HuibenDetil2Model;

import java.util.ArrayList;
import java.util.List;

public class BookPage2View extends View {

    /**
     * Set on every measure pass and used for all fold geometry and for the size of every page
     * bitmap that changeBitmap builds.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Size onMeasure reports when the spec is not EXACTLY. Until init sets them to 1000x600 they
     * are 0, so a wrap_content measure before init yields a 0-sized view.
     */
    private int defaultWidth;
    private int defaultHeight;


    private Paint textPaint;

    private Paint pathAPaint;
    private Paint pathBPaint;
    private Paint pathCPaint;
    private Paint pathCContentPaint;

    private Paint pointPaint;

    /**
     * Tip of the folded corner. (-1, -1) means no fold, and onDraw then paints the whole current
     * page flat.
     */
    private MyPoint touchPoint;

    /**
     * The corner being lifted: (viewWidth, 0) for top right, (viewWidth, viewHeight) for lower
     * right and right, and (0, viewHeight) for left. onDraw chooses the region A outline from it.
     */
    private MyPoint cornerPoint;

    private MyPoint midPoint;

    private MyPoint pointE;
    private MyPoint pointH;
    private MyPoint pointC;
    private MyPoint pointJ;
    private MyPoint crossPointB;
    private MyPoint crossPointK;
    private MyPoint pointD;
    private MyPoint pointI;

    public static final String STYLE_MIDDLE = "STYLE_MIDDLE";
    public static final String STYLE_LEFT = "STYLE_LEFT";
    public static final String STYLE_TOP_RIGHT = "STYLE_TOP_RIGHT";
    public static final String STYLE_LOWER_RIGHT = "STYLE_LOWER_RIGHT";
    public static final String STYLE_RIGHT = "STYLE_RIGHT";
    /**
     * Current turn direction, one of the STYLE_ constants. It is set on each press and read by the
     * drawing code and by the animation's end handling.
     */
    private String style;

    /**
     * pathA, pathB and pathC are reused: each getPath method resets and refills one, so a returned
     * path holds only until the next build of the same object.
     */
    private Path pathA;

    /**
     * Shadow gradients, built once in createGradientDrawable and re-bounded and drawn on each
     * frame. The TopRight or LowerRight variant is picked by style.
     */
    private GradientDrawable drawableLeftTopRight;
    private GradientDrawable drawableLeftLowerRight;
    private GradientDrawable drawableRightTopRight;
    private GradientDrawable drawableRightLowerRight;
    private GradientDrawable drawableHorizontalLowerRight;
    private GradientDrawable drawableBTopRight;
    private GradientDrawable drawableBLowerRight;
    private GradientDrawable drawableCTopRight;
    private GradientDrawable drawableCLowerRight;

    private Paint bgPaint;

    private Path pathB;

    /**
     * Bitmap shown under the fold: the next page for right styles, the previous page for left. It
     * is null when that page is a "before" page or does not exist, and onDraw then skips region B.
     */
    private Bitmap pathBContentBitmap;

    private Path pathC;


    /**
     * Drives the release animation; computeScroll polls it frame by frame.
     */
    private Scroller mScroller;

    private Context mContext;

    /**
     * True after mp3_pause, so the next play_mp3 resumes the paused track instead of loading the
     * page's audio again. A completed turn clears it.
     */
    private boolean ispause = false;
    private ImageView mBtnpull;
    private ImageView mBtnafter;

    private ConstraintLayout mHomeLine;
    private TextView mNewpagenum;
    /**
     * Static, so every instance shares this list. shuax_viewpage refills it and MyAdapter serves
     * pages straight from it.
     */
    public static List<Fragment> fragmentList = new ArrayList<>();
    private MyViewPager mContainer;
    /**
     * One dot per level-"1" question of the current "before" page. It is replaced by a new list on
     * each such page, and the pager listener marks the dot at the selected position.
     */
    public static List<ImageView> imgViewList = new ArrayList<>();
    private Huiben2Activity mHuiben2Activity;
    private Bitmap pathAContentBitmap;
    private MediaPlayer mp3player;
    private ImageLoader imageLoader;

    float lPathAShadowDis = 0;
    float rPathAShadowDis = 0;

    /**
     * The only constructor. It prepares nothing, so paints, points and the scroller stay null
     * until init runs.
     */
    public BookPage2View(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * init stores the caller's list itself, not a copy. Bitmaps cached through setImgbit therefore
     * stay on the caller's page objects.
     */
    private List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> mData=new ArrayList<>();
    private ImageView mBtnplay;
    /**
     * Gate for onDraw, computeScroll and onTouchEvent. It becomes true only at the end of init.
     */
    public Boolean start=false;
    /**
     * Set by startCancelAnim when a release commits to a turn. computeScroll reads it when the
     * animation ends to decide between changing page and springing back.
     */
    public Boolean fanye=false;
    /**
     * When true, the end of a page's audio triggers a simulated swipe that turns the page.
     */
    public Boolean autopage=false;
    /**
     * When true, the page's audio plays after init and after each completed turn.
     */
    public Boolean automusic=false;

    /**
     * Index into mData of the page now shown. Everything that picks a bitmap, button icon or audio
     * reads it.
     */
    public int nowP=0;
    /**
     * The "from" the end screen is opened with: "fangan" for the plan reader, whose end screen
     * shows the plan's recommendations.
     */
    private String from = "fangan";

    /**
     * For a book read straight through: every page is a plain page, there is no question pager,
     * and the end screen shows the book's own recommendations. The after-page button and the
     * toggles that question pages hide are not handed in, so views nobody sees take those calls.
     */
    public void init(Context context, List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> data, TextView newpagenum) {
        // Changes the caller's page objects, so every later type check sees "normal" and the
        // "before" branches that need the activity and pager are never taken.
        for (HuibenDetil2Model.DataBean.OdataBean.HuibenBean page : data) {
            page.setType("normal");
        }
        from = "wanzheng";
        init(context, data, new ImageView(context), new ImageView(context), new ImageView(context), null, newpagenum, null, null);
    }

    /**
     * Must be called after layout, because bitmaps are built at viewWidth x viewHeight. A book of
     * one page has no next page, and an "after" page needs at least one question.
     */
    public void init(Context context, List<HuibenDetil2Model.DataBean.OdataBean.HuibenBean> data, ImageView btnafter, ImageView btnpull, ImageView btnplay, ConstraintLayout homeLine, TextView newpagenum, Huiben2Activity huiben2Activity, MyViewPager container) {
        // The "before" branches below use homeLine, huiben2Activity and container, plus the
        // activity's static lines. The straight-through overload passes null for these.
        mContainer=container;
        mHuiben2Activity=huiben2Activity;
        mContext = context;
        mData=data;
        mBtnplay=btnplay;
        mHomeLine=homeLine;
        mBtnafter=btnafter;
        imageLoader = ImageLoader.getInstance();
        mp3player = new MediaPlayer();

        mNewpagenum=newpagenum;
        mBtnpull=btnpull;
        // An "after" page shows the round button, whose icon is picked by exact match of the first
        // question's text against four fixed labels; any other text gets bobiplay1.
        if (mData.get(nowP).getType().equals("after")) {
            mBtnafter.setVisibility(VISIBLE);
            if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("找一找")){
                Glide.with(this).load(R.drawable.bobiplay2).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("画一画")){
                Glide.with(this).load(R.drawable.bobiplay3).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("想一想")){
                Glide.with(this).load(R.drawable.bobiplay4).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("演一演")){
                Glide.with(this).load(R.drawable.bobiplay5).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else {
                Glide.with(this).load(R.drawable.bobiplay1).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }

        } else {
            mBtnafter.setVisibility(GONE);
        }
        // The listener reads nowP at click time, so after a turn it opens the page then showing,
        // not the page at init.
        mBtnafter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HouzhiActivity.class);
                intent.putExtra("img_url", mData.get(nowP).getImg());
                intent.putExtra("nowP", nowP);
                mContext.startActivity(intent);
            }
        });
       // For a "before" page the dot row is rebuilt: one dot per level-"1" question, added to the
       // activity's static dot container.
       if (mData.get(nowP).getType().equals("before")) {
            imgViewList = new ArrayList<>();
            Huiben2Activity.mPoingline.removeAllViews();
            for (int i = 0; i < mData.get(nowP).getConfigdata().getQuestions().size(); i++) {
                if (mData.get(nowP).getConfigdata().getQuestions().get(i).getLevel().equals("1")) {
                    ImageView imgView = new ImageView(mContext);
                    imgView.setImageResource(R.drawable.point_no);
                    imgView.setPadding(8, 0, 8, 0);
                    Huiben2Activity.mPoingline.addView(imgView);
                    imgViewList.add(imgView);
                }
            }
            shuax_viewpage();
           // Removing first is needed because addView throws if the child still has a parent.
           // Index 2 is the child position in homeLine's drawing order.
           mHomeLine.removeView(Huiben2Activity.mBeforeLine);
           mHomeLine.addView(Huiben2Activity.mBeforeLine, 2);
            mBtnpull.setVisibility(GONE);
            mBtnplay.setVisibility(GONE);
           // With no A bitmap, onDraw paints nothing for this page, leaving the question pager
           // visible.
           pathAContentBitmap=null;
        } else {
           mBtnpull.setVisibility(VISIBLE);
           mBtnplay.setVisibility(VISIBLE);
           // The page object caches its scaled bitmap, so a page seen before skips the file lookup
           // and rescale.
           if (mData.get(nowP).getImgbit() != null) {
               pathAContentBitmap = mData.get(nowP).getImgbit();
           } else {
               // The cache lookup's result is turned into a string for ImageLoader. A failed load
               // gives null, which is stored as is.
               pathAContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP).getImg(),CachefileYc.GetMD5Code(mData.get(nowP).getId()),".jpg"));
               mData.get(nowP).setImgbit(pathAContentBitmap);
           }
        }

        // Region B starts as the next page. It is null on the last page or before a "before" page,
        // since those show no picture under the fold.
        if (nowP + 1 >= mData.size() || mData.get(nowP+1).getType().equals("before")) {
            pathBContentBitmap=null;
        } else {
            if (mData.get(nowP+1).getImgbit() != null) {
                pathBContentBitmap = mData.get(nowP+1).getImgbit();
            } else {
                pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP+1).getImg(),CachefileYc.GetMD5Code(mData.get(nowP+1).getId()),".jpg"));
                mData.get(nowP+1).setImgbit(pathBContentBitmap);
            }
        }
        defaultWidth = 1000;
        defaultHeight = 600;
        touchPoint = new MyPoint();
        cornerPoint = new MyPoint();
        midPoint = new MyPoint();

        pointE = new MyPoint();
        pointH = new MyPoint();

        pointC = new MyPoint();
        pointJ = new MyPoint();
        crossPointB = new MyPoint();
        crossPointK = new MyPoint();

        pointD = new MyPoint();

        pointI = new MyPoint();

        // Starts with no fold, so the first draw shows the flat page.
        touchPoint.x = -1;
        touchPoint.y = -1;

        pointPaint = new Paint();
        pointPaint.setColor(Color.RED);
        pointPaint.setTextSize(25);
        pointPaint.setStyle(Paint.Style.STROKE);

        bgPaint = new Paint();
        bgPaint.setColor(Color.GREEN);

        pathAPaint = new Paint();
        pathAPaint.setColor(Color.GREEN);
        pathAPaint.setAntiAlias(true);

        pathBPaint = new Paint();
        pathBPaint.setColor(getResources().getColor(R.color.blue_light));
        pathBPaint.setAntiAlias(true);

        pathCPaint = new Paint();
        pathCPaint.setColor(Color.YELLOW);
        pathCPaint.setAntiAlias(true);
        pathCContentPaint = new Paint();
        pathCContentPaint.setColor(Color.YELLOW);
        pathCContentPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setTextSize(30);
        pathA = new Path();
        pathB = new Path();
        pathC = new Path();

        // Default style until the first press chooses one.
        style = STYLE_LOWER_RIGHT;

        // Linear interpolation gives the release animation constant speed over its 400 ms.
        mScroller = new Scroller(context, new LinearInterpolator());
        mMatrix = new Matrix();
        createGradientDrawable();
        // Set last: the straight readers run init on a worker thread, and drawing and touches need
        // everything above.
        start=true;
        // postInvalidate, unlike invalidate, may be called off the UI thread, which matters
        // because the straight readers run init on a worker thread.
        postInvalidate();
        if (automusic) {
            play_mp3();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, after init a wrap_content width in a 1080-pixel parent is measured AT_MOST
        // and gives min(1000, 1080) = 1000.
        int width = measureSize(defaultWidth, widthMeasureSpec);
        int height = measureSize(defaultHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * EXACTLY takes the spec's size, AT_MOST caps the default at it, and UNSPECIFIED returns the
     * default unchanged.
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result = defaultSize;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(result, size);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (start) {
            // No fold: draw the whole page through the full-view rectangle.
            if (touchPoint.x == -1 && touchPoint.y == -1) {
                if(pathAContentBitmap != null){
                    drawPathAContent(canvas, getPathDefault());
                }
            } else if (cornerPoint.x == viewWidth && cornerPoint.y == 0) {
                if(pathAContentBitmap != null) {
                    // getPathAFromTopRight is rebuilt on each call from the same fold points, so
                    // the three calls see the same outline.
                    drawPathAContent(canvas, getPathAFromTopRight());
                    drawPathCContent(canvas, getPathAFromTopRight());
                }
                if(pathBContentBitmap != null) {
                    drawPathBContent(canvas, getPathAFromTopRight());
                }
            } else if (cornerPoint.x == viewWidth && cornerPoint.y == viewHeight) {
                if(pathAContentBitmap != null) {
                    drawPathAContent(canvas, getPathAFromLowerRight());
                    drawPathCContent(canvas, getPathAFromLowerRight());
                }
                if(pathBContentBitmap != null) {
                    drawPathBContent(canvas, getPathAFromLowerRight());
                }
            }else if (cornerPoint.x == 0 && cornerPoint.y == viewHeight) {
                if(pathAContentBitmap != null) {
                    drawPathAContent(canvas, getPathAFromLowerLeft());
                    drawPathCContent(canvas, getPathAFromLowerLeft());
                }
                if(pathBContentBitmap != null) {
                    drawPathBContent(canvas, getPathAFromLowerLeft());
                }
            }
        }
    }

    /**
     * Trace sections nest per thread, so every beginTrace needs a matching endTrace on the same
     * thread.
     */
    private void beginTrace(String name) {
        Trace.beginSection(name);
    }

    private void endTrace() {
        Trace.endSection();
    }

    @Override
    public void computeScroll() {
        if (start) {
            // Scroller.computeScrollOffset returns true once more on the step where it reaches the
            // end, with the current values at the final ones, so the end handling below runs
            // exactly once per animation.
            if (mScroller.computeScrollOffset()) {
                float x = mScroller.getCurrX();
                float y = mScroller.getCurrY();
                // setTouchPoint2 recomputes the fold without the edge clamp and calls
                // postInvalidate, which keeps the frame loop going until the scroller finishes.
                setTouchPoint2(x, y, style);
                if (mScroller.getFinalX() == x && mScroller.getFinalY() == y) {
                    // The fold is dropped before any page change, so the next frame shows a flat
                    // page.
                    setDefaultPath();
                    if (fanye){
                        // A turn discards every fragment the activity's manager holds, so a
                        // question pager left from a "before" page is torn down before the next
                        // page applies.
                        if (mContainer != null && mContainer.getAdapter() != null){
                            FragmentManager fm = mHuiben2Activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            List<Fragment> fragments = fm.getFragments();
                            if (fragments != null && fragments.size() > 0) {
                                for (int i = 0; i < fragments.size(); i++) {
                                    ft.remove(fragments.get(i));
                                }
                            }
                            ft.commit();
                        }
                        ispause =false;
                        fanye=false;
                        // All three right styles advance. nowP can reach mData.size() after the
                        // last page, and the guard skips rest_now_page there.
                        if (style.equals(STYLE_RIGHT)||style.equals(STYLE_LOWER_RIGHT)||style.equals(STYLE_TOP_RIGHT)) {
                            nowP=nowP+1;
                            if(nowP<mData.size()){
                                rest_now_page();
                            }
                        } else if (style.equals(STYLE_LEFT) ) {
                            // Left turns go back one page. The press and release handlers only run
                            // a left turn when nowP is not 0, so nowP stays at 0 or above.
                            nowP=nowP-1;
                            rest_now_page();
                        }
                        if(automusic) {
                            play_mp3();
                        }
                    }else{
                        // Spring-back on a "before" page puts the question line back at index 2;
                        // onTouchEvent moved it to index 0 while the finger was down.
                        if(mData.get(nowP).getType().equals("before")) {
                            mHomeLine.removeView(Huiben2Activity.mBeforeLine);
                            mHomeLine.addView(Huiben2Activity.mBeforeLine, 2);
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies the page at nowP to the buttons, the dot row, the question pager, region A and the
     * page number. It does not touch region B, which the next press loads.
     */
    private void rest_now_page() {
        if (mData.get(nowP).getType().equals("after")) {
            mBtnafter.setVisibility(VISIBLE);
            if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("找一找")){
                Glide.with(this).load(R.drawable.bobiplay2).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("画一画")){
                Glide.with(this).load(R.drawable.bobiplay3).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("想一想")){
                Glide.with(this).load(R.drawable.bobiplay4).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else if(mData.get(nowP).getConfigdata().getQuestions().get(0).getQuestion().equals("演一演")){
                Glide.with(this).load(R.drawable.bobiplay5).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }else {
                Glide.with(this).load(R.drawable.bobiplay1).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBtnafter);
            }
        } else {
            mBtnafter.setVisibility(GONE);
        }
        // Same "before" handling as in init: rebuild the dots, rebuild the pager, raise the
        // question line and hide the picture.
        if (mData.get(nowP).getType().equals("before")) {
            imgViewList = new ArrayList<>();
            Huiben2Activity.mPoingline.removeAllViews();
            for (int i = 0; i < mData.get(nowP).getConfigdata().getQuestions().size(); i++) {
                if (mData.get(nowP).getConfigdata().getQuestions().get(i).getLevel().equals("1")) {
                    ImageView imgView = new ImageView(mContext);
                    imgView.setImageResource(R.drawable.point_no);
                    imgView.setPadding(8, 0, 8, 0);
                    Huiben2Activity.mPoingline.addView(imgView);
                    imgViewList.add(imgView);
                }
            }
            shuax_viewpage();
            mHomeLine.removeView(Huiben2Activity.mBeforeLine);
            mHomeLine.addView(Huiben2Activity.mBeforeLine, 2);
            mBtnpull.setVisibility(GONE);
            mBtnplay.setVisibility(GONE);
            pathAContentBitmap=null;
        } else {
            mBtnpull.setVisibility(VISIBLE);
            mBtnplay.setVisibility(VISIBLE);
            if (mData.get(nowP).getImgbit() != null) {
                pathAContentBitmap = mData.get(nowP).getImgbit();
            } else {
                pathAContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP).getImg(),CachefileYc.GetMD5Code(mData.get(nowP).getId()),".jpg"));
                mData.get(nowP).setImgbit(pathAContentBitmap);
            }
        }
        // release the cached bitmap of a page two steps back
        int b=nowP-2;
        // Only runs once nowP is above 3, so at nowP 4 it clears index 2, and indices 0 and 1 are
        // never cleared here. It drops the model's reference without recycling the bitmap.
        if(nowP>3&&mData.get(b).getImgbit() != null){
            mData.get(b).setImgbit(null);
        }
        // Shown 1-based: nowP 0 reads "1".
        mNewpagenum.setText(""+(nowP+1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (start) {
            float x=event.getX();
            float y=event.getY();
            // While a finger is on a "before" page, the question line goes to index 0, first in
            // homeLine's drawing order, so later children draw over it.
            if(mData.get(nowP).getType().equals("before")) {
                mHomeLine.removeView(Huiben2Activity.mBeforeLine);
                mHomeLine.addView(Huiben2Activity.mBeforeLine, 0);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Regions use integer thirds and halves. On a 1000x600 view: x ≤ 500 is LEFT;
                    // x > 500 with y ≤ 200 is TOP_RIGHT; x > 666 with 200 < y ≤ 400 is RIGHT; x >
                    // 500 with y > 400 is LOWER_RIGHT; the rest of the middle box is MIDDLE. A
                    // press in no region keeps the previous style.
                    if (x <= viewWidth / 2) {
                        style = STYLE_LEFT;
                        // On the first page a left press loads nothing and sets no fold.
                        if (nowP != 0 ) {
                            if (mData.get(nowP-1).getType().equals("before")) {
                                pathBContentBitmap = null;
                            } else {
                                if (mData.get(nowP-1).getImgbit() != null) {
                                    pathBContentBitmap = mData.get(nowP-1).getImgbit();
                                } else {
                                    pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP-1).getImg(),CachefileYc.GetMD5Code(mData.get(nowP-1).getId()),".jpg"));
                                    mData.get(nowP-1).setImgbit(pathBContentBitmap);
                                }
                            }
                            // A left press sets the fold even when the previous page is "before",
                            // in which case B is null and only A and C draw.
                            setTouchPoint(x, y, style);
                        }
                    } else if (x > viewWidth / 2 && y <= viewHeight /3) {
                        style = STYLE_TOP_RIGHT;
                        // Right presses need a next page. When that page is "before", B is cleared
                        // and no fold is set on the press, though a move still sets one.
                        if (nowP < mData.size() -1) {
                            if (mData.get(nowP+1).getType().equals("before")) {
                                pathBContentBitmap = null;
                            } else {
                                if (mData.get(nowP+1).getImgbit() != null) {
                                    pathBContentBitmap = mData.get(nowP+1).getImgbit();
                                } else {
                                    pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP+1).getImg(),CachefileYc.GetMD5Code(mData.get(nowP+1).getId()),".jpg"));
                                    mData.get(nowP+1).setImgbit(pathBContentBitmap);
                                }
                                setTouchPoint(x, y, style);
                            }
                        }
                    } else if (x > viewWidth*2/3 && y>viewHeight/3 && y<=viewHeight*2/3) {
                        style = STYLE_RIGHT;
                        if (nowP < mData.size() -1) {
                            if (mData.get(nowP+1).getType().equals("before")) {
                                pathBContentBitmap = null;
                            } else {
                                if (mData.get(nowP+1).getImgbit() != null) {
                                    pathBContentBitmap = mData.get(nowP+1).getImgbit();
                                } else {
                                    pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP+1).getImg(),CachefileYc.GetMD5Code(mData.get(nowP+1).getId()),".jpg"));
                                    mData.get(nowP+1).setImgbit(pathBContentBitmap);
                                }
                                setTouchPoint(x, y, style);
                            }
                        }
                    }else  if (x > viewWidth/2 && y>viewHeight*2/3) {
                        style = STYLE_LOWER_RIGHT;
                        if (nowP < mData.size() -1) {
                            if (mData.get(nowP+1).getType().equals("before")) {
                                pathBContentBitmap = null;
                            } else {
                                if (mData.get(nowP+1).getImgbit() != null) {
                                    pathBContentBitmap = mData.get(nowP+1).getImgbit();
                                } else {
                                    pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP+1).getImg(),CachefileYc.GetMD5Code(mData.get(nowP+1).getId()),".jpg"));
                                    mData.get(nowP+1).setImgbit(pathBContentBitmap);
                                }
                                setTouchPoint(x, y, style);
                            }
                        }
                    }else  if (x > viewWidth / 3 && x < (viewWidth * 2 / 3)) {
                        if (y > (viewHeight / 3) && y < (viewHeight * 2 / 3)) {
                            style = STYLE_MIDDLE;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves update the fold only when the turn has a page to go to: not left on
                    // the first page, not rightwards on the last. A MIDDLE move lands in
                    // setTouchPoint's default case, which only moves touchPoint.
                    if (!style.equals(STYLE_LEFT)||nowP!=0) {
                        if ((!style.equals(STYLE_LEFT)&&nowP < mData.size() - 1)||(style.equals(STYLE_LEFT)&&nowP != 0)) {
                            setTouchPoint(event.getX(), event.getY(), style);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!style.equals(STYLE_LEFT)||nowP!=0) {
                        // On the last page no turn starts: any release except a left one opens the
                        // end screen, a middle one included.
                        if (style.equals(STYLE_MIDDLE) && nowP < mData.size() - 1) {
                            // The middle turns nothing: it only drops the touch point a move set.
                            setDefaultPath();
                        } else if (style.equals(STYLE_LEFT) || nowP < mData.size() - 1) {
                            // A tap also ends here. With a 1000-wide view, a lower-right tap at x
                            // 600 gives dx 399 > 250 and turns the page, while a tap at x 900
                            // gives dx 99 and springs back.
                            startCancelAnim(x,y);
                            postInvalidate();
                        } else if (nowP >= mData.size() - 1) {
                            // Stops the page audio before the end screen opens.
                            mp3player.reset();
                            Intent intent = new Intent(mContext, EndBookActivity.class);
                            intent.putExtra("from", from);
                            mContext.startActivity(intent);
                        }
                    }
                    break;
            }
        }
        // Returning true keeps MOVE and UP coming for the gesture, since a view that declines
        // ACTION_DOWN receives no further events of that gesture.
        return true;
    }

    @SuppressWarnings("ResourceType")
    public void startCancelAnim(float x,float y) {
        int dx, dy;
        if (style.equals(STYLE_TOP_RIGHT)) {
            // Targets sit one pixel inside the corner (viewWidth - 1, 1 or viewHeight - 1). At the
            // exact corner, touch equals corner and the fold formulas divide by zero.
            dx = (int)(viewWidth - 1 - x);
            dy = (int)(1 - y);
        } else if (style.equals(STYLE_LEFT)) {
            dx = (int) -x;
            dy = 0;
        } else {
            dx = (int)(viewWidth - 1 - x);
            dy = (int)(viewHeight - 1 - y);
        }
        if(Math.abs(dx)>viewWidth/4){
            // If the previous turn's animation has not yet reached its end, fanye is still true,
            // and that pending turn is applied here at once before the new one starts. Forward it
            // only applies when a page beyond the next exists and the next is not "before".
            if (fanye){
                if (style.equals(STYLE_RIGHT)||style.equals(STYLE_LOWER_RIGHT)||style.equals(STYLE_TOP_RIGHT)) {
                    if (nowP < mData.size() - 2) {
                        if (!mData.get(nowP+1).getType().equals("before")) {
                            nowP = nowP + 1;
                            if (nowP < mData.size()) {
                                rest_now_page();
                            }
                        }
                    }
                } else if (style.equals(STYLE_LEFT) ) {
                    if (nowP > 0) {
                        if (!mData.get(nowP-1).getType().equals("before")) {
                            nowP = nowP - 1;
                            rest_now_page();
                        }
                    }
                }
                if (automusic) {
                    play_mp3();
                }
            }
            fanye=true;
            // Finishing runs from the current, possibly clamped, fold tip by (-dx, dy). With width
            // 1000 and a lower-right release at x 300, dx is 699 and the tip travels to x -399 at
            // the bottom edge, carrying the flap off the page.
            mScroller.startScroll((int)touchPoint.x, (int)touchPoint.y, -dx, dy, 400);
        }else{
            fanye=false;
            // Springing back runs from the release point to one pixel inside the corner; for LEFT
            // dx is -x, which brings the tip to x 0.
            mScroller.startScroll((int) x, (int) y, dx, dy, 400);
        }
    }

    /**
     * Entry point for live touches. It records the tip, fixes the corner for the style, computes
     * all fold points and requests a redraw; for the two corner styles it first keeps point C
     * inside the view.
     */
    public void setTouchPoint(float x, float y, String style) {
        touchPoint.x = x;
        touchPoint.y = y;
        this.style = style;
        switch (style) {
            case STYLE_TOP_RIGHT:
                cornerPoint.x = viewWidth;
                cornerPoint.y = 0;
                calcPointsXY(this.touchPoint, cornerPoint);
                // A negative C.x means the fold's bottom curve would start left of the view.
                // calcPointAByTouchPoint then pulls the tip toward the corner and the points are
                // recomputed from it.
                if (calcPointCX(new MyPoint(x,y), cornerPoint) < 0) {
                    calcPointAByTouchPoint();
                    calcPointsXY(this.touchPoint, this.cornerPoint);
                }
                postInvalidate();
                break;
            case STYLE_LOWER_RIGHT:
                cornerPoint.x = viewWidth;
                cornerPoint.y = viewHeight;
                calcPointsXY(this.touchPoint, cornerPoint);
                if (calcPointCX(new MyPoint(x,y), cornerPoint) < 0) {
                    calcPointAByTouchPoint();
                    calcPointsXY(this.touchPoint, this.cornerPoint);
                }
                postInvalidate();
                break;
            case STYLE_LEFT:
                // Horizontal turns pin the tip one pixel above the corner's edge, so the fold is
                // almost vertical but H's formula does not divide by zero.
                this.touchPoint.y = viewHeight - 1;
                cornerPoint.x = 0;
                cornerPoint.y = viewHeight;
                calcPointsXYleft(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            case STYLE_RIGHT:
                this.touchPoint.y = viewHeight - 1;
                cornerPoint.x = viewWidth;
                cornerPoint.y = viewHeight;
                calcPointsXY(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Same as setTouchPoint without the C clamp; the release animation drives it, so an animated
     * tip may take C past the left edge.
     */
    public void setTouchPoint2(float x, float y, String style) {
        touchPoint.x = x;
        touchPoint.y = y;
        this.style = style;
        switch (style) {
            case STYLE_TOP_RIGHT:
                cornerPoint.x = viewWidth;
                cornerPoint.y = 0;
                calcPointsXY(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            case STYLE_LOWER_RIGHT:
                cornerPoint.x = viewWidth;
                cornerPoint.y = viewHeight;
                calcPointsXY(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            case STYLE_LEFT:
                this.touchPoint.y = viewHeight - 1;
                cornerPoint.x = 0;
                cornerPoint.y = viewHeight;
                calcPointsXYleft(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            case STYLE_RIGHT:
                this.touchPoint.y = viewHeight - 1;
                cornerPoint.x = viewWidth;
                cornerPoint.y = viewHeight;
                calcPointsXY(this.touchPoint, cornerPoint);
                postInvalidate();
                break;
            default:
                break;
        }
    }
    /**
     * Uses the same formulas as calcPointsXY; only the corner differs, which setTouchPoint sets to
     * (0, viewHeight).
     */
    private void calcPointsXYleft(MyPoint touchPoint, MyPoint cornerPoint) {
        midPoint.x = (touchPoint.x + cornerPoint.x) / 2;
        midPoint.y = (touchPoint.y + cornerPoint.y) / 2;

        pointE.x = midPoint.x - ((cornerPoint.y - midPoint.y) * (cornerPoint.y - midPoint.y)) / (cornerPoint.x - midPoint.x);
        pointE.y = cornerPoint.y;

        pointH.x = cornerPoint.x;
        pointH.y = midPoint.y - ((cornerPoint.x - midPoint.x) * (cornerPoint.x - midPoint.x)) / (cornerPoint.y - midPoint.y);

        pointC.x = pointE.x - (cornerPoint.x - pointE.x) / 2;
        pointC.y = cornerPoint.y;

        pointJ.x = cornerPoint.x;
        pointJ.y = pointH.y - (cornerPoint.y - pointH.y) / 2;
        crossPointB = getIntersectionPoint(touchPoint, pointE, pointC, pointJ);
        crossPointK = getIntersectionPoint(touchPoint, pointH, pointC, pointJ);
        pointD.x = (pointC.x + 2 * pointE.x + crossPointB.x) / 4;
        pointD.y = (2 * pointE.y + pointC.y + crossPointB.y) / 4;
        pointI.x = (pointJ.x + 2 * pointH.x + crossPointK.x) / 4;
        pointI.y = (2 * pointH.y + pointJ.y + crossPointK.y) / 4;



        float a = touchPoint.y - pointE.y;
        float b = pointE.x - touchPoint.x;
        float c = touchPoint.x * pointE.y - pointE.x * touchPoint.y;

        lPathAShadowDis = Math.abs((a * pointD.x + b * pointD.y + c) / (float) Math.hypot(a, b));

        float a1 = touchPoint.y - pointH.y;
        float b1 = pointH.x - touchPoint.x;
        float c1 = touchPoint.x * pointH.y - pointH.x * touchPoint.y;
        rPathAShadowDis = Math.abs((a1 * pointI.x + b1 * pointI.y + c1) / (float) Math.hypot(a1, b1));
    }

    /**
     * Worked example on 1000x600 with corner (1000,600) and touch (600,400): mid (800,500), E
     * (750,600), H (1000,100), C (625,600), J (1000,-150), B (675,500), D (700,575), and
     * lPathAShadowDis is 25.
     */
    private void calcPointsXY(MyPoint touchPoint, MyPoint cornerPoint) {
        midPoint.x = (touchPoint.x + cornerPoint.x) / 2;
        midPoint.y = (touchPoint.y + cornerPoint.y) / 2;

        // When the tip reaches the corner's x, corner.x - mid.x is 0 and this float division gives
        // an infinite or NaN coordinate instead of throwing.
        pointE.x = midPoint.x - ((cornerPoint.y - midPoint.y) * (cornerPoint.y - midPoint.y)) / (cornerPoint.x - midPoint.x);
        pointE.y = cornerPoint.y;

        pointH.x = cornerPoint.x;
        pointH.y = midPoint.y - ((cornerPoint.x - midPoint.x) * (cornerPoint.x - midPoint.x)) / (cornerPoint.y - midPoint.y);

        pointC.x = pointE.x - (cornerPoint.x - pointE.x) / 2;
        pointC.y = cornerPoint.y;

        pointJ.x = cornerPoint.x;
        pointJ.y = pointH.y - (cornerPoint.y - pointH.y) / 2;
        crossPointB = getIntersectionPoint(touchPoint, pointE, pointC, pointJ);
        crossPointK = getIntersectionPoint(touchPoint, pointH, pointC, pointJ);
        pointD.x = (pointC.x + 2 * pointE.x + crossPointB.x) / 4;
        pointD.y = (2 * pointE.y + pointC.y + crossPointB.y) / 4;
        pointI.x = (pointJ.x + 2 * pointH.x + crossPointK.x) / 4;
        pointI.y = (2 * pointH.y + pointJ.y + crossPointK.y) / 4;



        // a, b and c are the coefficients of the line through touch and E, so the expression below
        // is the point-to-line distance of D from it.
        float a = touchPoint.y - pointE.y;
        float b = pointE.x - touchPoint.x;
        float c = touchPoint.x * pointE.y - pointE.x * touchPoint.y;

        lPathAShadowDis = Math.abs((a * pointD.x + b * pointD.y + c) / (float) Math.hypot(a, b));

        float a1 = touchPoint.y - pointH.y;
        float b1 = pointH.x - touchPoint.x;
        float c1 = touchPoint.x * pointH.y - pointH.x * touchPoint.y;
        rPathAShadowDis = Math.abs((a1 * pointI.x + b1 * pointI.y + c1) / (float) Math.hypot(a1, b1));
    }

    // pulls the touch point back so that point C does not leave the view
    private void calcPointAByTouchPoint() {
        // Scales the tip's offset from the corner by viewWidth / (viewWidth - C.x). For example,
        // touch (0,0) on 1000x600 gives C.x -20, orthWidth 1020 and widthRate about 980.4, so the
        // tip moves to about (19.6, 11.8), where C.x is about 0.
        float orthWidth = viewWidth - pointC.x;
        float touchDx = Math.abs(cornerPoint.x - touchPoint.x);
        float widthRate = viewWidth * touchDx / orthWidth;
        touchPoint.x = Math.abs(cornerPoint.x - widthRate);

        // Uses the tip's y from before this method, since only x has been changed so far, which
        // keeps the tip on its line to the corner.
        float heightRate = widthRate * Math.abs(cornerPoint.y - touchPoint.y) / touchDx;
        touchPoint.y = Math.abs(cornerPoint.y - heightRate);
    }

    /**
     * Drops the fold; the next draw shows the flat current page.
     */
    public void setDefaultPath() {
        touchPoint.x = -1;
        touchPoint.y = -1;
        postInvalidate();
    }

    private void createGradientDrawable() {
        // Colors are ARGB with the same dark gray and rising alpha, so each strip fades from
        // nearly clear to a light shadow; orientation sets which side is darker.
        int[] lColors = new int[]{0x01333333, 0x33333333};
        drawableLeftTopRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, lColors);
        drawableLeftTopRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLeftLowerRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, lColors);
        drawableLeftLowerRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        int[] rColors = new int[]{0x22333333, 0x01333333, 0x01333333};
        drawableRightTopRight = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, rColors);
        drawableRightTopRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        drawableRightLowerRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, rColors);
        drawableRightLowerRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        drawableHorizontalLowerRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x01333333, 0x44333333});
        drawableHorizontalLowerRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] bColors = new int[]{0x55111111, 0x00111111};
        drawableBTopRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bColors);
        drawableBTopRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        drawableBLowerRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, bColors);
        drawableBLowerRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] cColors = new int[]{0x00333333, 0x55333333};
        drawableCTopRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, cColors);
        drawableCTopRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        drawableCLowerRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, cColors);
        drawableCLowerRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    }

    /**
     * Callers pass only a non-null bitmap, so isRecycled can run first. A recycled bitmap is
     * loaded again, and that load may yield null, which the next check handles.
     */
    private void drawPathAContent(Canvas canvas, Path pathA) {

        canvas.save();

        canvas.clipPath(pathA, Region.Op.INTERSECT);
        if(pathAContentBitmap.isRecycled()){
            pathAContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP).getImg(),CachefileYc.GetMD5Code(mData.get(nowP).getId()),".jpg"));
            mData.get(nowP).setImgbit(pathAContentBitmap);
        }
        if (pathAContentBitmap == null) {
            canvas.restore();
            return;
        }
        int startX;
        // Centers a bitmap narrower than the view. changeBitmap output is always view-wide, so
        // this only moves bitmaps set on the model by other code.
        if (pathAContentBitmap.getWidth() < viewWidth) {
            startX = (viewWidth - pathAContentBitmap.getWidth()) / 2;
        }else{
            startX = 0;
        }
        canvas.drawBitmap(pathAContentBitmap, startX, 0, null);

        // Horizontal turns have a straight fold and get one strip. Corner turns get a shadow along
        // each curved edge.
        if (style.equals(STYLE_LEFT)||style.equals(STYLE_RIGHT)) {
            drawPathAHorizontalShadow(canvas, pathA);
        } else {
            drawPathALeftShadow(canvas, pathA);
            drawPathARightShadow(canvas, pathA);
        }

        canvas.restore();
    }

    private void drawPathALeftShadow(Canvas canvas, Path pathA) {
        // Drops the clip to A and opens a fresh save level. The caller's final restore pops that
        // level, so save and restore counts still match.
        canvas.restore();
        canvas.save();
        int left, right;

        int top = (int) (pointE.y);
        int bottom = (int) (pointE.y + viewHeight);
        GradientDrawable gradientDrawable;
        if ( style.equals(STYLE_TOP_RIGHT)) {
            gradientDrawable = drawableLeftTopRight;
            // Strip width is half of lPathAShadowDis, on the side of E that faces the flap for the
            // chosen corner, and it runs a full view height down from E.
            left = (int) (pointE.x - lPathAShadowDis / 2);
            right = (int) (pointE.x);
        } else {
            gradientDrawable = drawableLeftLowerRight;
            left = (int) (pointE.x);
            right = (int) (pointE.x + lPathAShadowDis / 2);
        }
        Path pathAObliqueShadow = new Path();
        // Starting left of the tip by half the larger bulge widens the clip so the shadow reaches
        // the flap's corner.
        pathAObliqueShadow.moveTo(touchPoint.x - Math.max(rPathAShadowDis, lPathAShadowDis) / 2, touchPoint.y);
        pathAObliqueShadow.lineTo(pointD.x, pointD.y);
        pathAObliqueShadow.lineTo(pointE.x, pointE.y);
        pathAObliqueShadow.lineTo(touchPoint.x, touchPoint.y);
        pathAObliqueShadow.close();

        // Rotates the strip's long axis from E toward the tip. With E (750,600) and touch
        // (600,400) the angle is about 143.1°, which turns the downward axis into direction
        // (-0.6,-0.8), the same as E to touch.
        double degree = Math.toDegrees(Math.atan2(pointE.x - touchPoint.x, touchPoint.y - pointE.y));
        canvas.clipPath(pathA);
        canvas.clipPath(pathAObliqueShadow, Region.Op.INTERSECT);
        canvas.rotate((float) degree, pointE.x, pointE.y);

        gradientDrawable.setBounds(left, top, right, bottom);
        gradientDrawable.draw(canvas);
    }

    private void drawPathARightShadow(Canvas canvas, Path pathA) {
        canvas.restore();
        canvas.save();
        // A strip ten diagonals long ensures the rotated gradient covers the whole clip toward the
        // tip.
        float maxLength = (float) Math.hypot(viewWidth, viewHeight);

        int left = (int) (pointH.x);
        int right = (int) (pointH.x + maxLength * 10);
        int top, bottom;
        GradientDrawable gradientDrawable;
        if ( style.equals(STYLE_TOP_RIGHT)) {
            gradientDrawable = drawableRightTopRight;
            top = (int) (pointH.y - rPathAShadowDis / 2);
            bottom = (int) (pointH.y);
        } else {
            gradientDrawable = drawableRightLowerRight;
            top = (int) (pointH.y);
            bottom = (int) (pointH.y + rPathAShadowDis / 2);
        }
        gradientDrawable.setBounds(left, top, right, bottom);


        Path pathARightShadow = new Path();
        pathARightShadow.moveTo(touchPoint.x - Math.max(rPathAShadowDis, lPathAShadowDis) / 2, touchPoint.y);
        pathARightShadow.lineTo(pointH.x, pointH.y);
        pathARightShadow.lineTo(touchPoint.x, touchPoint.y);
        pathARightShadow.close();

        // Aligns the strip with the line from H to the tip. With H (1000,100) and touch (600,400)
        // the angle is about 143.1°, turning the axis (1,0) into (-0.8,0.6), the direction from H
        // to touch.
        double degreeH = Math.toDegrees(Math.atan2(touchPoint.y - pointH.y, touchPoint.x - pointH.x));
        canvas.clipPath(pathA);

        canvas.clipPath(pathARightShadow, Region.Op.INTERSECT);
        canvas.rotate((float) degreeH, pointH.x, pointH.y);

        gradientDrawable.draw(canvas);
    }

    private void drawPathAHorizontalShadow(Canvas canvas, Path pathA) {
        canvas.restore();
        canvas.save();
        canvas.clipPath(pathA, Region.Op.INTERSECT);
        // The straight fold's shadow is at most 30 pixels wide, and narrower when the bulge is
        // small.
        float width = Math.min(30, rPathAShadowDis / 2);
        int left = (int) (touchPoint.x - width);
        int right = (int) (touchPoint.x);
        int vtop, vbottom;
        vtop = 0;
        vbottom = viewHeight;
        GradientDrawable gradientDrawable = null;
        if ( style.equals(STYLE_LEFT)) {
            gradientDrawable = drawableHorizontalLowerRight;
            gradientDrawable.setBounds(left, vtop, right, vbottom);
        } else {
            gradientDrawable = drawableHorizontalLowerRight;
            gradientDrawable.setBounds(left, vtop, right, vbottom);
        }
        double degree = Math.toDegrees(Math.atan2(cornerPoint.x - touchPoint.x, cornerPoint.y - pointH.y));
        canvas.rotate((float) degree, touchPoint.x, touchPoint.y);
        gradientDrawable.draw(canvas);
    }


    /**
     * A path with no moveTo starts at (0,0), so this is the full-view rectangle.
     */
    private Path getPathDefault() {
        pathA.reset();
        pathA.lineTo(0, viewHeight);
        pathA.lineTo(viewWidth, viewHeight);
        pathA.lineTo(viewWidth, 0);
        pathA.close();
        return this.pathA;
    }

    /**
     * Region A for a top-right fold: the page outline with the corner cut off along C, the curve
     * through E to B, the tip, K and the curve through H to J.
     */
    private Path getPathAFromTopRight() {
        pathA.reset();
        pathA.lineTo(pointC.x, pointC.y);
        pathA.quadTo(pointE.x, pointE.y, crossPointB.x, crossPointB.y);
        pathA.lineTo(touchPoint.x, touchPoint.y);
        pathA.lineTo(crossPointK.x, crossPointK.y);
        pathA.quadTo(pointH.x, pointH.y, pointJ.x, pointJ.y);
        pathA.lineTo(viewWidth, viewHeight);
        pathA.lineTo(0, viewHeight);
        pathA.close();
        return pathA;
    }

    /**
     * Region A for a lower-right or right fold, traced the same way with the bottom edge in place
     * of the top.
     */
    private Path getPathAFromLowerRight() {
        pathA.reset();
        pathA.lineTo(0,viewHeight);
        pathA.lineTo(pointC.x, pointC.y);
        pathA.quadTo(pointE.x, pointE.y, crossPointB.x, crossPointB.y);
        pathA.lineTo(touchPoint.x, touchPoint.y);
        pathA.lineTo(crossPointK.x, crossPointK.y);
        pathA.quadTo(pointH.x, pointH.y, pointJ.x, pointJ.y);
        pathA.lineTo(viewWidth, 0);
        pathA.close();
        return pathA;
    }

    /**
     * Region A for a left fold: the cut curves run from J on the left edge to C on the bottom
     * edge.
     */
    private Path getPathAFromLowerLeft() {
        pathA.reset();
        pathA.lineTo(0, 0);
        pathA.lineTo(pointJ.x, pointJ.y);
        pathA.quadTo(pointH.x, pointH.y, crossPointK.x, crossPointK.y);
        pathA.lineTo(touchPoint.x, touchPoint.y);
        pathA.lineTo(crossPointB.x,crossPointB.y);
        pathA.quadTo(pointE.x, pointE.y, pointC.x, pointC.y);
        pathA.lineTo(viewWidth, viewHeight);
        pathA.lineTo(viewWidth, 0);
        pathA.close();
        return pathA;
    }

    private void drawPathBContent(Canvas canvas, Path pathA) {
        canvas.save();
        // From API 28 Canvas.clipPath accepts only INTERSECT and DIFFERENCE, so there the prepared
        // polygon is used. Older versions clip to the view rectangle minus the union of A and C.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(getPathB2());
        } else {
            canvas.clipPath(pathA);
            canvas.clipPath(getPathC(), Region.Op.UNION);
            canvas.clipPath(getPathB(), Region.Op.REVERSE_DIFFERENCE);
        }


        // A model bitmap can be recycled elsewhere while it is still referenced here, so it is
        // reloaded before drawing.
        if(pathBContentBitmap.isRecycled()){
            // The underlying page is the previous one for a left fold, else the next one.
            int b = style.equals(STYLE_LEFT) ? nowP - 1 : nowP + 1;
            pathBContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(b).getImg(),CachefileYc.GetMD5Code(mData.get(b).getId()),".jpg"));
            mData.get(b).setImgbit(pathBContentBitmap);
        }
        if (pathBContentBitmap != null) {
            canvas.drawBitmap(pathBContentBitmap, 0, 0, null);
        }

        drawPathBShadow(canvas);
        canvas.restore();
    }

    private void drawPathBShadow(Canvas canvas) {
        // Strip width is a quarter of the tip's distance from the corner: touch (600,400) to
        // corner (1000,600) is about 447, so about 111 pixels.
        float touchDistance = (float) Math.hypot(touchPoint.x - cornerPoint.x, touchPoint.y - cornerPoint.y);
        float maxLength = (float) Math.hypot(viewWidth, viewHeight);

        int minOffset = 0;
        int maxOffset = 0;
        int left, right;
        int top = (int) (pointC.y);
        int bottom = (int) (pointC.y + maxLength);
        GradientDrawable gradientDrawable;
        if (style.equals(STYLE_TOP_RIGHT)) {
            gradientDrawable = drawableBTopRight;
            left = (int) (pointC.x - minOffset);
            right = (int) (pointC.x + touchDistance / 4 + maxOffset);
        } else {
            gradientDrawable = drawableBLowerRight;
            left = (int) (pointC.x - touchDistance / 4 - minOffset);
            right = (int) (pointC.x + maxOffset);
        }
        gradientDrawable.setBounds(left, top, right, bottom);

        // Turns the strip along line C-J. With E (750,600), H (1000,100) and corner (1000,600) the
        // angle is about -153.4°, giving the axis (0.447,-0.894), the direction from C to J.
        double degreeI = Math.toDegrees(Math.atan2(pointE.x - cornerPoint.x, pointH.y - cornerPoint.y));

        canvas.rotate((float) degreeI, pointC.x, pointC.y);
        gradientDrawable.draw(canvas);
    }

    private Path getPathB() {
        pathB.reset();
        pathB.lineTo(0, viewHeight);
        pathB.lineTo(viewWidth, viewHeight);
        pathB.lineTo(viewWidth, 0);
        pathB.close();
        return pathB;
    }
    /**
     * Polygon J, I, D, C, corner: the uncovered area between the fold's curve midpoints and the
     * lifted corner.
     */
    private Path getPathB2() {
        pathB.reset();
        pathB.moveTo(pointJ.x, pointJ.y);
        pathB.lineTo(pointI.x, pointI.y);
        pathB.lineTo(pointD.x, pointD.y);
        pathB.lineTo(pointC.x, pointC.y);
        pathB.lineTo(cornerPoint.x, cornerPoint.y);
        pathB.close();
        return pathB;
    }

    private void drawPathCContent(Canvas canvas, Path pathA) {
        canvas.save();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(getPathC());
        } else {
            canvas.clipPath(pathA);
            // Below API 28 the clip is C minus A, which gives the flap's back.
            canvas.clipPath(getPathC(), Region.Op.REVERSE_DIFFERENCE);
        }

        // reflect the current page across the fold line through point E
        float eh = (float) Math.hypot(cornerPoint.x - pointE.x, pointH.y - cornerPoint.y);
        float sin = (cornerPoint.x - pointE.x) / eh;
        float cos = (pointH.y - cornerPoint.y) / eh;
        // Entries 0, 1, 3 and 4 form a reflection across the fold line E-H. The other entries stay
        // 0 and the last stays 1, and the translations make the line pass through E. With E
        // (750,600) and H (1000,100) they are -0.6, -0.8, -0.8, 0.6, and the corner (1000,600)
        // maps to (600,400), the tip.
        mMatrixArray[0] = -(1 - 2 * sin * sin);
        mMatrixArray[1] = 2 * sin * cos;
        mMatrixArray[3] = mMatrixArray[1];
        mMatrixArray[4] = 1 - 2 * sin * sin;
        mMatrix.reset();
        mMatrix.setValues(mMatrixArray);
        mMatrix.preTranslate(-pointE.x,-pointE.y);
        mMatrix.postTranslate(pointE.x,pointE.y);
        if(pathAContentBitmap != null && pathAContentBitmap.isRecycled()){
            pathAContentBitmap = changeBitmap(""+ CachefileYc.findandsave(mContext, mData.get(nowP).getImg(),CachefileYc.GetMD5Code(mData.get(nowP).getId()),".jpg"));
            mData.get(nowP).setImgbit(pathAContentBitmap);
        }
        if (pathAContentBitmap != null) {
            canvas.drawBitmap(pathAContentBitmap, mMatrix, null);
        }

        drawPathCShadow(canvas);
        canvas.restore();
    }

    private void drawPathCShadow(Canvas canvas) {
        float maxLength = (float) Math.hypot(viewWidth, viewHeight);

        // The int cast comes before halving, so this rounds toward zero. With C.x 625, E.x 750,
        // J.y -150 and H.y 100, dis2 is min(63, 125) = 63.
        int midPointEX = (int) (pointC.x + pointE.x) / 2;
        int midPointH = (int) (pointJ.y + pointH.y) / 2;
        float dis2 = Math.min(Math.abs(midPointEX - pointE.x), Math.abs(midPointH - pointH.y));

        // A negative minOffset moves the strip 30 pixels off C. For lower right it spans C.x -
        // dis2 - 1 to C.x - 30; for top right and left it spans C.x + 30 to C.x + dis2 + 1.
        int minOffset = -30;
        int maxOffset = 1;
        int left, right, top, bottom;
        top = (int) (pointC.y);
        bottom = (int) (pointC.y + maxLength);
        GradientDrawable gradientDrawable = null;
        if (style.equals(STYLE_TOP_RIGHT)) {
            left = (int) (pointC.x - minOffset);
            right = (int) (pointC.x + dis2 + maxOffset);
            gradientDrawable = drawableCTopRight;
        } else if (style.equals(STYLE_LEFT)) {
            left = (int) (pointC.x - minOffset);
            right = (int) (pointC.x + dis2 + maxOffset);
            gradientDrawable = drawableCTopRight;
        } else {
            left = (int) (pointC.x - dis2 - maxOffset);
            right = (int) (pointC.x + minOffset);
            gradientDrawable = drawableCLowerRight;
        }

        double degreeI = Math.toDegrees(Math.atan2(pointE.x - cornerPoint.x, pointH.y - cornerPoint.y));

        gradientDrawable.setBounds(left, top, right, bottom);
        canvas.rotate((float) degreeI, pointC.x, pointC.y);
        gradientDrawable.draw(canvas);
    }

    private Path getPathC() {
        pathC.reset();
        pathC.moveTo(pointI.x, pointI.y);
        pathC.lineTo(pointD.x, pointD.y);
        pathC.lineTo(crossPointB.x, crossPointB.y);
        pathC.lineTo(touchPoint.x, touchPoint.y);
        pathC.lineTo(crossPointK.x, crossPointK.y);
        pathC.close();
        return pathC;
    }

    // intersection of line p1-p2 with line point3-point4
    private MyPoint getIntersectionPoint(MyPoint p1, MyPoint p2, MyPoint point3, MyPoint point4) {
        // Standard two-line intersection from cross products. Parallel lines give a zero
        // denominator, and the float division then yields infinite or NaN coordinates instead of
        // throwing.
        float x1 = p1.x;
        float y1 = p1.y;
        float x2 = p2.x;
        float y2 = p2.y;
        float x3 = point3.x;
        float y3 = point3.y;
        float x4 = point4.x;
        float y4 = point4.y;
        float dx12 = x1 - x2;
        float cross34 = x3 * y4 - x4 * y3;
        float dx34 = x3 - x4;
        float cross12 = x1 * y2 - x2 * y1;
        float dy12 = y1 - y2;
        float dy34 = y3 - y4;
        float denominator = dx34 * dy12 - dx12 * dy34;

        float px = (dx12 * cross34 - dx34 * cross12) / denominator;
        float py = (dy12 * cross34 - cross12 * dy34) / denominator;
        return new MyPoint(px, py);
    }

    /**
     * Recomputes only C.x for a given tip on local points, leaving the shared fold fields as they
     * are.
     */
    private float calcPointCX(MyPoint touchPoint, MyPoint cornerPoint) {
        MyPoint midPoint = new MyPoint();
        MyPoint pointE = new MyPoint();

        midPoint.x = (touchPoint.x + cornerPoint.x) / 2;
        midPoint.y = (touchPoint.y + cornerPoint.y) / 2;

        pointE.x = midPoint.x - ((cornerPoint.y - midPoint.y) * (cornerPoint.y - midPoint.y)) / (cornerPoint.x - midPoint.x);
        pointE.y = cornerPoint.y;

        MyPoint pointC = new MyPoint();
        pointC.x = pointE.x - (cornerPoint.x - pointE.x) / 2;
        pointC.y = cornerPoint.y;
        return pointC.x;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * Fits a loaded image into a white view-sized ARGB_8888 bitmap, about 2.4 MB at 1000x600. The
     * view must be measured, since a 0-sized bitmap cannot be created.
     */
    public Bitmap changeBitmap(String bitmap_src) {
        // A failed load returns null: the page is drawn empty and, as nothing is kept on the model,
        // loaded again on the next visit.
        Bitmap oldBitmap = imageLoader.loadImageSync(bitmap_src);
        if(oldBitmap==null){
            return null;
        }else{
            int width;
            int height;
            int startX;
            // Smaller in both directions: scale to view height keeping the aspect ratio, then cap
            // the width. A 400x300 image in 1000x600 becomes 800x600, drawn at x 100; a 500x300
            // image would be 1000 wide and is capped at 1000.
            if (oldBitmap.getHeight() < viewHeight && oldBitmap.getWidth() < viewWidth) {
                height = viewHeight;
                width = height * oldBitmap.getWidth() / oldBitmap.getHeight();
                if (width > viewWidth) {
                    width = viewWidth;
                }
            } else if (oldBitmap.getHeight() > viewHeight && oldBitmap.getWidth() < viewWidth) {
                height = viewHeight;
                width = oldBitmap.getWidth();
            } else {
                height = viewHeight;
                width = viewWidth;
            }
            if (width < viewWidth) {
                startX = (viewWidth - width) / 2;
            } else {
                startX = 0;
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(oldBitmap, width, height, true);
            Bitmap pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            pageBitmap.eraseColor(Color.parseColor("#FFFFFF"));
            Canvas canvas = new Canvas(pageBitmap);
            canvas.drawBitmap(bitmap, startX, 0, null);
            // Only the scaled intermediate is recycled. The returned bitmap is stored on the model
            // and reused. At the same size the intermediate is the loader's cached bitmap itself.
            if (bitmap != oldBitmap) {
                bitmap.recycle();
            }
            return pageBitmap;
        }
    }
    private Matrix mMatrix;
    /**
     * Reflection matrix entries reused for each draw of region C; drawPathCContent rewrites only
     * entries 0, 1, 3 and 4.
     */
    private float mMatrixArray[] = {0, 0, 0, 0, 0, 0, 0, 0, 1.0f};

    public void play_mp3() {
        if (ispause) {
            mp3_play();
        } else {
            // Loads the audio of the page at nowP. prepare() blocks the calling thread until the
            // source is ready, and any failure is caught, which leaves the player reset and
            // silent.
            final String mp3url=mData.get(nowP).getMp3();
            mp3player.reset();
            try {
                mp3player.setDataSource(mp3url);
                mp3player.prepare();
                mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (autopage) {
                            // With autopage the turn starts 200 ms after the track ends, through a
                            // simulated swipe from the top-right corner.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // On a 1000-wide view this starts at (999,1), in the top-right
                                    // region, moves 25 pixels a step and releases at x 499.
                                    // startCancelAnim then gets dx 500 > 250 and finishes the
                                    // turn.
                                    sendHover(viewWidth - 1,1, viewWidth/40);
                                }}, 200);

                        }
                    }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public void mp3_play() {
        // Resumes the paused track and clears the flag, so the next play_mp3 loads the page's own
        // audio.
        ispause = false;
        mp3player.start();
    }

    public void mp3_pause() {
        if (mp3player != null) {
            ispause = true;
            mp3player.pause();
        }
    }

    public void mp3_stop() {
        mp3player.stop();
    }

    public MediaPlayer get_mp3player() {
        return mp3player;
    }

    // simulates a leftward swipe to turn the page automatically
    private void sendHover(final float x, final float y, final int sendx) {
        // Instrumentation's synchronous sends may not run on the main thread, so the events go out
        // from a new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation instrumentation = new Instrumentation();
                instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
                instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                // One DOWN, one MOVE in place, 21 moves from offset 0 to 20 times sendx, then an
                // UP at the last offset.
                for (int i = 0; i <= 20; i++) {
                    instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x-sendx*i, y, 0));
                }
                instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x-sendx*20, y, 0));
            }
        });
        thread.start();
    }
    /**
     * Builds one pager page per question whose level is not "0" of FirstBookActivity's page at
     * nowP. Each page gets the most recent level-"0" question before it as its title. Questions L0
     * "A", L1, L1, L0 "B", L1 give three pages titled A, A, B with positions 1, 2 and 4.
     */
    private void shuax_viewpage() {
        String leveltitle = "";
        fragmentList.clear();
        for (int j = 0; j < FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().size(); j++) {
            if (FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(j).getLevel().equals("0")) {
                leveltitle = FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(j).getQuestion();
            } else {
                ViewpageFragment fragment = new ViewpageFragment();
                Bundle bundle = new Bundle();
                bundle.putString("leveltitle", leveltitle);
                bundle.putInt("nowP", nowP);
                bundle.putInt("postion", j);
                bundle.putString("partent", "before");
                fragment.setArguments(bundle);
                fragmentList.add(fragment);
            }
        }
        // A new adapter on the activity's fragment manager. Its POSITION_NONE answer makes the
        // pager rebuild every page rather than keep fragments from an earlier question set.
        MyAdapter adapter = new MyAdapter(mHuiben2Activity.getSupportFragmentManager());
        if(imgViewList.size()>0){
            // The first dot starts selected because the pager opens on position 0.
            imgViewList.get(0).setImageResource(R.drawable.point_yes);
        }
        mContainer.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The listener of the previous before page is replaced, not kept beside the new one.
        mContainer.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {

                for (ImageView imgView : imgViewList) {
                    imgView.setImageResource(R.drawable.point_no);
                }
                // Indexes dots by pager position, so it relies on one level-"1" dot for each pager
                // page.
                imgViewList.get(position).setImageResource(R.drawable.point_yes);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
        mContainer.addOnPageChangeListener(pageChangeListener);
    }
    /**
     * Kept so the next shuax_viewpage can remove it from the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Serves pages straight from the static fragmentList, which must not change between
     * notifyDataSetChanged and the pager's reads.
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
            // Records the page count at each refresh, before the pager asks for item positions.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }
        @Override
        public int getItemPosition(Object object) {
            // Counts down per query without going below 0. Every fragment is reported as
            // POSITION_NONE, so all pages are dropped and fetched again from fragmentList.
            if (mChildCount > 0) {
                mChildCount--;
            }
            return POSITION_NONE;
        }
    }
}
