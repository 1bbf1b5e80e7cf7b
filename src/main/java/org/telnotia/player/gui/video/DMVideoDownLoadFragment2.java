/*
 * Shows a pull-to-refresh list of online videos read from a locally cached XML file, and keeps at
 * most one inline player running. CheckVideoInfoVersionTask asks whether a newer XML version
 * exists and, if so, starts DownloadVideoInfoTask; ParseXMLTask separately parses the cached file
 * into mList. Every task reports through message codes to UpdateDownloadInforHandler, which stops
 * the spinner, pushes mList into the shared adapter and toggles the empty view. The refresh
 * gesture, the refresh menu item, connectivity broadcasts and becoming visible with an empty list
 * all go through onRefresh. Item clicks record mClickPosition, and scrolling stops that item's
 * controller once it leaves the visible range.
 */
package org.telnotia.player.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.R;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.gui.video.online.OnlineVideoPlayerController;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadManager;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;
import org.telnotia.player.gui.video.online.videoinfo.VideoDownLoadInfo;
import org.telnotia.player.gui.video.online.videoinfo.XmlParseUtil;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.interfaces.IAdapterItemClickListener;

public class DMVideoDownLoadFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IAdapterItemClickListener {
    /**
     * Message codes for mHandler: LOAD_START turns the refresh spinner on, and every other code
     * turns it off.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_ERROR = 2;
    private static final int NETWORK_NOT_CONNECT = 4;
    private static final int LOAD_END = 5;
    private static String TAG = "DMVideoDownLoad";
    private List<VideoDownLoadInfo> mList;
    private VideoDownloadManager.TaskItemAdapter mAdapter;
    private Context mContext;
    private Handler mHandler = new UpdateDownloadInforHandler();
    private static boolean isVideoInfoExits = false;
    private LinearLayout mViewNomedia;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mVideoList;
    /**
     * Holder of the clicked item. It is looked up while scrolling, kept until its player is
     * stopped or another item is clicked, then set back to null.
     */
    private VideoDownloadManager.TaskItemAdapter.TaskItemViewHolder mViewHolder;
    /**
     * Holder of the previously clicked item, used only to pause its player when a different item
     * is clicked.
     */
    private VideoDownloadManager.TaskItemAdapter.TaskItemViewHolder mOldViewHolder;

    /**
     * Adapter position of the clicked item, or -1 after its player was stopped off-screen. Before
     * any click it holds the int default 0, so item 0 is treated as the clicked item.
     */
    private int mClickPosition;

    /**
     * Builds the list and adapter in the constructor and starts the version check here. The
     * adapter only gets its context later, in onCreate and onResume.
     */
    public DMVideoDownLoadFragment2() {
        mContext = getContext();
        mList = new ArrayList<>();
        mAdapter = new VideoDownloadManager.TaskItemAdapter(mList);
        mAdapter.setAdapterItemClickListener(this);
        downloadVideoInfo(1);
    }

