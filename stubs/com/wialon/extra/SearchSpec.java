// Stand-in for the tracking server SDK's item search spec (item type, property, mask, sort);
// sent as JSON.
package com.wialon.extra;

import com.wialon.item.Item;

public class SearchSpec {
    private Item.ItemType itemsType;
    private String propName;
    private String propValueMask;
    private String sortType;

    public void setItemsType(Item.ItemType itemsType) {
        this.itemsType = itemsType;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public void setPropValueMask(String propValueMask) {
        this.propValueMask = propValueMask;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
