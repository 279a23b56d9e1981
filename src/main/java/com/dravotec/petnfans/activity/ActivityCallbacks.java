package com.dravotec.petnfans.activity;

import com.dravotec.petnfans.widgets.StickyScrollView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ActivityCallbacks {

    interface UploadListener {
		public void onFileReady(File file);
	
		public void onProgress(Double value);
		
		public void onUploaded(String data);
		
		public void onFailed(String msg);
    }
    
    interface MultiUploadListener {
		public void onFilesReady(ArrayList<File> files);
	
		public void onProgress(Double value);
		
		public void onUploaded(String data);
		
		public void onFailed(String msg);
    }
    
    interface ApiCallback {
        public void onSuccess();
        public void onError(int code, String errorMsg);
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
    }
    
    interface ApiResultListener {
        public void onResult(JSONObject obj);
        public void onError(int code, String errorMsg);
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
    }
    
    interface ContactsListener {
        public void onContactsLoaded(JSONArray contacts);
    }
    
    interface ValueListener {
        public void onValue(String comment, float rating);
    }
    
    interface DoneListener {
        public void onDone();
    }
    
    interface TextOrListListener {
        public void onText(String text);
        public void onList(JSONArray list);
    }
    
    interface ProgressListener {
        public void onAmount(Double amount);
        public void onComplete();
    }
    
    interface ScrollChangeListener {
        public void onScrollChanged(StickyScrollView scrollView, int x, int y, int oldx, int oldy);
    }
    
    interface IntCountListener {
        public void onCountChanged(int value);
    }
    
    interface IntSelectListener {
        public void onSelected(int value);
    }
    
}