    /**
     * which only appears in the log: 1 from the constructor, 2 from onRefresh. When offline, the
     * NETWORK_NOT_CONNECT message only stops the spinner and leaves the list untouched.
     */
    private void downloadVideoInfo(int which) {
        Log.d(TAG, "downloadVideoInfo: ---------------" + which);
        int netWorkState = HttpOpenHelper.checkNetworkState();
        // -1: no network connection
        if (netWorkState == HttpOpenHelper.NETWORK_NONE) {
            mHandler.sendEmptyMessage(NETWORK_NOT_CONNECT);
        } else {
            TaskExecutor.execute(new CheckVideoInfoVersionTask(), new Void[0]);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mList and mAdapter alive across configuration changes, so
        // the constructor's load is not repeated.
        setRetainInstance(true);
        mAdapter.setContext(getActivity());
        setHasOptionsMenu(true);
        // Set to 1 here, and set back to 0 in onStop and when the fragment becomes invisible.
        OnlineVideoPlayerController.mStop = 1;

        // Parses whatever XML is already cached, so the list can fill before any newer file is
        // downloaded.
        TaskExecutor.execute(new ParseXMLTask(), new String[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_video_option_menu, menu);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dm_video_download, null);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.video_download_refresh);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        mSwipeRefresh.setOnRefreshListener(this);
        mViewNomedia = (LinearLayout) view.findViewById(R.id.list_empty);
        mVideoList = (RecyclerView) view.findViewById(R.id.video_download_list);
        LinearLayoutManager llm = new NpaLinearLayoutManager(getContext());
        mVideoList.setLayoutManager(llm);
        mVideoList.setAdapter(mAdapter);
        // On every scroll-state change, tells the adapter whether the list is idle (false) or
        // moving (true).
        mVideoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.setScrolling(false);
                } else {
                    mAdapter.setScrolling(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: the clicked item is 3 and the visible range becomes 5..12. Because 3 <
                // 5, the controller is stopped, the holder is dropped and mClickPosition becomes
                // -1, so this block is skipped until the next click.
                if (mClickPosition != -1) {
                    int startPosition = llm.findFirstVisibleItemPosition();
                    int endPosition = llm.findLastVisibleItemPosition();

                    // findViewHolderForAdapterPosition returns null when the item is not laid out.
                    // In that case nothing is stopped, and the lookup is retried on the next
                    // scroll event.
                    if (mClickPosition >= 0 && mViewHolder == null) {
                        mViewHolder = (VideoDownloadManager.TaskItemAdapter.TaskItemViewHolder) mVideoList.findViewHolderForAdapterPosition(mClickPosition);
                    }

                    if ((mClickPosition < startPosition
                            || mClickPosition > endPosition)
                            && mViewHolder != null) {

                        mViewHolder.getController().stop();
                        mViewHolder = null;
                        mClickPosition = -1;
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: 333333333333333333333");
        mAdapter.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicking a new item pauses the previous item's player. Clicking the same item again
        // changes nothing. If the old item's holder is not laid out, the lookup gives null and
        // nothing is paused.
        if (mClickPosition >= 0 && mClickPosition != position) {
            mOldViewHolder = (VideoDownloadManager.TaskItemAdapter.TaskItemViewHolder) mVideoList.findViewHolderForAdapterPosition(mClickPosition);
            if (mOldViewHolder != null) {
                mOldViewHolder.getController().pause();
            }
            mViewHolder = null;
        }
        mClickPosition = position;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ml_menu_refresh:
                onRefresh();
                break;
            case R.id.ml_menu_last_playlist:
                AppUtils.playVideoHistory(getActivity());
                break;
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // Offline: clears the list, so LOAD_END shows the empty view. Online: checks the version,
        // re-parses the cache, and forces LOAD_END after 5000 ms whether or not the tasks have
        // finished.
        if (HttpOpenHelper.checkNetworkState() == HttpOpenHelper.NETWORK_NONE) {
            mList.clear();
            mHandler.sendEmptyMessage(LOAD_END);
        } else {
            downloadVideoInfo(2);
            TaskExecutor.execute(new ParseXMLTask(), new String[0]);
            // The delayed LOAD_END also pushes the current mList into the adapter again, which
            // picks up the list replaced by ParseXMLTask.
            mHandler.sendEmptyMessageDelayed(LOAD_END, 5000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.setContext(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so network events are only received while
        // the fragment is started.
        IntentFilter netWorkFilter = new IntentFilter();
        netWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netWorkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        netWorkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(mNetBroadcastReceiver, netWorkFilter);
        // Empties the list on start while offline, so no stale items stay visible.
        if (HttpOpenHelper.checkNetworkState() == HttpOpenHelper.NETWORK_NONE) {
            mList.clear();
            mHandler.sendEmptyMessage(LOAD_END);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        OnlineVideoPlayerController.mStop = 0;
        getContext().unregisterReceiver(mNetBroadcastReceiver);
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible with an empty list triggers a reload. Becoming hidden resets mStop to
        // 0.
        if (!isVisibleToUser) {
            OnlineVideoPlayerController.mStop = 0;
        } else {
            if (mList != null && mList.size() == 0) {
                onRefresh();
            }
        }
    }

    /**
     * 网络监听，网络状态改变时跟新下载信息
     */
    public BroadcastReceiver mNetBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only CONNECTIVITY_ACTION is handled, so the Wi-Fi actions added in onStart have no
            // effect here. States -1, 0 and 1 all call onRefresh, which does its own offline
            // check.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                switch (HttpOpenHelper.checkNetworkState()) {
                    case HttpOpenHelper.NETWORK_NONE:
                        onRefresh();
                        break;
                    case HttpOpenHelper.NETWORK_MOBILE:
                        onRefresh();
                        break;
                    case HttpOpenHelper.NETWORK_WIFI:
                        onRefresh();
                        break;
                }
            }
        }
    };

    private class UpdateDownloadInforHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // canAnim is true only when the list is idle and not in a layout pass. It is passed to
            // setList as that call's flag.
            boolean canAnim = false;
            if (mVideoList != null) {
                int scrollState = mVideoList.getScrollState();
                canAnim = scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && !mVideoList.isComputingLayout();
            }

            switch (msg.what) {
                case LOAD_START:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(true);
                    }
                    break;
                case LOAD_FINISH:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mAdapter.setList(mList, canAnim);
                    break;
                case LOAD_ERROR:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mAdapter.setList(mList, canAnim);
                    break;
                case NETWORK_NOT_CONNECT:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    break;
                case LOAD_END:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mAdapter.setList(mList, canAnim);
                    break;
            }
            // Runs after every message, so the empty view always follows the current size of
            // mList, and a null list counts as empty.
            if (mViewNomedia != null) {
                mViewNomedia.setVisibility((mList == null || mList.size() <= 0) ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class ParseXMLTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Skips parsing when items already exist. onPostExecute ignores the result, so
                // LOAD_FINISH is still sent in this case.
                if (mList != null && mList.size() != 0) {
                    return "";
                }
                String xmlPath = HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR + "/videoInfo.xml";
                File xmlfile = new File(xmlPath);
                if (!xmlfile.exists()) {
                    return "";
                }
                FileInputStream inputStream = new FileInputStream(xmlPath);
                // Replaces mList with a new list instead of filling the one the adapter received.
                // The handler then hands this new reference to setList.
                mList = XmlParseUtil.parse(inputStream);
                inputStream.close();

            } catch (Exception e) {
                // A failed parse leaves mList unchanged and still ends in LOAD_FINISH.
                e.printStackTrace();
            }
            return "Finished";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mHandler.sendEmptyMessage(LOAD_FINISH);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the spinner shows while the
            // cache is parsed.
            mHandler.sendEmptyMessage(LOAD_START);
        }

    }

    private class CheckVideoInfoVersionTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            return HttpOpenHelper.isNewVideoInfoVersion();
        }

        @Override
        protected void onPostExecute(Boolean isNewVersion) {
            super.onPostExecute(isNewVersion);
            // A download starts only when a newer version is reported. Nothing here re-parses the
            // file afterwards; a later ParseXMLTask reads it, and only while mList is empty.
            if (isNewVersion) {
                TaskExecutor.execute(new DownloadVideoInfoTask(), new Void[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class DownloadVideoInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // A failed download sends LOAD_ERROR, which stops the spinner and re-pushes the
            // current list. A successful download only sets isVideoInfoExits and sends no message.
            HttpOpenHelper.downloadPlainFile(HttpOpenHelper.serverUrl("https://media.example/video_player/videoInfo.xml"), HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR, "videoInfo.xml",
                    new HttpOpenHelper.DownloadListener() {

                        @Override
                        public void downLoadError() {
                            isVideoInfoExits = false;
                            // The version check saved the server's version before this download;
                            // it is forgotten, so the next check fetches the list again.
                            PreferenceStore.saveInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1);
                            mHandler.sendEmptyMessage(LOAD_ERROR);
                        }

                        @Override
                        public void downloadSuccess() {
                            isVideoInfoExits = true;
                        }

                    });
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
