/*
 * Drives a list of downloadable online videos: an adapter binds each item to a holder that can
 * stream a preview, show detail and licence dialogs, and start or pause a file download through
 * the FileDownloader library. A singleton task manager keeps the download models loaded from a
 * database and maps started tasks by download id. It also tags each task with the holder now
 * showing it, so listener callbacks reach the right row after recycling. When a download
 * completes, a background task reads the file's metadata, saves a cover, adds the file to the
 * media database and then calls every registered refresh listener. The item list, the click
 * listener and the refresh listeners are static, so every adapter instance shares them.
 */
package org.telnotia.player.gui.video.online.downloadV10;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.gui.dialog.HelpDialogHelper;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.holder.AdViewHolder3;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.gui.video.online.OnlineVideoPlayerController;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadDB.TasksManagerDBController;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadDB.TasksManagerModel;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;
import org.telnotia.player.gui.video.online.videoinfo.VideoDownLoadInfo;
import org.telnotia.player.interfaces.IAdapterItemClickListener;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.CoverCacheCleaner;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.widget.CollapsibleTextView;
import org.telnotia.player.widget.OnlineVideoSeekBar;
import org.telnotia.player.widget.RoundProgressBar;

public class VideoDownloadManager {
    /**
     * Adapter over the static item list; each item's info type picks between a download row and an
     * ad row. Creating an adapter also asks TasksManager to bind the download service, and
     * onDestroy undoes that by detaching the service listener and pausing downloads.
     */
    public static class TaskItemAdapter extends RecyclerView.Adapter<BaseViewHolder<VideoDownLoadInfo>> {
        /**
         * Static, so every adapter instance and every holder read the same list; the constructor
         * and setList replace its contents in place rather than assigning a new list.
         */
        private static  List<VideoDownLoadInfo> mList=new ArrayList<>();
        /**
         * Static click listener; doPlayPauseInside reports the played position to it with a null
         * view.
         */
        private static IAdapterItemClickListener mListener;
        private  DownloadHandler mHandler = new DownloadHandler();
        private boolean isScrolling;
        public TaskItemAdapter(List<VideoDownLoadInfo> list) {
            mList.clear();
            mList.addAll(list);
            // Only a weak reference reaches TasksManager, so the service listener it registers
            // does not keep this adapter alive; its callbacks do nothing once the adapter has been
            // collected.
            final WeakReference<TaskItemAdapter> taskItemAdapterWeakReference =
                    new WeakReference<>(this);
            TasksManager.getImpl()
                    .onCreate( taskItemAdapterWeakReference);
        }

