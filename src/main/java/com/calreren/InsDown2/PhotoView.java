/*
 * Shows the files of one folder as swipeable pages, opening at a given position. It rebuilds the
 * folder's list with GetCurrentList in the same order the gallery uses, drops the folders, and
 * gives each remaining file to an ItemPagerView when the pager asks for that page. The FOLDER and
 * STARTPOS extras must describe the gallery's list, so that the position points at the same file
 * once folders are left out.
 */
package com.calreren.InsDown2;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown2.Model.GetCurrentList;
import com.calreren.InsDown2.Model.MyRecyclerItem;
import com.calreren.InsDown2.util.View.ItemPagerView;

import java.io.File;
import java.util.ArrayList;

/**
 * 폴더(FOLDER)의 파일들을 STARTPOS 부터 넘겨 보는 화면.
 */
public class PhotoView extends CommonActivity {

    /**
     * Files only, in pager order; filled once in onCreate before the adapter reads it.
     */
    ArrayList<File> mFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        GetCurrentList modelList = new GetCurrentList();
        modelList.setCurrentPath(getIntent().getStringExtra("FOLDER"));
        // The gallery's order, folders left out, so STARTPOS counts the same files.
        for (MyRecyclerItem item : modelList.getList(true)) {
            File f = (File) item.getData();
            if (!f.isDirectory()) {
                mFiles.add(f);
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Pages are built when the pager asks for them and removed when it drops them, so only
        // pages near the current one exist.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mFiles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so comparing
                // identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ItemPagerView page = new ItemPagerView(PhotoView.this);
                page.setData(mFiles.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter is attached so the pager can clamp the index to mFiles; a missing
        // extra opens the first file.
        pager.setCurrentItem(getIntent().getIntExtra("STARTPOS", 0));
    }
}
