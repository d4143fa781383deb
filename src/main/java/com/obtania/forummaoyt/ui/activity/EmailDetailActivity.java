/*
 * Shows one inquiry message from Intent extras: the subject, the sender and recipient, the send
 * time and an HTML body in a WebView. It also parses an optional JSON array of attachments into
 * the list that backs the attachment ListView. Each attachment row offers either a download into
 * the external storage root or opening a file already there. Downloads run on OkHttp's background
 * thread and report back through mHandler, whose success message refreshes the adapter so rows
 * re-check whether their file exists. The row click and the download callback both check the
 * target path against the storage root before touching the file.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.bean.AttachmentFile;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailActivity extends ParentActivity {

    /**
     * The same list instance is handed to the adapter, so items added here appear once
     * notifyDataSetChanged is called.
     */
    private List<AttachmentFile> attachmentFiles = new ArrayList<>();
    private String attachments;
    private AttachmentAdapter attachmentAdapter;
    private ListView fujianLv;
    private Dialog progressDialog;
    private RelativeLayout fujianLayout;
    private String respusername;
    /**
     * Decides which attachment field is used as the download address: file_url when true,
     * file_path otherwise.
     */
    private boolean isFromUC = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_detail);
        TextView titletext = findViewById(R.id.titletext);
        TextView topic = findViewById(R.id.topic);
        TextView name = findViewById(R.id.sendermail);
        TextView time = findViewById(R.id.sendtime);
        TextView perp = findViewById(R.id.sendperp);
        WebView message = findViewById(R.id.message);
        progressDialog = Util.creatloaddialog(this,"");
        fujianLayout = findViewById(R.id.fujian_layout);
        fujianLv = findViewById(R.id.fujian_lv);

        attachmentAdapter = new AttachmentAdapter(EmailDetailActivity.this, attachmentFiles);
        fujianLv.setAdapter(attachmentAdapter);
        Intent intent = getIntent();
        isFromUC = intent.getBooleanExtra("isFromUC",false);
        if(intent.getStringExtra("subject")!=null&&!"".equals(intent.getStringExtra("subject"))) {
            topic.setText(intent.getStringExtra("subject"));
        }
        if(intent.getStringExtra("respusername")!=null) {
            respusername = intent.getStringExtra("respusername");
        }

        if(intent.getStringExtra("frommail")!=null&&!"".equals(intent.getStringExtra("frommail"))) {
            if (intent.getStringExtra("fromname") != null && !"".equals(intent.getStringExtra("fromname"))){
                String fromdetail = intent.getStringExtra("fromname") + "(" + intent.getStringExtra("frommail") + ")";
                name.setText(fromdetail);
            }else {
                name.setText(intent.getStringExtra("frommail"));
            }
        }
        if(intent.getStringExtra("tomail")!=null&&!"".equals(intent.getStringExtra("tomail"))) {
            if (intent.getStringExtra("toname") != null && !"".equals(intent.getStringExtra("toname"))){
                String todetail = intent.getStringExtra("toname") + "(" + intent.getStringExtra("tomail") + ")";
                perp.setText(todetail);
            }else {
                perp.setText(intent.getStringExtra("tomail"));
            }
        }
        // Runs after the sender and recipient lines, so for any non-null type it overwrites one of
        // them with respusername: the sender line for "0", the recipient line for anything else.
        if(intent.getStringExtra("type")!=null) {
            if ("0".equals(intent.getStringExtra("type"))) {
                name.setText(intent.getStringExtra("respusername"));
            } else {
                perp.setText(intent.getStringExtra("respusername"));
            }
        }
        if(intent.getStringExtra("sendtime")!=null) {
            time.setText(intent.getStringExtra("sendtime"));
        }
        if(intent.getStringExtra("message")!=null) {
            // The body is rendered as HTML with UTF-8 encoding rather than shown as plain text.
            message.loadDataWithBaseURL("",intent.getStringExtra("message"), "text/html", "UTF-8", null);
        }
        if(intent.getStringExtra("type")!=null) {
            if ("0".equals(intent.getStringExtra("type"))) {
                titletext.setText("查看询盘-卖家");
            } else {
                titletext.setText("查看询盘-买家");
            }
        }
        if (intent.getStringExtra("attachments")!=null) {
               attachments = intent.getStringExtra("attachments");
               Log.e("wwwww  ",attachments.toString());
            try {
                // Both an empty extra and the literal text "null" count as having no attachments
                // and hide the section.
                if (TextUtils.isEmpty(attachments)|| attachments.equals("null")){
                    fujianLayout.setVisibility(View.GONE);
                }else{
                    fujianLayout.setVisibility(View.VISIBLE);
                    // Each element becomes one AttachmentFile, and keys that are absent leave that
                    // field unset; for example [{"file_name":"a.pdf","file_size":"12KB"}] yields
                    // one row with name and size but no path or URL.
                    JSONArray jsonArray = new JSONArray(attachments);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AttachmentFile attachmentFile = new AttachmentFile();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("file_name")){
                            String file_name = jsonObject.optString("file_name");
                            attachmentFile.setFileName(file_name);
                        }
                        if (jsonObject.has("file_size")){
                            String file_size = jsonObject.optString("file_size");
                            attachmentFile.setFimeSize(file_size);
                        }
                        if (jsonObject.has("file_path")){
                            String file_path = jsonObject.optString("file_path");
                            attachmentFile.setFilePath(file_path);
                        }
                        if (jsonObject.has("file_type")){
                            String file_type = jsonObject.optString("file_type");
                            attachmentFile.setFileType(file_type);
                        }
                        if (jsonObject.has("file_url")){
                            String file_url = jsonObject.optString("file_url");
                            attachmentFile.setFileUrl(file_url);
                        }

                        attachmentFiles.add(attachmentFile);
                    }

                    // Because the adapter reads the shared list, getCount already includes the
                    // parsed items when the height is computed here.
                    setListViewHeight(fujianLv);
                    attachmentAdapter.notifyDataSetChanged();
                }

            }catch (JSONException e){
                // A malformed array stops parsing at the bad element; items added before it stay
                // in the list, but the height and refresh steps are skipped.
                e.getMessage();
            }
        }else{

            fujianLayout.setVisibility(View.GONE);
        }
        LinearLayout backLayout = findViewById(R.id.back);
        backLayout.setOnClickListener(v -> finish());

    }
    /**
     * Makes the ListView tall enough to show every row at once by measuring each row and adding
     * the dividers between them; for example, three 60px rows with a 1px divider give 3*60 + 1*2 =
     * 182px.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listViewItem = listAdapter.getView(i, null, listView);
            // A spec of 0 means UNSPECIFIED, so each row reports its natural height with no width
            // constraint.
            listViewItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listViewItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Binds each AttachmentFile to a row with a name, a size and an action label whose text and
     * click behaviour depend on whether the file already exists in external storage.
     */
    public class AttachmentAdapter extends BaseAdapter {
        List<AttachmentFile> list;
        Context context;

        public AttachmentAdapter(Context context, List<AttachmentFile> list) {
            this.context = context;
            this.list = list;
        }

        /**
         * Refreshes only when a list was supplied.
         */
        public void nofiry() {
            if (list != null)
                notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHodler myHodler;
            // Reuses the holder stored in the view's tag for recycled rows, so the child views are
            // looked up only when a row is first inflated.
            if (convertView == null){
                myHodler = new MyHodler();
                convertView = LayoutInflater.from(context).inflate(R.layout.fujian_child_item,null);
                myHodler.name = convertView.findViewById(R.id.fujian_name_tv);
                myHodler.size = convertView.findViewById(R.id.fujian_size_tv);
                myHodler.downloade = convertView.findViewById(R.id.fujian_download_tv);
                convertView.setTag(myHodler);
            }else{
                myHodler = (MyHodler) convertView.getTag();
            }

          final AttachmentFile attachmentFile = list.get(position);
            myHodler.name.setText(attachmentFile.getFileName());
            myHodler.size.setText(attachmentFile.getFimeSize());
            // The local copy lives directly under the external storage root, named by the
            // attachment's file name. The label is chosen when the row is bound and changes only
            // when the row is rebound, for example after mHandler's success refresh.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                final File file = new File(sdPath, attachmentFile.getFileName());
                if (!file.exists()) {
                    myHodler.downloade.setText("下载");
                } else {
                    myHodler.downloade.setText("打开");
                }
                myHodler.downloade.setOnClickListener(v -> {
                    // Canonical-path check: a name such as "../x" resolves outside the storage
                    // root and is refused with the failure toast before any permission or network
                    // step.
                    if (!isInsideDirectory(new File(sdPath), file)) {
                        mHandler.sendEmptyMessage(200);
                        return;
                    }
                    if (!file.exists()) {
                        boolean isRequestPermission = false;
                        Log.e("wwwwwww", attachmentFile.getFilePath() + "     llll");
                        // On API 30–32, writing to the storage root needs all-files access.
                        // Without it, the settings screen is opened and this tap ends, so the user
                        // has to tap again after granting access.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            if (!Environment.isExternalStorageManager()) {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);

                                return;
                            } else {
                                isRequestPermission = false;
                            }

                        } else {
                            // The download proceeds only when PermissionUtil reports that no
                            // request is needed. API 33+ checks READ_MEDIA_IMAGES, and levels
                            // below 30 check both storage permissions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//判断是否是 Android 13 及以上
                                isRequestPermission = PermissionUtil.isNeedRequestPermission(EmailDetailActivity.this, Manifest.permission.READ_MEDIA_IMAGES);
                            } else {
                                isRequestPermission = PermissionUtil.isNeedRequestPermission(EmailDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                        }
                        if (!isRequestPermission) {
                            if (isFromUC){
                                downloadFile(attachmentFile.getFileUrl(), attachmentFile.getFileName());
                            }else {
                                downloadFile(attachmentFile.getFilePath(), attachmentFile.getFileName());
                            }
                        }
                    } else if (file.exists()) {
                        StringUtil.openFile(attachmentFile.getFileName(), file.getAbsolutePath(), context);
                    }
                });
            }catch (NullPointerException e){
                // A null file name makes the File constructor throw, which skips the label and
                // listener setup for this row.
                e.getMessage();
            }
            return convertView;
        }
          class MyHodler{
            TextView name;
            TextView size;
            TextView downloade;
        }
    }

    /**
     * Returns true only when the file's canonical path lies under base. The trailing separator
     * stops a sibling such as "/storage/emulated/01" from matching the base "/storage/emulated/0".
     * Any IOException from resolving either path counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the progress dialog, then fetches url asynchronously and writes the body into the
     * storage root as filename. The outcome is reported as message 100 (success) or 200 (failure)
     * to mHandler, and every outcome path dismisses the dialog.
     */
    private void downloadFile(final String url, final String filename) {
        Log.e("wwwwwwww ","url= "+url);
        progressDialog.show();
        try {
            // A URL OkHttp cannot parse throws IllegalArgumentException here, which is handled by
            // the catch at the end of this method with a toast instead of a handler message.
            Request request = new Request.Builder().url(url).build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient okHttpClient = builder.build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // This callback runs on OkHttp's worker thread, so the toast is shown by
                    // posting to mHandler instead of being created here.
                    mHandler.sendEmptyMessage(200);
                    progressDialog.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    BufferedSink sink = null;
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File target = new File(path, filename);
                    try {
                        // The name is checked again here because this is the path that actually
                        // receives the bytes.
                        if (!isInsideDirectory(new File(path), target)) {
                            throw new IOException("Invalid attachment file name");
                        }
                        // A non-2xx response is turned into an exception before any file is
                        // created, so an error page is never saved as the attachment.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected HTTP status " + response.code());
                        }
                        // Opening the sink creates or truncates the target file, and writeAll then
                        // streams the whole response body into it.
                        sink = Okio.buffer(Okio.sink(target));
                        //response.body().source()为可读资源返回调用read写文件
                        sink.writeAll(response.body().source());
                        sink.close();
                        new Thread(() -> {
                            mHandler.sendEmptyMessage(100);
                            progressDialog.dismiss();
                        }).start();
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(200);
                        if (sink != null) {
                            // The sink is non-null only if the file was opened, so a partial file
                            // is deleted only when this attempt created it.
                            target.delete();
                        }
                    } finally {
                        // Closing the response releases its connection whatever the outcome.
                        response.close();
                        if (sink != null) {
                            sink.close();
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            progressDialog.dismiss();
            Toast.makeText(this, "附件地址异常,下载失败", Toast.LENGTH_SHORT).show();
            e.getMessage();
        }

    }


    /**
     * Built in a field initializer on the UI thread, so it is bound to the main looper and its
     * callback runs there even when messages come from OkHttp threads.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 100) {
                // Rebinding makes getView re-check the file, so the row's label switches from
                // download to open.
                attachmentAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(EmailDetailActivity.this, "下载完成", Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();
            } else if (msg.what == 200) {
                Toast toast = Toast.makeText(EmailDetailActivity.this, "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            return false;
        }
    });

}