        @Override
        public int getItemCount() {
            return  mList==null?0:mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Negative positions fall back to the default type; a valid position returns the
            // item's own info type, which onCreateViewHolder maps to a layout.
            return position>=0?mList.get(position).getInfoType():super.getItemViewType(position);
        }
        @Override
        public void onBindViewHolder(BaseViewHolder<VideoDownLoadInfo> holder, int position) {
            // Out-of-range positions and null items are skipped, leaving the holder with whatever
            // it showed before.
            if(mList!=null&&position>=0&&position<mList.size()){
                VideoDownLoadInfo info=mList.get(position);
                if(info!=null) {
                    holder.bindHolder(info,position);
                }
            }
        }
        @Override
        public BaseViewHolder<VideoDownLoadInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two known info types get a holder and any other type returns null, so every
            // item in the list must carry one of them.
            BaseViewHolder holder=null;
            if(viewType==VideoDownLoadInfo.TYPE_INFO){
                View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.dm_video_download_item,parent,false);
                holder=new TaskItemViewHolder(view);
            }else if(viewType==VideoDownLoadInfo.TYPE_NATIVE_AD){
                View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_in_video_download,parent,false);
                holder=new AdViewHolder3(view);
            }
            return  holder;
        }

        public void onDestroy() {
            // Detaches the service connection listener and clears the id-to-task map first, then
            // pauses every download the library is running, not only those started from this list.
            TasksManager.getImpl().onDestroy();
            FileDownloader.getImpl().pauseAll();
        }

        public void postNotifyDataChanged() {
        }
        public void setAdapterItemClickListener(IAdapterItemClickListener listener){
            mListener=listener;
        }
        /**
         * Copies the given items into the shared list; passing false for notifyUpdate lets the
         * caller redraw later, for example after further changes.
         */
        public void setList(List<VideoDownLoadInfo> list,final boolean notifyUpdate){
             mList.clear();
             mList.addAll(list);
             if(notifyUpdate){
                 notifyDataSetChanged();
             }
        }
        public void setScrolling(boolean scroll){
             this.isScrolling=scroll;

        }
        /**
         * The activity is read by bindHolder for the screen width and by the help dialogs, so it
         * has to be set before the first bind.
         */
        public void setContext(FragmentActivity context){
            mContext=context;
        }

        private FragmentActivity mContext;

        /**
         * Row for one downloadable video: shows its metadata, a preview window driven by the
         * online player controller, and a round progress control that reflects the download state.
         * The holder is recycled, so id and position are rewritten on every bind and download
         * callbacks compare ids before touching the views.
         */
        public class TaskItemViewHolder extends BaseViewHolder<VideoDownLoadInfo> implements
                View.OnClickListener,
                View.OnTouchListener,
                SeekBar.OnSeekBarChangeListener,
                OnlineVideoPlayerController.OnlinePlayListener {
            public ImageView mCopyright;
            public ImageView mPlayPauseButton;
            public RelativeLayout mCopyrightLayout;
            public CollapsibleTextView mDetail;
            public ImageView mVideoDownloadHelp;
            public TextView mVideoDuration;
            public TextView mVideoName;
            public TextView mVideoSize;
            public TextView mVideoType;
            public TextView mVideoPublishYear;
            public TextView mVideoLicense;
            public ImageView mVideoDownloadButton;
            public RoundProgressBar mDownloadProgressBar;
            public RelativeLayout mVideoWindowLayout;
            public SurfaceView mSurfaceView;
            public OnlineVideoSeekBar mSeekBar;
            public RelativeLayout mOverlayLayout;
            public SeekBar mOverlaySeekBar;
            public ProgressBar mVideoBufferProgressBar;

            public ImageView mVideoDefaultCover;
            public TextView mVideoPlayedTime;
            public TextView mVideoTotalTime;
            /**
             * Download id of the bound item, computed from its url and file path; compared with
             * task ids to detect that this holder has since been bound to another item.
             */
            private int id;
            /**
             * Adapter position saved at bind time; startDownloading reads the item through it.
             */
            private int position;
            /**
             * Bitmap handed to the COVER_GET message, which shows it and then drops the reference.
             */
            private Bitmap cover;

            private static final int UPDATE_SEEK_BAR = 0;
            private static final int HIDE_OVERLAY = 1;
            private static final int COVER_GET=2;
            private static final int START_DOWNLOAD = 3;
            private static final int UPDATE_DOWNLOAD_BAR = 4;
            private static final int UPDATE_AD = 5;

            /**
             * Url of the last stream started from this holder; a different url starts fresh
             * playback, while the same url cycles through pause, resume and restart.
             */
            public String mLastUrl = "";
            public OnlineVideoPlayerController mController;
            /**
             * Whether the overlay and play button are currently shown; updateOverlay reads and
             * flips it.
             */
            private  boolean isOverlayShow = true;
            /**
             * Bound to the looper of the thread that creates the holder, which is the UI thread
             * when RecyclerView builds it; HIDE_OVERLAY hides the overlay and COVER_GET shows the
             * stored cover.
             */
            public Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case UPDATE_SEEK_BAR:
                            break;
                        case HIDE_OVERLAY:

                            updateOverlay(false);

                            break;
                        case COVER_GET:
                            mVideoDefaultCover.setImageBitmap(cover);
                            cover=null;
                            break;
                        case START_DOWNLOAD:

                            break;
                    }
                }
            };

            public OnlineVideoPlayerController getController() {
                return mController;
            }
            public boolean isPlaying() {
                return mController.isPlaying();
            }
            public TaskItemViewHolder(View itemView) {
                super(itemView,false);
                // Obtained through getInstance with the view's context; bindHolder calls stop on
                // it every time the row is bound, so a rebound row does not keep playing the
                // earlier item's stream.
                mController = OnlineVideoPlayerController.getInstance(itemView.getContext());
                // Views have to be looked up before any of the listeners below are attached.
                fillView(itemView);
                mCopyrightLayout.setOnClickListener(this);
                mVideoDownloadHelp.setOnClickListener(this);
                mCopyright.setOnClickListener(this);
                mPlayPauseButton.setOnClickListener(this);
                mVideoWindowLayout.setOnTouchListener(this);
                mOverlaySeekBar.setOnSeekBarChangeListener(this);
                // Seeking stays off until the first buffering update enables it, so the user
                // cannot drag before the stream reports progress.
                mOverlaySeekBar.setEnabled(false);
                // Both download controls share one listener, which finds the holder through the
                // view tag set in bindHolder.
                mVideoDownloadButton.setOnClickListener(taskActionOnClickListener);
                mDownloadProgressBar.setOnClickListener(taskActionOnClickListener);

            }
            private void fillView(View view) {
                mDetail = (CollapsibleTextView) view.findViewById(R.id.detail_text);
                {
                    mCopyrightLayout= (RelativeLayout) view.findViewById(R.id.copyright_license_layout);
                    mVideoDownloadHelp= (ImageView) view.findViewById(R.id.copyright_help);
                    mVideoName = (TextView) view.findViewById(R.id.dl_video_name);
                    mVideoSize = (TextView) view.findViewById(R.id.dl_video_size);
                    mVideoDuration = (TextView) view.findViewById(R.id.dl_video_duration);
                    mVideoType = (TextView) view.findViewById(R.id.dl_video_type);
                    mVideoPublishYear = (TextView) view.findViewById(R.id.dl_video_publish_year);
                    mVideoLicense= (TextView) view.findViewById(R.id.dl_video_license);
                    mVideoDownloadButton = (ImageView) view.findViewById(R.id.dl_video_download_button);
                    mDownloadProgressBar = (RoundProgressBar) view.findViewById(R.id.dl_video_download_progressbar);
                    mCopyright = (ImageView) view.findViewById(R.id.dl_video_download_copyright);

                    mVideoWindowLayout = (RelativeLayout) view.findViewById(R.id.dl_video_surface_container);
                    mSurfaceView = (SurfaceView) view.findViewById(R.id.dl_video_surfaceview);
                    mSeekBar = (OnlineVideoSeekBar) view.findViewById(R.id.dl_video_timeline);
                    mOverlaySeekBar = (SeekBar) view.findViewById(R.id.dl_video_overlay_seekbar);
                    mPlayPauseButton = (ImageView) view.findViewById(R.id.dl_video_play_pause);
                    mVideoDefaultCover = (ImageView) view.findViewById(R.id.dl_video_default_cover);
                    mVideoTotalTime = (TextView) view.findViewById(R.id.dl_video_total_time);
                    mVideoPlayedTime = (TextView) view.findViewById(R.id.dl_video_played_time);
                    mVideoWindowLayout = (RelativeLayout) view.findViewById(R.id.dl_video_surface_container);

                    mOverlayLayout = (RelativeLayout) view.findViewById(R.id.overlay_layout);
                    mVideoBufferProgressBar=(ProgressBar)view.findViewById(R.id.dl_video_buffering_progressbar);
                }
            }

            @Override
            public void bindHolder(VideoDownLoadInfo info, int position) {
                if(info!=null){
                    final String name=info.getName();
                    // Local target file and remote url are both built from the file name, and
                    // generateId later hashes this pair, so startDownloading and doPlayPauseInside
                    // have to build them the same way to find the same task.
                    final String path = HttpOpenHelper.PATH_VIDEO + "/" + name;
                    final String url = HttpOpenHelper.serverUrl("http://cdn.player.example/video_player/video/") + HttpOpenHelper.convertFileNameToURL(name);
                    // The item's fields are spliced into markup that Html.fromHtml turns into
                    // styled text; the font tags give labels and values different colours.
                    String html="<html><head></head><body>\n" +
                            "<p><font size=\"14sp\" color=\"#777777\">Detail:</font></p>\n" +
                            "<p ma><font size=\"14sp\" color=\"#404040\">"+info.getDetail()+"</font></p>\n" +
                            "<p><font size=\"14sp\" color=\"#777777\">Director:</font></p>\n" +
                            "<font size=\"14sp\" color=\"#404040\">"+info.getDirector()+"</font>\n" +
                            "<p><font size=\"14sp\" color=\"#777777\">Studio/Director:</font></p>\n" +
                            "<font size=\"14sp\" color=\"#404040\">"+info.getStudioDirector()+"</font>\n" +
                            "<p><font size=\"14sp\" color=\"#777777\">License:</font></p>\n" +
                            "<p><font size=\"14sp\" color=\"#404040\">"+info.getLicense()+"</font></p>\n"+
                            "</body></html>";
                    mDetail.initState();
                    Spanned detail= Html.fromHtml(html);
                    mDetail.setDetail(detail,TextView.BufferType.NORMAL);

                    // Shows the name without its extension, e.g. 'sea.trip.mp4' becomes
                    // 'sea.trip'; the name has to contain a dot, since lastIndexOf returns -1
                    // otherwise and substring would throw.
                    mVideoName.setText(name.substring(0,name.lastIndexOf('.')));
                    mVideoSize.setText(FileSizeFormatter.formatFileSize(info.getSize()));
                    mVideoDuration.setText(FileSizeFormatter.formatDuration(info.getDuration()));
                    mVideoType.setText(info.getType());
                    mVideoPublishYear.setText(info.getPublishYear());

                    // Every progress bar, time label and button is reset here because the recycled
                    // view may still show a previously bound item.
                    mSeekBar.setProgress(0);
                    mSeekBar.setSecondaryProgress(0);
                    mOverlaySeekBar.setProgress(0);
                    mOverlaySeekBar.setSecondaryProgress(0);

                    mVideoTotalTime.setText(FileSizeFormatter.formatDuration(info.getDuration()));
                    mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(0L));
                    mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);

                    mVideoBufferProgressBar.setVisibility(View.GONE);
                    // Any preview this row was playing ends when it is bound again; the cover is
                    // then restored from the default image and, if present, the item's cover file.
                    mController.stop();
                    mVideoDefaultCover.setImageResource(R.drawable.dm_default_video_cover);
                    setDefaultCover();

                    {
                        if(getItemCount()==0){
                            mCopyrightLayout.setVisibility(View.GONE);
                        }
                        if(position==0){
                            mCopyrightLayout.setVisibility(View.VISIBLE);
                        }else{
                            mCopyrightLayout.setVisibility(View.GONE);
                        }
                        // Controls start in the not-downloaded state; the status checks below
                        // adjust them when the download service is connected.
                        mVideoDownloadButton.setVisibility(View.VISIBLE);
                        mVideoDownloadButton.setImageResource(R.drawable.dm_ic_video_download);
                        mDownloadProgressBar.setProgress(0);
                        mDownloadProgressBar.setVisibility(View.GONE);
                        // generateId returns the same id for the same url and path, so a model
                        // stored on an earlier run is found again; only when none exists is a new
                        // one added and stored.
                        int downloadId = FileDownloadUtils.generateId(url, path);
                        TasksManagerModel model = TasksManager.getImpl().getById(downloadId);
                        if (model == null) {
                            model = TasksManager.getImpl().addTask(url, path);
                        }
                        if (model != null) {
                            // Records id and position so later callbacks and clicks refer to this
                            // item.
                            update(model.getId(), position);
                        }

                        mVideoDownloadButton.setTag(this);
                        mDownloadProgressBar.setTag(this);
                        // If a task for this id is already in the map, it is retagged with this
                        // holder so its progress callbacks update this row rather than the one
                        // that started it.
                        TasksManager.getImpl().updateViewHolder(id, this);
                        if (TasksManager.getImpl().isReady() && null !=  model) {
                            // Status is queried only while the download service is connected. In
                            // order: queued, started or connected shows progress; neither the file
                            // nor its temp file existing shows the plain button; completed hides
                            // both controls; progress shows the ring; any other status, such as
                            // paused or error, shows the ring with the bytes saved so far next to
                            // the button.
                            final int status =TasksManager.getImpl().getStatus(model.getId(), model.getPath());
                            // 1: pending, 6: started, 2: connected
                            if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started || status == FileDownloadStatus.connected) {
                                // start task, but file not created yet
                                updateDownloading(status, TasksManager.getImpl().getSoFar(model.getId()),
                                        TasksManager.getImpl().getTotal(model.getId()));
                            } else if (!new File(model.getPath()).exists() &&
                                    !new File(FileDownloadUtils.getTempPath(model.getPath())).exists()) {
                                // not exist file
                                updateNotDownloaded(status, 0, 0);
                            } else if (TasksManager.getImpl().isDownloaded(status)) {
                                // already downloaded and exist
                                mDownloadProgressBar.setVisibility(View.GONE);
                                mVideoDownloadButton.setVisibility(View.GONE);
                            } else if (status == FileDownloadStatus.progress) {
                                // downloading
                                updateDownloading(status, TasksManager.getImpl().getSoFar(model.getId()),
                                        TasksManager.getImpl().getTotal(model.getId()));
                            } else {
                                // not start
                                updateNotDownloaded(status, TasksManager.getImpl().getSoFar(model.getId()),
                                        TasksManager.getImpl().getTotal(model.getId()));
                            }
                        }

                    }

                    // 16:9 video window, 16dp margin on each side
                    {
                        // E.g. a 1080 px screen with 16 dp at 48 px gives 1080 - 96 = 984 px, and
                        // 984 * 9 / 16 = 553.5, rounded by the +0.5 to 554 px. A reported width of
                        // 0 leaves the layout as inflated.
                        int width = AppUtils.getScreenWidth(mContext);
                        if (width != 0) {
                            int marginPx=AppUtils.dpToPx(mContext,16);
                            width = width-2*marginPx;
                            ViewGroup.LayoutParams params = mVideoWindowLayout.getLayoutParams();
                            params.width = width;
                            params.height = (int) ((float) width*9 / 16f + 0.5f);
                            mVideoWindowLayout.setLayoutParams(params);

                        }
                    }
                }
            }
            /**
             * Called from bindHolder; id has to be current before updateViewHolder runs and before
             * any download callback compares it.
             */
            public void update(int id, int position) {
                this.id = id;
                this.position = position;
            }

            /**
             * Tapping the progress ring pauses and tapping the button starts; a view without a
             * holder tag does nothing.
             */
            private View.OnClickListener taskActionOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(v.getTag()==null){
                       return;
                   }
                   TaskItemViewHolder holder=(TaskItemViewHolder)v.getTag();
                    switch (v.getId()){
                        case R.id.dl_video_download_progressbar:
                            FileDownloader.getImpl().pause(holder.id);
                            break;
                        case R.id.dl_video_download_button:
                            startDownload(v.getContext(), holder);
                            break;

                    }
                }
            };

            /**
             * Starts at once on Wi-Fi, asks for confirmation on mobile data and only shows a toast
             * with no connection; any other network state does nothing.
             */
            private void startDownload(Context context, final TaskItemViewHolder holder) {
                //检测网络状态
                int state=HttpOpenHelper.checkNetworkState();
                if(HttpOpenHelper.NETWORK_MOBILE==state){
                    View view= LayoutInflater.from(context).inflate(R.layout.network_state_prompt_layout,null);
                    AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.playlist_dialog2);
                    builder.setCancelable(true);
                    builder.setView(view);
                    final AlertDialog dialog= builder.create();
                    dialog.show();
                    Button ok= (Button) view.findViewById(R.id.btn_ok);
                    Button cancel= (Button) view.findViewById(R.id.btn_cancel);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming starts the download before dismissing the prompt;
                            // cancelling only dismisses it.
                            startDownloading(holder);
                            dialog.cancel();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(dialog!=null){
                                dialog.cancel();
                            }
                        }
                    });
                }else if(HttpOpenHelper.NETWORK_WIFI==state){
                    startDownloading(holder);
                }else if(HttpOpenHelper.NETWORK_NONE==state){//网络未连接
                    Toast.makeText(DMApplication.getAppContext(),"Please check your network state",Toast.LENGTH_SHORT).show();
                }
            }

            //开始下载
            private void startDownloading(TaskItemViewHolder holder){
                // The item is taken from the position saved by bindHolder; an out-of-range
                // position returns without downloading.
                if(position<0||position>=mList.size()){
                    return;
                }
                VideoDownLoadInfo info=mList.get(position);
                String name=info.getName();
                String path = HttpOpenHelper.PATH_VIDEO + "/" + name;

                //下载开始
                if(!new File(path).exists()){
                    // Nothing is downloaded when the target file already exists; the url is built
                    // exactly as in bindHolder so generateId finds the model added there.
                    String videoUrl=HttpOpenHelper.serverUrl("http://cdn.player.example/video_player/video/")+HttpOpenHelper.convertFileNameToURL(name);

                    int downloadId = FileDownloadUtils.generateId(videoUrl, path);
                    TasksManagerModel model = TasksManager.getImpl().getById(downloadId);
                    // Without the model from bindHolder no task is created;
                    // setCallbackProgressTimes(100) caps how many progress callbacks the library
                    // sends for this transfer.
                    if(null != model) {
                        final BaseDownloadTask task = FileDownloader.getImpl().create(model.getUrl())
                                .setPath(model.getPath())
                                .setCallbackProgressTimes(100)
                                .setListener(taskDownloadListener);
                        //保存下载资源与位置
                        TasksManager.getImpl().addTaskForViewHolder(task);
                        //更新并添加当前holder
                        TasksManager.getImpl().updateViewHolder(holder.id,holder);
                        //开始下载
                        task.start();
                    }
                }

            }


            /**
             * Builds and shows the dialog first, then fills its text view; LinkMovementMethod
             * makes the anchors in the text respond to taps. An exception while setting the text
             * is printed and the dialog stays open with its layout's own content.
             */
            private void showCopyrightLicense(Context context) {
                //开启一个AlertDialog, 解释版权许可.
               View view=LayoutInflater.from(context).inflate(R.layout.cpoyright_license_dialog, null);
               AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.playlist_dialog2);
                builder.setCancelable(true);
                builder.setView(view);
                builder.create().show();
               TextView copyright= (TextView) view.findViewById(R.id.copyright_content);
                try{
                    String str="<html><head></head><body>\n" +
                            "<p>\n" +
                            "    All Movies for users to download are under <a href=\"https://creativecommons.org/choose/zero/\">Creative Commons Zero</a>\n" +
                            "    or in the <a href=\"https://creativecommons.org/licenses/publicdomain/\">Public Domain</a>\n" +
                            "</p>\n" +
                            "<p>\n"+
                            "    If you have any problems, please contact us via:<a href=\"mailto:contact@player.example\">contact@player.example</a>\n"+
                            "</p>\n"+
                            "</body></html>";
                    Spanned spanned=Html.fromHtml(str);
                    copyright.setText(spanned);
                    copyright.setMovementMethod(LinkMovementMethod.getInstance());
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {

                    case R.id.copyright_license_layout:
                        showCopyrightLicense(view.getContext());
                        break;
                    case R.id.copyright_help:
                        HelpDialogHelper.showDialogWithOkButton(mContext,R.layout.download_help_dialog_layout);
                        break;
                    case R.id.dl_video_download_copyright:
                        showCopyrightLicense(view.getContext());
                        break;
                    case R.id.dl_video_play_pause:
                        // Uses the live adapter position rather than the one saved at bind time,
                        // so the tap acts on the item shown now.
                        int position=getAdapterPosition();
                        doPlayPause(view.getContext(),position);
                        break;
                }
            }

            /**
             * Same network rule as startDownload: Wi-Fi plays at once, mobile data asks first, and
             * no connection only shows a toast.
             */
            public  void doPlayPause(Context context, final int position){
                //检测网络状态
                int state=HttpOpenHelper.checkNetworkState();
                if(HttpOpenHelper.NETWORK_MOBILE==state){
                    View view= LayoutInflater.from(context).inflate(R.layout.network_state_prompt_layout,null);
                    AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.playlist_dialog2);
                    builder.setCancelable(true);
                    builder.setView(view);
                    final AlertDialog dialog= builder.create();
                    dialog.show();

                    Button ok= (Button) view.findViewById(R.id.btn_ok);
                    Button cancel= (Button) view.findViewById(R.id.btn_cancel);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //play
                            doPlayPauseInside(position);
                            dialog.cancel();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(dialog!=null){
                                dialog.cancel();
                            }
                        }
                    });
                }else if(HttpOpenHelper.NETWORK_WIFI==state){
                    doPlayPauseInside(position);
                }else if(HttpOpenHelper.NETWORK_NONE==state){//网络未连接
                    Toast.makeText(DMApplication.getAppContext(),"Please check your network state",Toast.LENGTH_SHORT).show();
                }
            }


            /**
             * A downloaded file that the media database knows is opened in the full player;
             * otherwise the url is streamed into this row's surface. A new url starts playback and
             * shows the buffering spinner until onPlayStart hides it.
             */
            public void doPlayPauseInside(final int position){
                if(position<0||position>=mList.size()){
                    return;
                }
                // The range check above and this catch both make a vanished item end the call
                // without playing.
                VideoDownLoadInfo info=null;
                try {
                    info = mList.get(position);
                }catch (Exception e){
                    return;
                }
                final String url = HttpOpenHelper.serverUrl("http://cdn.player.example/video_player/video/") + HttpOpenHelper.convertFileNameToURL(info.getName());
                final String path = HttpOpenHelper.PATH_VIDEO + "/" + info.getName();

                File v=new File(path);
                Uri uri=Uri.fromFile(v);
                MediaWrapper mw=MediaDatabase.getInstance().getMedia(uri);
                final File video = new File(path);
                if (video.exists()&&mw!=null) {
                    // play video
                    playVideo(mw,true);
                    return;
                }
                // Url, surface and listener are set on each call so the controller draws into this
                // row and reports to this holder.
                mController.setUrl(url);
                mController.setSurfaceView(mSurfaceView);
                mController.setOnlinePlayListener(this);

                if (!url.equals(mLastUrl)) {
                    mController.play();
                    mLastUrl = url;
                    mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(0L));

                    mVideoBufferProgressBar.setVisibility(View.VISIBLE);
                    mPlayPauseButton.setVisibility(View.GONE);

                } else if (mController.isPlaying()) {
                    mController.pause();
                    mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
                } else if (mController.isPaused()) {
                    mController.start();
                    mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_play);
                } else {
                    // Neither playing nor paused, for example after a stop or a completion,
                    // restarts the stream and shows the buffering spinner again.
                    mController.reStart();
                    mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(0L));
                    mVideoBufferProgressBar.setVisibility(View.VISIBLE);
                    mPlayPauseButton.setVisibility(View.GONE);
                }

                // The listener is told which position was acted on, with a null view.
                if (null != mListener) {
                    mListener.onItemClick(null, position);
                }
            }

            /**
             * Launches the full-screen player through the application context; fromStart is passed
             * on unchanged.
             */
            protected void playVideo(MediaWrapper mw,final boolean fromStart){

                mw.removeFlags(8);
                VideoPlayerActivity.start(DMApplication.getAppContext(), mw.getUri(),fromStart);
            }

            @Override
            public void onBufferingUpdate(int percent, int duration) {
                // Both seek bars work in percent: the buffered percent goes to secondary progress
                // and the played share to primary progress, e.g. 30000 of 120000 gives 25. Each
                // call also re-enables seeking.
                mSeekBar.setMax(100);
                mOverlaySeekBar.setMax(100);
                mVideoTotalTime.setText(FileSizeFormatter.formatDuration(mController.getDuration()));
                mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(mController.getCurrentPosition()));
                mSeekBar.setSecondaryProgress(percent);
                mOverlaySeekBar.setSecondaryProgress(percent);
                mOverlaySeekBar.setEnabled(true);
                int progress=(int) (100.0f*mController.getCurrentPosition()/ mController.getDuration());
                mSeekBar.setProgress(progress);
                mOverlaySeekBar.setProgress(progress);
            }

            @Override
            public void onPlayStart() {
                // Hides the cover and removes any pending auto-hide before hiding the overlay, so
                // an older delayed message cannot fire later.
                mVideoDefaultCover.setVisibility(View.GONE);
                mHandler.removeMessages(HIDE_OVERLAY);
                mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_play);
                mVideoBufferProgressBar.setVisibility(View.GONE);
                mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(0L));

                updateOverlay(false);
            }

            @Override
            public void onPlayPause() {
                mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
            }

            @Override
            public void onPlayCompletion() {
                // Stops the controller and brings back the cover image for this row.
                mController.stop();
                mVideoDefaultCover.setVisibility(View.VISIBLE);
                mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
               setDefaultCover();
            }

            @Override
            public void onPlayStop() {
                // Unlike completion, a stop also resets both seek bars and the played time to
                // zero.
                mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
                mVideoDefaultCover.setVisibility(View.VISIBLE);
               setDefaultCover();
                mSeekBar.setProgress(0);
                mOverlaySeekBar.setProgress(0);
                mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(0L));
            }

            @Override
            public void onPlayError() {
                // Only the cover and icon are restored; mLastUrl is kept, so the next tap on this
                // item is not treated as a new stream.
                mVideoDefaultCover.setVisibility(View.VISIBLE);
                mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
                setDefaultCover();
            }

            /**
             * Cover name is the video name with its extension replaced by .jpg, e.g. 'clip.mp4'
             * gives 'clip.jpg', looked up in the video info folder. A missing file falls back to
             * the default image and queues the name with CoverCacheCleaner; any exception is
             * swallowed and leaves the current image.
             */
            public void setDefaultCover(){
               // open cover_loader
                final int pos=getAdapterPosition();
                if(pos<0||mList.size()<=pos){
                    return;
                }
                try{
                   VideoDownLoadInfo info= mList.get(pos);
                    if(info!=null){
                        String name=info.getName();
                        String coverName=name.substring(0,name.lastIndexOf("."));
                        coverName=coverName+".jpg";
                        String path= HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR+"/"+coverName;
                        File file=new File(path);
                        if(file.exists()){
                            Bitmap cover = CoverLoader.getBitmap(path);
                            mVideoDefaultCover.setImageBitmap(cover);
                        }else{
                            mVideoDefaultCover.setImageResource(R.drawable.dm_default_video_cover);
                            CoverCacheCleaner.enqueueCoverName(coverName);
                        }
                    }
                }catch (Exception e){

                }

            }

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only a finger-down toggles the overlay; returning false leaves the event for
                // other handlers, such as the seek bar.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateOverlay(true);
                        break;
                }
                return false;
            }
            /**
             * false only hides, and only when shown. true flips the state: hiding also cancels the
             * pending auto-hide, while showing schedules one.
             */
            private void updateOverlay( boolean toggle) {
                if(toggle==false){
                    if(isOverlayShow){
                        mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                        mOverlayLayout.setVisibility(View.GONE);
                        mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                        mPlayPauseButton.setVisibility(View.GONE);
                        isOverlayShow = false;
                    }
                }else{
                    if (isOverlayShow) {
                        mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                        mOverlayLayout.setVisibility(View.GONE);
                        mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                        mPlayPauseButton.setVisibility(View.GONE);
                        isOverlayShow = false;
                        mHandler.removeMessages(HIDE_OVERLAY);
                    } else {
                        mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_in));
                        mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_in));
                        mOverlayLayout.setVisibility(View.VISIBLE);
                        mPlayPauseButton.setVisibility(View.VISIBLE);
                        isOverlayShow = true;
                        // The overlay hides itself again after 3000 ms through the HIDE_OVERLAY
                        // message.
                        mHandler.sendEmptyMessageDelayed(HIDE_OVERLAY, 3000);
                    }
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress is a percent of the duration, e.g. 40 of 600000
                // gives 240000. A target past 300000 is clamped there, playback stops, the played
                // time shows that limit, the help dialog opens and seeking stays off until a later
                // buffering update enables it.
                if (fromUser) {
                    int currentPosition = (int) (0.01f * progress * mController.getDuration());
                    mController.seekTo(currentPosition);
                    mOverlaySeekBar.setProgress(progress);
                    mSeekBar.setProgress(progress);
                    if(currentPosition>300*1000) {//5分钟
                        mController.seekTo(300*1000);
                        mController.stop();
                        mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(300*1000L));
                        HelpDialogHelper.showDialogWithOkButton(mContext,R.layout.download_help_dialog_layout);
                        mOverlaySeekBar.setEnabled(false);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            /**
             * Listener for tasks started from this holder; each callback first resolves the row
             * through checkCurrentHolder and returns early when the row now shows another item, in
             * which case the map entry is left in place.
             */
            private FileDownloadListener taskDownloadListener = new FileDownloadSampleListener() {

                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.pending(task, soFarBytes, totalBytes);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }
                    holder.updateDownloading(FileDownloadStatus.pending, soFarBytes
                            , totalBytes);
                    // Shown on every pending callback, telling the user the task has been queued.
                    Toast.makeText(DMApplication.getAppContext(),"append to the download queue",Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }
                    holder.updateDownloading(FileDownloadStatus.pending, soFarBytes
                            , totalBytes);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.progress(task, soFarBytes, totalBytes);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }
                    holder.updateDownloading(FileDownloadStatus.progress, soFarBytes
                            , totalBytes);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    super.completed(task);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }

                    // Metadata, cover and database insert run in InsertDataBaseTask; the row is
                    // marked downloaded without waiting for them.
                    TaskExecutor.execute(new InsertDataBaseTask(),new String[]{task.getTargetFilePath()});

                    holder.updateDownloaded();

                    // Completed, paused and failed tasks leave the map, so a later
                    // updateViewHolder for that id finds nothing to tag.
                    TasksManager.getImpl().removeTaskForViewHolder(task.getId());
                    Toast.makeText(DMApplication.getAppContext(),"download success",Toast.LENGTH_SHORT).show();

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.paused(task, soFarBytes, totalBytes);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }
                    holder.updateNotDownloaded(FileDownloadStatus.paused, soFarBytes
                            , totalBytes);
                    TasksManager.getImpl().removeTaskForViewHolder(task.getId());

                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    super.error(task, e);
                    final TaskItemViewHolder holder = checkCurrentHolder(task);
                    if (holder == null) {
                        return;
                    }
                    // Byte counts come from the task itself, since this callback has no byte
                    // arguments.
                    holder.updateNotDownloaded(FileDownloadStatus.error, task.getLargeFileSoFarBytes()
                            , task.getLargeFileTotalBytes());
                    TasksManager.getImpl().removeTaskForViewHolder(task.getId());
                    Toast.makeText(DMApplication.getAppContext(),"download error",Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    // not used
                }

                private TaskItemViewHolder checkCurrentHolder(final BaseDownloadTask task) {
                    // The tag is the holder set by updateViewHolder; once that holder is bound to
                    // a different id it yields null.
                    final TaskItemViewHolder holder = (TaskItemViewHolder) task.getTag();
                    if (holder.id != task.getId()) {
                        // current holder is binding to another model.
                        return null;
                    }

                    return holder;
                }
            };

            /**
             * Sets the finished icon, then fades out and hides the button, leaving the row with no
             * download control.
             */
            public void updateDownloaded() {
                mDownloadProgressBar.setVisibility(View.GONE);
                mVideoDownloadButton.setImageResource(R.drawable.dm_ic_video_download_accomplish);
                mVideoDownloadButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(),android.R.anim.fade_out));
                mVideoDownloadButton.setVisibility(View.GONE);
            }

            /**
             * Fills the ring with the share already saved, e.g. 30 of 120 bytes gives 25; zero or
             * unknown sizes show 0. Paused, error and any other status all show both the ring and
             * the button, so the user can start again.
             */
            public void updateNotDownloaded(final int status, long sofar, long total) {
                if (sofar > 0 && total > 0) {
                    // the task has been downloading.
                    final float percent = sofar / (float) total;
                    mDownloadProgressBar.setMax(100);
                    mDownloadProgressBar.setProgress((int) (percent * 100));
                } else {
                    mDownloadProgressBar.setMax(100);
                    mDownloadProgressBar.setProgress(0);
                }

                mDownloadProgressBar.setTextIsDisplayable(false);
                switch (status) {
                    case FileDownloadStatus.error: // error
                        mDownloadProgressBar.setVisibility(View.VISIBLE);
                        mVideoDownloadButton.setVisibility(View.VISIBLE);
                        break;
                    case FileDownloadStatus.paused: // paused
                        mDownloadProgressBar.setVisibility(View.VISIBLE);
                        mVideoDownloadButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mDownloadProgressBar.setVisibility(View.VISIBLE);
                        mVideoDownloadButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            /**
             * Shows the ring with its percentage text, e.g. 512 of 2048 bytes gives 25, and hides
             * the button for every status, since all cases fall through to default.
             */
            public void updateDownloading(final int status, final long sofar, final long total) {
                final float percent = sofar
                        / (float) total;
                mDownloadProgressBar.setMax(100);
                mDownloadProgressBar.setProgress((int) (percent * 100));
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadProgressBar.setTextIsDisplayable(true);
                switch (status) {
                    case FileDownloadStatus.pending: // pending
                    case FileDownloadStatus.started: // started
                    case FileDownloadStatus.connected: // connected
                    default:
                        mVideoDownloadButton.setVisibility(View.GONE);
                        break;
                }
            }

            /**
             * Runs after a completed download with the file path as its only argument: scans the
             * video folder on the UI thread, then in the background reads metadata, saves a scaled
             * cover and adds a media entry, and finally notifies the refresh listeners.
             */
            private  class  InsertDataBaseTask extends AsyncTask<String,Void,String>{

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    MediaStoreScanner.scanVideoPath(DMApplication.getAppContext());
                }

                @Override
                protected String doInBackground(String... strings) {
                    // No path means nothing to add; onPostExecute does not read the returned
                    // string.
                    if(strings==null||strings.length==0){
                        return "";
                    }
                    MediaMetadataRetriever mmr=null;
                    try{
                        String path = strings[0];
                        File file=new File(path);
                        long modifiedDate = file.lastModified();
                        Uri uri= Uri.fromFile(file);
                        String name = FileUtils.getFileName(path);
                        String title=name.substring(0,name.lastIndexOf('.'));
                        // The retriever work, and with it the database insert, runs only on API
                        // levels from GINGERBREAD_MR1 up.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1){
                            mmr=new MediaMetadataRetriever();
                            mmr.setDataSource(path);
                            String duration=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            long durationLong=Long.parseLong(duration);
                            int width=0;
                            int height=0;
                            // When the default frame is null, frames are requested from position
                            // 1000000 onward in steps of 1000 until one comes back or the position
                            // reaches the parsed duration value.
                            Bitmap bmp=mmr.getFrameAtTime();
                            //looking for no zero frame
                            long skipPosition=1000_000L;//skip the frame
                            while(null==bmp&&skipPosition<durationLong){
                                bmp=mmr.getFrameAtTime(skipPosition);
                                skipPosition+=1000L;
                            }
                            if(null!=bmp){
                                // Width and height are taken from the frame before it is scaled to
                                // 104 by 70 for the cover.
                                width=bmp.getWidth();
                                height=bmp.getHeight();
                                bmp= CoverLoader.scaleToSize(bmp,104,70);
                                String albumArt = CoverLoader.coverDir+"/"+FileUtils.getFileName(uri.getPath())+".cover";
                                // An existing cover file for this name is kept; only a missing one
                                // is written.
                                if (!(new File(albumArt).exists())){
                                    //压缩图片，直到小于60kb
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    int options = 50;
                                    bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                    //循环判断如果压缩后图片是否大于60kb,大于继续压缩,退出循环1kb = 1024字节
                                    while (baos.toByteArray().length / 1024 > 60 && options >= 0) {
                                        //重置baos 即清空baos
                                        baos.reset();
                                        options -= 10;
                                        //这里压缩options%，把压缩后的数据存放到baos中
                                        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                    }
                                    // The cover file is written by CoverLoader.saveBitmap from the
                                    // scaled bitmap at quality 90, named after the video file with
                                    // a .cover suffix.
                                    CoverLoader.saveBitmap(CoverLoader.coverDir,bmp,FileUtils.getFileName(uri.getPath())+".cover",90,false);
                                    baos.flush();
                                    baos.close();
                                }
                            }
                            // The new entry carries the parsed duration, the frame size, the title
                            // without extension and the file's modification time.
                            MediaWrapper mw=new MediaWrapper(uri,0,durationLong,0,null,title,null,null,null,null,width,height,null,
                                    -2,-2,0,0,modifiedDate);

                            MediaDatabase db=MediaDatabase.getInstance();
                            db.addMedia(mw);
                        }
                    }catch (Exception e){//error
                        // Any failure, such as an unreadable file or a missing duration that
                        // Long.parseLong rejects, is printed and the task still returns normally,
                        // so listeners are refreshed either way.
                        e.printStackTrace();
                    }finally {
                        // The retriever is released after success and failure alike.
                        if(mmr!=null){
                            try{
                                mmr.release();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }


                    return "Finished";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                   // Runs on the UI thread after the background work, so refresh listeners can
                   // update views directly.
                   VideoDownloadManager.doDmRefresh();

                }
            }
        }
        /**
         * Process-wide download bookkeeping: models loaded from the database describe each known
         * download, and a map keyed by download id holds tasks started from the list.
         */
        public static  class TasksManager {

            /**
             * The instance is created once, when getImpl first loads this class; JVM class
             * initialisation gives lazy creation without explicit locking.
             */
            private final static class HolderClass {
                private final static TasksManager INSTANCE = new TasksManager();
            }

            public static TasksManager getImpl() {
                return HolderClass.INSTANCE;
            }

            private TasksManagerDBController dbController;
            private SparseArray<BaseDownloadTask> taskSparseArray;
            private List<TasksManagerModel> modelList;
            private FileDownloadConnectListener listener;

            /**
             * Loads all stored models once; later additions go to both this list and the database.
             */
            private TasksManager() {
                taskSparseArray = new SparseArray<>();
                dbController = new TasksManagerDBController();
                modelList = dbController.getAllTasks();
            }
            /**
             * Any earlier listener is removed first, so at most one listener from here is
             * registered with the library.
             */
            private void registerServiceConnectionListener(final WeakReference<TaskItemAdapter>
                                                                   adapterWeakReference) {
                if (listener != null) {
                    FileDownloader.getImpl().removeServiceConnectListener(listener);
                }

                // Connect and disconnect both notify the adapter, if it still exists.
                listener = new FileDownloadConnectListener() {
                    @Override
                    public void connected() {
                        if (adapterWeakReference == null
                                || adapterWeakReference.get() == null) {
                            return;
                        }
                        adapterWeakReference.get().postNotifyDataChanged();
                    }

                    @Override
                    public void disconnected() {
                        if (adapterWeakReference == null
                                || adapterWeakReference.get() == null) {
                            return;
                        }

                        adapterWeakReference.get().postNotifyDataChanged();
                    }
                };

                FileDownloader.getImpl().addServiceConnectListener(listener);
            }

            private void unregisterServiceConnectionListener() {
                FileDownloader.getImpl().removeServiceConnectListener(listener);
                listener = null;
            }

            public TasksManagerModel addTask(final String url) {
                return addTask(url, createPath(url));
            }

            /**
             * An empty url or path yields null. An id already in the list returns its model;
             * otherwise the database creates one, which is appended only when non-null.
             */
            public TasksManagerModel addTask(final String url, final String path) {
                TasksManagerModel model = null;
                if(!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(path)) {
                    final int id = FileDownloadUtils.generateId(url, path);
                    model = getById(id);
                    if (model == null) {
                        model = dbController.addTask(url, path);
                        if (model != null) {
                            modelList.add(model);
                        }
                    }
                }
                return model;
            }

            public boolean isReady() {
                return FileDownloader.getImpl().isServiceConnected();
            }

            // -3: completed
            public boolean isDownloaded(int status) {
                return status == FileDownloadStatus.completed;
            }

            /**
             * Positions at or past the end give null.
             */
            public TasksManagerModel get(int position) {
                return position<modelList.size()?modelList.get(position):null ;
            }

            /**
             * Linear scan over all models; the first one with the id is returned.
             */
            public TasksManagerModel getById(int id) {
                for (TasksManagerModel model : modelList) {
                    if (model.getId() == id) {
                        return model;
                    }
                }
                return null;
            }

            /**
             * An empty url gives null, which the two-argument addTask then rejects.
             */
            public String createPath(String url) {
                if(TextUtils.isEmpty(url)){
                    return null;
                }
                return FileDownloadUtils.getDefaultSaveFilePath(url);
            }

            public void releaseTask() {
                taskSparseArray.clear();
            }

            /**
             * Binds the service and registers the listener only when it is not yet connected; an
             * already connected service keeps whatever listener was registered earlier.
             */
            public void onCreate(final WeakReference<TaskItemAdapter> adapterWeakReference) {
                if (!FileDownloader.getImpl().isServiceConnected()) {
                    FileDownloader.getImpl().bindService();
                    registerServiceConnectionListener(adapterWeakReference);
                }
            }

            /**
             * Clears the map of started tasks but does not pause them; the adapter's onDestroy
             * pauses them separately.
             */
            public void onDestroy() {
                unregisterServiceConnectionListener();
                releaseTask();
            }
            public void addTaskForViewHolder(final BaseDownloadTask task) {
                taskSparseArray.put(task.getId(), task);
            }
            /**
             * Tags the task with the holder now showing its id; ids with no task in the map are
             * ignored.
             */
            public void updateViewHolder(final int id, final TaskItemViewHolder holder) {
                final BaseDownloadTask task = taskSparseArray.get(id);
                if (task == null) {
                    return;
                }
                task.setTag(holder);
            }
            public void removeTaskForViewHolder(final int id) {
                taskSparseArray.remove(id);
            }
            /**
             * Counts stored models, not started tasks.
             */
            public int getTaskCounts() {
                return modelList.size();
            }
            /**
             * Delegates to the library, which reports the status for this id and file path.
             */
            public int getStatus(final int id, final String path) {
                return FileDownloader.getImpl().getStatus(id, path);
            }

            public long getTotal(final int id) {
                return FileDownloader.getImpl().getTotal(id);
            }

            public long getSoFar(final int id) {
                return FileDownloader.getImpl().getSoFar(id);
            }
        }
        private static class DownloadHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

            }
        }
    }
    private static String TAG = VideoDownloadManager.class.getSimpleName();
    /**
     * Static, so each registered listener stays reachable until removeDmRefreshListener takes it
     * out.
     */
    private static List<IDMRefrshable> mDmRefreshListener=new ArrayList<>();

    /**
     * 通知已注册的监听器刷新
     */
    private static void doDmRefresh(){
        // Every registered listener is called with the same code; the list is iterated directly,
        // so a listener must not add or remove listeners from inside DMRefresh, or the ArrayList
        // iterator throws.
        if(mDmRefreshListener!=null){
            for(IDMRefrshable refrshable:mDmRefreshListener){
                refrshable.DMRefresh(10012);
            }
        }

    }
    public static void setDmRefreshListener(IDMRefrshable listener){
        // A listener is added only once; its screen removes it when it is destroyed.
        if(!mDmRefreshListener.contains(listener)){
            mDmRefreshListener.add(listener);
        }
    }
    public static void removeDmRefreshListener(IDMRefrshable listener){
        // Removing a listener that was never added does nothing.
        mDmRefreshListener.remove(listener);
    }
}
