/*
 * Shows the end-of-book screen: a horizontal strip of recommended books, buttons to go home or
 * back, and, for the "fangan" source, a spoken suggestion. It reads static state from
 * FirstBookActivity or HuibenActivity, chosen by the "from" extra: the recommendation list, the
 * page data whose bitmaps are freed on leaving, and the next_chose counter and suggest text. The
 * suggestion is played by posting its text to a speech endpoint and streaming the returned path
 * through one MediaPlayer that lives as long as the activity. A press in the left half dragged
 * over a third of the screen width closes the page.
 */
package solbeto.com.book;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import solbeto.com.R;
import solbeto.com.mode.ActiviyClearController;
import solbeto.com.mode.ActiviyController;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.model.SimpleModel;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class EndBookActivity extends BaseActivity {
    private RecyclerView mRecyc;
    private HuibenAdapter mAdapter;
    /**
     * Screen width in pixels, read once in initView; it decides which half a press landed in and
     * is the base of the swipe threshold.
     */
    private  int viewWidth;
    public static final String STYLE_LEFT = "STYLE_LEFT";
    /**
     * Set to STYLE_LEFT only when the last press began in the left half; startCancelAnim acts only
     * on that value.
     */
    private String style = "";
    /**
     * X of the most recent press, kept until the matching release.
     */
    private float downX;
    HttpUtils httpUtils = new HttpUtils();

    private String fromtype = "";
    private GifImageView mPlaySuggest;
    /**
     * One player for all suggestion playback: reset between uses and released in onDestroy.
     */
    private MediaPlayer mp3player = new MediaPlayer();
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_end_book);
    }

    @Override
    protected void initView() {
        // Compared with "fangan" in initView, initData and the item clicks, so all those branches
        // follow the same source.
        fromtype = getIntent().getStringExtra("from");
        viewWidth = getWindowManager().getDefaultDisplay().getWidth();
        mRecyc = findViewById(R.id.rcyView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Horizontal so the recommended covers scroll sideways in one row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyc.setLayoutManager(linearLayoutManager);

        LinearLayout mGoHome = findViewById(R.id.line_go_home);
        LinearLayout mReLast = findViewById(R.id.line_go_retuen);
        final LinearLayout mEndCaiHong = findViewById(R.id.show_end_caihong);
        final TextView mSuggest = findViewById(R.id.suggest);
        mPlaySuggest = findViewById(R.id.play_suggest);
        mGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActiviyController.finishAll();
            }
        });
        mReLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the "fangan" source each tap advances the static next_chose, capped at 3,
                // before finish_num(2); other sources only call finish_num(2). Example: from 2 a
                // tap makes it 3, and a later tap leaves it at 3.
                if(fromtype.equals("fangan")){
                    if(FirstBookActivity.next_chose < 3){
                        FirstBookActivity.next_chose++;
                    }
                    ActiviyController.finish_num(2);
                }else {
                    ActiviyController.finish_num(2);
                }
            }
        });
        // The closing block and suggest text appear only if the static counter is already 3 when
        // this screen is built; later changes to it are not watched.
        if(fromtype.equals("fangan") && FirstBookActivity.next_chose==3){
            mEndCaiHong.setVisibility(View.VISIBLE);
            mSuggest.setText(FirstBookActivity.suggest);
        }
        mPlaySuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while audio plays stops it via reset and restores the idle icon; otherwise
                // the busy icon is shown before the request. While the request is pending
                // isPlaying stays false, so a second tap then sends another request.
                if(mp3player.isPlaying()){
                    mp3player.reset();
                    mPlaySuggest.setImageResource(R.drawable.music_play);
                }else {
                    mPlaySuggest.setImageResource(R.drawable.music_play_ing);
                    get_yuyin(FirstBookActivity.suggest);
                }

            }
        });
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initData() {
        // Both lists are static fields of the source activity, so the adapter shows whatever they
        // hold at this point; fromtype must already have been read in initView.
        if(fromtype.equals("fangan")) {
           mAdapter = new HuibenAdapter(R.layout.item_tuijian, FirstBookActivity.mTuijianData);
        }else{
            mAdapter = new HuibenAdapter(R.layout.item_tuijian, HuibenActivity.mTuijianData);
        }
        mRecyc.setAdapter(mAdapter);
    }


//获取手指滑动方向
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float X;

        // super runs first, and true is returned for every event so the gesture's ACTION_UP keeps
        // arriving after its ACTION_DOWN.
        super.onTouchEvent(event);
        X = event.getX();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = X;
                // viewWidth / 2 is integer division; on a 1080-pixel screen presses at X up to 540
                // count as left-half.
                if (X <= viewWidth / 2) {
                    //此为左向右滑;
                    style = STYLE_LEFT;
                } else {
                    style = "";
                }
                break;
            case MotionEvent.ACTION_UP:
                startCancelAnim(X);
                break;
        }
        return true;

    }

