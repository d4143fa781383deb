package com.obtania.forummaoyt.ui.widget.regionselectview;

import com.obtania.forummaoyt.model.CategoryEntity;

import java.util.List;

/**
 * Supplies RegionSelectDialog with its lists and hears the choices. The province and city
 * callbacks run on a worker thread (they may load data but must not touch views); null means the
 * choice at that level was dropped.
 */
public interface OnRegionDataSetListener {

    List<CategoryEntity> setProvinceList();

    /**
     * Returns the cities of the chosen province.
     */
    List<CategoryEntity> setOnProvinceSelected(CategoryEntity province);

    /**
     * Returns the zones of the chosen city.
     */
    List<CategoryEntity> setOnCitySelected(CategoryEntity city);

    void setOnZoneSelected(CategoryEntity zone);

    void setOnAreaSelected(CategoryEntity area);

    /**
     * Confirm reports "", clear reports null.
     */
    void setLastCode(String code);
}
