/*
 * Shows downloaded media in a three-column grid built from GetCurrentList, and lets the user open
 * subfolders, view photos in PhotoView, share an app link and delete selected entries. The adapter
 * and the span lookup both read the fragment's mDatasource field. The code paths that reload or
 * edit that list (resume, the download broadcast, a folder click, goParent and deletion) then
 * notify the adapter and toggle the empty view. isDeleteMode and mSeletedList together decide
 * which menu is inflated and how each cell is bound. Leaving delete mode clears the selection and
 * rebinds all rows. A download-done broadcast reloads the list and may raise the rate-prompt
 * threshold kept in shared preferences.
 */
package com.calreren.InsDown2.Fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown2.Main2Activity;
import com.calreren.InsDown2.Model.GetCurrentList;
import com.calreren.InsDown2.Model.MyRecyclerItem;
import com.calreren.InsDown2.PhotoView;
import com.calreren.InsDown2.R;
import com.calreren.InsDown2.util.Log;
import com.calreren.InsDown2.util.NPathUtil;
import com.calreren.InsDown2.util.View.BadgeDrawable;
import com.calreren.InsDown2.util.View.ItemGallay;
import com.calreren.InsDown2.util.View.ItemShare;

import java.io.File;
import java.util.ArrayList;

public class PhotoTypeFragment extends Fragment implements View.OnClickListener{
    /**
     * Created in onAttach and unregistered in onDetach, so it only receives while the fragment is
     * attached.
     */
    private BroadcastReceiver downloadBoradcastReceiver;
    private RecyclerView mRecyclerView;
    /**
     * Reassigned whenever a new list is loaded; the adapter never keeps its own reference, so each
     * notify call makes it read whatever list this field holds now.
     */
    ArrayList<MyRecyclerItem> mDatasource = new ArrayList<MyRecyclerItem>();
    /**
     * Holds the folder currently shown; setChild and setParent move it and return the new folder's
     * entries.
     */
    GetCurrentList modelList = new GetCurrentList();
    boolean isDeleteMode = false;
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.DOWNLOADDONE");
    /**
     * Keyed by adapter position; unchecking a cell stores false rather than removing the key, so
     * entries may be false.
     */
    SparseBooleanArray mSeletedList;
    View mEmptyView;
    public static PhotoTypeFragment newInstance() {
        return new PhotoTypeFragment();
    }
    public PhotoTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phototype, container, false);
        mSeletedList = new SparseBooleanArray();
        // Loads the current folder's entries before the adapter is attached, so the span lookup
        // and the item count have data from the first layout.
        mDatasource = modelList.getList(true);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Turning off change animations lets the full-range rebinds on entering or leaving delete
        // mode update cells in place, without a cross-fade.
        if(animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        }
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A share item spans all three columns, so it sits alone on its row; every other
                // item takes one cell, e.g. three photos fill one row.
                int viewType = mDatasource.get(position).getType();
                if (viewType == MyRecyclerItem.TYPE_SHARE)
                    return 3;
                else{
                    return 1;
                }
            }
        });

        MyRecyclerAdapter adapter = new MyRecyclerAdapter(getContext());

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A zero or negative dy (scrolling back toward the top, or no vertical movement)
                // shows the activity's FAB, and a positive dy hides it; any other host activity is
                // ignored.
                if(dy <=0){
                    if(getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showFAB(true);
                }else{
                    if(getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showFAB(false);
                }

            }
        });
        mEmptyView= rootView.findViewById(R.id.empty);

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads on every resume so that changes made while another screen was in front appear
        // here, then updates the empty view to match.
        mDatasource = modelList.getList(true);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        if(mDatasource.size()<=0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else
            mEmptyView.setVisibility(View.GONE);
        super.onResume();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        downloadBoradcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the menu so the download-count badge is recalculated after the download
                // finishes.
                getActivity().invalidateOptionsMenu();
                mDatasource = modelList.getList(true);

                mRecyclerView.getAdapter().notifyDataSetChanged();
                if(mDatasource.size()<=0){
                    mEmptyView.setVisibility(View.VISIBLE);
                }else
                    mEmptyView.setVisibility(View.GONE);

                // The rate prompt is only considered once the list holds at least 10 entries.
                if(mDatasource != null && mDatasource.size() >= 10) {
                    SharedPreferences pref = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // A missing key reads as 0, and the check below then skips the prompt, so
                    // nothing is shown from here until a nonzero threshold has been stored.
                    int count = pref.getInt("rate", 0);

                    Log.d("count : "+ count  + ", mDatasource : " + mDatasource.size());
                    // Example: with 100 stored and 150 entries, the size passes, 300 is stored and
                    // the dialog shows once; the next prompt needs 300 entries. Integer.MAX_VALUE
                    // can never pass, which ends the prompts.
                    if(count != Integer.MAX_VALUE && count != 0 && mDatasource.size() >= count) {

                        // Thresholds step 10 -> 100 -> 300 -> 500 -> 1000. A list of 500 or more
                        // stores 1000, whatever the previous threshold was, and one of 1000 or more
                        // stores Integer.MAX_VALUE, so the last step shows the dialog once.
                        if(mDatasource.size() >=1000){
                            editor.putInt("rate", Integer.MAX_VALUE);
                        }else if(mDatasource.size() >=500){
                            editor.putInt("rate", 1000);

                        }else if(mDatasource.size() >= 300){
                            editor.putInt("rate", 500);
                        }else if(mDatasource.size() >= 100){
                            editor.putInt("rate", 300);
                        }else if(mDatasource.size() >= 10){
                            editor.putInt("rate", 100);
                        }
                        editor.commit();
                        Main2Activity.showRateDialog(getActivity());
                    }
                }
            }
        };
        // Listens only for the download-done action declared in the filter field.
        getActivity().registerReceiver(downloadBoradcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach; without it the activity would keep delivering
        // to a detached fragment.
        getActivity().unregisterReceiver(downloadBoradcastReceiver);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Delete mode swaps in its own menu, which has the confirm item.
        if(isDeleteMode) {
            inflater.inflate(R.menu.main2_deletemode, menu);
        }else{
            inflater.inflate(R.menu.main2, menu);
            LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_downloadcount).getIcon();
            // The cast assumes the host is Main2Activity; the badge shows its remaining download
            // count as text.
            BadgeDrawable.setBadgeCount(getContext(), icon, ((Main2Activity)getActivity()).getRemainDownloadCount()+"");
            // The show-user item appears only inside a subfolder, because its handler uses the
            // folder name as the user name.
            if (isSubfoler()){
                menu.findItem(R.id.action_showuser).setVisible(true);
            }else{
                menu.findItem(R.id.action_showuser).setVisible(false);
            }
            menu.findItem(R.id.action_archive).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == R.id.action_delete){
            // Entering delete mode rebinds all rows so each cell shows its checkbox, and drops any
            // earlier selection before the menu is rebuilt.
            isDeleteMode = true;
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            mSeletedList.clear();
            getActivity().invalidateOptionsMenu();
        }else if(id == R.id.action_confirm){
            // Only entries set to true count, since unchecked cells stay in the array with false.
            int count=0;
            if(mSeletedList !=null && mSeletedList.size() >0) {
                for (int i = 0; i < mSeletedList.size(); i++) {
                    if (mSeletedList.get(mSeletedList.keyAt(i)))
                        count++;
                }
            }
            // With nothing checked, confirm just leaves delete mode without asking.
            if(count > 0) {
                deletePopup(count);
                return true;
            }
            else {
                isDeleteMode = false;
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                getActivity().invalidateOptionsMenu();
            }
        }else if(id == R.id.action_showuser){
            String path = modelList.getCurrentPath();
            // The last path segment becomes the user name, e.g. a path ending in "/alice" gives
            // "alice".
            String userName = path.substring(path.lastIndexOf("/") + 1);
            Uri uri = Uri.parse("http://instagram.com/_u/"+ userName);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

            // Pinning the package makes the link open in the Instagram app; if that app is absent,
            // startActivity throws ActivityNotFoundException and the catch opens the web URL
            // without a package.
            likeIng.setPackage("com.instagram.android");

            try {
                likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(likeIng);
            } catch (ActivityNotFoundException anfe) {
                Log.e("url : http://www.instagram.com/" + userName);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com/"+userName)));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view instanceof ItemGallay){
            // The layout position of the tapped cell is used both as the key in mSeletedList and
            // as the index into mDatasource.
            int pos = mRecyclerView.getChildLayoutPosition(view);
            if (isDeleteMode){
                // Flips the cell's own check state and records the new value for that position.
                boolean isCheck = !((ItemGallay)view).getCheck();
                ((ItemGallay)view).setCheck(isCheck);
                mSeletedList.put(pos, isCheck);
            }else {
                File f = (File) mDatasource.get(pos).getData();
                Log.d("Click Positions : " + pos + ", " + f.getAbsolutePath());
                if (f.isDirectory()) {
                    // Moves modelList into the tapped subfolder and shows its entries.
                    mDatasource = modelList.setChild(f.getName());
                    if(mDatasource.size() <=0){
                        mEmptyView.setVisibility(View.VISIBLE);
                    }else
                        mEmptyView.setVisibility(View.GONE);

                    mRecyclerView.getAdapter().notifyDataSetChanged();

                    // Switches the toolbar to its subfolder form; the menu is rebuilt so the
                    // show-user item appears.
                    if(getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showSubFolderToolbar();
                    getActivity().invalidateOptionsMenu();
                } else {
                    goPhotoView(pos);
                }
            }
        }else if(view instanceof ItemShare) {
            Log.d("뭐여?? 여기 안옴?");
            // Shares a plain-text message made of the app name and the share URL through the
            // system chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ":\n"+ getString(R.string.shareurl));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share link!"));
        }
    }

    /**
     * PhotoView receives the folder path and a start index counted only over non-directory
     * entries, so each directory before the tapped index lowers it by one; e.g. entries [dir, dir,
     * img, img] with index 3 give 1.
     */
    private void goPhotoView(int index){
        int c_index = index;
        for(int i=0; i<mDatasource.size(); i++){
            if(i >= index){
               break;
            }
            File f = (File)mDatasource.get(i).getData();
            if(f.isDirectory()) {
                c_index--;
            }
        }
        Log.d("input index : " + index + ", changeIndex : " + c_index);
        Intent intent =new Intent(getActivity(), PhotoView.class);
        intent.putExtra("FOLDER", modelList.getCurrentPath());
        intent.putExtra("STARTPOS", c_index);
        startActivity(intent);
    }

    private void deletePopup(int deleteCount){
        // The delete_message string is formatted with the number of checked entries.
        String msg = String.format(getString(R.string.delete_message), deleteCount);
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getContext());
        alert_confirm.setTitle(R.string.delete_title);
        alert_confirm.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.delete_confirm),
                new DialogInterface.OnClickListener() {
                    // 확인 버튼 클릭시 설정
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Walks from the end so that removing entry i never shifts the lower
                        // positions still to be matched against mSeletedList.
                        for(int i = mDatasource.size()-1; i>=0; i--) {
                            if (mSeletedList.get(i)){
                                File file = (File)mDatasource.get(i).getData();
                                //파일 삭제
                                if(file.isDirectory())
                                    NPathUtil.deleteDir(file.getAbsolutePath(), getContext());
                                else {
                                    file.delete();
                                    try {
                                        // 단일 파일의 경우 아래와 같이 방송하여 갤러리에서 반영되도록 합니다.
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        Uri contentUri = Uri.fromFile(file);
                                        mediaScanIntent.setData(contentUri);
                                        getContext().sendBroadcast(mediaScanIntent);
                                    } catch (Exception e) {
                                        android.util.Log.e("tae", e.toString());
                                    }
                                }
                                //List에서 삭제
                                mDatasource.remove(i);
                                // Each removal is reported on its own so the adapter animates it
                                // and keeps its positions in line with the list.
                                mRecyclerView.getAdapter().notifyItemRemoved(i);
                            }
                        }
                        isDeleteMode = false;
                        mSeletedList.clear();
                        // Once the loop ends, leaves delete mode and rebinds the remaining rows so
                        // their checkboxes disappear.
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                        if(mDatasource.size()<=0){
                            mEmptyView.setVisibility(View.VISIBLE);
                        }else
                            mEmptyView.setVisibility(View.GONE);
                        getActivity().invalidateOptionsMenu();
                    }
                }).setNegativeButton(getString(R.string.delete_cancel),
                new DialogInterface.OnClickListener() {
                    // 취소 버튼 클릭시 설정
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Cancel deletes nothing; it only leaves delete mode and clears the
                        // selection.
                        isDeleteMode = false;
                        mSeletedList.clear();
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                        getActivity().invalidateOptionsMenu();
                    }
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Reads the outer fragment's mDatasource, isDeleteMode and mSeletedList directly instead of
     * holding its own data.
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context c;

        public MyRecyclerAdapter(Context c){
            this.c = c;
        }

        @Override
        public int getItemCount() {
            return mDatasource.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mDatasource.get(position).getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only TYPE_ITEM cells are bound; a share cell has no per-position data. A position
            // missing from mSeletedList binds as unchecked.
            if(getItemViewType(position) == MyRecyclerItem.TYPE_ITEM ) {
                FeedListRowHolder h = (FeedListRowHolder)holder;
                ((ItemGallay)h.v).setData((File)mDatasource.get(position).getData());
                ((ItemGallay)h.v).showDeleteMode(isDeleteMode);
                ((ItemGallay)h.v).setCheck(mSeletedList.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Any view type other than TYPE_ITEM produces a share cell.
            if (viewType == MyRecyclerItem.TYPE_ITEM) {
                ItemGallay view = new ItemGallay(c);
                viewHolder = new FeedListRowHolder(view);
            } else {
                ItemShare view = new ItemShare(c);
                viewHolder = new FeedListRowHolder(view);
            }
            return viewHolder;
        }
    }

    class FeedListRowHolder extends RecyclerView.ViewHolder {
        private View v;
        public FeedListRowHolder(View view) {
            super(view);
            // Every cell sends its clicks to the fragment's onClick, which tells gallery cells
            // from share cells by their view class.
            view.setOnClickListener(PhotoTypeFragment.this);
            this.v = view;
        }
    }
    /**
     * Moves modelList to the parent folder, shows its entries and rebuilds the menu so the
     * show-user item matches the new level.
     */
    public void goParent(){
        mDatasource = modelList.setParent();
        if(mDatasource.size() <=0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else
            mEmptyView.setVisibility(View.GONE);
        mRecyclerView.getAdapter().notifyDataSetChanged();

        getActivity().invalidateOptionsMenu();
    }
    public boolean isSubfoler(){
        // Returns false while modelList is not set; otherwise defers to the model.
        if(modelList == null)
            return false;
        return modelList.isSubFolder();
    }
    /**
     * Returns true when the back press was used to leave delete mode, and false when the caller
     * should handle it instead.
     */
    public boolean clickBackButton(){
        if(isDeleteMode) {
            isDeleteMode = false;
            mSeletedList.clear();
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return false;
    }
}
