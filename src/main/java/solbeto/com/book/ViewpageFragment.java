/*
 * Shows one question of a book page inside a pager, plays that question's audio, and lets the user
 * hold a button to record an answer. The answer is uploaded to Qiniu storage, and its address is
 * reported to the app server. The fragment reads and writes the shared page data in
 * FirstBookActivity.mData, indexed by nowP and postion, and the upload token cached in
 * Huiben2Activity.qiniutoke. One MediaPlayer serves both the question audio and playback of the
 * recording, so every path that stops one also resets the other's button state. Recording starts
 * on touch-down and stops on touch-up; stopRecord then triggers the upload chain uploadrecorder,
 * uploadrecorder2 and the server record post.
 */
package solbeto.com.book;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import solbeto.com.R;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.model.SimpleModel;
import solbeto.com.model.UpTokenModel;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Views are looked up and listeners wired in onStart rather than onCreateView, so this setup runs
 * again each time the fragment starts.
 */
public class ViewpageFragment extends Fragment {
    private View mRootView;
    private MediaRecorder mMediaRecorder;
    private GifImageView mSpeakRecorder;
    private TextView mRestmp3;
    private GifImageView mHearder;
    private ImageView mPlayVoice;
    private Context mContext;
    /**
     * Shared by question playback (get_yuyin) and answer playback (play_mp3); reset() on it stops
     * whichever of the two is running.
     */
    private MediaPlayer mp3player;
    /**
     * nowP indexes the page in FirstBookActivity.mData, and postion indexes the question within
     * that page's config; both are read from the fragment arguments in onStart.
     */
    private int nowP, postion;
    private String pid;
    private TextView questiontitle1, questiontitle2;
    private Activity mActivity;
    HttpUtils httpUtils = new HttpUtils();
    /**
     * Path of the recording in progress; it is set in startRecord and cleared again in stopRecord
     * on either outcome.
     */
    private String filePath = "";
    /**
     * The value "after" means the host activity is HouzhiActivity, and any other value routes
     * touch-intercept calls to Huiben2Activity.mcContainer; the value is also sent as the record
     * type and embedded in the upload key.
     */
    private String partenttype="";
    /**
     * Empty means no answer exists yet, so a press records. Otherwise it holds either a local file
     * path from stopRecord or the remote url stored on the question, and a press plays it.
     */
    private String mp3_url ="";
    private String uid;
    /**
     * Set true only after a successful stop, and checked by uploadrecorder together with a
     * non-empty mp3_url.
     */
    private boolean isupload =false;
    private PromptDialog promptDialog;
    private String leveltitle="";
    /**
     * bobi_res_one is the idle header drawable and bobi_res_two is the speaking one, both chosen
     * in onStart from the level title.
     */
    private int bobi_res_one;
    private int bobi_res_two;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         // Inflated without a parent, so the layout's root layout params are not applied from a
         // container.
         mRootView =inflater.inflate(R.layout.fragment_viewpage,null);
         mContext =getActivity();
         mActivity = getActivity();
        return  mRootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // uid is read on every start and is sent with the recording record and embedded in the
        // upload key.
        uid =LoginUser.getKey("uid", mContext);
        // The existing player is kept across restarts; only the first start creates one.
        if (mp3player == null) {
            mp3player = new MediaPlayer();
        }
        promptDialog = new PromptDialog(getActivity());

        mRestmp3 =mRootView.findViewById(R.id.rest_mp3);
        mHearder =mRootView.findViewById(R.id.mavater);
        questiontitle1 =mRootView.findViewById(R.id.question_title1);
        questiontitle2 =mRootView.findViewById(R.id.question_title2);
        // getArguments() must be non-null and carry nowP, postion and leveltitle; a null
        // leveltitle would fail at the equals calls below.
        nowP =getArguments().getInt("nowP");
        postion =getArguments().getInt("postion");
        leveltitle =getArguments().getString("leveltitle");

