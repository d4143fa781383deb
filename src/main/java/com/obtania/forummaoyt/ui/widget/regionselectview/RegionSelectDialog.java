/*
 * Shows a bottom dialog where the user drills down through province, city and zone lists, plus an
 * optional fourth area list, to pick a region. All data comes from the OnRegionDataSetListener:
 * showDialog asks it for the provinces, and each tap on a province or city asks it for the
 * children on a background thread, then posts the list swap and header updates to the UI thread.
 * The header TextViews work as breadcrumbs: tapping one shows its own list again, clears the
 * deeper lists and tells the listener those deeper choices are now null. The lists, the boolean
 * highlight arrays and the last clicked positions are shared across these callbacks. The listener
 * must be set before showDialog, and each child list gets a leading "All" row with code "-1".
 */
package com.obtania.forummaoyt.ui.widget.regionselectview;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.CategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区三联dialog
 */

public class RegionSelectDialog {
    /**
     * Set from the region level at construction; true only for LEVEL_FOUR.
     */
    private final boolean isFour;
    private final Activity mContext;
    private final Dialog dialog;
    private final TextView tv_province, sure_tv, tv_city, clear_tv, tv_zone_dialog, tv_area;
    private final ImageView iv_back;
    private final ListView lv_province, lv_city, lv_zone, lv_area;
    private final QuickAdapter cityAdapter;
    private final QuickAdapter zoneAdapter;
    private final QuickAdapter areaAdapter;
    /**
     * Kept so the level chosen at construction can be checked; it also decides whether the area
     * header and list start INVISIBLE (space kept) or GONE.
     */
    private final RegionLevel regionLevel;
    private final TextView tv_selected_hit;
    private final TextView tv_province_hint;
    private final TextView tv_city_hint;
    /**
     * Province rows, including the prepended "All" row, once setProvinceData has run.
     */
    private QuickAdapter<CategoryEntity> provinceAdapter;
    /**
     * Children of the tapped province as returned by the listener, with "All" inserted at index 0;
     * list positions in lv_city index into it directly.
     */
    private List<CategoryEntity> cityList;
    private List<CategoryEntity> zoneList;
    private List<CategoryEntity> areaList;
    private List<CategoryEntity> province = new ArrayList<>();
    /**
     * Index-aligned with the province, city and zone lists: a true entry marks the row drawn in
     * the highlight color. Each array is rebuilt with the list's size after the "All" row is
     * added, so the adapters' convert can index it by row position.
     */
    private boolean[] provinceItemClicked, cityItemClicked, zoneItemClicked;
    /**
     * Row highlighted last time, so its flag can be reset when another row is tapped; starts at 0,
     * which is the "All" row.
     */
    private int provinceClickedPosition = 0;
    private int cityClickedPosition = 0;
    private int zoneClickedPosition = 0;
    /**
     * Supplies every list and receives every choice; most click handlers call it directly, so it
     * must be set before any interaction.
     */
    private OnRegionDataSetListener mProvinDataListenr;

