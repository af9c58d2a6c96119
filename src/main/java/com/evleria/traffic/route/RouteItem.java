/*
 * One immutable row of a route list: the constructor sets all five values and only getters follow,
 * so changing a row means building a new one.
 */
package com.evleria.traffic.route;

import android.graphics.drawable.Drawable;

/**
 * 路书列表的一行：转向图标、路名、距离描述
 */
public class RouteItem
{
    private Drawable drawable;
    private String itemName;
    private String itemDescribe;
    private boolean hasLeaf;
    private boolean isIndex;

    /**
     * @param itemDescribe null for the last step
     * @param isIndex      true for the step the car is on
     */
    public RouteItem(Drawable drawable, String itemName, String itemDescribe,
            boolean hasLeaf, boolean isIndex)
    {
        this.drawable = drawable;
        this.itemName = itemName;
        this.itemDescribe = itemDescribe;
        this.hasLeaf = hasLeaf;
        this.isIndex = isIndex;
    }

    public Drawable getDrawable()
    {
        return drawable;
    }

    public String getItemName()
    {
        return itemName;
    }

    public String getItemDescribe()
    {
        // Returns whatever was passed to the constructor, null included, so code that shows it
        // must handle a missing description.
        return itemDescribe;
    }

    public boolean isHasLeaf()
    {
        return hasLeaf;
    }

    public boolean isIndex()
    {
        return isIndex;
    }
}