        // Five known level titles each select a header pair, and any other title falls back to the
        // first pair.
        if(leveltitle.equals("说一说")){
            mHearder.setBackgroundResource(R.drawable.bobiplay1);
            bobi_res_one =R.drawable.bobiplay1;
            bobi_res_two =R.drawable.bobiplay11;
        }else if(leveltitle.equals("找一找")){
            mHearder.setBackgroundResource(R.drawable.bobiplay2);
            bobi_res_one =R.drawable.bobiplay2;
            bobi_res_two =R.drawable.bobiplay22;
        }else if(leveltitle.equals("画一画")){
            mHearder.setBackgroundResource(R.drawable.bobiplay3);
            bobi_res_one =R.drawable.bobiplay3;
            bobi_res_two =R.drawable.bobiplay33;
        }else if(leveltitle.equals("想一想")){
            mHearder.setBackgroundResource(R.drawable.bobiplay4);
            bobi_res_one =R.drawable.bobiplay4;
            bobi_res_two =R.drawable.bobiplay44;
        }else if(leveltitle.equals("演一演")){
            mHearder.setBackgroundResource(R.drawable.bobiplay5);
            bobi_res_one =R.drawable.bobiplay5;
            bobi_res_two =R.drawable.bobiplay55;
        }else {
            mHearder.setBackgroundResource(R.drawable.bobiplay1);
            bobi_res_one =R.drawable.bobiplay1;
            bobi_res_two =R.drawable.bobiplay11;
        }


        questiontitle1.setText(leveltitle);
        partenttype =getArguments().getString("partent");
        // pid identifies the question on the server and is sent with the uploaded recording.
        pid = FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getId();
        // Question text is shown only when the question's level is not "0"; otherwise
        // question_title2 keeps its layout text.
        if(!FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getLevel().equals("0")) {
            questiontitle2.setText(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getQuestion());
        }

