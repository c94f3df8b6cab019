/*
 * Pairs a page index with the Inspection list for that page; the constructor keeps the list
 * reference as given, and getItems returns that same reference.
 */
package com.calsatra.push.inspection;

import java.util.List;

public class PagedItems{

    private int pageIndex;
    private List<Inspection> items;

    public PagedItems(int pageIndex, List<Inspection> items) {
        this.pageIndex = pageIndex;
        this.items = items;
    }

    public List<Inspection> getItems() {
        return items;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
