package com.calreren.InsDown2.Model;

/**
 * One row of a list: its view type and the object it shows (a File or an InstaData).
 */
public class MyRecyclerItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SHARE = 1;

    private int type;
    private Object data;

    public MyRecyclerItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
