/*
 * Handles background work messages on the Looper given to the constructor and posts the results to
 * a UI handler. A GET_HTML message carries a DownloadInfo and a retry message carries an
 * InstaData; both run GetInstarData.parseData and post each resulting InstaData to the UI handler
 * as what 1. A tick is forwarded as an empty what 2. setContext and setUIHandler must be called
 * before messages arrive.
 */
package com.calreren.InsDown2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.calreren.InsDown2.Model.DownloadInfo;
import com.calreren.InsDown2.Model.InstaData;

public class MainWorkerHandler extends Handler {

	Context			mContext		= null;
	Handler			mUiHandler		= null;
	AQuery			aq				= null;
	
	public static int WORKMSG_GET_HTML = 1;
	public static int WORKMSG_TICK = 2;
	public static int WORKMSG_GET_HTML_RETRY = 3;
	
	/**
	 * The AQuery passed to parseData is created here only once, so a later call replaces the
	 * context but keeps the first AQuery.
	 */
	public void setContext(Context context) {
		this.mContext = context;
		
		if( aq == null )
			aq = new AQuery( mContext ) ;
	}

	public void setUIHandler(Handler handler) {
		this.mUiHandler = handler;
	}

	public MainWorkerHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {

		// Results are posted only when getData().downloadURL is non-null and non-empty; otherwise
		// nothing reaches the UI handler.
		if( msg.what == WORKMSG_GET_HTML ) {
			Log.d( "MainWorkHandler : WORKMSG_GET_HTML " + ((DownloadInfo)msg.obj).instaUrl ) ;

			GetInstarData getInstgramData = new GetInstarData() ;
			getInstgramData.parseData(((DownloadInfo) msg.obj).instaUrl, ((DownloadInfo) msg.obj).downloadID, aq);

			if (getInstgramData.getData().downloadURL != null && getInstgramData.getData().downloadURL.length() > 0) {
				// In multi mode every item in datas is posted, and only the last one has
				// downloadcount set to 1.
				if (getInstgramData.isMulti ) {
					for (int i = 0 ; i < getInstgramData.datas.size() ; i++) {
						if (i == getInstgramData.datas.size() - 1) {
							InstaData data = getInstgramData.datas.get(i);
							data.downloadcount = 1;
							Log.d("111>>> uihanlder send 1");
							mUiHandler.sendMessage(mUiHandler.obtainMessage(1, data));
						} else {
							mUiHandler.sendMessage(mUiHandler.obtainMessage(1, getInstgramData.datas.get(i)));
							Log.d("111>>> uihanlder send 1");
						}
					}
				} else {
					InstaData data = getInstgramData.getData();
					data.downloadcount = 1;
					mUiHandler.sendMessage( mUiHandler.obtainMessage( 1, data ) ) ;
				}
			}
		} else if( msg.what == WORKMSG_GET_HTML_RETRY ) {
			// The incoming retry count is incremented, and the new data gets one more: an incoming
			// 0 becomes 1, and the fresh request carries 2.
			InstaData temp = (InstaData)msg.obj ;
			temp.retry++ ;
			GetInstarData getInstgramData = new GetInstarData() ;
			getInstgramData.getData().retry = temp.retry+1;

			new WebView(mContext).getSettings().getUserAgentString() ;
			getInstgramData.parseData( temp.origianl, temp.downloadID, aq ) ;

			if (getInstgramData.getData().downloadURL != null && getInstgramData.getData().downloadURL.length() > 0) {
				if(getInstgramData.isMulti ) {
					for( int i = 0 ; i < getInstgramData.datas.size() ; i++ )
					{
						mUiHandler.sendMessage( mUiHandler.obtainMessage( 1, getInstgramData.datas.get(i) ) ) ;
					}
				} else {
					mUiHandler.sendMessage(mUiHandler.obtainMessage(1, getInstgramData.getData()));
				}
			}

		} else if( msg.what == WORKMSG_TICK ) {
			Log.d("TICK>>>>");
			mUiHandler.sendEmptyMessage( 2 ) ;
		}

		super.handleMessage(msg);
	}

}
