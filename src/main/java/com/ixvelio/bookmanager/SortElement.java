package com.ixvelio.bookmanager;

/**
 * One sort key: its id, the column it sorts on, its display name, its place among the keys and its
 * direction (0 ascending, 1 descending).
 */
public class SortElement {
    private final int id;
    private final String column;
    private final String name;
    private int sortId;
    private int order;

    public SortElement(int id, String column, String name, int sortId, int order) {
        this.id = id;
        this.column = column;
        this.name = name;
        this.sortId = sortId;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public String getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
