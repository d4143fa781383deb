/*
 * Drives a chat screen's list view from one flat list that mixes Integer created-times, shown as
 * time headers, with message entities, and maps each entry to a RenderType and a matching bubble
 * view. addItem appends live messages and loadHistoryList prepends sorted history. Both insert a
 * time header where DateUtil.needDisplayTime asks for one, and both replace a mixed message with
 * its parts. The render helpers attach long-press popups, resend, image preview, file download and
 * translation actions. OkHttp and socket callbacks post their results to mHandler, which refreshes
 * the list and shows toasts on the thread that created the adapter. setImService must run before
 * the first render, because getView reads imService and getItemViewType reads loginUser.
 */
package com.obtania.forummaoyt.ecerim.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.MixMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.ui.helper.AudioPlayerHandler;
import com.bradanex.protobuf.utils.CommonUtil;
import com.bradanex.protobuf.utils.DateUtil;
import com.bradanex.protobuf.utils.FileUtil;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.ui.activity.PreviewMessageImagesActivity;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.echat.AudioRenderView;
import com.obtania.forummaoyt.ui.echat.GifImageRenderView;
import com.obtania.forummaoyt.ui.echat.ImageRenderView;
import com.obtania.forummaoyt.ui.echat.MessageOperatePopup;
import com.obtania.forummaoyt.ui.echat.RenderType;
import com.obtania.forummaoyt.ui.echat.RichTextMsgView;
import com.obtania.forummaoyt.ui.echat.SysRenderView;
import com.obtania.forummaoyt.ui.echat.TextRenderView;
import com.obtania.forummaoyt.ui.echat.TimeRenderView;
import com.obtania.forummaoyt.ui.echat.VideoRenderView;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class EchatAdapter extends BaseAdapter {
    private Logger logger = Logger.getLogger(EchatAdapter.class);
    /**
     * Every entry is either an Integer created-time, which renders as a time header, or a
     * MessageEntity; getItemViewType treats anything else as MESSAGE_TYPE_INVALID.
     */
    private ArrayList<Object> msgObjectList = new ArrayList<>();
    /**
     * Compared with each message's from id to tell the login user's messages from the other
     * side's; only setImService sets it.
     */
    private UserEntity loginUser;
    private Context ctx;
    private boolean isGroup;
    private IMService imService;
    /**
     * The last popup opened through getPopMenu, kept so hidePopup can dismiss it.
     */
    private MessageOperatePopup currentPop;
    private IMSocketManager imSocketManager;
    /**
     * Used as the contact id looked up in getView and as the session id of translate requests.
     */
    private int pid;
    /**
     * Passed unchanged to every view's render call and to the socket request in toTranslate.
     */
    private int flag;
    /**
     * Looked up again on every getView call and passed to the renderer of that row.
     */
    private UserEntity toUser;
    /**
     * What codes of the messages the translation callbacks post to mHandler; they are kept apart
     * from the 100 and 200 codes that the same handler uses for downloads.
     */
    private final int TRANSLATE_RESULT_SUCCESS = 50001;
    private final int TRANSLATE_RESULT_FAILED = 50002;

    /**
     * Sets neither imService nor loginUser; setImService supplies both before rendering.
     */
    public EchatAdapter(boolean isGroup, Context ctx, int pid, int flag) {
        imSocketManager = IMSocketManager.instance();
        this.isGroup = isGroup;
        this.ctx = ctx;
        this.pid = pid;
        this.flag = flag;
    }

    public ArrayList<Object> getMsgObjectList() {
        return msgObjectList;
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the caller must refresh
     * the view itself.
     */
    public void setMsgObjectList(ArrayList<Object> msgObjectList) {
        this.msgObjectList = msgObjectList;
    }

    public void setImService(IMService imService, UserEntity loginUser) {
        this.imService = imService;
        this.loginUser = loginUser;
    }


    /**
     * Appends one live message and refreshes the list. A header goes in front of it when the list
     * is empty, or when the last entry is a MessageEntity and needDisplayTime(last.created,
     * created) is true. If the last entry is an Integer header, no second header is added.
     */
    public void addItem(MessageEntity entity) {
        // display type 1: text message
        if (entity.getDisplayType() == 1) {
            if (isMsgGif(entity)) {
                entity.setGIfEmo(true);
            } else {
                entity.setGIfEmo(false);
            }
        }
        // For example, if the last stored message was created at t1 and this one at t2, a header
        // holding t2 is added only when needDisplayTime(t1, t2) returns true.
        int created = entity.getCreated();
        if (getCount() > 0) {
            Object obj = msgObjectList.get(getCount() - 1);
            if (obj instanceof MessageEntity) {
                MessageEntity lastEntity = (MessageEntity) obj;
                if (DateUtil.needDisplayTime(lastEntity.getCreated(), created)) {
                    msgObjectList.add(created);
                }
            }
        } else {
            // The first message of an empty list always gets its own header.
            msgObjectList.add(entity.getCreated());
        }
        // display type 4: mixed message, stored as its parts
        if (entity.getDisplayType() == 4) {
            // The wrapper itself is never stored; its parts take its place, each as a separate row
            // with its own view type.
            MixMessage mixMessage = (MixMessage) entity;
            msgObjectList.addAll(mixMessage.getMsgList());
        } else
            msgObjectList.add(entity);
        // Registers the image through ImageMessage's static list method so it joins the images
        // collected there.
        if (entity instanceof ImageMessage)
            ImageMessage.addToImageMessageList((ImageMessage) entity);
        notifyDataSetChanged();
    }

    /**
     * Only content that both starts with "[" and ends with "]" reaches Emoparser; null, empty or
     * unbracketed text is never treated as a gif emoticon.
     */
    private boolean isMsgGif(MessageEntity entity) {
        boolean result = false;
        String sStr = entity.getContent();
        if (TextUtils.isEmpty(sStr) || !sStr.startsWith("[") || !sStr.endsWith("]")) {
            return result;
        }
        result = Emoparser.getInstance(ctx).isMessageGif(entity
                .getContent());
        return result;
    }

    /**
     * Prepends a page of older messages without calling notifyDataSetChanged. A null or empty list
     * is ignored. Headers are decided only within this batch, and the entry already at the top of
     * the list is not consulted.
     */
    public void loadHistoryList(List<MessageEntity> entityList) {
        if (entityList != null && entityList.size() > 0) {
            // Sorts the caller's list in place, oldest first, with ties broken by msgId through
            // MessageTimeComparator.
            Collections.sort(entityList, new MessageTimeComparator());
            ArrayList<Object> tempList = new ArrayList<Object>();
            // Starts at 0, so the first message of the batch is judged against time 0 in
            // needDisplayTime.
            int lastTime = 0;
            for (MessageEntity entity : entityList) {
                if (entity.getDisplayType() == 1) {
                    if (isMsgGif(entity)) {
                        entity.setGIfEmo(true);
                    } else {
                        entity.setGIfEmo(false);
                    }
                }
                int curTime = entity.getCreated();
                if (DateUtil.needDisplayTime(lastTime, curTime)) {
                    tempList.add(curTime);
                }
                if (entity.getDisplayType() == 4) {
                    tempList.addAll(((MixMessage) entity).getMsgList());
                } else
                    tempList.add(entity);
                // Updated for every message, header or not, so each gap is measured between
                // neighbouring messages and not from the last header.
                lastTime = curTime;
            }
            // Inserting at index 0 keeps the existing rows after the batch but shifts each of
            // their positions by the batch size.
            msgObjectList.addAll(0, tempList);
            // After the insert, every ImageMessage in the whole list is registered again, scanning
            // from the bottom row to the top.
            getImageList();
        }
    }

    private void getImageList() {
        Object obj;
        ImageMessage msg;
        for (int i = msgObjectList.size() - 1; i >= 0; i--) {
            obj = msgObjectList.get(i);
            if (obj instanceof ImageMessage) {
                msg = (ImageMessage) obj;
                ImageMessage.addToImageMessageList(msg);
            }
        }
    }

    /**
     * Returns the first MessageEntity, skipping any leading headers. It returns null for an empty
     * list or one that holds only headers.
     */
    public MessageEntity getTopMsgEntity() {
        if (msgObjectList.size() <= 0) {
            return null;
        }
        for (Object obj : msgObjectList) {
            if (obj instanceof MessageEntity) {
                return (MessageEntity) obj;
            }
        }
        return null;
    }

    public void hidePopup() {
        if (currentPop != null)
            currentPop.hidePopup();
    }

    /**
     * Empties the list without notifying the view, so a refresh must follow.
     */
    public void clearItem() {
        msgObjectList.clear();
    }

    /**
     * Persists the entity through the database interface and refreshes the view. The list itself
     * is not changed, so the update shows only where the passed object is the same instance
     * already stored in the list.
     */
    public void updateItemState(int msgId, MessageEntity entity) {
        imService.getDbInterface().insertOrUpdateMessage(entity);
        notifyDataSetChanged();
    }

    /**
     * Walks from the last row toward the top and replaces the first entry whose id and msgId both
     * match with the given object. Images passed along the way are registered again, and the view
     * is refreshed even when nothing matched.
     */
    public void updateItemState(MessageEntity messageEntity) {
        long id = messageEntity.getId();
        int msgID = messageEntity.getMsgId();
        Object obj;
        for (int i = msgObjectList.size() - 1; i > 0; i--) {
            obj = msgObjectList.get(i);
            if (obj instanceof MessageEntity) {
                MessageEntity entity = (MessageEntity) obj;
                if (obj instanceof ImageMessage)
                    ImageMessage.addToImageMessageList((ImageMessage) obj);
                if (entity.getId() == id && entity.getMsgId() == msgID) {
                    msgObjectList.set(i, messageEntity);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (msgObjectList == null) {
            return 0;
        }
        return msgObjectList.size();

    }

    @Override
    public int getViewTypeCount() {
        // One view type per RenderType constant, because getItemViewType returns ordinals.
        return RenderType.values().length;
    }

    /**
     * Chooses the view type from the entry class, the display type and whether the login user sent
     * it. For example, a display type 2 ImageMessage from the login user whose URL passes
     * CommonUtil.gifCheck gets MESSAGE_TYPE_MINE_GIF_IMAGE. Unlisted display types stay INVALID.
     * Any exception, such as a null loginUser or a failing cast, is logged and also yields
     * INVALID.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            RenderType type = RenderType.MESSAGE_TYPE_INVALID;
            Object object = msgObjectList.get(position);
            if (object instanceof Integer) {
                type = RenderType.MESSAGE_TYPE_TIME_TITLE;
            } else if (object instanceof MessageEntity) {
                MessageEntity entity = (MessageEntity) object;
                // A message counts as the user's own when its from id equals the login user's peer
                // id.
                boolean isMine = entity.getFromId() == loginUser.getPeerId();
                int msgType = entity.getDisplayType();
                switch (msgType) {
                    case 1:
                        // The gif flag, set in addItem or loadHistoryList, is checked first and
                        // the sender's side second.
                        type = entity.isGIfEmo() ? isMine ? RenderType.MESSAGE_TYPE_MINE_GIF :
                                RenderType.MESSAGE_TYPE_OTHER_GIF :
                                isMine ?
                                        RenderType.MESSAGE_TYPE_MINE_TETX :
                                        RenderType.MESSAGE_TYPE_OTHER_TEXT;
                        break;
                    case 2:
                        ImageMessage imageMsg = (ImageMessage) entity;
                        type = CommonUtil.gifCheck((imageMsg).getUrl()) ?
                                (isMine ? RenderType.MESSAGE_TYPE_MINE_GIF_IMAGE
                                        : RenderType.MESSAGE_TYPE_OTHER_GIF_IMAGE)
                                : (isMine ?
                                RenderType.MESSAGE_TYPE_MINE_IMAGE
                                : RenderType
                                .MESSAGE_TYPE_OTHER_IMAGE);
                        break;
                    case 3:
                        type = isMine ?
                                RenderType.MESSAGE_TYPE_MINE_AUDIO :
                                RenderType.MESSAGE_TYPE_OTHER_AUDIO;
                        break;
                    // Display types 4 and 6 share the same pair of view types.
                    case 4:
                    case 6:
                        type = isMine ? RenderType.MESSAGE_TYPE_MINE_REDPACKAGE :
                                RenderType.MESSAGE_TYPE_OTHER_REDPACKAGE;
                        break;
                    case 7:
                        type = RenderType.MESSAGE_TYPE_SYS_TITLE;
                        break;
                    case 8:
                        type = isMine ?
                                RenderType.MESSAGE_TYPE_MINE_RICH :
                                RenderType.MESSAGE_TYPE_OTHER_RICH;
                        break;
                    case 9:
                        type = isMine ?
                                RenderType.MESSAGE_TYPE_MINE_VIDEO :
                                RenderType.MESSAGE_TYPE_OTHER_VIDEO;
                        break;
                    default:
                        break;
                }

            }
            return type.ordinal();
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        return RenderType.MESSAGE_TYPE_INVALID.ordinal();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= getCount() || position < 0) {
            return null;
        }
        return msgObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever loadHistoryList prepends rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View orgView = null;
        try {


            // Indexing values() with the returned ordinal works only because getItemViewType
            // returns RenderType ordinals.
            int type = getItemViewType(position);
            RenderType viewType = RenderType.values()[type];


            // A fresh contact lookup runs for every row bound.
            toUser = imService.getContactManager().findContact(pid);
            switch (viewType) {

                case MESSAGE_TYPE_MINE_GIF_IMAGE:
                    //gif画出来
                    orgView = GifImageMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_GIF_IMAGE:
                    //gif画出来
                    orgView = GifImageMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_IMAGE:
                    //图片渲染控件
                    orgView = imageMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_IMAGE:
                    //图片渲染
                    orgView = imageMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_VIDEO:
                    orgView = videoMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_VIDEO:
                    orgView = videoMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_RICH:
                    orgView = richTextMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_RICH:
                    orgView = richTextMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_TETX:
                    //1.生成文本消息
                    //2.显示监听
                    orgView = textMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                // Both red-package types reuse textMsgRender, which casts the entry to
                // TextMessage; if that cast throws, the outer catch supplies the error view.
                case MESSAGE_TYPE_MINE_REDPACKAGE:
                    //1.生成文本消息
                    //2.显示监听
                    orgView = textMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_REDPACKAGE:
                    //1.生成文本消息
                    //2.显示监听
                    orgView = textMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_TEXT:
                    orgView = textMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_AUDIO:
                    orgView = audioMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_AUDIO:
                    orgView = audioMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_TIME_TITLE:
                    orgView = timeBubbleRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_SYS_TITLE:
                    orgView = sysRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_INVALID:
                default:
                    logger.e("[fatal erro] render type:MESSAGE_TYPE_INVALID");
                    // A new SysRenderView is inflated here even when convertView could be reused.
                    SysRenderView errorRender = SysRenderView.inflater(ctx, parent);
                    orgView = errorRender;
                    try {
                        errorRender.setContent("Error");
                    } catch (Exception ex) {
                    }
                    break;
            }

        } catch (Exception e) {
            // Any exception raised while rendering, including a failing cast in a render helper,
            // turns the row into a system view reading "Error.".
            SysRenderView errorRender = SysRenderView.inflater(ctx, parent);
            try {
                errorRender.setContent("Error.");
            } catch (Exception ex) {

            }
            orgView = errorRender;
        }
        return orgView;
    }

    /**
     * ListView recycles convertView only within the same view type, so the cast to TimeRenderView
     * holds for header rows.
     */
    private View timeBubbleRender(int position, View convertView, ViewGroup parent) {
        Integer time = (Integer) msgObjectList.get(position);
        TimeRenderView timeRenderView;
        if (convertView == null) {
            timeRenderView = TimeRenderView.inflater(ctx, parent);
        } else {
            timeRenderView = (TimeRenderView) convertView;
        }
        timeRenderView.setTime(time);
        return timeRenderView;

    }

    /**
     * Parses the content as JSON and reads "subType". Type 2 makes the product area open
     * PrivateActivity with content.url as "address". Type 4 turns the file area into a
     * Download/Open button. Content that is not JSON, or lacks a field read with getString or
     * getJSONObject, logs the JSONException and skips the listener. The bubble is still rendered
     * in every case.
     */
    private View richTextMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser, int flag) {
        RichTextMsgView richTextMsgRender;
        RichTextMessage richTextMessage = (RichTextMessage) msgObjectList.get(position);
        if (convertView == null) {
            richTextMsgRender = RichTextMsgView.inflater(ctx, parent, isMine);
        } else {
            richTextMsgRender = (RichTextMsgView) convertView;
        }
        TextView filedownload;
        LinearLayout productLayout;
        LinearLayout fileLayout;
        filedownload = richTextMsgRender.getFiledownload();
        productLayout = richTextMsgRender.getProductLayout();
        fileLayout = richTextMsgRender.getFileLayout();
        // 增加富文本解析
        String newContent = richTextMessage.getContent();
        try {
            JSONObject jsonObject = new JSONObject(newContent);
            if (jsonObject.has("subType")) {
                int subType = jsonObject.getInt("subType");
                if (subType == 2) {//产品
                    if (jsonObject.has("content")) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        if (content.has("url")) {
                            // Captured by the lambda; an empty URL makes the click do nothing.
                            String address = content.getString("url");
                            productLayout.setOnClickListener(v -> {
                                if (TextUtils.isEmpty(address)) {
                                    return;
                                }
                                logger.e(address);
                                Intent intent = new Intent(ctx, PrivateActivity.class);
                                intent.putExtra("address", address);
                                intent.putExtra("lable", "");
                                ctx.startActivity(intent);
                            });
                        }
                    }
                } else if (subType == 4) {//文件
                    if (jsonObject.has("content")) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        if (content.has("url")) {
                            String address = content.getString("url");
                            // getString throws when "name" is missing, which lands in the catch
                            // below and leaves the file click unset.
                            String name = content.getString("name");
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // The local file name is the text after the URL's last slash;
                            // downloadFile saves under the same name in the same directory. For
                            // example, a URL ending in "/docs/a.pdf" maps to <external storage
                            // root>/a.pdf.
                            File newFile = new File(path, address.substring(address.lastIndexOf("/") + 1));
                            // The label is set from whether the file exists at render time. The
                            // click handler branches on this label, and after a download
                            // completes, code 100 refreshes the list so the row is bound again and
                            // flips to "Open".
                            if (newFile.exists()) {
                                filedownload.setText("Open");
                            } else {
                                filedownload.setText("Download");
                            }


                            fileLayout.setOnClickListener(v -> {
                                if (filedownload.getText().equals("Download")) {
                                    // isdowncompl is false while a download is running, so a click
                                    // during that time shows nothing and starts nothing.
                                    if (isdowncompl) {
                                        Toast toast = Toast.makeText(ctx, "正在下载...", Toast.LENGTH_SHORT);
                                        toast.setText("正在下载...");

                                        toast.show();
                                        // The download starts only when PermissionUtil reports
                                        // that no permission request is needed. API 33 and above
                                        // checks READ_MEDIA_IMAGES; older releases check both
                                        // external-storage permissions. ctx is cast to Activity
                                        // here, so the adapter must be built with an Activity
                                        // context.
                                        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PermissionUtil.isNeedRequestPermission((Activity) ctx, Manifest.permission.READ_MEDIA_IMAGES)
                                                : PermissionUtil.isNeedRequestPermission((Activity) ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                                            downloadFile(address, ctx);
                                        }

                                    }
                                } else if (filedownload.getText().equals("Open")) {
                                    StringUtil.openFile(name, newFile.getAbsolutePath(), ctx);
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rendering runs after the parsing whether or not it succeeded.
        richTextMsgRender.render(richTextMessage, toUser, ctx, loginUser, flag);
        return richTextMsgRender;
    }

    /**
     * Cleared when downloadFile starts and set back on every outcome of its callback; it gates
     * every file row's Download click.
     */
    private boolean isdowncompl = true;

    /**
     * Runs on the looper of the thread that created the adapter. Code 100 refreshes the list and
     * shows a toast, code 200 shows a toast, and both translation codes mark the message
     * translated and persist it. Every branch returns false.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                EchatAdapter.this.notifyDataSetChanged();
                Toast toast1 = Toast.makeText(EchatAdapter.this.ctx, "下载完成", Toast.LENGTH_SHORT);
                toast1.setText("下载完成");
                toast1.show();
            } else if (msg.what == 200) {
                Toast toast2 = Toast.makeText(EchatAdapter.this.ctx, "下载失败", Toast.LENGTH_SHORT);
                toast2.setText("下载失败");
                toast2.show();
            }else if(msg.what == TRANSLATE_RESULT_SUCCESS || msg.what == TRANSLATE_RESULT_FAILED){
                // A negative position in arg1 makes the translation result be ignored.
                int position = msg.arg1;
                if(position < 0) return false;
                TextMessage messageEntity = (TextMessage) msg.obj;
                // Both success and failure set the translated flag; on success the translated text
                // was stored on the message before posting.
                messageEntity.setTranslated(true);
                // Persists the message and refreshes the view; the row shows the change because
                // the posted object is the one taken from the list.
                updateItemState(position,messageEntity);
            }
            return false;
        }
    });


    /**
     * Downloads on an OkHttp worker thread and writes the body to the external storage root under
     * the URL's last path segment. A network failure or a non-success response posts 200, a
     * completed write posts 100, and an exception during the write posts 200. The finally block
     * resets isdowncompl and closes the response on every path.
     */
    private void downloadFile(String url, Context ctx) {

        isdowncompl = false;
        Request request = new Request.Builder().url(url).build();
        OkHttpClient.Builder ok = new OkHttpClient.Builder();
        // A new OkHttpClient is built for each download.
        ok.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                isdowncompl = true;
                mHandler.sendEmptyMessage(200);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;

                try {
                    // The early return still runs the finally block, so the response is closed and
                    // the flag reset.
                    if (!response.isSuccessful()) {
                        mHandler.sendEmptyMessage(200);
                        return;
                    }
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    sink = Okio.buffer(Okio.sink(new File(path, url.substring(url.lastIndexOf("/") + 1))));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // The success code is posted from an extra thread; mHandler still handles it
                    // on its own looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isdowncompl = true;
                            mHandler.sendEmptyMessage(100);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    isdowncompl = true;
                    logger.e("download exception by " + e.getMessage());
                    mHandler.sendEmptyMessage(200);
                } finally {
                    isdowncompl = true;
                    response.close();
                    if (sink != null) {
                        sink.close();
                    }
                }
            }
        });
    }

    /**
     * Used for display type 7 rows; the cast requires the entry to be a SystemMessage.
     */
    private View sysRender(int position, View convertView, ViewGroup parent) {
        SysRenderView sysRenderView;
        SystemMessage systemMessage = (SystemMessage) msgObjectList.get(position);
        if (convertView == null) {
            sysRenderView = SysRenderView.inflater(ctx, parent);
        } else {
            sysRenderView = (SysRenderView) convertView;
        }
        sysRenderView.setContent(systemMessage.getContent());
        return sysRenderView;
    }

    /**
     * Remembers the popup in currentPop so hidePopup can reach it, and sets the listener for this
     * message on each call.
     */
    private MessageOperatePopup getPopMenu(ViewGroup parent, MessageOperatePopup.OnItemClickListener listener) {
        MessageOperatePopup pop = MessageOperatePopup.instance(ctx, parent);
        currentPop = pop;
        pop.setOnItemClickListener(listener);
        return pop;
    }

    /**
     * Holds the message and the row position captured when the view was bound, together with the
     * message's display type. onResendClick removes the entry at that stored index.
     */
    private class OperateItemClickListener implements MessageOperatePopup.OnItemClickListener {
        private MessageEntity mMsgInfo;
        private int mType;
        private int mPosition;

        public OperateItemClickListener(MessageEntity msg, int position) {
            mMsgInfo = msg;
            mType = mMsgInfo.getDisplayType();
            mPosition = position;
        }

        @Override
        public void onCopyClick() {
            try {
                ClipboardManager cmb = (ClipboardManager) EchatAdapter.this.ctx
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("data", mMsgInfo.getContent());
                cmb.setPrimaryClip(clipData);
            } catch (Exception e) {
                logger.e(e.getMessage());
            }
        }

        @Override
        public void onResendClick() {
            try {
                switch (mType) {
                    case 2:
                        ImageMessage imgMsg = (ImageMessage) mMsgInfo;
                        if (TextUtils.isEmpty(imgMsg.getPath())) {
                            return;
                        }
                        break;
                    case 1:
                    case 3:
                        // Cases 1 and 3 share this branch, so the length check applies only to
                        // display type 3.
                        if (mMsgInfo.getDisplayType() == 3) {
                            if (mMsgInfo.getSendContent().length < 4) {
                                return;
                            }
                        }
                        break;
                }
                // 1: sending
                mMsgInfo.setStatus(1);
                msgObjectList.remove(mPosition);
                addItem(mMsgInfo);
                if (imService != null)
                    imService.getMessageManager().resendMessage(mMsgInfo);

            } catch (Exception e) {
                logger.e("chat#exception:" + e.toString());
            }
        }

        @Override
        public void onSpeakerClick() {
            // Each press toggles between MODE_NORMAL and MODE_IN_CALL; any mode other than
            // MODE_NORMAL switches back to normal.
            AudioPlayerHandler handler = AudioPlayerHandler.getInstance();
            int currentMode = handler.getAudioMode(ctx);
            if (currentMode == AudioManager.MODE_NORMAL) {
                handler.setAudioMode(AudioManager.MODE_IN_CALL, ctx);
            } else {
                handler.setAudioMode(AudioManager.MODE_NORMAL, ctx);
            }
        }
    }

    /**
     * Binds an image bubble. Tapping the failure button resends when the SD card is available.
     * Tapping after a successful send opens the preview with the message under "CUR_MESSAGE". The
     * load listener stores load status 3 on completion and 4 on failure, then swaps the entry into
     * the list through updateItemState(message).
     */
    private View imageMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser, int flag) {
        ImageView messageContent;
        ImageRenderView imageRenderView;
        ImageMessage message;
        message = (ImageMessage) msgObjectList.get(position);
        String imageLocal = message.getPath();
        String imageUrl = message.getUrl();
        if (convertView == null) {
            imageRenderView = ImageRenderView.inflater(ctx, parent, isMine);
        } else {
            imageRenderView = (ImageRenderView) convertView;
        }
        messageContent = imageRenderView.getMessageImage();
        {
            // Captured for the updateItemState call in the failure callback.
            int msgId = message.getMsgId();
            {
                imageRenderView.setBtnImageListener(new ImageRenderView.BtnImageListener() {
                    @Override
                    public void onMsgFailure() {
                        logger.e("onMsgFailure");
                        if (FileUtil.isSdCardAvailuable()) {
                            message.setStatus(1);
                            if (imService != null)
                                imService.getMessageManager().resendMessage(message);
                            //更新
                            updateItemState(msgId, message);
                        }
                    }

                    @Override
                    public void onMsgSuccess() {
                        logger.e("onMsgSuccess");
                        Intent imagePreviewIntent = new Intent(ctx, PreviewMessageImagesActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CUR_MESSAGE", message);
                        imagePreviewIntent.putExtras(bundle);
                        // The transition override casts ctx to Activity, so this path needs an
                        // Activity context.
                        ctx.startActivity(imagePreviewIntent);
                        ((Activity) ctx)
                                .overridePendingTransition(R.anim.tt_image_enter,
                                        R.anim.tt_stay);
                    }

                });
                imageRenderView.setImageLoadListener(new ImageRenderView.ImageLoadListener() {
                    @Override
                    public void onLoadComplete(String url) {
                        message.setLoadStatus(3);
                        updateItemState(message);
                    }

                    @Override
                    public void onLoadFailed() {
                        message.setLoadStatus(4);
                        updateItemState(message);
                    }
                });
            }
            View messageView = imageRenderView.getMessageLayout();
            final View finalMessageView = messageView;
            // The popup's third argument is true when the status is 2 or the load status is 1; the
            // failure button below always passes true.
            messageContent.setOnLongClickListener(v -> {
                getPopMenu(parent, new OperateItemClickListener(message, position)).show(
                        finalMessageView, 2, message.getStatus() == 2 || message.getLoadStatus() == 1,
                        isMine);
                return true;
            });
            imageRenderView.getMessageFailed().setOnClickListener(v -> getPopMenu(parent, new OperateItemClickListener(message, position)).show(
                    finalMessageView, 2, true,
                    isMine));
        }
        imageRenderView.render(message
                , toUser, ctx, loginUser, flag);
        return imageRenderView;
    }

    /**
     * Binds a text bubble with a popup on long press and on the failure button. The translate icon
     * and the status text run the same steps. Each shows the progress row, sets the status text to
     * the translating string, disables the status text, hides any earlier result and calls
     * toTranslate. The result returns later through mHandler.
     */
    private View textMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser, int flag) {
        TextMessage message;
        TextView messageContent;
        TextRenderView textRenderView;
        ImageView toTranslateIcon;
        ProgressBar translateProgressBar;
        TextView translatedResult;
        message = (TextMessage) msgObjectList.get(position);
        if (convertView == null) {
            textRenderView = TextRenderView.inflater(ctx, parent, isMine);
        } else {
            textRenderView = (TextRenderView) convertView;
        }
        messageContent = textRenderView.getMessageContent();
        toTranslateIcon = textRenderView.getToTranslateIcon();
        translateProgressBar = textRenderView.getTranslateProgressBar();
        translatedResult = textRenderView.getTranslatedResult();
        LinearLayout translate_ll = textRenderView.getTranslate_ll();
        LinearLayout translateSupport_ll = textRenderView.getTranslateSupport_ll();
        TextView translate_status_tv = textRenderView.getTranslate_status_tv();
        textRenderView.getMessageFailed().setOnClickListener(v -> getPopMenu(parent, new OperateItemClickListener(message, position)).show(
                messageContent, 1, true,
                isMine));
        messageContent.setOnLongClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(message, position)).show(
                    messageContent, 1, message.getStatus() == 2,
                    isMine);
            return true;
        });
        // The group flag is passed to the view before render, so render can use it.
        textRenderView.setIsGroup(isGroup);
        toTranslateIcon.setOnClickListener(v -> {
            translate_ll.setVisibility(View.VISIBLE);
            translateProgressBar.setVisibility(View.VISIBLE);
            translate_status_tv.setVisibility(View.VISIBLE);
            translate_status_tv.setText(ctx.getResources().getString(R.string.im_translating));
            translate_status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
            // The status text is disabled while the request is pending, so tapping it again does
            // not start a second request.
            translate_status_tv.setEnabled(false);
            translatedResult.setVisibility(View.GONE);
            translateSupport_ll.setVisibility(View.VISIBLE);
            toTranslate(isMine, message, position);
        });
        translate_status_tv.setOnClickListener(v -> {
            translate_ll.setVisibility(View.VISIBLE);
            translateProgressBar.setVisibility(View.VISIBLE);
            translate_status_tv.setVisibility(View.VISIBLE);
            translate_status_tv.setText(ctx.getResources().getString(R.string.im_translating));
            translate_status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
            translate_status_tv.setEnabled(false);
            translatedResult.setVisibility(View.GONE);
            translateSupport_ll.setVisibility(View.VISIBLE);
            toTranslate(isMine,message, position);
        });
        textRenderView.render(message
                , toUser, ctx, loginUser, flag);
        return textRenderView;
    }

    /**
     * Returns at once in group chats. Otherwise it builds an IMTranslateReq from the login id, the
     * message's to id, pid as the session, the message and sender ids and the UTF-8 content. The
     * type is TEXT for display type 1 and AUDIO otherwise. The target language is fixed to
     * "Chinese" with flag 1. Every outcome ends as a TRANSLATE_RESULT message on mHandler.
     */
    private void toTranslate(final boolean isMine, final TextMessage message, final int position) {
        if(isGroup) return;
        int sponsor_uid = IMLoginManager.instance().getLoginId();
        String mTargetId = message.getSessionKey();
        SharePreferencesUtil.getInstance().getStringValue(mTargetId);
        final IMBaseDefine.TranslateType type;
        if (message.getDisplayType() == 1) {
            type = IMBaseDefine.TranslateType.TRANSLATE_TYPE_TEXT;
        }else{
            type = IMBaseDefine.TranslateType.TRANSLATE_TYPE_AUDIO;
        }
        IMMessage.IMTranslateReq.Builder builder = IMMessage.IMTranslateReq.newBuilder()
                    .setUserId(sponsor_uid).setToSessionId(message.getToId()).setSessionId(pid)
                    .setMsgId(message.getMsgId()).setFromUserId(message.getFromId())
                    .setType(type)
                    .setMsgData(ByteString.copyFromUtf8(message.getContent()));
        builder.setToLang("Chinese");
        builder.setFlag(1);
        IMMessage.IMTranslateReq imTranslateReq = builder.build();
        // service id 3, command id 801: translate request
        imSocketManager.sendRequest(imTranslateReq, 3, 801, flag, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {

                    // The socket layer hands the response over as a CodedInputStream, which is
                    // parsed here into IMTranslateRsp.
                    IMMessage.IMTranslateRsp rspinform = IMMessage.IMTranslateRsp.parseFrom((CodedInputStream) response);
                    int code = rspinform.getResultCode();
                    String result = rspinform.getMsgForTranslate().toStringUtf8();

                    // Result code 0 stores a default language under the session key plus
                    // "default". A blank reply language or "Chinese" is stored as "English", and
                    // any other value is stored as returned, so "Japanese" stays "Japanese". An
                    // empty translation still counts as a failure.
                    if (code == 0) {
                        String to = rspinform.getToLang();
                        String toLang;
                        if (TextUtils.isEmpty(to)) {
                            toLang = "English";
                        }else if(to.equals("Chinese")){
                            toLang = "English";
                        }else {
                            toLang = to;
                        }
                        SharePreferencesUtil.getInstance().savaKeyValue(mTargetId+ "default", toLang);
                        if(TextUtils.isEmpty(result)){
                            translateFailed();
                        }else{
                            message.setTraContent(result);
                            Message msg = new Message();
                            msg.what = TRANSLATE_RESULT_SUCCESS;
                            msg.obj = message;
                            msg.arg1 = position;
                            // Posting lets mHandler update the list on the adapter's thread
                            // instead of in the socket callback.
                            mHandler.sendMessage(msg);
                        }
                    }else {
                        translateFailed();
                    }
                } catch (Exception e) {
                    translateFailed();
                }
            }

            @Override
            public void onFaild() {
                translateFailed();
            }

            @Override
            public void onTimeout() {
                translateFailed();
            }

            // Shared by a nonzero code, an empty result, a parse exception, a failed request and a
            // timeout; each posts the same failure message with the message and its position.
            private void translateFailed() {
                Message msg = new Message();
                msg.what = TRANSLATE_RESULT_FAILED;
                msg.obj = message;
                msg.arg1 = position;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Renders image messages whose URL passes gifCheck; unlike imageMsgRender, it attaches no
     * popup, resend or preview actions.
     */
    private View GifImageMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser, int flag) {
        ImageMessage msg;
        GifImageRenderView gifImageRenderView;
        msg = (ImageMessage) msgObjectList.get(position);

        if (convertView == null) {
            gifImageRenderView = GifImageRenderView.inflater(ctx, parent, isMine);
        } else {
            gifImageRenderView = (GifImageRenderView) convertView;
        }
        {
            gifImageRenderView.getMessageContent().setOnClickListener(v -> {
            });
        }
        gifImageRenderView.render(msg
                , toUser, ctx, loginUser, flag);
        return gifImageRenderView;
    }

    /**
     * Binds an audio bubble. Long press opens the popup only when the message has a local audio
     * path, while the failure button always opens it. Tapping an unread message stores read status
     * 2 in the database but does not refresh the list.
     */
    private View audioMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser,int flag) {
        AudioMessage msg;
        AudioRenderView audioRenderView;
        msg = (AudioMessage) msgObjectList.get(position);
        if (convertView == null) {
            audioRenderView = AudioRenderView.inflater(ctx, parent, isMine);
        } else {
            audioRenderView = (AudioRenderView) convertView;
        }
        {
            View messageLayout = audioRenderView.getMessageLayout();
            if (!TextUtils.isEmpty(msg.getAudioPath())) {
                final AudioMessage finalMsg = msg;
                final View messageBody = messageLayout;
                messageBody.setOnLongClickListener(v -> {
                    getPopMenu(parent, new OperateItemClickListener(finalMsg, position)).show(
                            messageBody, 3, msg.getStatus() == 2,
                            isMine);
                    return true;
                });
            }
            audioRenderView.getMessageFailed().setOnClickListener(v -> getPopMenu(parent, new OperateItemClickListener(msg, position)).show(
                    messageLayout, 3, true, isMine));
            audioRenderView.setBtnImageListener(new AudioRenderView.BtnImageListener() {
                @Override
                public void onClickUnread() {
                    logger.d("chat#audio#set audio meessage read status");
                    msg.setReadStatus(2);
                    imService.getDbInterface().insertOrUpdateMessage(msg);
                }

                @Override
                public void onClickReaded() {

                }

            });
        }
        audioRenderView.render(msg
                , toUser, ctx, loginUser, flag);
        return audioRenderView;
    }

    /**
     * Binds a video bubble; it only reuses or inflates the view and renders, without attaching any
     * listeners.
     */
    private View videoMsgRender(int position, View convertView, ViewGroup parent, boolean isMine, UserEntity toUser,int flag) {
        VideoMessage msg;
        VideoRenderView videoRenderView;
        msg = (VideoMessage) msgObjectList.get(position);
        if (convertView == null) {
            videoRenderView = VideoRenderView.inflater(ctx, parent, isMine);
        } else {
            videoRenderView = (VideoRenderView) convertView;
        }
        videoRenderView.render(msg
                , toUser, ctx, loginUser, flag);
        return videoRenderView;
    }

    /**
     * Sorts messages oldest first and breaks ties by message id. For example, two messages both
     * created at 100 with msgIds 7 and 5 compare as 7 - 5 = 2, so msgId 5 comes first.
     */
    public static class MessageTimeComparator implements Comparator<MessageEntity> {
        @Override
        public int compare(MessageEntity lhs, MessageEntity rhs) {
            // same time: order by message id
            if (lhs.getCreated() == rhs.getCreated()) {
                return lhs.getMsgId() - rhs.getMsgId();
            }
            return lhs.getCreated() - rhs.getCreated();
        }
    }
}
