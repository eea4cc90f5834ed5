/*
 * Shows one image downloaded from the URL in the launching intent and closes with a result code
 * picked by one of three buttons. onCreate wires the buttons and calls loadImageFromIntent, which
 * starts a worker thread running downloadBitmap. The thread posts to the main-thread handler: what
 * 100 carries the bitmap, and what 10 closes the screen when no bitmap came back. finish and
 * onDestroy clear the handler's queue.
 */
package com.cyrenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.phoenixp2p.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyImageActivity extends Activity {

	private ImageView imageView;
	private Button finishButton;
	private Button prevButton;
	private Button nextButton;
	
	/**
	 * Runs on the thread that created the activity, so imageView is touched only there; other
	 * message codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){  
         @Override  
         public void handleMessage(Message msg) {  
             super.handleMessage(msg);  
              switch (msg.what) {  
              case 10:  
                  finish();
                  break;
              case 100:  
                  if (msg.obj != null) {  
                       Bitmap bitmap = (Bitmap) msg.obj;  
                       imageView.setImageBitmap(bitmap);  
                  }  
                  break; 
              }              
         }  
   };  
   
    /**
     * Downloading blocks, so it runs on a new thread; a null result finishes the activity without
     * calling setResult, leaving the default result.
     */
    private void loadImageAsync(final String url) {    
        new Thread(new Runnable() {    
            @Override    
            public void run() {  
                Bitmap bitmap=downloadBitmap(url);    
                if(bitmap != null) {
                    Message msg = handler.obtainMessage(100);  
                    msg.obj = bitmap; 
                    handler.sendMessage(msg);                      
                } else {
                    Message msg = handler.obtainMessage(10);  
                    msg.obj = null; 
                    handler.sendMessage(msg);   
				}
            }    
        }).start();    
    } 
    
    /**
     * Decodes the body only for status 200, 202 or 206; any other status, any exception, or a body
     * that fails to decode yields the icon drawable instead, so null returns only when the stream
     * is null or the icon fails to decode. It blocks, and the 35-second timeout limits connecting
     * only.
     */
    public Bitmap downloadBitmap(String iurl) {    
    	Bitmap bmp =  null;
        try {    
        	URL myFileUrl = new URL(iurl);  
        	HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
        	conn.setConnectTimeout(35000);    
        	conn.setDoInput(true);    
        	conn.setUseCaches(false); 
        	conn.connect();  
        	int ndresp = conn.getResponseCode();
        	if ((ndresp==HttpURLConnection.HTTP_PARTIAL)||(ndresp==HttpURLConnection.HTTP_OK)||(ndresp==HttpURLConnection.HTTP_ACCEPTED)) {
	        	InputStream is = conn.getInputStream();   
	        	if (is == null) { 
	        		return null; 
	        	}
	        	bmp = BitmapFactory.decodeStream(is);
	        	is.close();
        	} else {
        		bmp 	= BitmapFactory.decodeResource(getResources(), R.drawable.icon); 
        		conn.disconnect();
        	}
        } catch(Exception e) {
            e.printStackTrace(); 
            bmp 	= BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }
        if (bmp == null) {
        	bmp 	= BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }
        return bmp;    
    }
    
    /**
     * A missing shttpurl extra becomes ".", which new URL rejects, so downloadBitmap falls back to
     * the icon.
     */
    public void loadImageFromIntent() {
    	String shttpurl;
    	Intent intent = getIntent();    
    	shttpurl = intent.getStringExtra("shttpurl");
    	if (shttpurl==null) {
    		shttpurl = ".";
    	}
	    loadImageAsync(shttpurl);
    }
       
	/**
	 * Drops queued image or close messages before the activity finishes.
	 */
	@Override
	public void finish() { 
		handler.removeCallbacksAndMessages(null);  
		MyImageActivity.super.finish();
	}
    
    @Override   
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.activity_image1);           
        imageView = (ImageView) findViewById(R.id.imagv8);

		// Each button sets its own result before finishing: 550 here, 200 for previous, 100 for
		// next.
		finishButton = (Button) findViewById(R.id.button_imgfinish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(550);
				finish();
			}
		});
		prevButton = (Button) findViewById(R.id.button_imgprev);
		nextButton = (Button) findViewById(R.id.button_imgnext);
		prevButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(200);
				finish();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(100);
				finish();
			}
		});        
	    loadImageFromIntent();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);  
	}
}
