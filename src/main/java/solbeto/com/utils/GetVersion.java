/*
 * Checks the server for a newer app build, asks the user whether to update, downloads the package
 * in five parallel parts and opens the system installer once every byte has arrived. getVersion
 * posts to the version endpoint and, on success, shows the dialog unless the versions match or a
 * ten-day snooze is still running; confirming calls doDownload, which starts downloadTask on a
 * background thread. downloadTask reports summed progress to mHandler once a second, and the
 * handler launches the install at 100%. The static fields and StringUtil.isfirst are shared across
 * these steps, and myProgressBar must exist before downloadTask runs.
 */
package solbeto.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import solbeto.com.model.UpdataVersionModel;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class GetVersion {
    private static MyProgressBar myProgressBar;
    private static String fileName;
    private static Context mContext;

    static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // "size" is the byte total across all workers, and run() set the bar's max to the
            // content length, so progress over max is the finished fraction.
            myProgressBar.setProgress(msg.getData().getInt("size"));

            float num = (float)myProgressBar.getProgress() / myProgressBar.getMax();
            // The cast truncates, so 100 needs the full count: 1023999 of 1024000 gives 99, and
            // 1024000 gives 100.
            int result = (int)(num * 100);

            if(result == 100){
                Toast.makeText(mContext,"下载完成！",Toast.LENGTH_LONG).show();
                // Rebuilds the same folder and fileName that doDownload wrote to.
                File file = new File(Environment.getExternalStorageDirectory()+"/DownFile/"+fileName);
                if(file.getName().endsWith(".apk")){//判断是否是apk文件
                    Intent i = new Intent();
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 7.0以上手机
                        Uri apkUri = FileProvider.getUriForFile(mContext, "solbeto.com" +
                                ".fileprovider", file);
                        i.setDataAndType(apkUri,
                                "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        i.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                    }
                    // Clears the in-progress flag so a later confirmation can start a new
                    // download.
                    StringUtil.isfirst = true;
                    mContext.startActivity(i);
                }
                myProgressBar.colseDialog();
            }
        }
    };


    /**
     * Always returns "1" at once; the check itself finishes later in the callback.
     */
    public static String getVersion(Context context, final Activity act){

        mContext = context;

        HttpUtils httpUtils = new HttpUtils();
        Map<String,String> params = new HashMap<>();
        params.put("system","Android");

        httpUtils.post(params, "https://app.example/Api/Version/get_version_updata", new HttpCallBack<UpdataVersionModel>() {
            @Override
            public void onSuccess(UpdataVersionModel t) {
                int  verCode = UpDataVersion.getVerCode(mContext);
                String verName = UpDataVersion.getVerName(mContext);
                final CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(mContext);
                dialogBuilder.setTitle("提示");
                final SharedPreferences sp = mContext.getSharedPreferences("info", Context.MODE_PRIVATE);
                long time=0;
                // An empty "upload_time" means no snooze, so time stays 0. A stored value of
                // 1000000 gives 865000000, adding 864000000 ms (ten days), and the dialog stays
                // hidden until the clock passes that.
                if(!LoginUser.getKey("upload_time", mContext).equals("")){
                    time = Long.parseLong(LoginUser.getKey("upload_time", mContext)) + 10 * 24 * 3600 * 1000L;
                }

                // The codes are compared as strings, so any difference from the server's code
                // counts as an update.
                if(!String.valueOf(verCode).equals(t.getData().getVer_code()) && time<=System.currentTimeMillis()){
                    dialogBuilder.setMessage("当前版本：" + verName +"。"+
                        "发现新版本："+t.getData().getVer_name()+",是否更新？" + t.getData().getDesc());
                        // The positive slot carries the cancel label and the negative slot the
                        // confirm label; each handler matches its label.
                        dialogBuilder.setPositiveButton("取消",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                        dialogBuilder.setNegativeButton("确定",
                                (dialog, which) -> {
                                    // isfirst is true only while no download is running, so a
                                    // second tap just shows a toast.
                                    if(StringUtil.isfirst) {
                                        StringUtil.isfirst=false;
                                        dialog.dismiss();

                                        // The ticked box stores the current time, which starts the
                                        // ten-day snooze checked above.
                                        if (dialogBuilder.get_box().isChecked()) {
                                            sp.edit().putString("upload_time", System.currentTimeMillis() + "").commit();

                                        }

                                        // The bar must exist before doDownload, because
                                        // downloadTask calls setMax on it.
                                        myProgressBar = new MyProgressBar(mContext);
                                        myProgressBar.initDialog();
                                        doDownload(t.getData().getDownurl());
                                    }else {
                                        Toast.makeText(mContext,"正在下载最新版！",Toast.LENGTH_SHORT).show();
                                    }
                                });

                        dialogBuilder.create().show();

                }
            }

            @Override
            public void onError() {

            }
        });

        return "1";
    }


    private static void doDownload(String urlPath){

        String downloadFolder = Environment.getExternalStorageDirectory()+"/DownFile/";
        File file = new File(downloadFolder);
        if(!file.exists()){
            // mkdir creates only the last folder level.
            file.mkdir();
        }

        // The name is the current millis plus five random characters, for example
        // "<millis>aB3xQ.apk".
        fileName = StringUtil.getRandomString(5)+".apk";
        String filePath = downloadFolder + fileName;

        new downloadTask(urlPath,5,filePath).start();


    }

    // A failed download closes the progress dialog, as a finished one does, and lets a later update try again.
    private static void downloadFailed() {
        // Runs on the handler's thread, because this is called from the download thread and toasts
        // and dialogs need a looper thread.
        mHandler.post(() -> {
            Toast.makeText(mContext,"读取文件失败",Toast.LENGTH_SHORT).show();
            myProgressBar.colseDialog();
            StringUtil.isfirst = true;
        });
    }

    static class downloadTask extends Thread{
        private String downloadUrl;
        private int threadNum;
        private String filePath;
        private int blockSize;
        public downloadTask(String downloadUrl,int threadNum,String filePath){
            this.downloadUrl = downloadUrl;
            this.threadNum = threadNum;
            this.filePath = filePath;
        }


        @Override
        public void run() {

            FileDownloadThread[] threads = new FileDownloadThread[threadNum];

            try {
                URL url = new URL(downloadUrl);
                URLConnection conn = url.openConnection();
                // A length of 0 or less (unknown or empty) cannot be split into parts, so it is
                // treated as a failure.
                int cl = conn.getContentLength();
                // Closes the connection that only gave the length; a server error throws here.
                conn.getInputStream().close();
                if(cl<=0){
                    System.out.println("读取文件失败");
                    downloadFailed();
                    return;
                }
                myProgressBar.setMax(cl);

                // Ceiling division: cl = 1003 over 5 threads gives blocks of 201, so the parts
                // together cover every byte.
                blockSize = cl % threadNum == 0? cl/threadNum:cl/threadNum+1;
                File file = new File(filePath);
                for(int i=0;i<threads.length;i++){
                    // Worker indices are passed 1-based.
                    threads[i] = new FileDownloadThread(url,file,blockSize,(i+1));
                    threads[i].setName("Thread:"+i);
                    threads[i].start();
                }
                boolean isfinished = false;
                int downloadSize = 0;
                while(!isfinished){
                    isfinished = true;
                    downloadSize = 0;
                    for(int i=0;i<threads.length;i++){
                        downloadSize+=threads[i].getDownloadLength();
                        // A worker that stopped without completing aborts the whole download
                        // through the IOException handler.
                        if(!threads[i].isAlive() && !threads[i].isCompleted())
                            throw new IOException(threads[i].getName() + " failed");
                        if(!threads[i].isCompleted())
                            isfinished = false;
                    }
                    Message msg = new Message();
                    msg.getData().putInt("size",downloadSize);

                    mHandler.sendMessage(msg);
                    // The last pass sends the full size after every worker completes, which
                    // triggers the install in the handler.
                    Thread.sleep(1000);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadFailed();
            } catch (IOException e) {
                e.printStackTrace();
                downloadFailed();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

}