    /**
     * 传入区域级别
     */
    public RegionSelectDialog(Activity context, RegionLevel reginLevel) {
        // Builds the dialog and its views, creates one adapter per level and wires all clicks; no
        // data is loaded until showDialog.
        mContext = context;
        dialog = new Dialog(mContext, R.style.regionsDialog);
        dialog.setContentView(R.layout.dialog_address_b);
        dialog.setCanceledOnTouchOutside(true);

        tv_province = (TextView) dialog.findViewById(R.id.tv_province);
        sure_tv = (TextView) dialog.findViewById(R.id.sure_tv);
        iv_back = (ImageView) dialog.findViewById(R.id.iv_back);

        tv_city = (TextView) dialog.findViewById(R.id.tv_city);

        clear_tv = (TextView) dialog.findViewById(R.id.clear_tv);

        tv_zone_dialog = (TextView) dialog.findViewById(R.id.tv_zone_dialog);
        tv_area = (TextView) dialog.findViewById(R.id.tv_area_dialog);

        tv_selected_hit = (TextView) dialog.findViewById(R.id.tv_selected_hit);
        tv_province_hint = (TextView) dialog.findViewById(R.id.tv_province_hint);
        tv_city_hint = (TextView) dialog.findViewById(R.id.tv_city_hint);

        lv_province = (ListView) dialog.findViewById(R.id.lv_address);
        lv_city = (ListView) dialog.findViewById(R.id.lv_city);
        lv_zone = (ListView) dialog.findViewById(R.id.lv_zone);
        lv_area = (ListView) dialog.findViewById(R.id.lv_area);


        regionLevel = reginLevel;
        // With four levels the area column is only hidden (INVISIBLE keeps its layout space); with
        // fewer it is GONE and takes no space.
        if (regionLevel.equals(RegionLevel.LEVEL_FOUR)) {
            isFour = true;
            tv_area.setVisibility(View.INVISIBLE);
            lv_area.setVisibility(View.INVISIBLE);
        } else {
            isFour = false;
            tv_area.setVisibility(View.GONE);
            lv_area.setVisibility(View.GONE);
        }
        // Each row is green when its flag is set and gray otherwise. When inquiry_num is present
        // it is appended in brackets, so name "A" with inquiry_num "12" shows "A(12)". The flag
        // array must be at least as long as the adapter's data or the lookup throws.
        provinceAdapter = new QuickAdapter<CategoryEntity>(context, R.layout.item_address_dialog) {

            @Override
            protected void convert(BaseAdapterHelper helper, CategoryEntity item) {
                if (provinceItemClicked[helper.getPosition()]) {
                    helper.setTextColorRes(R.id.tv_item, R.color.green_3CA860);
                } else {
                    helper.setTextColorRes(R.id.tv_item, R.color.color_6);
                }
                if (TextUtils.isEmpty(item.getInquiry_num())) {
                    helper.setText(R.id.tv_item, item.getName());
                } else {
                    helper.setText(R.id.tv_item, item.getName() + "(" + item.getInquiry_num() + ")");
                }
            }
        };
        // Same row rendering as the province adapter, keyed on cityItemClicked.
        cityAdapter = new QuickAdapter<CategoryEntity>(context, R.layout.item_address_dialog) {

            @Override
            protected void convert(BaseAdapterHelper helper, CategoryEntity item) {
                if (cityItemClicked[helper.getPosition()]) {
                    helper.setTextColorRes(R.id.tv_item, R.color.green_3CA860);
                } else {
                    helper.setTextColorRes(R.id.tv_item, R.color.color_6);
                }
                if (TextUtils.isEmpty(item.getInquiry_num())) {
                    helper.setText(R.id.tv_item, item.getName());
                } else {
                    helper.setText(R.id.tv_item, item.getName() + "(" + item.getInquiry_num() + ")");
                }
            }
        };
        // Same row rendering again, keyed on zoneItemClicked.
        zoneAdapter = new QuickAdapter<CategoryEntity>(context, R.layout.item_address_dialog) {

            @Override
            protected void convert(BaseAdapterHelper helper, CategoryEntity item) {
                if (zoneItemClicked[helper.getPosition()]) {
                    helper.setTextColorRes(R.id.tv_item, R.color.green_3CA860);
                } else {
                    helper.setTextColorRes(R.id.tv_item, R.color.color_6);
                }
                if (TextUtils.isEmpty(item.getInquiry_num())) {
                    helper.setText(R.id.tv_item, item.getName());
                } else {
                    helper.setText(R.id.tv_item, item.getName() + "(" + item.getInquiry_num() + ")");
                }
            }
        };
        // Area rows have no highlight flags, only the name and optional count.
        areaAdapter = new QuickAdapter<CategoryEntity>(context, R.layout.item_address_dialog) {

            @Override
            protected void convert(BaseAdapterHelper helper, CategoryEntity item) {
                if (TextUtils.isEmpty(item.getInquiry_num())) {
                    helper.setText(R.id.tv_item, item.getName());
                } else {
                    helper.setText(R.id.tv_item, item.getName() + "(" + item.getInquiry_num() + ")");
                }
            }
        };
        lv_province.setAdapter(provinceAdapter);
        lv_city.setAdapter(cityAdapter);
        lv_zone.setAdapter(zoneAdapter);
        lv_area.setAdapter(areaAdapter);

        // 已选省
        tv_province.setOnClickListener(
                view -> {
                    // Province breadcrumb: shows the province list again, hides every deeper list
                    // and header, and drops the city and zone data. The empty flag arrays match
                    // the cleared adapters, and the listener is told both deeper choices are gone
                    // by passing null.
                    lv_province.setVisibility(View.VISIBLE);

                    tv_province_hint.setVisibility(View.VISIBLE);
                    tv_city_hint.setVisibility(View.INVISIBLE);

                    lv_zone.setVisibility(View.GONE);
                    lv_city.setVisibility(View.GONE);
                    lv_area.setVisibility(View.GONE);

                    tv_city.setVisibility(View.INVISIBLE);
                    tv_zone_dialog.setVisibility(View.INVISIBLE);
                    tv_area.setVisibility(View.INVISIBLE);


                    tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_area.setTextColor(mContext.getResources().getColor(R.color.region_black));

                    cityAdapter.clear();
                    zoneAdapter.clear();
                    cityClickedPosition = 0;
                    cityItemClicked = new boolean[]{};
                    zoneClickedPosition = 0;
                    zoneItemClicked = new boolean[]{};

                    mProvinDataListenr.setOnCitySelected(null);
                    mProvinDataListenr.setOnZoneSelected(null);

                });
        // 已选城市
        tv_city.setOnClickListener(
                view -> {
                    // City breadcrumb: goes back to the city list while keeping the province
                    // choice, dropping only the zone data and the zone choice.
                    lv_province.setVisibility(View.GONE);
                    lv_zone.setVisibility(View.GONE);

                    tv_province_hint.setVisibility(View.VISIBLE);
                    tv_city_hint.setVisibility(View.VISIBLE);
                    lv_city.setVisibility(View.VISIBLE);
                    lv_area.setVisibility(View.GONE);

                    tv_zone_dialog.setVisibility(View.INVISIBLE);
                    tv_area.setVisibility(View.INVISIBLE);

                    tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_area.setTextColor(mContext.getResources().getColor(R.color.region_black));
                    zoneAdapter.clear();
                    zoneClickedPosition = 0;
                    zoneItemClicked = new boolean[]{};

                    mProvinDataListenr.setOnZoneSelected(null);


                });
        // 已选区
        tv_zone_dialog.setOnClickListener(
                view -> {
                    // Zone breadcrumb: shows the zone list again and clears the area adapter; the
                    // zone choice itself is kept.
                    lv_city.setVisibility(View.GONE);
                    lv_zone.setVisibility(View.VISIBLE);
                    lv_province.setVisibility(View.GONE);
                    lv_area.setVisibility(View.GONE);

                    tv_area.setVisibility(View.INVISIBLE);

                    tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_area.setTextColor(mContext.getResources().getColor(R.color.region_black));
                    areaAdapter.clear();
                });

        // Back only dismisses, without telling the listener anything.
        iv_back.setOnClickListener(
                view -> dialog.dismiss());
        clear_tv.setOnClickListener(
                view -> {
                    // Clear reports a null last code and Sure reports an empty string, so the
                    // listener can tell the two endings apart.
                    mProvinDataListenr.setLastCode(null);
                    dialog.dismiss();
                });
        sure_tv.setOnClickListener(
                view -> {
                    mProvinDataListenr.setLastCode("");
                    dialog.dismiss();
                }
        );
        tv_area.setOnClickListener(
                view -> {
                    // Area breadcrumb: shows only the area list and greens every header except the
                    // zone one.
                    lv_city.setVisibility(View.GONE);
                    lv_zone.setVisibility(View.GONE);
                    lv_province.setVisibility(View.GONE);

                    lv_area.setVisibility(View.VISIBLE);
                    tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_area.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                    tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.region_black));

                });

        lv_province.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                        // The listener's lookup for the province's cities runs on a new thread so
                        // it does not block the UI thread; every view and adapter change is then
                        // posted back with runOnUiThread.
                        new Thread() {
                            public void run() {
                                super.run();
                                // 有select方法
                                if (mProvinDataListenr != null) {
                                    // position indexes the list that includes "All", so tapping
                                    // row 0 passes the "All" entity with code "-1" to the
                                    // listener.
                                    cityList = mProvinDataListenr.setOnProvinceSelected(province.get(position));
                                    mContext.runOnUiThread(
                                            () -> {
                                                provinceAdapter.notifyDataSetChanged();
                                                // Moves the highlight: if row 2 was marked and row 5
                                                // is tapped, flag 2 is cleared, flag 5 is set and 5
                                                // becomes the remembered position.
                                                if (provinceClickedPosition != position) {
                                                    provinceItemClicked[provinceClickedPosition] = false;
                                                }
                                                provinceItemClicked[position] = true;
                                                provinceClickedPosition = position;
                                                tv_province.setText(province.get(position).getName());
                                                tv_selected_hit.setVisibility(View.VISIBLE);
                                                tv_city_hint.setVisibility(View.INVISIBLE);


                                                tv_province.setEnabled(true);
                                                tv_city.setVisibility(View.INVISIBLE);
                                                // 设置字体颜色
                                                tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_area.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                lv_zone.setVisibility(View.GONE);
                                                lv_area.setVisibility(View.GONE);
                                                // Re-attaching the adapter makes lv_city show
                                                // cityAdapter again before its data is replaced
                                                // below.
                                                lv_city.setAdapter(cityAdapter);
                                                if (cityList != null && cityList.size() != 0) {
                                                    lv_province.setVisibility(View.GONE);
                                                    lv_city.setVisibility(View.VISIBLE);
                                                    tv_province_hint.setVisibility(View.VISIBLE);

                                                    // "All" is prepended only when the first code is not
                                                    // already "-1", so a list handed back twice does not
                                                    // get two "All" rows; three cities become four rows,
                                                    // with row 0 as "All".
                                                    if(!cityList.get(0).getCode().equals("-1"))
                                                        cityList.add(0, getAllEntity());
                                                    // Sized after the insert, so flag indexes match row
                                                    // positions (length 4 in the example above).
                                                    cityItemClicked = new boolean[cityList.size()];
                                                    cityAdapter.replaceAll(cityList);
                                                } else {
                                                    {
                                                        // With no child data the user stays on the province
                                                        // list and sees a toast saying the next level could
                                                        // not be loaded.
                                                        lv_province.setVisibility(View.VISIBLE);
                                                        lv_city.setVisibility(View.GONE);
                                                        tv_province_hint.setVisibility(View.INVISIBLE);
                                                        Toast.makeText(context, "没有获取到下一级的数据", Toast.LENGTH_LONG).show();
                                                    }

                                                }

                                            });

                                }
                            }
                        }.start();
                    }
                });

        lv_city.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                        new Thread() {
                            public void run() {
                                super.run();
                                // 有select方法
                                if (mProvinDataListenr != null) {
                                    // Same pattern one level down: the listener maps the tapped
                                    // city, or the "All" row at position 0, to its zones off the
                                    // UI thread.
                                    zoneList = mProvinDataListenr.setOnCitySelected(cityList.get(position));
                                    mContext.runOnUiThread(
                                            () -> {
                                                cityAdapter.notifyDataSetChanged();

                                                // Same highlight move as for provinces, using the
                                                // city flags and remembered position.
                                                if (cityClickedPosition != position) {
                                                    cityItemClicked[cityClickedPosition] = false;
                                                }
                                                cityClickedPosition = position;
                                                cityItemClicked[position] = true;
                                                tv_city.setVisibility(View.VISIBLE);
                                                tv_city.setText(cityList.get(position).getName());
                                                tv_city.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_province.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_area.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                                tv_zone_dialog.setVisibility(View.INVISIBLE);
                                                tv_city.setEnabled(true);
                                                lv_province.setVisibility(View.GONE);
                                                lv_area.setVisibility(View.GONE);
                                                tv_selected_hit.setVisibility(View.VISIBLE);
                                                // Like lv_city above, the zone list is bound to its
                                                // adapter again before new data goes in.
                                                lv_zone.setAdapter(zoneAdapter);

                                                if (zoneList != null && zoneList.size() != 0) {
                                                    lv_zone.setVisibility(View.VISIBLE);
                                                    lv_city.setVisibility(View.GONE);
                                                    tv_city_hint.setVisibility(View.VISIBLE);
                                                    // Same "All" rule as for cities, followed by a flag
                                                    // array sized to the final zone list.
                                                    if(!zoneList.get(0).getCode().equals("-1"))
                                                        zoneList.add(0, getAllEntity());
                                                    zoneItemClicked = new boolean[zoneList.size()];
                                                    zoneAdapter.replaceAll(zoneList);
                                                } else {
                                                    // No zones: stays on the city list and shows the
                                                    // same toast.
                                                    lv_zone.setVisibility(View.GONE);
                                                    lv_city.setVisibility(View.VISIBLE);
                                                    tv_city_hint.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(context, "没有获取到下一级的数据", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }
                        }.start();
                    }
                });
        lv_zone.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                        new Thread() {
                            public void run() {
                                super.run();
                                // 有select方法
                                if (mProvinDataListenr != null) {
                                    // Zone flags are updated in the UI post. Unlike the province
                                    // and city callbacks, setOnZoneSelected is called on the UI
                                    // thread.
                                    mContext.runOnUiThread(
                                            () -> {
                                                // The flag array can be empty after a breadcrumb
                                                // reset, so both indexes are checked before writing
                                                // to keep a stale position from throwing.
                                                if (position < zoneItemClicked.length) {
                                                    if (zoneClickedPosition != position && zoneClickedPosition < zoneItemClicked.length) {
                                                        zoneItemClicked[zoneClickedPosition] = false;
                                                    }
                                                    zoneClickedPosition = position;
                                                    zoneItemClicked[position] = true;
                                                }
                                                tv_zone_dialog.setVisibility(View.VISIBLE);
                                                zoneAdapter.notifyDataSetChanged();
                                                // The zone is reported and shown only when a zone
                                                // list exists; tapping "All" reports the sentinel
                                                // entity.
                                                if (zoneList != null && zoneList.size() > 0) {
                                                    mProvinDataListenr.setOnZoneSelected(zoneList.get(position));
                                                    tv_zone_dialog.setText(zoneList.get(position).getName());
                                                }
                                                tv_zone_dialog.setTextColor(mContext.getResources().getColor(R.color.green_3CA860));
                                            });
                                }
                            }
                        }.start();

                    }
                });

        lv_area.setOnItemClickListener(
                (parent, itemView, position, id) -> {
                    // Area clicks arrive on the UI thread and are handled inline, with no
                    // background thread; the choice is passed to the listener and the dialog
                    // closes.
                    if (mProvinDataListenr != null) {
                        mProvinDataListenr.setOnAreaSelected(areaList.get(position));
                    }

                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                });

    }

    /**
     * Adds "All" to the start of the caller's own list, then sizes the province flags and fills
     * the adapter. A null or empty list is stored but leaves the adapter and flags as they were.
     */
    public void setProvinceData(List<CategoryEntity> data) {
        province = data;
        if (province != null && province.size() > 0) {

            // Skips the insert when "All" is already first, so calling showDialog again does not
            // add a second "All" row.
            if(!province.get(0).getCode().equals("-1")) {
                province.add(0, getAllEntity());
            }
            provinceItemClicked = new boolean[province.size()];
            provinceAdapter.replaceAll(province);
        }
    }

    /**
     * Builds a new sentinel row each time; code "-1" is the marker every list checks to avoid
     * adding "All" twice.
     */
    private CategoryEntity getAllEntity() {
        CategoryEntity allEntity = new CategoryEntity();
        allEntity.setCode("-1");
        allEntity.setName("All");
        return allEntity;
    }

    /**
     * 显示Dialog
     */
    @SuppressWarnings("deprecation")
    public Dialog showDialog() {
        // Without a listener there is no data source, so nothing is shown and null is returned.
        if (mProvinDataListenr == null) return null;
        // Provinces are fetched again on every show, on the calling thread.
        setProvinceData(mProvinDataListenr.setProvinceList());
        if (province != null && province.size() > 0) {
            Window win = dialog.getWindow();
            win.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = win.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The dialog fills the screen width and half its height, e.g. 960 px on a 1920 px tall
            // display, and sits at the bottom.
            params.height = mContext.getResources().getDisplayMetrics().heightPixels / 2;
            win.setWindowAnimations(R.style.dialogButtomInStyle);
            win.setAttributes(params);
            dialog.show();
        } else {
            // An empty or null province list leaves the dialog hidden and returns null after a
            // toast saying to initialize the data first.
            Toast.makeText(mContext, "请先初始化数据", Toast.LENGTH_LONG).show();
            return null;
        }
        return dialog;
    }

    public void setOnRegionDataSetListenr(final OnRegionDataSetListener listenr) {
        // Replaces any earlier listener; it is read when the dialog is shown and on every click,
        // never copied elsewhere.
        mProvinDataListenr = listenr;
    }
}
