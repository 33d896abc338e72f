/*
 * Builds the newest-first list of saved items under the download folder at Const.BASEPATH. Each
 * public listing method first calls checkBasepath, which fills an empty base path with the default
 * and creates the folder. It then sets currentPath as needed and runs the private getList. Plain
 * files are listed with a name filter, and a directory appears as one entry only if it directly
 * holds a file that passes the same filter. currentPath is the only per-instance state, and it
 * decides what isSubFolder reports.
 */
package com.calreren.InsDown2.Model;

import com.calreren.InsDown2.Const;
import com.calreren.InsDown2.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetCurrentList  {


    /**
     * Orders by last-modified time descending, because file2 is compared against file1: a file
     * changed at 2000 ms sorts before one changed at 1000 ms.
     */
    private static final Comparator myComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file2.lastModified(), file1.lastModified());               // 파일 정렬
        }
    };

    /**
     * This is the folder being listed. It takes the base path as it stood when the instance was
     * made, and checkBasepath corrects it before each listing.
     */
    private String currentPath = Const.BASEPATH;



    /**
     * BASEPATH setting
     */
    private void checkBasepath() {
        if (Const.BASEPATH == null || Const.BASEPATH.length() <= 0) {
            Const.BASEPATH = Const.getDefaultPath();
        }
        File baseFolder = new File(Const.BASEPATH);
        if (!baseFolder.exists()) {
            // The result of mkdirs is not checked; if the folder still does not exist, listFiles
            // returns null below and the list comes back empty.
            baseFolder.mkdirs();
        }
        // A path outside the base was left by an earlier save folder, so the list starts again at the base.
        if (currentPath == null || currentPath.length() <= 0 || !currentPath.startsWith(Const.BASEPATH)) {
            currentPath = Const.BASEPATH;
        }
    }

    /**
     * 리스트 가져오기
     */
    private ArrayList<MyRecyclerItem> getList() {
        ArrayList<File> fileArray = new ArrayList<>();
        ArrayList<MyRecyclerItem> myRecyclerItems = new ArrayList<>();
        File dirFile = new File(currentPath);
        // listFiles gives null when the path is not a readable directory; the null check below
        // turns that into an empty result.
        File[] fileList = dirFile.listFiles();

        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                if(fileList[i].isFile()) {
                    // Names containing "_tmp" or starting with "folder_info" are hidden, and the
                    // contains check keeps a File from being added twice.
                    if(!fileArray.contains(fileList[i]) && !fileList[i].getName().contains("_tmp") && !fileList[i].getName().startsWith("folder_info")) {
                        fileArray.add(fileList[i]);
                    }
                }else if(fileList[i].isDirectory()) {
                    // Only one level down is scanned. The directory itself is added, not its
                    // files, once the first qualifying file is found, and break ends the inner
                    // scan there. A folder holding only subfolders or hidden files is left out.
                    File[] directoryFiles = fileList[i].listFiles();
                    if(directoryFiles != null && directoryFiles.length > 0) {
                        for(int j = 0 ;  j < directoryFiles.length; j++) {
                            if(directoryFiles[j].isFile() && !directoryFiles[j].getName().contains("_tmp") && !directoryFiles[j].getName().startsWith("folder_info")) {

                                if(!fileArray.contains(fileList[i]))
                                    fileArray.add(fileList[i]);
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         *  목록 최신 순으로 정렬.
         */
        Collections.sort(fileArray, myComparator);

        // Each sorted File is wrapped as a TYPE_ITEM row in the same order.
        for (int i = 0; i < fileArray.size(); i++) {
            myRecyclerItems.add(new MyRecyclerItem(MyRecyclerItem.TYPE_ITEM, fileArray.get(i)));        // 각각의 정렬된 아이템들 어레이리스트에 저장
        }


        return myRecyclerItems;
    }

    /**
     * 파일 리스트 가져오기.
     */
    public ArrayList<MyRecyclerItem> getList(boolean up) {
        Log.d("currentPath : " + currentPath);
        // The listing comes from whatever currentPath holds after checkBasepath; the up argument
        // is not read.
        checkBasepath();
        return getList();
    }

    /**
     * SubFolder 셋
     */
    public ArrayList<MyRecyclerItem> setChild(String folderName) {

        checkBasepath();
        // The path is built by plain concatenation: base B and folderName a give B/a.
        // checkBasepath runs first, so the base part is never empty.
        currentPath = Const.BASEPATH + "/" + folderName;
        return getList();
    }

    /**
     * Parent set
     */
    public ArrayList<MyRecyclerItem> setParent() {
        checkBasepath();
        currentPath = Const.BASEPATH;
        return getList();
    }

    public boolean isSubFolder() {
        // Compares against the current value of Const.BASEPATH as a string, so it follows any
        // later change to the base.
        return !currentPath.equals(Const.BASEPATH);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        // Nothing is checked here; a path outside the base is replaced by the base on the next
        // listing call.
        this.currentPath = currentPath;
    }
}
