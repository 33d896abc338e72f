/*
 * Shows the download history as a one-column RecyclerView whose rows come from
 * GetHistoryCurrentList and are reloaded on every resume. Tapping a row outside delete mode opens
 * a context menu to download it again or open the poster's profile. In delete mode a tap toggles a
 * per-position check in mSeletedList, and the confirm action removes the checked rows from both
 * the list and the DB. A new download marks the row pending, saves it and hands it to
 * MessengerServiceDic; a broadcast receiver, live while the fragment is attached, later copies the
 * finished status from the DB back into the matching row. The options menu differs between the two
 * modes, so every mode switch calls invalidateOptionsMenu.
 */
package com.calreren.InsDown2.Fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Main2Activity;
import com.calreren.InsDown2.Model.GetHistoryCurrentList;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.Model.MyRecyclerItem;
import com.calreren.InsDown2.R;
import com.calreren.InsDown2.Service.MessengerServiceDic;
import com.calreren.InsDown2.util.Log;
import com.calreren.InsDown2.util.View.BadgeDrawable;
import com.calreren.InsDown2.util.View.ItemHistory;
import com.calreren.InsDown2.util.View.ItemShare;

import java.util.ArrayList;
import java.util.UUID;

public class HistoryTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * When true, rows show checkboxes, taps toggle selection and the delete-mode menu is used.
     * Confirm, cancel and clickBackButton reset it.
     */
    boolean isDeleteMode;
    /**
     * Keys are adapter positions and values say whether that row is checked; a missing key reads
     * as false. Unchecking stores false rather than removing the key, so the size alone is not a
     * count of checked rows.
     */
    SparseBooleanArray mSeletedList;
    GetHistoryCurrentList modelList;
    /**
     * This list is replaced wholesale in onCreateView and onResume; the adapter reads this field
     * on every call, so it sees the new list once notified.
     */
    ArrayList<MyRecyclerItem> mDatasource = new ArrayList<>();
    View mEmptyView;
    private RecyclerView mRecyclerView;
    /**
     * Position of the row last tapped outside delete mode, read by onContextItemSelected; -1 means
     * no row has been tapped yet.
     */
    int contextMenuCallViewIndex = -1;
    private BroadcastReceiver downloadBoradcastReceiver;
    /**
     * Action of the broadcast sent when a download finishes; onAttach registers the receiver with
     * this filter.
     */
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.DOWNLOADDONE");

    public HistoryTypeFragment() {
    }

    public static HistoryTypeFragment newInstance() {
        return new HistoryTypeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historytype, container, false);
        mSeletedList = new SparseBooleanArray();
        modelList = new GetHistoryCurrentList(getContext());
        // Loaded before the adapter is attached, so getItemCount and the span lookup already have
        // rows to read.
        mDatasource = modelList.getList(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Without change animations, rows do not cross-fade on each notifyItemChanged from status
        // updates or delete-mode toggles.
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // Every type, including unknown ones, gets span 1, and with a span count of 1 each row
        // fills the full width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int result = 1;
                int type = mDatasource.get(position).getType();
                switch (type) {
                    case MyRecyclerItem.TYPE_SHARE:
                        result = 1;
                        break;

                    case MyRecyclerItem.TYPE_ITEM:
                        result = 1;
                        break;

                    default:
                        break;
                }
                return result;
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

                // A downward scroll (dy > 0) hides the host's floating button; any other scroll,
                // including dy 0, shows it. This only happens when the host is Main2Activity.
                if (dy > 0) {
                    if (getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showFAB(false);
                } else {
                    if (getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showFAB(true);
                }
            }
        });

        setHasOptionsMenu(true);

        mEmptyView = view.findViewById(R.id.empty);

        // Registration lets showContextMenuForChild in onClick reach onCreateContextMenu.
        registerForContextMenu(mRecyclerView);

        return view;
    }

    @Override
    public void onResume() {
        // Reloading picks up downloads added while the fragment was away. A full
        // notifyDataSetChanged is needed because the list object itself was replaced.
        mDatasource = modelList.getList(true);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        if (mDatasource.size() <= 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);

        // Rebuilding the menu refreshes the badge with the activity's current remaining download
        // count.
        getActivity().invalidateOptionsMenu();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here and unregistered in onDetach, so broadcasts are handled only while the
        // fragment is attached.
        downloadBoradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The menu is rebuilt first so the badge updates even when no row matches the URL.
                getActivity().invalidateOptionsMenu();
                try {
                    String instaURL = intent.getStringExtra("downloadurl");
                    Log.d("downloadBoradcastReceiver......" + instaURL);

                    // The status is read once and applied only to the first row whose downloadURL
                    // matches; the loop then breaks. Any exception during the lookup or update
                    // ends the handler without effect.
                    int downloadStatus = DB.getInstance(getContext()).getDownloadStatus(instaURL);
                    for (int i = 0; i < mDatasource.size(); ++i) {
                        InstaData data = (InstaData) mDatasource.get(i).getData();
                        if (data.downloadURL.equals(instaURL)) {
                            data.notdownload = downloadStatus;
                            mRecyclerView.getAdapter().notifyItemChanged(i);
                            break;
                        }
                    }

                } catch (Exception e) {
                }

            }
        };
        getActivity().registerReceiver(downloadBoradcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        getActivity().unregisterReceiver(downloadBoradcastReceiver);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The normal menu shows the remaining count as a badge on the download-count icon and
        // hides the show-user action; the delete-mode menu does neither.
        if (isDeleteMode) {
            inflater.inflate(R.menu.main2_deletemode, menu);
        } else {
            inflater.inflate(R.menu.main2, menu);

            MenuItem downloadCountMenuItem = menu.findItem(R.id.action_downloadcount);
            LayerDrawable iconLayoutDrawable = (LayerDrawable) downloadCountMenuItem.getIcon();
            // The cast requires the download-count icon to be a LayerDrawable.
            BadgeDrawable.setBadgeCount(getContext(), iconLayoutDrawable, "" + ((Main2Activity) getActivity()).getRemainDownloadCount());

            menu.findItem(R.id.action_showuser).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // All rows are rebound so they show checkboxes, and any earlier selection is cleared.
            isDeleteMode = true;
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            mSeletedList.clear();
            getActivity().invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_confirm) {
            // Only true values are counted, because unchecked rows keep a false entry. Example:
            // tapping row 2 twice and row 5 once leaves {2:false, 5:true}, so the size is 2 but
            // the count is 1.
            int selectedCount = 0;
            if (mSeletedList != null && mSeletedList.size() > 0)
                for (int i = 0; i < mSeletedList.size(); i++)
                    if (mSeletedList.get(mSeletedList.keyAt(i)))
                        selectedCount++;

            // With checked rows the dialog decides what happens; with none, confirm simply leaves
            // delete mode.
            if (selectedCount > 0) {
                deletePopup(selectedCount);
                return true;
            } else {
                isDeleteMode = false;
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                getActivity().invalidateOptionsMenu();
            }

        } else if (item.getItemId() == R.id.action_archive) {
            // Rows with notdownload == 0 are the candidates for download-all; downloadAllDlg
            // applies the same test.
            int downloadsize = 0;
            for (int i = 0; i < mDatasource.size(); i++) {
                InstaData data = (InstaData) mDatasource.get(i).getData();
                if (data.notdownload == 0)
                    downloadsize++;
            }

            int remainCount = ((Main2Activity) getActivity()).getRemainDownloadCount();
            Log.d("remainCount : " + remainCount + ", count : " + downloadsize);
            if (downloadsize > 0) {
                // isEnough is true when the remaining count covers every candidate. Example: with
                // 3 remaining and 5 candidates it is false, and the dialog offers loadADReword
                // instead.
                downloadAllDlg(!(remainCount < downloadsize));
            } else {

                ((Main2Activity) getActivity()).showAlertDlg(getString(R.string.dlg_msg_downloadall_nodata));
            }
        }


        // Every branch reaches super except confirm with checked rows, which returns true after
        // opening the dialog.
        return super.onOptionsItemSelected(item);
    }


    /**
     * The message and the positive button text both depend on isEnough; the negative button only
     * closes the dialog.
     */
    private void downloadAllDlg(final boolean isEnough) {
        String message = getString(R.string.dlg_msg_downloadall);
        if (!isEnough) message = getString(R.string.dlg_msg_downloadall_not_enough);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(isEnough ? R.string.delete_confirm : R.string.action_show), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isEnough) {
                            ((Main2Activity) getActivity()).loadADReword();
                        } else {
                            // reDownloadData sets notdownload to -1, so a later download-all does
                            // not pick these rows again.
                            for (int i = 0; i < mDatasource.size(); i++) {
                                InstaData data = (InstaData) mDatasource.get(i).getData();
                                if (data.notdownload == 0) {
                                    reDownloadData(data);
                                    mRecyclerView.getAdapter().notifyItemChanged(i);
                                }
                            }

                        }
                    }
                })
                .setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onClick(View v) {
        if (v instanceof ItemHistory) {
            // The layout position at tap time is both the selection key and the index used by the
            // context menu.
            int index = mRecyclerView.getChildLayoutPosition(v);
            if (isDeleteMode) {
                boolean isChecked = !((ItemHistory) v).getCheck();
                ((ItemHistory) v).setCheck(isChecked);
                // Unchecking also stores an entry, with the value false.
                mSeletedList.put(index, isChecked);
            } else {
                contextMenuCallViewIndex = index;
                // The index is saved first because onContextItemSelected finds the row only
                // through contextMenuCallViewIndex.
                mRecyclerView.showContextMenuForChild(v);
            }
        }
    }


    private void deletePopup(final int selectedCount) {
        // The delete_message string is formatted with the number of checked rows.
        String message = String.format(getString(R.string.delete_message), selectedCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.delete_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Walking from the end means each removal never shifts a position still to
                        // be checked, since the keys are positions from before any removal.
                        // Example: with rows 1 and 3 checked out of 5, row 3 goes first and then
                        // row 1; a forward walk would remove 1 and then the row that used to be at
                        // 4.
                        for (int i = mDatasource.size() - 1; i >= 0; i--) {
                            if (mSeletedList.get(i)) {
                                MyRecyclerItem remove = mDatasource.remove(i);
                                DB db = DB.getInstance(getContext());
                                // The row is also deleted from the DB by its no.
                                db.deleteDownloadInfo(((InstaData) remove.getData()).no);
                                mRecyclerView.getAdapter().notifyItemRemoved(i);
                            }
                        }

                        isDeleteMode = false;
                        mSeletedList.clear();
                        // The remaining rows are rebound so they drop their checkboxes.
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                        if (mDatasource.size() <= 0)
                            mEmptyView.setVisibility(View.VISIBLE);
                        else
                            mEmptyView.setVisibility(View.GONE);
                        getActivity().invalidateOptionsMenu();
                    }
                })
                .setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel keeps every row but still leaves delete mode and clears the
                        // selection.
                        isDeleteMode = false;
                        mSeletedList.clear();
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                        getActivity().invalidateOptionsMenu();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


        // The same menu resource is used whatever row or view opened the menu.
        getActivity().getMenuInflater().inflate(R.menu.history_fragment_contextmenu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void reDownloadData(InstaData instaData) {
        // -1 marks the row as pending, and a fresh UUID gives each attempt a distinct downloadID.
        // The DB is updated before the service starts, so the status the receiver reads afterwards
        // starts from this state.
        instaData.notdownload = -1;
        instaData.downloadID = UUID.randomUUID().toString();
        DB.getInstance(getContext()).updateDownloadInfo(instaData);

        Intent mIntent = new Intent(getContext().getApplicationContext(), MessengerServiceDic.class);
        mIntent.setAction("DownloadIntent");
        // The whole InstaData goes in as an extra under "clipboardURL", which requires it to be
        // Parcelable or Serializable.
        mIntent.putExtra("clipboardURL", instaData);
        getContext().startService(mIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("click.......");
        int menuid = item.getItemId();

        // The row comes from the index saved in onClick, which stays -1 until a row has been
        // tapped outside delete mode; a menu opened from the list itself names no row.
        if (contextMenuCallViewIndex < 0)
            return super.onContextItemSelected(item);
        InstaData data = (InstaData) mDatasource.get(contextMenuCallViewIndex).getData();
        if (menuid == R.id.action_ctx_downalod) {
            //다시받기
            if (((Main2Activity) getActivity()).getRemainDownloadCount() <= 0) {
                downloadAllDlg(false);
                return true;
            } else {

                reDownloadData(data);
                mRecyclerView.getAdapter().notifyItemChanged(contextMenuCallViewIndex);

            }

        } else if (menuid == R.id.action_ctx_goblog) {
            //블로그 가기
            Uri uri = Uri.parse("http://instagram.com/_u/" + data.name);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage limits the intent to that one app. If it cannot be resolved,
            // startActivity throws ActivityNotFoundException and the catch opens the web URL with
            // any handler.
            likeIng.setPackage("com.instagram.android");

            try {
                likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(likeIng);
            } catch (android.content.ActivityNotFoundException anfe) {
                Log.e("url : " + "http://www.instagram.com/" + data.name);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com/" + data.name)));
            }

        }

        // The superclass result is returned even after an action was handled.
        return super.onContextItemSelected(item);
    }

    /**
     * Returns true when the back press was used to leave delete mode; false tells the caller to
     * handle back as usual.
     */
    public boolean clickBackButton() {
        if (isDeleteMode) {
            isDeleteMode = false;
            mSeletedList.clear();
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            getActivity().invalidateOptionsMenu();
            return true;
        } else
            return false;
    }

    /**
     * The holder wraps either an ItemHistory or an ItemShare, and its click listener is the
     * fragment, whose onClick ignores anything but ItemHistory.
     */
    class FeedListRowHolder extends RecyclerView.ViewHolder {
        private View v;

        public FeedListRowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(HistoryTypeFragment.this);
            v = itemView;
        }
    }

    class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context c;

        public MyRecyclerAdapter(Context c) {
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

            // Only TYPE_ITEM rows are bound; share rows keep whatever ItemShare shows on its own.
            if (getItemViewType(position) == MyRecyclerItem.TYPE_ITEM) {
                FeedListRowHolder viewHolder = (FeedListRowHolder) holder;
                ((ItemHistory) viewHolder.v).setData(mDatasource.get(position).getData());
                ((ItemHistory) viewHolder.v).showDeleteMode(isDeleteMode);
                ((ItemHistory) viewHolder.v).setCheck(mSeletedList.get(position));
                ((ItemHistory) viewHolder.v).setDownloadStatus(((InstaData) mDatasource.get(position).getData()).notdownload);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than TYPE_ITEM gets an ItemShare view.
            if (viewType == MyRecyclerItem.TYPE_ITEM)
                return new FeedListRowHolder(new ItemHistory(c));
            else
                return new FeedListRowHolder(new ItemShare(c));
        }

    }

}
