/*
 * Shows a two-column list of audio tracks passed in as JSON under the "music_list" extra. initView
 * parses the JSON into an AudiosBean and zips its parallel name, image and source lists into
 * NewMusicBean rows for MusicListAdapter. Every row shares one MediaPlayer owned by the activity,
 * and tempImg remembers the last play button started so that its icon can be reset. Audio focus is
 * taken in onResume and given back in onPause, and the player is released in onDestroy.
 */
package solbeto.com.book;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.PhotoViewActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class MusicListActivity extends BaseActivity {
    
    private RecyclerView mRecyc;
    /**
     * Single player shared by all rows. Starting a track resets it, so only one track plays at a
     * time.
     */
    private MediaPlayer mp3player;
    /**
     * Play button of the most recently started track; null until the first play.
     */
    private ImageView tempImg;
    private HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.AudiosBean mAudiodata = new HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.AudiosBean();

    private AudioManager mAm;
    /**
     * 音频焦点的监听
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
            // Every case except AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK pauses the shared player; the
            // duck case leaves playback unchanged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mp3player.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mp3player.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mp3player.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_music_list);
    }

    @Override
    protected void initView() {
        mp3player = new MediaPlayer();
        String audiodata = getIntent().getStringExtra("music_list");
        Gson gson = new Gson();
        Type jsonType = new TypeToken<HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.AudiosBean>() {
        }.getType();
        mAudiodata = gson.fromJson(audiodata, jsonType);//将json数据转换为javabean
        List<NewMusicBean> data = new ArrayList<>();
        // The name list sets the row count, so the image and source lists must hold at least as
        // many entries; entry a of each list forms row a.
        for (int a = 0; a < mAudiodata.getName().size(); a++) {
            NewMusicBean newMusicBean = new NewMusicBean();
            newMusicBean.setMusicname(mAudiodata.getName().get(a));
            newMusicBean.setMusicscr(mAudiodata.getImgssrc().get(a));
            newMusicBean.setMusicmp3(mAudiodata.getSrc().get(a));
            data.add(newMusicBean);
        }
        ImageView imageView = findViewById(R.id.out_btn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyc = findViewById(R.id.rcyView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);//列数为2
        mRecyc.setLayoutManager(layoutManager);
        MusicListAdapter adapter = new MusicListAdapter(R.layout.item_music, data);
        mRecyc.setAdapter(adapter);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }

    public class MusicListAdapter extends BaseQuickAdapter<NewMusicBean, BaseViewHolder> {
        public MusicListAdapter(int layoutResId, @Nullable List<NewMusicBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final NewMusicBean item) {
            final GifImageView huiben_mp3 = helper.getView(R.id.huiben_mp3);
            final ImageView mp3_fengmian = helper.getView(R.id.mp3_fengmian);
            final TextView mp3_name = helper.getView(R.id.mp3_name);

            mp3_name.setText(item.getMusicname());

            mp3_fengmian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag acts as a one-time flag: on the first click ("zero") the cover
                    // thumbnail is loaded and the tag becomes "one". Later clicks open the full
                    // image in PhotoViewActivity at position 0. A view without a tag would throw
                    // here.
                    if(mp3_name.getTag().equals("zero")){
                        Glide.with(MusicListActivity.this).load(item.getMusicscr()+"?imageView2/2/w/180/h/180").into(mp3_fengmian);
                        mp3_name.setTag("one");
                    }else {
                        ArrayList<String> imageUrlList = new ArrayList<>();
                        imageUrlList.add(item.getMusicscr());
                        final Intent intent = new Intent(MusicListActivity.this, PhotoViewActivity.class);
                        intent.putExtra("CURRENT_POINT_KEY", 0);
                        intent.putStringArrayListExtra("IMAGE_URL_LIST_KEY", imageUrlList);
                        startActivity(intent);
                    }
                }
            });
            huiben_mp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag tracks play state: "no" means idle and "auto" means playing. An idle
                    // click starts this row's track; any other tag stops playback.
                    if (huiben_mp3.getTag().equals("no")) {
                        // Puts the previously playing button back to its idle icon and tag before
                        // this row takes over the shared player.
                        if (tempImg != null) {
                            tempImg.setImageResource(R.drawable.music_play);
                            tempImg.setTag("no");
                        }
                        huiben_mp3.setImageResource(R.drawable.music_play_ing);
                        huiben_mp3.setTag("auto");
                        tempImg = huiben_mp3;
                        // reset returns the player to its idle state, so a new data source can be
                        // set even while another track is loaded.
                        mp3player.reset();
                        try {
                            mp3player.setDataSource(item.getMusicmp3());
                            mp3player.prepare();
                            mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            // Only the button that started this track returns to idle when it
                            // ends; tempImg still points at it.
                            mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    huiben_mp3.setImageResource(R.drawable.music_play);
                                    huiben_mp3.setTag("no");
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            huiben_mp3.setImageResource(R.drawable.music_play);
                            huiben_mp3.setTag("no");
                        }
                    } else {
                        huiben_mp3.setImageResource(R.drawable.music_play);
                        huiben_mp3.setTag("no");
                        // Resetting stops the current track and leaves the player ready for the
                        // next setDataSource.
                        mp3player.reset();
                    }
                }
            });
        }
    }

    /**
     * Holds one row's display data: track name, cover image URL and audio URL.
     */
    public static class NewMusicBean {
        private String musicmp3;
        private String musicscr;
        private String musicname;

        public String getMusicscr() {
            return this.musicscr;
        }

        public void setMusicscr(String musicscr) {
            this.musicscr = musicscr;
        }

        public String getMusicname() {
            return this.musicname;
        }

        public void setMusicname(String musicname) {
            this.musicname = musicname;
        }

        public String getMusicmp3() {
            return this.musicmp3;
        }

        public void setMusicmp3(String musicmp3) {
            this.musicmp3 = musicmp3;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Audio focus is requested again on every resume, using the same listener, and abandoned
        // on pause.
        mAm = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAm.requestAudioFocus(mAudioFocusChange,AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }
    @Override
    public void onBackPressed() {
        // Jzvd.backPress returns true when the video player handled the back press itself, and
        // then the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mAm is always set here, because onResume runs before any onPause.
        Jzvd.releaseAllVideos();
        mAm.abandonAudioFocus(mAudioFocusChange);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player can't be used after release, so this must be the last call on it.
        mp3player.release();
    }
}