        mPlayVoice =mRootView.findViewById(R.id.play_voice);
        mPlayVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaking drawables are set first; if playback is already running, the branch
                // below immediately swaps them back, so the click acts as a toggle.
                mHearder.setBackgroundResource(bobi_res_two);
                mPlayVoice.setBackgroundResource(R.drawable.play_voice_ing);
                if(mp3player.isPlaying()){
                    //停止播放
                    mHearder.setBackgroundResource(bobi_res_one);
                    mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                    // If a recording was playing on the shared player, its button is reset to the
                    // not-playing state before the player is reset.
                    if(!mSpeakRecorder.getTag().equals("no")){
                        mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
                        mSpeakRecorder.setTag("no");
                    }
                    mp3player.reset();
                }else {
                    // The audio is fetched fresh from the server on every play press; nothing is
                    // cached.
                    get_yuyin(FirstBookActivity.mData.get(nowP).getConfigdata()
                            .getQuestions().get(postion).getQuestion());
                }
            }
        });


        mSpeakRecorder =mRootView.findViewById(R.id.speak_recorder);
        mSpeakRecorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the record button cancels the speaking header look, even if
                // question audio is still playing.
                mHearder.setBackgroundResource(bobi_res_one);
                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // With no answer yet, touch-down starts recording through the permission
                        // check. The player is reset first so question audio does not run during
                        // the recording.
                        if(mp3_url.equals("")){
                            mp3player.reset();
                            methodRequiresTwoPermission("dowm");
                        }else{

                            // The tag holds the playback state of the recording, "no" for stopped
                            // and "on" for playing, so each touch-down toggles playback.
                            if(mSpeakRecorder.getTag().equals("no")){
                                mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder_ing);
                                mSpeakRecorder.setTag("on");
                                play_mp3();
                            }else {
                                mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
                                mSpeakRecorder.setTag("no");
                                mp3player.reset();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        // mp3_url is still empty here during a recording, because stopRecord sets
                        // it only after this call succeeds; releasing after a playback toggle
                        // therefore does nothing.
                        if(mp3_url.equals("")){
                            methodRequiresTwoPermission("up");
                        }

                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what makes the view receive the
                // matching ACTION_UP that stops the recording.
                return true;
            }
        });


        mRestmp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptDialog promptDialog = new PromptDialog(mActivity);
                PromptButton donotButton = new PromptButton("取消", new PromptButtonListener() {
                    @Override
                    public void onClick(PromptButton button) {
                    }
                });

                PromptButton okButton = new PromptButton("确定", new PromptButtonListener() {
                    @Override
                    public void onClick(PromptButton button) {
                        // Confirming clears only this fragment's state so the next press records
                        // again; the url saved in FirstBookActivity.mData and on the server stays
                        // as it was.
                        mp3player.reset();
                        mp3_url="";
                        mSpeakRecorder.setBackgroundResource(R.drawable.hold_hk);
                        mRestmp3.setVisibility(View.GONE);
                    }
                });
                promptDialog.showWarnAlert("确定重置录音吗？", okButton, donotButton);
            }
        });



        ImageView go_music =mRootView.findViewById(R.id.go_music);
        ImageView go_picture =mRootView.findViewById(R.id.go_picture);
        ImageView go_video =mRootView.findViewById(R.id.go_video);
        // Each media shortcut is shown only when its source list is non-empty; otherwise it keeps
        // the visibility set in the layout.
        if(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getAudios().getSrc().size()!=0){
            go_music.setVisibility(View.VISIBLE);
        }
        if(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getImgs().getSrc().size()!=0){
            go_picture.setVisibility(View.VISIBLE);
        }
        if(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getVideos().getSrc().size()!=0){
            go_video.setVisibility(View.VISIBLE);
        }

        go_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3player.reset();
                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                Intent intent =new Intent(mContext,MusicListActivity.class);
                // The media group is passed to the list activity as a JSON string extra, which
                // that activity is expected to parse back.
                Gson gson =new Gson();
                String music_list =gson.toJson(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getAudios());
                intent.putExtra("music_list",music_list);
                startActivity(intent);
            }
        });

        go_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3player.reset();
                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                Intent intent =new Intent(mContext,ImageListActivity.class);
                Gson gson =new Gson();
                String img_list =gson.toJson(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getImgs());
                intent.putExtra("img_list",img_list);
                startActivity(intent);
            }
        });

        go_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3player.reset();
                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                Intent intent =new Intent(mContext,VideoListActivity.class);
                Gson gson =new Gson();
                String video_list =gson.toJson(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getVideos());
                intent.putExtra("video_list",video_list);
                startActivity(intent);
            }
        });

        // A question that already has a saved recording url opens in the play-recording state,
        // with the reset option visible.
        if(FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getUrl()!=null){
           mp3_url =FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).getUrl();
            mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
            mRestmp3.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Posts the question text to the R.string.yuyin_create endpoint. On status 1 it plays the
     * returned path from the app server, and on a network error it restores the idle drawables.
     */
    private void  get_yuyin(String content){
        Map<String, String> map = new HashMap<>();
        map.put("text",content);
        httpUtils.post(map, getResources().getString(R.string.yuyin_create), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel model) {
                // Any status other than 1 only shows a toast, so the speaking drawables set by the
                // click stay in place.
                if (model.getStatus() == 1) {
                    mp3player.reset();
                    try {

                        // The server's data field is a path that is appended to the app server
                        // host to form the playable url.
                        mp3player.setDataSource("http://app-server.example" + model.getData());
                        mp3player.prepare();
                        // prepare() here is synchronous, and the start call sits in the prepared
                        // listener, which is registered after prepare returns.
                        mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {    //MediaPlayer异步装载完成监听器，目前是文件情况下，在prepareAsync异步情况下使用。

                            @Override

                            public void onPrepared(MediaPlayer mp) {

                                mp.start();
                            }
                        });

                        // Playback completion restores the idle header and play button, the same
                        // end state as a manual stop.
                        mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mHearder.setBackgroundResource(bobi_res_one);
                                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // On a request failure the click's speaking drawables are reverted, so the UI does
                // not stay in the playing state.
                mHearder.setBackgroundResource(bobi_res_one);
                mPlayVoice.setBackgroundResource(R.drawable.play_voice);
            }
        });
    }


    //开始录制Mp3
    public void startRecord() {


        // The recorder is created lazily and set to null after each stop, so every recording is
        // configured on a fresh instance.
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

            // The file is named from the local time to the second, for example yyyyMMdd_HHmmss
            // followed by ".mp3". Two recordings in the same second would share one path.
            String mp3Name = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".mp3";
            // Recordings go under a fixed folder on external storage, which is created on first
            // use; this is why the write-storage permission is requested.
            File dir = new File(Environment.getExternalStorageDirectory() + "/android/data/solbeto.com/recorder/");
            if(!dir.exists()) {


                dir.mkdirs();
            }

            // The path is kept so stopRecord can publish it as mp3_url or delete it on failure.
            // Any setup exception is swallowed, leaving the recorder unstarted.
            filePath = dir + "/" + mp3Name;

            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

        } catch (IllegalStateException | IOException e) {
        }

    }


    //停止录制
    public void stopRecord() {

        // On a normal stop the recorder is released, the local file becomes the current answer,
        // and the upload starts at once.
        try{
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mp3_url =filePath;
            filePath="";
            mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
            mRestmp3.setVisibility(View.VISIBLE);
            isupload =true;
            uploadrecorder();
        }catch(RuntimeException e){
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            File file =new File(filePath);
            if(file.exists()){
                file.delete();
            }
            filePath = "";
            promptDialog.showWarn("录制失败了");
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first denied permission produces the toast; granted results need no handling
        // here.
        for(int i=0; i<grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(mContext,"您已拒绝录音权限，请进入手机设置打开权限",Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * 按下时开始录音，抬起时停止录音；没有录音和存储权限时先申请权限。
     */
    @AfterPermissionGranted(1)
    private void methodRequiresTwoPermission(String po) {
        // Recording needs the microphone plus read and write access to external storage, because
        // the file is written there.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If any permission is missing, EasyPermissions asks for all three with request code 1,
        // matching the AfterPermissionGranted annotation.
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            //已经打开权限
            if(po.equals("dowm")){
                // While the button is held, touch interception on the host container is switched
                // off, and on release it is switched back on. Which host is used follows
                // partenttype.
                if(partenttype.equals("after")){
                    ((HouzhiActivity)getActivity()).setTouchIntercept(false);
                }else{
                    Huiben2Activity.mcContainer.setTouchIntercept(false);
                }
                mSpeakRecorder.setBackgroundResource(R.drawable.hold_hk_ing);
                startRecord();
            }else{
                if(partenttype.equals("after")){
                    ((HouzhiActivity)getActivity()).setTouchIntercept(true);
                }else{
                    Huiben2Activity.mcContainer.setTouchIntercept(true);
                }
                mSpeakRecorder.setBackgroundResource(R.drawable.hold_hk);
                stopRecord();
            }
        } else {
            //没有打开相关权限、申请权限
            EasyPermissions.requestPermissions(this, "软件需要使用录音存储权限",1, perms);
        }
    }




    public void play_mp3(){
            // MediaPlayer accepts setDataSource only in its idle state, so the player is reset
            // first even if it is already stopped.
            mp3player.reset();
            try {
                mp3player.setDataSource(mp3_url);
                mp3player.prepare();
                mp3player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {    //MediaPlayer异步装载完成监听器，目前是文件情况下，在prepareAsync异步情况下使用。

                    @Override

                    public void onPrepared(MediaPlayer mp) {

                        mp.start();
                    }
                });

                // When the recording finishes, the button returns to its not-playing state so the
                // next press plays it again.
                mp3player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
                        mSpeakRecorder.setTag("no");
                    }
                });

            } catch (Exception e) {
                // If the source cannot be opened or prepared, the button is put back to
                // not-playing, so the tag never stays "on" without playback.
                e.printStackTrace();
                mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
                mSpeakRecorder.setTag("no");
            }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only here, when the fragment is destroyed.
        mp3player.release();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void uploadrecorder(){
        // The upload runs only for a finished recording; an empty mp3_url or a false isupload does
        // nothing.
        if(!mp3_url.equals("") && isupload){
            // The Qiniu upload token is cached in a static on Huiben2Activity, so only the first
            // upload in that scope fetches it from the R.string.uptoken endpoint.
            if(Huiben2Activity.qiniutoke.equals("")){
                Map<String, String> map = new HashMap<>();
                httpUtils.post(map, getResources().getString(R.string.uptoken), new HttpCallBack<UpTokenModel>() {
                    @Override
                    public void onSuccess(UpTokenModel model) {
                        // The fetched token is stored for later uploads before this one continues.
                        Huiben2Activity.qiniutoke =model.getUptoken();
                        uploadrecorder2();
                    }
                    @Override
                    public void onError() {
                        promptDialog.showWarn("录制失败");
                    }
                });
            }else{
                uploadrecorder2();
            }

        }
    }


    /**
     * Uploads the local recording to Qiniu. If the upload succeeds, it posts the stored url to the
     * app server and then writes that url back into the shared question data.
     */
    private void  uploadrecorder2(){

        Calendar c =Calendar.getInstance(Locale.CHINA);
        String neam;

        UploadManager uploadManager = new UploadManager();
        // The key is the timestamp, then partenttype, an underscore and the uid. For partenttype
        // "after" and uid "42" it ends in "after_42.mp3".
        neam =DateFormat.format("yyyyMMdd_HHmmss", c) +partenttype+"_"+uid+".mp3";

        // Upload options are passed as null, so the SDK defaults apply.
        uploadManager.put(mp3_url, neam, Huiben2Activity.qiniutoke, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // A failed upload only shows a warning, but mp3_url still points to the local
                // file, so the recording can still be played on this device.
                if (info.isOK()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", uid);
                    map.put("bookid", FirstBookActivity.id);
                    map.put("pid", pid);
                    map.put("type", partenttype);
                    map.put("url", "http://media-cdn.example/" + key);
                    httpUtils.post(map,  "http://app-server.example/api/huiben/record", new HttpCallBack<SimpleModel>() {
                        @Override
                        public void onSuccess(SimpleModel model) {
                            // The stored url lets the question open in the recorded state the next
                            // time this fragment starts.
                            FirstBookActivity.mData.get(nowP).getConfigdata().getQuestions().get(postion).setUrl("http://media-cdn.example/" + key);
                            promptDialog.showSuccess("录制成功");
                        }

                        @Override
                        public void onError() {
                            promptDialog.showWarn("录制失败");
                        }
                    });

                }else{
                    promptDialog.showWarn("录制失败");
                }

            }

        }, null);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page is swiped away, any playback on the shared player is stopped and both
        // buttons are returned to idle.
        if(!isVisibleToUser){ //不可见时调用
            // This hint can arrive before onStart, while the player and views are still null; the
            // null check on the player covers both, since onStart sets them together.
            if(mp3player !=null){
                mHearder.setBackgroundResource(bobi_res_one);
                if(mp3player.isPlaying()){
                    mPlayVoice.setBackgroundResource(R.drawable.play_voice);
                    if(!mSpeakRecorder.getTag().equals("no")) {
                        mSpeakRecorder.setBackgroundResource(R.drawable.play_recorder);
                        mSpeakRecorder.setTag("no");
                    }
                    mp3player.reset();
                }
            }
        }
    }
}
