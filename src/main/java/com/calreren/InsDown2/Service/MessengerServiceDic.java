/*
 * Runs as a started Android service that watches the clipboard for Instagram links and downloads
 * the media they point to. Clipboard text goes through urlParsing, which either queues a direct
 * .jpg or .mp4 link at once or posts a page link to MainWorkerHandler on a background
 * HandlerThread. Parsed InstaData comes back to uiUpdateHandler, which stores it in DB and calls
 * startDownload. startDownload asks DB whether the URL may be fetched and how many downloads
 * remain, then hands the file to FileDownLoad, whose listener updates downloadRequest,
 * notifications and broadcasts. onStartCommand must run first, because it creates the thread, the
 * worker handler and the clipboard listener that the rest rely on.
 */
package com.calreren.InsDown2.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.androidquery.callback.AjaxCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.calreren.InsDown2.Const;
import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Main2Activity;
import com.calreren.InsDown2.Model.DownloadInfo;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.Model.MyAppInfo;
import com.calreren.InsDown2.R;
import com.calreren.InsDown2.async.FileDownLoad;
import com.calreren.InsDown2.async.FileDownloadInfo;
import com.calreren.InsDown2.util.Log;
import com.calreren.InsDown2.util.MainWorkerHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MessengerServiceDic extends Service implements ClipboardManager.OnPrimaryClipChangedListener{


    public static final String REQUEST_DOWNLOAD = "action.INSTA_DOWNLOAD";
    /**
     * Notification ids: 10 for the progress or done notice, 11 for the quota notice and
     * Integer.MAX_VALUE for the foreground notice. Because they differ, no notice replaces
     * another.
     */
    final int FM_NOTIFICATION_ID = 10;
    final int NOTIFICATION_ID_DOWNLOAD = 11;
    final int FORGROUND_ID = Integer.MAX_VALUE;

    public static final String EXTRA_NAME = "REQURL";

    NotificationManager mNM;
    FileDownLoad mFileDownload;
    public static final String PATH = "/INSTADOWN";
    ArrayList<Long> downloadIds;
    /**
     * URLs queued in FileDownLoad and not yet reported done. Its size picks between the progress
     * text and the done text in addNotification.
     */
    ArrayList<String> downloadRequest;
    /**
     * Looked up by download URL in onStartCommand to skip a URL it already holds.
     */
    HashMap<String, InstaData> mDownloadHash;

    ClipboardManager mClipboard;

    /**
     * Stays null until the first onStartCommand starts the thread, so urlParsing and the retry
     * path depend on that call having run.
     */
    protected MainWorkerHandler mMainWorkerHandler;

    //공유된 링크
    static String clipText = "";
    /**
     * Time in milliseconds of the last accepted text. Together with the static clipText it forms
     * the one-second repeat filter in urlParsing.
     */
    long cliptime = 0 ;

    /**
     * Started once in onStartCommand and quit in onDestroy. A Java thread cannot be started twice,
     * which is why the start is guarded by isAlive.
     */
    private HandlerThread mHandlerThread = new HandlerThread("MessengerServiceDic");
    /**
     * One channel id serves all three notices.
     */
    String channelId = "INSTADOWN_CHID";
    String channelName = "INSTADOWN_CH";

    // 동적(Dynamically)으로 방송 수신자를 등록하기 위해 인텐트 필터를 사용한다.
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.ACTION_CLOSENOTI");

    private BroadcastReceiver closeBroadcastReceiver;

    public MessengerServiceDic() {
    }

    /**
     * Created without a looper, so it runs on the thread that constructs the service. It is handed
     * to the worker handler in onStartCommand. Messages with what 1 carry InstaData, or null,
     * which is only reported to analytics.
     */
    Handler uiUpdateHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            if(msg.what == 1){

                if(msg.obj != null ){
                    InstaData mInstaData = (InstaData)msg.obj;
                    Log.d ("111>>>>" + mInstaData.toString());

                    // Saved before the URL check, so a result without a download URL is still
                    // recorded.
                    DB.getInstance (getApplicationContext ())
                            .setDownloadInfo (mInstaData);

                    if(mInstaData.downloadURL!=null && mInstaData.downloadURL.length ()>0){
                        Log.d ("111>>>>" + mInstaData.downloadURL);
                        startDownload (mInstaData);

                    }else{
                        // Retry values 0, 1 and 2 are sent back for another parse; from 3 on the
                        // item is dropped. The counter is not changed here.
                        if(mInstaData.retry < 3){
                            //3번 미만 실패에 대해서는 재시도
                            mMainWorkerHandler.sendMessage 
                                    (mMainWorkerHandler.obtainMessage (MainWorkerHandler.WORKMSG_GET_HTML_RETRY, mInstaData));
                        }
                    }
                }
                else{

                    // The label is clipText, the last text urlParsing accepted.
                    MyAppInfo.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("공유URL복사")
                            .setAction("요청실패")
                            .setLabel (clipText)
                            .build());
                }
            }else if(msg.what ==0 ){

            }
        }
    };

    /**
     * Runs only for data whose parse succeeded. It needs DB approval for the URL and at least one
     * remaining download; otherwise it shows the quota notice and reports the URL as done.
     */
    private void startDownload (InstaData mInstaData) {
        File dest = null;

        try{
            if(mInstaData.isParseSuccess ()){
                //db에도 등록 되어있지 않고.

                boolean downloadCheck = DB.getInstance (this)
                        .getDownloadList (mInstaData.downloadURL);

                Log.d ("data.downloadURL : " + mInstaData.downloadURL);
                Log.d ("downloadCheck : " + downloadCheck );

                // A false answer from DB ends here, with no broadcast and no notice.
                if(!downloadCheck) return;

                //DB에서 확인. 다운로드 중복확인
                if(this.checkRemainDownloadCount (false) <= 0){
                    // With zero or fewer downloads left, the item is stored with notdownload 0 and
                    // DOWNLOADDONE is broadcast for the URL even though nothing was fetched.
                    addDownloadNotification ();
                    mInstaData.notdownload = 0;
                    DB.getInstance (this)
                            .updateDownloadInfo(mInstaData);

                    Intent intent = new Intent( "com.calreren.InsDown.DOWNLOADDONE" ) ;
                    intent.putExtra ("downloadurl", mInstaData.downloadURL);

                    this.sendBroadcast(intent);
                    return;
                }else{
                    // 1 marks an item that is being queued; the quota path above stores 0.
                    mInstaData.notdownload = 1;
                    DB.getInstance (this)
                            .updateDownloadInfo(mInstaData);

                }

                dest  = Const.getDestPath (mInstaData, Const.getSettingPath(this));

                Log.d("dest : " + dest.getAbsolutePath());

                // Added before queuing so the first OnProgress notice already counts this URL. A
                // URL queued twice is listed twice, and each done callback removes one entry.
                downloadRequest.add (mInstaData.downloadURL);

                // Every queued file reports to the same listener field below.
                mFileDownload.addUrl(new FileDownloadInfo (
                        dest.getAbsolutePath(),
                        mInstaData.downloadURL,
                        mInstaData.downloadURL,
                        listener,
                        mInstaData.downloadcount));

                Log.d("requestURL : " + mInstaData.downloadURL);

            }
        }catch(Exception ex){
            Log.exception (ex);
        }
    }

    /**
     * Asks DB for the remaining downloads and passes addCount through. Only when addCount is true
     * and the count is 0 or less does it show the quota notice and return -1. With false the raw
     * count comes back, so callers test for <= 0.
     */
    private int checkRemainDownloadCount(boolean addCount){
        Log.d ("checkRemainDownloadCount : " );
        int cnt = DB.getInstance (this).getDownloadCount(addCount);
        if(addCount && cnt<=0){
            addDownloadNotification ();
            return -1;
        }

        return cnt;
    }

    AjaxCallback<File> cb = new AjaxCallback<File> () {};
    FileDownLoad.ListenerFileDownlaod listener = new FileDownLoad.ListenerFileDownlaod(){
        @Override
        public void OnProgress (String url, int size) {

            // Rebuilds the shared notice on every progress callback; its text depends on the
            // pending count, not on size.
            addNotification ();

        }

        @Override
        public void OnDownlaodDone (String requestURL, boolean success, String dest, int cnt) {
            // Removed first so the addNotification call at the end sees the new count: with 1
            // pending, the list drops to 0 and the notice switches to the done text.
            downloadRequest.remove (requestURL);

            // Only a cnt of 1 is reported to DB with addCount true.
            if(cnt ==1){
                checkRemainDownloadCount (true);
            }

            try{
                Log.d("params 여기 맞잖아.. : " + requestURL);


                // DOWNLOADDONE is sent whether success is true or false.
                Intent Broadcast = new Intent( "com.calreren.InsDown.DOWNLOADDONE" ) ;
                Broadcast.putExtra ("downloadurl", requestURL);

                sendBroadcast(Broadcast);

            }catch(Exception ex){

            }

            // Asks the media scanner to index the file at dest so gallery apps can list it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(dest));
            intent.setData(uri);

            sendBroadcast(intent);
            addNotification ();
        }
    };

    @Override
    public void onPrimaryClipChanged() {
        updateClipData(true);
    }

    // notify

    private void addNotification(){
        // Builds the single progress-or-done notice under FM_NOTIFICATION_ID, so each call
        // replaces the previous notice rather than adding one.
        String message = "";

        // With nothing pending, the remaining count is appended, e.g. "<done> (<count> 5)".
        if(downloadRequest.size ()==0){
            message = getString (R.string.download_done)
                    +" (" + getString (R.string.action_downloadcount)
                    + checkRemainDownloadCount (false)+")"
            ;

        }else{
            // With 2 URLs pending, the download_progress format string receives 2.
            message = String.format(getString (R.string.download_progress),downloadRequest.size ());
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mcBuilder;
        // Android 8.0 and later need a channel. Creating a channel with an existing id leaves it
        // in place, so doing it on every call is allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel chatChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(chatChannel);
            mcBuilder = new NotificationCompat.Builder(this, chatChannel.getId())
                    .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);
        } else {
            mcBuilder = new NotificationCompat.Builder(this)

                    .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
            ;
        }
        // The ticker is set only for the done state, not for progress updates.
        if(downloadRequest.size ()==0)
            mcBuilder.setTicker(getString(R.string.download_done));

        Intent notintent = new Intent(this, Main2Activity.class);

        // Tapping opens Main2Activity. FLAG_ONE_SHOT lets the pending intent be used only once.
        mcBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notintent, PendingIntent.FLAG_ONE_SHOT));
        mcBuilder.setAutoCancel(true);

        mNotificationManager.notify(FM_NOTIFICATION_ID,mcBuilder.build());
    }

    /**
     * Shows the quota notice under its own id, 11, so it sits beside the progress notice rather
     * than replacing it.
     */
    private void addDownloadNotification(){
        String message = getString (R.string.download_noti);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mcBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel chatChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(chatChannel);
            mcBuilder = new NotificationCompat.Builder(this, chatChannel.getId())
                    .setSmallIcon(R.drawable.ic_favorite_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);
        } else {
            mcBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_favorite_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    ;
        }

        Intent notintent = new Intent(this, Main2Activity.class);
        notintent.putExtra ("dontheart", true);
        notintent.putExtra ("closenoti", false);
        // Its own request code: PendingIntents match without their extras, so code 0 would reuse
        // the progress notice's intent.
        mcBuilder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID_DOWNLOAD, notintent, PendingIntent.FLAG_ONE_SHOT));
        mcBuilder.setAutoCancel(true);

        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD,mcBuilder.build());
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        Log.d("@life : onCreate" );
    }

    /**
     * Puts the service in the foreground with a notice whose tap broadcasts ACTION_CLOSENOTI.
     * startId is not used. Failures are rethrown to onStartCommand, which logs them and skips
     * registering the new receiver.
     */
    private void setNotification(int startId) throws Exception {
        Log.i("setNotification");

        NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        intent.setAction("com.calreren.InsDown.ACTION_CLOSENOTI");
        // This is sent before this start registers its receiver, and the receiver of an earlier
        // start is unregistered first, so it does not stop the service that is starting again.
        sendBroadcast(intent);

        // 알림을 누르면 서비스를 종료하는 브로드캐스트가 전송된다.
        PendingIntent mNotifyPendingIntent = PendingIntent.getBroadcast(this, 10, intent, PendingIntent.FLAG_ONE_SHOT);

        try {
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Create the notification channel
                NotificationChannel chatChannel = new NotificationChannel(
                        channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                mNotifyMgr.createNotificationChannel(chatChannel);

                builder = new NotificationCompat.Builder(this, chatChannel.getId())
                        .setSmallIcon(R.drawable.baseline_extension_white_24)
                        .setContentTitle(getString(R.string.noti_titile))
                        .setContentIntent(mNotifyPendingIntent)
                        .setContentText(getString(R.string.noti_ex));

            } else {

                builder = new NotificationCompat.Builder(this)

                        .setSmallIcon(R.drawable.baseline_extension_white_24)
                        .setContentTitle(getString(R.string.noti_titile))
                        .setContentIntent(mNotifyPendingIntent)
                        .setContentText(getString(R.string.noti_ex))
                ;

            }

            Notification postNotifivation = builder.build();

            // Calling startForeground on each plain start keeps the same notice id, so the
            // foreground notice is updated in place.
            startForeground(FORGROUND_ID, postNotifivation);

        } catch (Exception e) {
            throw e;

        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Created lazily so the lists survive repeated start commands to the same instance.
        if(downloadIds == null)
            downloadIds = new ArrayList<Long>();

        if(downloadRequest == null)
            downloadRequest = new ArrayList<String>();

        if(mDownloadHash == null)
            mDownloadHash = new HashMap<String, InstaData>();

        if(mFileDownload == null){
            mFileDownload = new FileDownLoad (this, null);
        }

        try{
            // The alive check also keeps the clipboard listener from being added more than once.
            if(!mHandlerThread.isAlive ()){
                mHandlerThread.start ();

                mClipboard = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);
                mClipboard.addPrimaryClipChangedListener(this);

                mMainWorkerHandler = new MainWorkerHandler(mHandlerThread.getLooper());
                mMainWorkerHandler.setContext (this.getApplicationContext ());
                mMainWorkerHandler.setUIHandler (uiUpdateHandler);
                Log.e("Thread is starting");
            }else{
                Log.e("Thread is Alive");
            }
        }catch(Exception ex){

        }

        try{
            // A serialized InstaData skips parsing and goes straight to startDownload. This path
            // and the next return before the foreground setup, so neither sets up the foreground
            // notice.
            if (intent != null && intent.hasExtra("clipboardURL")) {
                InstaData data = (InstaData)intent.getSerializableExtra ("clipboardURL");
                Log.d("@life : onStartCommand : " + data.toString ());

                if(!mDownloadHash.containsKey(data.downloadURL)){
                    // Set to 1 before queuing; the done callback reports a cnt of 1 to DB with
                    // addCount true.
                    data.downloadcount = 1;
                    startDownload (data);
                }
                return START_NOT_STICKY;
            }
        }catch(Exception exception){

        }

        try{
            if (intent != null && intent.hasExtra("clipboardURLDownloadIntent")) {
                // A text extra takes the same path as a clipboard change, including the one-second
                // repeat filter.
                urlParsing (intent.getStringExtra ("clipboardURLDownloadIntent"));
                return START_NOT_STICKY;
            }
        }catch(Exception exception){

        }
        try {
            // Unregistering the previous receiver first keeps only one receiver across repeated
            // plain starts.
            if (closeBroadcastReceiver != null)
                unregisterReceiver(closeBroadcastReceiver);

            setNotification(startId);

            closeBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 알림 종료 방송을 받으면 서비스를 멈춘다.
                    try{
                        // The receiver compares the action even though the filter already limits
                        // it to this one action.
                        if(intent.getAction().equals("com.calreren.InsDown.ACTION_CLOSENOTI")){
                            stopSelf();
                        }
                    }catch(Exception ex){

                    }
                }
            };

            registerReceiver(closeBroadcastReceiver, filter);

        } catch (Exception e) {
            Log.exception(e);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy () {
        Log.e("Thread is onDestroy");

        super.onDestroy ();
        try{
            // Wrapped in try because the receiver is null when no plain start happened, and
            // unregistering a receiver that is not registered throws.
            this.unregisterReceiver (closeBroadcastReceiver);

        }catch(Exception ex){

        }
        // The clipboard listener and the parsing thread end with the service.
        if (mClipboard != null)
            mClipboard.removePrimaryClipChangedListener(this);
        mHandlerThread.quit();
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return super.onUnbind (intent);
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    private void updateClipData (boolean noti) {

        // Reads only the first clip item, coerced to text and trimmed. Text equal to the last
        // accepted clipText is dropped before urlParsing, so unchanged clipboard content is not
        // parsed again.
        ClipData data = mClipboard.getPrimaryClip();
        if(data!=null){
            ClipData.Item item = data.getItemAt(0);

            if (item != null && item.coerceToText(this) != null) {
                Log.d("CLIP : " + item.coerceToText (this).toString ().trim ());


                if(!clipText.equals(item.coerceToText (this).toString().trim()))
                    urlParsing(item.coerceToText(this).toString().trim());
            }
        }

    }

    private void urlParsing(String downloadurl){
        Log.d("downloadurl : " + downloadurl);

        // Example: the same URL arrives at 0 ms and again at 500 ms, so the second is dropped; a
        // copy at 1500 ms passes. A different URL always passes.
        if(!clipText.equals(downloadurl) || System.currentTimeMillis() -cliptime > 1000){
            //1초안에 같은 URL을 받아도 받지 않는다.

            clipText = downloadurl;
            cliptime = System.currentTimeMillis();

            // The direct branch below is taken only when the text ends in .jpg or .mp4, contains
            // instagram.com and starts with http. Any other text goes through page parsing.
            if( !(clipText.endsWith(".jpg") || clipText.endsWith(".mp4")) ||
                    !(clipText.contains("instagram.com") && clipText.startsWith("http"))){

                // Text that starts with http and names instagram.com or ig.me is sent whole to the
                // worker as a page URL.
                if((this.clipText.contains("instagram.com") || this.clipText.contains("ig.me") )
                        && this.clipText.startsWith("http")){
                    DownloadInfo mDownLoadInfo = new DownloadInfo();

                    // The id is a random UUID string followed by the current milliseconds modulo
                    // Integer.MAX_VALUE, concatenated as text.
                    mDownLoadInfo.downloadID = UUID.randomUUID().toString() + System.currentTimeMillis ()%Integer.MAX_VALUE;
                    mDownLoadInfo.instaUrl = this.clipText;
                    mMainWorkerHandler.sendMessage(mMainWorkerHandler.obtainMessage(
                            MainWorkerHandler.WORKMSG_GET_HTML,mDownLoadInfo));

                }else{
                    String url = getURL(clipText);
                    // When no http is found, getURL returns an empty string, which fails
                    // startsWith, so nothing is sent.
                    if ((url.contains("instagram.com") || clipText.contains("ig.me"))
                            && url.startsWith("http")) {
                        DownloadInfo mDownLoadInfo = new DownloadInfo();
                        mDownLoadInfo.downloadID = UUID.randomUUID().toString() + System.currentTimeMillis ()%Integer.MAX_VALUE;
                        mDownLoadInfo.instaUrl = url;
                        mMainWorkerHandler.sendMessage(mMainWorkerHandler.obtainMessage(
                                MainWorkerHandler.WORKMSG_GET_HTML,mDownLoadInfo));
                    }
                }


            }else{
                //원본일 경우는 바로 다운로드
                InstaData data = new InstaData ();
                // The clipboard text is used as the file URL with no parsing. downloadcount is set
                // to 1, so the done callback counts it.
                data.downloadURL = downloadurl;
                data.downloadcount = 1;
                data.name = null;
                data.origianl = "";
                startDownload (data);
            }
        }


    }

    private String getURL(String original) {
        // The link runs from "http" to the next white space, query or end of the text, and loses
        // its trailing slash.
        int pos1 = original.indexOf("http");
        // Stays empty when the text contains no "http".
        String url = "";
        if(pos1 != -1)
            url = original.substring (pos1).split ("[\\s?]")[0].replaceAll ("/+$", "");

        return url;
    }
}