//滑动距离超过三分之一屏宽时返回上一页
    public void startCancelAnim(float X){
        // X is the position where the finger was lifted; the distance moved since the press is
        // compared. With a 1080-pixel screen, a left-half press must move over 360 pixels.
        if(style.equals(STYLE_LEFT)){
            int leftViewX = (int) (downX - X);
            // Math.abs makes the drag count in either direction, so moving toward the left edge by
            // the same distance also finishes.
            if(Math.abs(leftViewX) > viewWidth / 3){
                finish();
            }
        }
    }
    /**
     * Binds each recommended book to its cover image and turns a tap into a new ChoseReadActivity
     * for that book.
     */
    public class HuibenAdapter extends BaseQuickAdapter<HuibenDetil2Model.DataBean.TuijianBen, BaseViewHolder> {


        public HuibenAdapter(int layoutResId, List<HuibenDetil2Model.DataBean.TuijianBen> data) {
            super(layoutResId, data);

        }

        @Override
        protected void convert(BaseViewHolder helper, final HuibenDetil2Model.DataBean.TuijianBen item) {
            final ImageView gif_book = helper.getView(R.id.tuijian_fengmian);
            // The same fixed query suffix is appended to every cover URL before Glide loads it
            // into the cover view.
            Glide.with(EndBookActivity.this).load(item.getUrl() + "?imageView2/2/w/180/h/180").into(gif_book);
            gif_book.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Before leaving, every non-null page bitmap in the source activity's static
                    // data list is recycled and its reference cleared, so no entry keeps pointing
                    // at a recycled bitmap.
                    if (fromtype.equals("fangan")) {
                        for (HuibenDetil2Model.DataBean.OdataBean.HuibenBean huibenBean : FirstBookActivity.mData) {
                            if (huibenBean.getImgbit() != null) {
                                huibenBean.getImgbit().recycle();
                                huibenBean.setImgbit(null);
                            }
                        }
                    }else {
                        for (HuibenDetil2Model.DataBean.OdataBean.HuibenBean huibenBean : HuibenActivity.mData) {
                            if (huibenBean.getImgbit() != null) {
                                huibenBean.getImgbit().recycle();
                                huibenBean.setImgbit(null);
                            }
                        }
                    }
                    // Stops any suggestion audio before the next screen starts.
                    mp3player.reset();
                    Intent intent = new Intent(EndBookActivity.this, ChoseReadActivity.class);
                    intent.putExtra("id",item.getId());
                    // Opened as "wanzheng", so ChoseReadActivity hides its first option and routes
                    // its third to HuibenTuijanActivity.
                    intent.putExtra("huiben_type","wanzheng");
                    EndBookActivity.this.startActivity(intent);
                    // finishAll runs before this activity registers itself, so this activity is
                    // put on the list only after that call has gone over it.
                    ActiviyClearController.finishAll();
                    ActiviyClearController.addActivity(EndBookActivity.this);
                }
            });


        }
    }

    /**
     * Posts the text to the endpoint named by the yuyin_create string resource and, on status 1,
     * loads the returned path under a fixed media host into mp3player; any other status shows a
     * Toast.
     */
    private void get_yuyin(String content){
        Map<String, String> map = new HashMap<>();
        map.put("text",content);
        httpUtils.post(map, getResources().getString(R.string.yuyin_create), new HttpCallBack<SimpleModel>() {

            @Override
            public void onSuccess(SimpleModel data) {
                // The reply can arrive after onDestroy has released the player, so it is dropped
                // then.
                if (isDestroyed()) {
                    return;
                }
                if(data.getStatus() == 1){
                    // reset returns the player to idle, which setDataSource needs if an earlier
                    // source is still loaded.
                    mp3player.reset();
                    try {
                    mp3player.setDataSource("http://media.example"+data.getData());
                    // prepare() is synchronous, so the listener set after it does not fire for
                    // this load and start is never called. Prepare errors end up in the catch,
                    // which puts the icon back.
                    mp3player.prepare();
                        mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {//语音装载完成后开始播放
                                mp3player.start();
                            }
                        });
                        // Completion returns the player to idle and the icon to its idle image,
                        // ready for the next tap.
                        mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //语音完成后,清理掉占用的资源
                                mp3player.reset();
                                mPlaySuggest.setImageResource(R.drawable.music_play);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlaySuggest.setImageResource(R.drawable.music_play);
                    }

                }else {
                    Toast.makeText(EndBookActivity.this,"",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // A failed request only restores the icon; the player is left as it was.
                mPlaySuggest.setImageResource(R.drawable.music_play);
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after super.onDestroy; the isDestroyed check keeps late replies from using it
        // afterwards.
        mp3player.release();
    }
}
