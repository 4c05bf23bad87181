/*
 * Shows the signed-in user's profile screen. It displays the name, mobile number and avatar read
 * through LoginUser, a two-column grid of reading history loaded page by page, and buttons for
 * recordings, password change, logout and cache cleaning. get_data posts for history pages of 10
 * and records the requested page in curP. Pull-to-refresh resets curP to 0 and reloads page 1,
 * while load-more asks for curP + 1 as long as the list holds at least curP * 10 items. Tapping
 * the avatar checks permissions and then offers album or camera; either image goes through the
 * system crop activity, and the returned bitmap is uploaded to Qiniu storage with a fetched token.
 * The new URL is then shown, stored and posted, with request codes 0, 1 and 2 and the static
 * tempUri linking the steps.
 */
package solbeto.com.user;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import solbeto.com.R;
import solbeto.com.book.ChoseReadActivity;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenHistoryModel;
import solbeto.com.model.SimpleModel;
import solbeto.com.model.UpTokenModel;
import solbeto.com.utils.CleanUtils;
import solbeto.com.utils.DataCleanManager;
import solbeto.com.utils.HhqFrontUi;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MineActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared client for the history and avatar-URL requests; uploadPic builds its own instance on
     * its worker thread.
     */
    HttpUtils httpUtils = new HttpUtils();

    /**
     * Backing list handed to every adapter built in initApater; pages are appended here, and it is
     * cleared only by onRefresh.
     */
    private List<HuibenHistoryModel.DataBeanX.DataBean> mDatas=new ArrayList<>();
    private HuibenAdapter mAdapter;
    private LinearLayout mNodata;
    private RecyclerView mRecyc;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Last page requested, not last page received: get_data sets it before the request and rolls
     * it back by one on failure, and 0 means nothing has been requested yet.
     */
    private int curP = 0;
    private HhqFrontUi hhq;
    private RequestOptions requestOptions;
    private ImageView mUseravater;
    /**
     * Read once in initView and used for the upload token request and the upload key; get_data and
     * updateImgurl read uid from LoginUser again instead.
     */
    private String uid;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_mine);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initView() {
        hhq = new HhqFrontUi();
        uid= LoginUser.getKey("uid",MineActivity.this);
        mNodata = findViewById(R.id.nodata);
        mRecyc = findViewById(R.id.rcyView);
        mSwipeRefreshLayout = findViewById(R.id.srLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Two columns, so one full history page of 10 fills five rows.
        mRecyc.setLayoutManager(new GridLayoutManager(this, 2));
        ImageView mOut = findViewById(R.id.out_btn);
        mOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ImageView mGomyrecorder = findViewById(R.id.go_my_recorder);
        mGomyrecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, MyRecorderActivity.class);
                hhq.clickView(MineActivity.this, mGomyrecorder, intent);
            }
        });
        TextView mName = findViewById(R.id.user_name);
        mName.setText(LoginUser.getKey("username",MineActivity.this));
        TextView mMobile = findViewById(R.id.my_obile);
        mMobile.setText("手机号：" + LoginUser.getKey("mobile",MineActivity.this));

        // The placeholder shows while the stored avatar URL loads and is reused when a newly
        // uploaded avatar is displayed.
        requestOptions=new RequestOptions().placeholder(R.drawable.user_avater);
        mUseravater = findViewById(R.id.user_avater);
        Glide.with(MineActivity.this).load(LoginUser.getKey("avater",MineActivity.this)).apply(requestOptions).into(mUseravater);
        mUseravater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the permission check first; the album/camera chooser opens only
                // once camera and both storage permissions are held.
                methodRequiresTwoPermission();
            }
        });

        final ImageView gochangepassword = findViewById(R.id.go_change_password);
        gochangepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, ChangePassActivity.class);
                intent.putExtra("type", "change");
                hhq.clickView(MineActivity.this, gochangepassword, intent);
            }
        });

        ImageView logoutbtn = findViewById(R.id.out_login);
        logoutbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptDialog promptDialog = new PromptDialog(MineActivity.this);
                PromptButton cancel = new PromptButton("取消", new PromptButtonListener() {
                    @Override
                    public void onClick(PromptButton promptButton) {

                    }
                });
                // Only the confirm button calls logout2; the cancel button has an empty listener.
                promptDialog.showWarnAlert("你确定要退出登录？", new PromptButton("确定", new PromptButtonListener() {
                    @Override
                    public void onClick(PromptButton promptButton) {
                        LoginUser.logout2(MineActivity.this);
                    }
                }), cancel);
            }
        });

        TextView btnclean=findViewById(R.id.chear_cach);
        btnclean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnclean();
            }
        });
    }

    @Override
    protected void initData() {
        // The adapter must exist before get_data runs, because a failed first load calls
        // loadMoreFail on it.
        initApater();
        // Page 1 with type 1: since curP starts at 0 the same-page guard lets this through, and on
        // success the adapter is rebuilt rather than told that load-more finished.
        get_data(1, 1);
    }

    /**
     * Creates a fresh adapter over the same mDatas list and re-attaches the load-more listener; it
     * runs at startup and again after each page-1 load, so a refresh replaces the adapter whose
     * load-more onRefresh turned off.
     */
    private void initApater() {
        mAdapter = new HuibenAdapter(R.layout.item_recorder_history, mDatas);
        mAdapter.setOnLoadMoreListener(this, mRecyc);
        mRecyc.setAdapter(mAdapter);
    }

    /**
     * Fetches one page of 10 history items and appends it. curp is the page number; type 1 marks a
     * first or refreshed load, type 2 a load-more. A request for the page already held in curP is
     * dropped, so repeated callbacks for one page send a single request.
     */
    private void get_data(final int curp, final int type) {
        if (this.curP == curp) {
            return;
        }
        this.curP = curp;
        Map<String, String> params = new HashMap<>();
        params.put("uid", LoginUser.getKey("uid",MineActivity.this));
        params.put("page", curp + "");
        // Page size 10 must match the curP * 10 check in onLoadMoreRequested.
        params.put("limit", "10");
        httpUtils.post(params, getResources().getString(R.string.history), new HttpCallBack<HuibenHistoryModel>() {
            @Override
            public void onSuccess(HuibenHistoryModel model) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (model.getStatus() == 1) {
                    mDatas.addAll(model.getData().getData());
                    // Page 1 rebuilds the adapter so the grid shows the refreshed list with the
                    // load-more listener attached again; later pages only close the load-more
                    // footer and let pull-to-refresh run again.
                    if (type == 1) {
                        initApater();
                    } else {
                        mAdapter.loadMoreComplete();
                        mSwipeRefreshLayout.setEnabled(true);
                    }

                    // Checked after appending, so the empty view shows only when the whole list,
                    // not just this page, is empty.
                    if (mDatas.size() == 0) {
                        mNodata.setVisibility(View.VISIBLE);
                    } else {
                        mNodata.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(MineActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                    // Rolling curP back lets the same page number pass the guard on retry; for
                    // example, a failed page 3 leaves curP at 2, so the next load-more asks for
                    // page 3 again.
                    MineActivity.this.curP = curp - 1;
                    mAdapter.loadMoreFail();
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onError() {
                mSwipeRefreshLayout.setRefreshing(false);
                // Same rollback as for a rejected response, so a network error on a page can also
                // be retried.
                MineActivity.this.curP = curp - 1;
                mAdapter.loadMoreFail();
                mSwipeRefreshLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Load-more is turned off while the list is empty so the footer cannot ask for page 2
        // before page 1 returns.
        mAdapter.setEnableLoadMore(false);
        mDatas.clear();
        mAdapter.notifyDataSetChanged();
        // Resetting curP to 0 is what lets get_data(1, 1) pass its same-page guard when page 1 was
        // the last page requested.
        curP = 0;
        get_data(1, 1);
    }

    @Override
    public void onLoadMoreRequested() {
        // A short last page means no more data: with curP 2 and 17 items, 17 < 20 ends the footer,
        // while 20 items lead to a request for page 3. A full last page costs one extra request,
        // and its empty result ends the list on the next call.
        if (mDatas.size() < curP * 10) {
            mAdapter.loadMoreEnd(false);
        } else {
            // The next page is fetched after a 300 ms delay. Pull-to-refresh is disabled until
            // that page arrives or fails, so the two lists cannot be changed at the same time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setEnabled(false);
                    get_data(curP + 1, 2);
                }
            }, 300);
        }
    }

    /**
     * Binds one history entry per grid cell, taking title, update time and cover from getOdata()
     * and opening ChoseReadActivity on tap.
     */
    public class HuibenAdapter extends BaseQuickAdapter<HuibenHistoryModel.DataBeanX.DataBean, BaseViewHolder> {
        public HuibenAdapter(int layoutResId, @Nullable List<HuibenHistoryModel.DataBeanX.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final HuibenHistoryModel.DataBeanX.DataBean item) {
            ImageView huiben_image = helper.getView(R.id.huiben_image);
            helper.setText(R.id.huiben_name, item.getOdata().getTitle()).setText(R.id.huiben_time, item.getOdata().getUpdate_time());
            Glide.with(MineActivity.this).load(item.getOdata().getUrl()+"?imageView2/2/w/260/h/260").into(huiben_image);
            LinearLayout goHistoryLine = helper.getView(R.id.go_history_line);
            goHistoryLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(MineActivity.this,ChoseReadActivity.class);
                    intent.putExtra("huiben_type",item.getType());
                    intent.putExtra("id",item.getId());
                    // Entries of type "fangan" are opened with only type and id; every other type
                    // also carries the cover URL and title.
                    if(!item.getType().equals("fangan")){
                        intent.putExtra("fengmian",item.getOdata().getUrl());
                        intent.putExtra("book_title",item.getOdata().getTitle());
                    }
                    startActivity(intent);
                }
            });
        }

    }

    //动态权限申请
    @AfterPermissionGranted(1)
    private void methodRequiresTwoPermission() {
        // All three must be granted: camera for capture and external storage for the image.jpg
        // file the camera writes.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this,perms)) {
            showChoosePicDialog();
        } else {
            // Request code 1 matches the @AfterPermissionGranted value above; the result arrives
            // in onRequestPermissionsResult below.
            EasyPermissions.requestPermissions(this, "软件需要使用相机权限", 1, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission stops the flow with a hint to enable it in settings. The
        // chooser only opens when every result is granted; a cancelled request has no results.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            if (result==PackageManager.PERMISSION_DENIED){
                Toast.makeText(this,"您已拒绝相机权限，请进入手机设置打开权限",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        showChoosePicDialog();
    }

    /**
     * 对资源的请求码
     */
    protected static final int TAKE_PICTURE = 1;   //相机
    /**
     * The album and camera codes equal the positions of their items in showChoosePicDialog, so the
     * dialog's which index is switched on directly; changing either value or the item order breaks
     * that match.
     */
    protected static final int CHOOSE_PICTURE = 0;//相册
    private static final int CROP_SMALL_PICTURE = 2;  //裁剪图片
    /**
     * Same value as Activity.RESULT_OK, which this constant hides inside the class.
     */
    private static final int RESULT_OK = -1;  //  运行结果
    /**
     * Static, so all instances share it: it holds the camera output URI until the photo returns,
     * then the crop source URI.
     */
    protected static  Uri tempUri;

    protected void showChoosePicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MineActivity.this);
        builder.setTitle(""); // 对话框的标题
        String[] items = new String[]{"选择本地照片", "拍照"};// 对话框中的列表信息
        builder.setNegativeButton("取消", null);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) { // which参数表示要点击被选中列表项的索引

                switch (which) {
                    //选择本地照片
                    case CHOOSE_PICTURE:
                        Intent openAlbumIntent = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        openAlbumIntent.setType("image/*");
                        startActivityForResult(openAlbumIntent,CHOOSE_PICTURE);

                        break;
                    //拍照
                    case TAKE_PICTURE:
                        startcam();
                        break;
                }

            }
        });
        builder.create().show();
    }

    /**
     * Starts the camera with a fixed output file, image.jpg in the external storage root, which
     * each capture overwrites.
     */
    public void startcam() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            tempUri = FileProvider.getUriForFile(MineActivity.this,"solbeto.com.fileprovider",new File(Environment.getExternalStorageDirectory(),"image.jpg"));
        }else{
            tempUri=Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"image.jpg"));
        }

        // 将拍照结果保存至tempUri
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,tempUri);
        // onActivityResult takes the photo from tempUri rather than from the result Intent.
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed step ends the chain without a message, and tempUri keeps its last
        // value.
        if (resultCode != RESULT_OK) {  //-1代表运行成功
            return;
        }

        switch (requestCode) {
            case TAKE_PICTURE:
                startPhotoZoom(tempUri); //开始对图片进行裁剪处理
                break;
            case CHOOSE_PICTURE:
                // For the album, the picked image's URI comes from the result Intent.
                startPhotoZoom(intent.getData()); //开始对图片进行裁剪处理
                break;
            case CROP_SMALL_PICTURE:
                // Only the crop result carries the bitmap, in its extras; a null Intent here is
                // ignored.
                if (intent != null) {
                    setImageToView(intent); //让刚才选择裁剪得到的图片显示在界面上
                }
                break;
        }
    }

    /**
     * 裁剪原始的图片
     */
    public void startPhotoZoom(Uri uri) {
        tempUri = uri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            // Lets the crop activity read a content URI, such as the FileProvider one from
            // startcam.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");   //显示View为可裁剪的
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150); //输出图片大小
        intent.putExtra("outputY", 150);
        // return-data asks the crop activity to put the 150 by 150 bitmap in the result extras
        // under "data", which setImageToView reads; no output file is given.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_SMALL_PICTURE);
    }

    /**
     * 裁剪后的图片显示，并且上传
     */
    public void setImageToView(Intent data) {
        // Missing extras or a missing "data" bitmap end the flow without a message.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photonew = extras.getParcelable("data");
            if (photonew != null) {
                uploadPic(photonew);
            }
        }
    }


    /**
     * Compresses on the calling thread, then requests an upload token on a new thread. The token
     * callback uploads the bytes, and on success updates the avatar view, then the "avater"
     * preference, then the server record.
     */
    public void uploadPic(Bitmap photonew) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 100 keeps the cropped bitmap at full JPEG quality; the resulting bytes are held
        // in the final array the worker thread reads.
        photonew.compress(Bitmap.CompressFormat.JPEG, 100, os);
        final byte[] datas = os.toByteArray();
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils httpUtils=new HttpUtils();
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                httpUtils.post(params, getResources().getString(R.string.uptoken), new HttpCallBack<UpTokenModel>() {
                    @Override
                    public void onSuccess(UpTokenModel model) {
                        Calendar cal = Calendar.getInstance(Locale.CHINA);
                        // The key is a timestamp down to the second, an underscore, the uid and
                        // "_avater.jpg"; for uid 42 it reads <timestamp>_42_avater.jpg, so uploads
                        // in different seconds get different keys.
                        String time = DateFormat.format("yyyyyMMddHHmmss_", cal).toString() + uid + "_avater";
                        String key = time + ".jpg";
                        String mtoken = model.getUptoken();
                        final UploadManager uploadManager = new UploadManager();
                        uploadManager.put(datas, key, mtoken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                if(info.isOK()){
                                    Toast.makeText(MineActivity.this, "头像上传成功", Toast.LENGTH_LONG).show();
                                    // The public URL of the uploaded file is the fixed image host
                                    // followed by the key.
                                    String imgpath = "http://img.example/" + key;
                                    Glide.with(MineActivity.this).load(imgpath).apply(requestOptions).into(mUseravater);
                                    SharedPreferences.Editor prefs = getSharedPreferences("info", MODE_PRIVATE).edit();
                                    // commit writes the new URL synchronously, before the server
                                    // is told about it.
                                    prefs.putString("avater", imgpath).commit();
                                    updateImgurl(imgpath);
                                }else{
                                    Toast.makeText(MineActivity.this, " 头像上传失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, null);
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(MineActivity.this, " 头像上传失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Posts the new avatar URL for the user. Both callbacks are empty, so the outcome is ignored
     * and the local preference stays even if the server rejects the change.
     */
    public void updateImgurl(String imgpath){
        Map<String, String> params = new HashMap<>();
        params.put("avater", imgpath);
        params.put("uid", LoginUser.getKey("uid",MineActivity.this));
        httpUtils.post(params, getResources().getString(R.string.edit_post), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel model) {
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * 清除手机缓存
     */
    private void btnclean() {
        // The size text is read before anything is deleted, then the external cache directory is
        // emptied at once, before the prompt; confirming afterwards runs clearAllCache. Any
        // exception is only printed, and then no prompt is shown.
        try {
            String allcach = DataCleanManager.getTotalCacheSize(MineActivity.this);
            CleanUtils.cleanDirectory(this.getExternalCacheDir());
            PromptDialog promptDialog = new PromptDialog(MineActivity.this);
            PromptButton cancel = new PromptButton("取消", new PromptButtonListener() {
                @Override
                public void onClick(PromptButton promptButton) {

                }
            });
            promptDialog.showWarnAlert("是否清除缓存" + allcach, new PromptButton("确定", new PromptButtonListener() {
                @Override
                public void onClick(PromptButton promptButton) {
                    DataCleanManager.clearAllCache(MineActivity.this);
                    Toast.makeText(MineActivity.this, "清除成功", Toast.LENGTH_LONG).show();
                }
            }), cancel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
