/*
 * Shows a three-column grid of videos passed in as JSON under the "video_list" extra. initView
 * parses the JSON into a VideosBean and pairs its name and source lists into NewVideoBean rows for
 * ImgListAdapter. Each tile loads a frame image from the video URL with a query suffix and shows
 * the name. A tap starts full-screen playback through the JzvdStd view. The screen is held in
 * landscape, and players are released on pause.
 */
package solbeto.com.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends BaseActivity {

    private RecyclerView mRecyc;
    private HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.VideosBean mVideodata = new HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.VideosBean();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The orientation is only requested when it differs, so each resume doesn't repeat the
        // same request. It is set before super.onResume.
        if (getRequestedOrientation() != ActivityInfo
                .SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_video_list);
    }

    @Override
    protected void initView() {
        String videodata = getIntent().getStringExtra("video_list");
        Gson gson = new Gson();
        Type jsonType = new TypeToken<HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.VideosBean>() {
        }.getType();
        mVideodata = gson.fromJson(videodata, jsonType);//将json数据转换为javabean
        List<NewVideoBean> data = new ArrayList<>();
        // The name list sets the tile count, so the source list needs at least as many entries;
        // entries at the same index form one tile.
        for (int a = 0; a < mVideodata.getName().size(); a++) {
            NewVideoBean newVideoBean = new NewVideoBean();
            newVideoBean.setVideoname(mVideodata.getName().get(a));
            newVideoBean.setVideoscr(mVideodata.getSrc().get(a));
            data.add(newVideoBean);
        }
        ImageView imageView = findViewById(R.id.out_btn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyc = findViewById(R.id.rcyView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);//列数为3
        mRecyc.setLayoutManager(layoutManager);
        ImgListAdapter adapter = new ImgListAdapter(R.layout.item_video, data);
        mRecyc.setAdapter(adapter);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }

    public class ImgListAdapter extends BaseQuickAdapter<NewVideoBean, BaseViewHolder> {
        public ImgListAdapter(int layoutResId, @Nullable List<NewVideoBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final NewVideoBean item) {
            final ImageView imageView = helper.getView(R.id.huiben_image);
            final TextView videoname = helper.getView(R.id.video_name);

            videoname.setText(item.getVideoname());
            // The thumbnail is fetched from the video's own source URL with a query string added,
            // not from a separate image field.
            Glide.with(VideoListActivity.this).load(item.getVideoscr()+"?vframe/jpg/offset/1").into(imageView);



            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The JzvdStd view with id jz_video serves only as the launcher.
                    // startFullscreenDirectly plays this tile's source with its name as the title.
                    JzvdStd jzvdStd = findViewById(R.id.jz_video);
                    jzvdStd.startFullscreenDirectly(VideoListActivity.this,JzvdStd.class, item.getVideoscr(), item.getVideoname());
                }
            });
        }
    }

    public static class NewVideoBean {
        private String videoscr;
        private String videoname;

        public String getVideoscr() {
            return this.videoscr;
        }

        public void setVideoscr(String videoscr) {
            this.videoscr = videoscr;
        }

        public String getVideoname() {
            return this.videoname;
        }

        public void setVideoname(String videoname) {
            this.videoname = videoname;
        }

    }

    @Override
    public void onBackPressed() {
        // Lets the video player handle back first, for example to leave full screen, before the
        // activity itself closes.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing every Jzvd player on pause stops playback when the activity leaves the
        // foreground.
        Jzvd.releaseAllVideos();
    }
}
