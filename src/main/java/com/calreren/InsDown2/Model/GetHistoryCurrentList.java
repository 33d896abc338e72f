/*
 * Builds the download-history list from the app database rather than from files on disk.
 * getList(boolean) ensures the base folder exists, then wraps every record returned by
 * DB.getDownloadList in a TYPE_ITEM row, keeping the database's order.
 */
package com.calreren.InsDown2.Model;

import android.content.Context;

import com.calreren.InsDown2.Const;
import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.util.Log;

import java.io.File;
import java.util.ArrayList;

public class GetHistoryCurrentList  {
    private String currentPath = Const.BASEPATH;
    Context context;
    public GetHistoryCurrentList(Context context) {
        this.context = context;
    }

    /**
     * BASEPATH setting
     */
    private void checkBasepath() {
        if (Const.BASEPATH == null || Const.BASEPATH.length() <= 0) {
            Const.BASEPATH = Const.getDefaultPath();
        }
        File baseFolder = new File(Const.BASEPATH);
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        // currentPath is reset only when it is empty, and getList in this class does not read it.
        if (currentPath == null || currentPath.length() <= 0) {
            currentPath = Const.BASEPATH;
        }
    }

    /**
     * 리스트 가져오기
     */
    private ArrayList<MyRecyclerItem> getList() {

        ArrayList<MyRecyclerItem> myRecyclerItems = new ArrayList<>();
        // DB.getInstance is called on every listing, so the list is rebuilt from the current
        // records each time.
        DB db = DB.getInstance(context);
        ArrayList<InstaData> downloadlist = db.getDownloadList();
        for(int i = 0 ; i < downloadlist.size() ; i++ ){
            Log.d("download Status : " + downloadlist.get(i).notdownload);
            myRecyclerItems.add(new MyRecyclerItem(MyRecyclerItem.TYPE_ITEM, downloadlist.get(i)));        // 각각의 아이템들 어레이리스트에 저장
        }


        return myRecyclerItems;
    }

    /**
     * 다운로드 목록 가져오기.
     */
    public ArrayList<MyRecyclerItem> getList(boolean up) {
        checkBasepath();
        return getList();
    }
}
