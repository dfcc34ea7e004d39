/*
 * A Cordova plugin that downloads an APK over HTTP, shows download progress in a system
 * notification and then launches the package installer. It also has helpers that report the
 * external storage root, list APK names in a folder and empty a folder. The JavaScript side calls
 * execute with an action name. For appUpdate, the plugin stores the callback, builds the
 * notification, may request storage permission, and starts a background thread whose xUtils
 * callbacks update the notification and report back. The static saveFileName is shared state:
 * appUpdate and install both set it, and every install path reads it. Installation branches on SDK
 * level, and on Android 8.0+ it may detour through the unknown-sources settings screen and resume
 * in onActivityResult.
 */
package com.app.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.b2b.hjzx.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdatePlugin extends CordovaPlugin {

    private static final String ACTION_APPUPDATE = "appUpdate";
    private static final String ACTION_GETPATH = "getPath";
    private static final String ACTION_GETNEWAPP = "getNewApp";
    private static final String ACTION_INSTALL = "install";
    private static final String ACTION_DELETEDIR = "deletedir";


    private CallbackContext updateCallback;    //下载更新的回调
    private CallbackContext installAppCallback;    //安装app的回调

    private Context mcontext;
    private String apkUrl;
    /**
     * A fixed id, so each progress update replaces the same notification instead of stacking new
     * ones.
     */
    int notifyId = 102;
    private Thread downLoadThread;

    NotificationCompat.Builder mBuilder;
    public NotificationManager mNotificationManager;
    /**
     * Static, so it holds whatever path appUpdate or install set last, across plugin instances.
     */
    private static String saveFileName = "";
    /**
     * Request code that onActivityResult matches to recognise the return from the unknown-sources
     * settings screen.
     */
    public static int UNKNOWN_CODE = 2020;

    /**
     * 插件初始化
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mcontext = cordova.getActivity().getApplicationContext();


    }


    /**
     * Dispatches on the action name and always returns true, so an unrecognised action is neither
     * rejected nor answered. Replies are {state, data} objects built by jsondata, with state as
     * the string "true" or "false".
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.e("AppUpdatePlugin", "action：" + action);
        Log.e("AppUpdatePlugin", "args：" + args.toString());

        if (action.equals(ACTION_APPUPDATE)) {

            updateCallback = callbackContext;
            initService();
            initNotify();
            // downloading is 0 when idle and 1 while a download is pending or running; a second
            // appUpdate in that window only gets a "false" reply.
            if (downloading == 0) {
                // Set before the permission request, so a repeat call while the permission dialog
                // is open is also refused.
                downloading = 1;
                showProgressNotify(0, "开始下载");
                apkUrl = args.getString(0);
                // Arguments 1 and 2 are joined with no separator added, so the caller must supply
                // one where it is needed.
                saveFileName = args.getString(1) + args.getString(2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.e("AppUpdatePlugin" ,"请求权限");
                        requestPermissionsPhone(1);
                        return true;    //授权结果返回后再下载
                    }
                }

                downloadApk();
            } else {
                updateCallback.success(jsondata("false", "正在下载"));
            }
        }else if(action.equals(ACTION_GETPATH)){
            callbackContext.success(jsondata("true" , Environment.getExternalStorageDirectory().getPath()));
        }
        else if(action.equals(ACTION_GETNEWAPP)){
            ArrayList<String> list = refreshFileList(args.getString(0));
            Log.e("AppUpdatePlugin" ,"所有文件："+list);
            if (list != null && list.size()>0) {
                // Names are sorted as plain strings, so this is the lexicographically greatest
                // one, e.g. "app_9" sorts after "app_10". It is returned without its ".apk"
                // suffix.
                callbackContext.success(jsondata("true", list.get(list.size()-1)));
            }else{
                // Also reached when the folder does not exist or cannot be listed, because
                // refreshFileList then returns null.
                callbackContext.success(jsondata("false", "目录下没有apk"));
            }

        }else if(action.equals(ACTION_INSTALL)){
            installAppCallback=  callbackContext;
            // Here the argument is used as the whole APK path and replaces any path left by an
            // earlier download.
            saveFileName = args.getString(0);
            installApk();
        }else if(action.equals(ACTION_DELETEDIR)){
            deleteFile(new File(args.getString(0)));
            callbackContext.success(jsondata("true","文件夹已清空"));
        }
        return true;
    }
    private String[] permissionsPhone = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,    // 存储写入权限
    };
    public void requestPermissionsPhone(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissionsPhone);   // 请求权限
    }

    /**
     * Runs once the permission dialog closes; neither requestCode nor grantResults is inspected
     * before the download starts.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        downloadApk();    //被拒绝时下载失败，提示权限被拒绝
    }


    //开启自定义线程下载更新
    int downloading = 0;
    /**
     * Runs on the thread from downloadApk and only starts a request when external storage is
     * mounted. If it is not mounted, it clears the flag but sends nothing to updateCallback.
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                HttpUtils httpUtils = new HttpUtils();
                httpUtils.download(apkUrl, saveFileName,
                        new RequestCallBack<File>() {
                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                downloading = 1;
                                super.onLoading(total, current, isUploading);
                                // 下载更新进度显示

                                long progress = total > 0 ? (current * 100) / total : 0;
                                mBuilder.setProgress(100, (int) progress, false).setContentText("已下载:" + progress + "%");
                                mNotificationManager.notify(notifyId, mBuilder.build());

                                Log.e("AppUpdatePlugin", "下载中：" + current + "--" + total);
                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                downloading = 0;
                                // 下载完成后打开安装文件
                                updateCallback.success(jsondata("true", "下载完成"));
                                // Installation starts right after success is reported, reading
                                // saveFileName, the same path the download wrote to.
                                installApk();

                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                downloading = 0;
                                // Matches on the message text to show a specific notification when
                                // storage writes were refused.
                                if (msg.contains("Permission denied")) {
                                    mBuilder.setContentText("已停止下载,原因：权限被拒绝").setContentTitle("下载失败");
                                } else {
                                    mBuilder.setContentText("已停止下载").setContentTitle("下载失败");
                                }
                                mNotificationManager.notify(notifyId, mBuilder.build());
                                updateCallback.success(jsondata("false", "下载失败，原因：" + msg));
                                Log.e("AppUpdatePlugin", "下载失败：" + msg);
                            }
                        });

            } else {
                downloading = 0;
                Log.e("AppUpdatePlugin", "没有找到sdcard");
            }
        }
    };


    /**
     * execute calls this before initNotify on every appUpdate; showProgressNotify and the download
     * callbacks rely on the manager it sets.
     */
    private void initService() {
        mNotificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Rebuilt on every appUpdate call, so each download starts from a fresh builder with the title
     * and 0% text reset.
     */
    private void initNotify() {

        mBuilder = new NotificationCompat.Builder(mcontext);
        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(getDefalutIntent(0))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(Notification.FLAG_NO_CLEAR)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle("下载新版APP")
                .setContentText("已下载:0%")
                .setTicker("开始是下载");
    }

    /**
     * Wraps an empty Intent with request code 1 so the notification has a content intent;
     * initNotify passes 0 as the flags.
     */
    public PendingIntent getDefalutIntent(int flags) {
        return PendingIntent.getActivity(mcontext, 1, new Intent(), flags);
    }

    /**
     * Called once with 0 before the download begins, so the notification appears before any bytes
     * arrive.
     */
    public void showProgressNotify(int progress, String title) {
        mBuilder.setContentTitle(title).setContentText("已下载:" + progress + "%").setTicker("开始下载");
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    //开启线程下载
    private void downloadApk() {
        // Creates a new thread on each call; the runnable hands the request to HttpUtils.download.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装Apk
     */
    private void installApk() {
        // Any exception from the three install paths is only logged, so the caller receives no
        // error callback.
        try {
            Log.e("AppUpdatePlugin", "SDK_INT:" + Build.VERSION.SDK_INT);
            // Checked from newest to oldest: 8.0+ first checks the install permission, 7.0+ needs
            // a content URI, and older versions use a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startInstallO();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startInstallN();
            } else {
                startInstall();
            }

        } catch (Exception e) {
            Log.e("AppUpdatePlugin", "44444444444444444444444444安装失败");
            e.printStackTrace();
        }


    }

    //旧版
    private void startInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + saveFileName),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mcontext.startActivity(intent);
    }

    //新版
    private void startInstallN() {
        // The authority must match a FileProvider declared in the manifest as the package name
        // plus ".provider", and the file must lie under one of its configured paths, or
        // getUriForFile throws IllegalArgumentException.
        String mPackName = cordova.getActivity().getPackageName();
        Uri uriForFile = FileProvider.getUriForFile(mcontext, mPackName + ".provider", new File(saveFileName));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.setDataAndType(uriForFile,
                "application/vnd.android.package-archive");
        mcontext.startActivity(intent);
    }

    //android 8.0
    private void startInstallO() {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        boolean hasInstallPermission = packageManager.canRequestPackageInstalls();
        Log.e("AppUpdatePlugin", "权限检验：" + hasInstallPermission);
        // If the app may already request installs, it goes straight to the 7.0 path; otherwise the
        // install resumes in onActivityResult after the settings screen.
        if (hasInstallPermission) {
            startInstallN();
        } else {//不具有安装未知来源app的权限
            //打开设置页面让用户授权
            openInstallSetting(installAppCallback);
        }
    }


    /**
     * The callback parameter is not used. Passing this plugin to startActivityForResult routes the
     * result back to onActivityResult with UNKNOWN_CODE.
     */
    public void openInstallSetting(CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String mPackName = cordova.getActivity().getPackageName();
            Log.e("AppUpdatePlugin", "mPackName：" + mPackName);
            Uri packageURI = Uri.parse("package:" + mPackName);
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            cordova.startActivityForResult(this, intent, UNKNOWN_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("AppUpdatePlugin", "onActivityResult：" + requestCode + "==" + resultCode);
        // resultCode is not checked, so installation is attempted however the settings screen was
        // left.
        if (requestCode == UNKNOWN_CODE) {
            startInstallN();
        }
    }


    /**
     * With fixed non-null keys and string values, put does not throw here; the catch only
     * satisfies the checked exception.
     */
    private JSONObject jsondata(String state, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("AppUpdatePlugin", "返回的json：" + json.toString());
        return json;
    }

    /**
     * 遍历文件夹下的apk文件 返回去掉后缀并排序的文件名<br>
     *
     * @param fileAbsolutePath 是文件夹的绝对路径
     */
    public ArrayList<String> refreshFileList(String fileAbsolutePath) {
        ArrayList<String> fileList = new ArrayList<String>();
        File[] files = new File(fileAbsolutePath).listFiles();
        // Returns null rather than an empty list when the path is missing or not a directory.
        if (files == null)
            return null;
        for (int i = 0; i < files.length; i++) {
            // Subdirectories are printed and skipped, not searched.
            if (files[i].isDirectory()) {
                System.out.println("---" + files[i].getAbsolutePath());
            } else {
                String strFileName = files[i].getName();
                int suffixIndex = strFileName.lastIndexOf(".");
                // The suffix is everything after the last dot, compared case-insensitively, so
                // "Update.APK" counts and is listed as "Update".
                String fileType = strFileName.substring(suffixIndex + 1);
                if (fileType.equalsIgnoreCase("apk")) {
                    files[i].getAbsolutePath().toLowerCase();
                    fileList.add(strFileName.substring(0, suffixIndex));
                }
            }
        }
        Log.e("AppUpdatePlugin" ,"排序1："+fileList.toString());
        Collections.sort(fileList);
        Log.e("AppUpdatePlugin" ,"排序2："+fileList.toString());

        return fileList;
    }

    /**
     * 清空文件夹
     */
    private void deleteFile(File file) {
        // Recurses depth first and deletes only files, so the directories themselves, including
        // the top one, are left in place.
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }


    //获取包名
    public static String getPackageName(Context context) {

        try {
            // Returns null if the lookup throws.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.e("AppUpdatePlugin", "app包名:" + info.packageName);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



}
