/*
 * Lets the user pick up to nine JPEG images from the device media store and hands them back to the
 * caller, either directly or through a preview screen. initSpinner builds the album list from
 * bucket names. Each spinner selection fills list with content URIs for that album, and
 * GridViewAdapter renders list. The adapter records checks in two places: selectArray by grid
 * position and sendImageLists by image name. The send button and the count text both turn
 * sendImageLists into listImages. Send finishes with IAMGE_RESULT_CODE. Preview opens
 * ImagePagerActivity and forwards its data back only when it reports SEND_RESULT_CODE.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ImageModel;
import com.obtania.forummaoyt.util.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/***
 * 发送本地原图界面
 */
public class SendImageActivity extends ParentActivity {
    private PullToRefreshGridView mImageGv;
    private Button mSendBt;
    private Spinner mTypeSp;
    private ArrayAdapter<String> mTypeSpAdapter;
    private GridViewAdapter mImageGvAdapter;
    private LinearLayout mBackLayout;
    private TextView mCountTv;

    /**
     * Spinner entries. The ArrayAdapter is built on this same list before initSpinner fills it, so
     * entries added later still show in the spinner.
     */
    private ArrayList<String> packagelist = new ArrayList<String>();

    /**
     * URIs shown in the grid. The album branch reassigns this field instead of refilling it, which
     * works because the adapter reads the field on every call.
     */
    private ArrayList<Uri> list = new ArrayList<Uri>();
    /**
     * Selected images keyed by getName(). Two images with the same name count as one entry.
     */
    private HashMap<String, ImageModel> sendImageLists = new HashMap<String, ImageModel>();
    /**
     * Selection handed to the caller or the preview. getImages fills it in place.
     */
    private List<ImageModel> listImages = new ArrayList<ImageModel>();
    /**
     * Custom result code sent to the caller in place of RESULT_OK.
     */
    public static final int IAMGE_RESULT_CODE = 101;
    /**
     * Request code that lets onActivityResult recognise the preview's answer.
     */
    public static final int PREVIEW_REQUEST_CODE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_image);
        findViews();
        initViews();
    }

    private void findViews() {
        mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mSendBt = (Button) findViewById(R.id.commit_bt);
        mImageGv = (PullToRefreshGridView) findViewById(R.id.gridview);
        mTypeSp = (Spinner) findViewById(R.id.spinner_type);
        mCountTv = (TextView) findViewById(R.id.count_tv);
        TextView tv = (TextView) findViewById(R.id.title_center_tv);
        tv.setText(getResources().getString(R.string.acvivity_local_picture_title));
        LinearLayout rightly = (LinearLayout) findViewById(R.id.title_right_layout);
        rightly.setVisibility(View.VISIBLE);
    }

    /**
     * The grid adapter must exist before initSpinner, because the spinner's selection listener
     * clears and refreshes it.
     */
    private void initViews() {
        mTypeSpAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, packagelist);
        mImageGvAdapter = new GridViewAdapter();
        mImageGv.setAdapter(mImageGvAdapter);
        initSpinner();
        initGridView();
        mBackLayout.setOnClickListener(v -> finish());
        mSendBt.setOnClickListener(new SendIamgeClick());
        mCountTv.setOnClickListener(new PreviewClick());
    }

    private void initGridView() {
        mImageGv.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    private void initSpinner() {
        // Asks for JPEG images only, newest modification first, reading just the id and the bucket
        // name.
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        ArrayList<String> listType = new ArrayList<String>();
        // "Maoyt" is seeded first, so the adjacent-duplicate check below always has a previous
        // name to compare with. It also ends up as a spinner entry.
        listType.add("Maoyt");
        if (cursor != null) {
            cursor.moveToFirst();
            while (cursor.getPosition() != cursor.getCount()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Only consecutive repeats are dropped here. For example, buckets A, A, B, A give
                // A, B, A, and the HashSet below reduces that to A and B.
                if (!name.equals(listType.get(listType.size() - 1))) {
                    listType.add(name);
                }
                cursor.moveToNext();
            }

            // A HashSet has no defined order, so the albums after the fixed first entry appear in
            // no particular order.
            HashSet<String> hashSet = new HashSet<String>(listType);
            // The all-images entry sits at position 0, which setSelection(0) picks.
            packagelist.add("所有图片");
            for (String str : hashSet) {
                packagelist.add(str);
            }
        }
        mTypeSpAdapter.setDropDownViewResource(R.layout.spinner_item);
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection is keyed by grid position, so it is cleared when the album changes.
                mImageGvAdapter.selectArray.clear();
                mImageGvAdapter.selectSize = 0;
                sendImageLists.clear();
                mCountTv.setText("浏览(0)");
                // 把所有的图片全部放到gridview中去.
                if (packagelist.get(position).equals("所有图片")) {
                    list.clear();
                    Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                            MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg"},
                            MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (cursor.getPosition() != cursor.getCount()) {
                            // Each content URI is rebuilt from the media store path and the row's
                            // _ID.
                            Uri uri = Uri.parse("content://media" + baseUri.getPath() + "/" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                            list.add(uri);
                            cursor.moveToNext();
                        }
                    }
                    // 排除Maoyt相册中的图片.
                    ArrayList<Uri> sqliteuris = ImageUtil.doImageSqlite("Maoyt", SendImageActivity.this);

                    // Removing at i and then stepping i back keeps the next item from being
                    // skipped. For example, if items 2 and 3 both match, removing item 2 shifts
                    // item 3 into index 2, and that index is checked again.
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < sqliteuris.size(); j++) {
                            if (list.get(i).equals(sqliteuris.get(j))) {
                                list.remove(i);
                                i--;
                                break;
                            }
                        }
                    }
                    mImageGvAdapter.notifyDataSetChanged();
                } else {
                    list.clear();
                    // Other albums load their URIs from ImageUtil.doImageSqlite and replace the
                    // grid list as a whole.
                    list = ImageUtil.doImageSqlite(packagelist.get(position), SendImageActivity.this);
                    mImageGvAdapter.notifyDataSetChanged();
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mTypeSp.setAdapter(mTypeSpAdapter);
        // When the album list is not empty, this makes the all-images entry the starting
        // selection, and its listener fills the grid.
        mTypeSp.setSelection(0);
    }

    private final class SendIamgeClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With nothing selected, a toast is shown and the screen stays open.
            if (!sendImageLists.isEmpty()) {
                // Cleared first because getImages adds into this same list, so earlier picks are
                // not listed twice.
                listImages.clear();
                listImages = getImages();
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putSerializable("imageLists", (Serializable) listImages);
                intent.putExtras(b);
                setResult(IAMGE_RESULT_CODE, intent);
                finish();
            } else {
                Toast.makeText(SendImageActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds each selected image at index 0 of listImages and returns that same list. HashMap
     * iteration order is unspecified and each add reverses it, so the result does not follow the
     * order of selection.
     */
    private List<ImageModel> getImages() {
        for (Map.Entry<String, ImageModel> entry : sendImageLists.entrySet()) {
            listImages.add(0, entry.getValue());
        }
        return listImages;
    }

    private class GridViewAdapter extends BaseAdapter {

        /**
         * Checked state by grid position. It lets recycled rows restore the right checkbox state.
         */
        private SparseBooleanArray selectArray = new SparseBooleanArray();
        /**
         * Count of checked boxes. It is capped between 0 and 9 by the check listener.
         */
        int selectSize = 0;

        public GridViewAdapter() {
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // View-holder pattern: a new row inflates the layout and shows its checkbox, and a
            // recycled row reuses the cached holder.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(SendImageActivity.this).inflate(R.layout.item_gridview, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.checkBox.setVisibility(View.VISIBLE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final SimpleDraweeView im = (SimpleDraweeView) view.findViewById(R.id.user_avator);
            Uri uri = Uri.parse(getItem(position).toString());
            // An ImageModel is built on each bind. Its name is the key into sendImageLists.
            final ImageModel imageModel = ImageUtil.getImage(uri, SendImageActivity.this);

            final ViewHolder holdertouch = holder;
            // Tapping the image toggles the checkbox, which fires the check listener attached
            // below.
            im.setOnClickListener(v -> {
                if (holdertouch.checkBox.isChecked()) {
                    holdertouch.checkBox.setChecked(false);
                } else {
                    holdertouch.checkBox.setChecked(true);
                }

            });

            // The listener is detached while restoring a recycled row's state, so the restore does
            // not count as a user check and change selectSize.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectArray.indexOfKey(position) >= 0 ? selectArray.get(position) : false);
            // Binding also syncs sendImageLists with the restored state, so each visible row adds
            // or removes its image again.
            if (holder.checkBox.isChecked()) {
                sendImageLists.put(imageModel.getName(), imageModel);
            } else {
                sendImageLists.remove(imageModel.getName());
            }
            // A fresh listener is attached for this row's position and image, so it updates the
            // correct slot.
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListenerImpl(holder, position, imageModel));

            // Thumbnails are decoded at about 200x200 pixels instead of full size.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(200, 200))
                    .setProgressiveRenderingEnabled(false)
                    .build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(im.getController())
                    .setImageRequest(imageRequest)
                    .build();
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            im.setController(controller);
            im.setHierarchy(hierarchy);
            return view;
        }

        private class ViewHolder {
            CheckBox checkBox;
        }

        private class OnCheckedChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
            ViewHolder holder;
            int position;
            ImageModel imageModel;

            public OnCheckedChangeListenerImpl(ViewHolder holder, int position, ImageModel imageModel) {
                this.holder = holder;
                this.position = position;
                this.imageModel = imageModel;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The count changes before the limit check. For example, with 9 selected,
                    // checking a tenth box makes it 10, and the else branch reverts that change.
                    selectSize++;
                } else {
                    selectSize--;
                }
                int maxTotal = 9;
                if (selectSize <= maxTotal) {
                    // Clamped so that the count does not go below zero.
                    selectSize = selectSize >= 0 ? selectSize : 0;
                    if (isChecked) {
                        sendImageLists.put(imageModel.getName(), imageModel);
                    } else {
                        sendImageLists.remove(imageModel.getName());
                    }
                    selectArray.put(position, isChecked);
                    mCountTv.setText("浏览(" + selectSize + ")");
                } else {
                    // Pulls the count back to 9 after an over-limit check, such as 10 back to 9.
                    selectSize = selectSize <= maxTotal ? selectSize : maxTotal;
                    // Detached while unchecking, so the revert does not run this method again and
                    // decrement the count.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setOnCheckedChangeListener(this);
                    Toast.makeText(SendImageActivity.this, "最多选择" + maxTotal + "张图片", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class PreviewClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Preview uses the same selection rule as send and shows a toast when nothing is
            // chosen.
            if (!sendImageLists.isEmpty()) {
                listImages.clear();
                listImages = getImages();
                Intent intent = new Intent(SendImageActivity.this, ImagePagerActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("imageLists", (Serializable) listImages);
                intent.putExtras(b);
                startActivityForResult(intent, PREVIEW_REQUEST_CODE);
            } else {
                Toast.makeText(SendImageActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the preview reports a send, its data is passed straight back to this activity's
        // caller.
        if (requestCode == PREVIEW_REQUEST_CODE && ImagePagerActivity.SEND_RESULT_CODE == resultCode) {
            setResult(IAMGE_RESULT_CODE, data);
            finish();
        }
    }
}
