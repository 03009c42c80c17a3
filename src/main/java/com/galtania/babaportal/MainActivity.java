/*
 * Shows a web portal in a full-screen WebView, and exits with an alert if no network reports a
 * connection at start. applyWebViewSettings installs the clients that drive a percent loading
 * dialog (dl, spinnerText), back-key history navigation and hand-off of media URLs to other apps.
 * A long press runs onCreateContextMenu, which finds a link URL in linkURL and offers to download
 * it. Downloads go through DownloadManager, with the id kept in enqueue, and the receiver
 * registered between onResume and onPause toasts the outcome of that last id.
 */
package com.galtania.babaportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity {

	private WebView mainwv;
	private TextView spinnerText;
	/**
	 * Start page, loaded in onCreate and by the home button.
	 */
	private static String LOGIN_URL = "http://webhome.example";
	/**
	 * Loading dialog; nulled after each page completes so the next progress event builds a fresh
	 * one through initSpinner.
	 */
	private Dialog dl;
	/**
	 * Link chosen by a long press; empty means none, and onCreateContextMenu resets it each time.
	 */
	String linkURL = "";
	/**
	 * Both are set only when a download starts; enqueue holds the newest id, so a newer download
	 * replaces the one the receiver watches.
	 */
	private DownloadManager dm;
    private long enqueue;
    
	/**
	 * Registered in onResume and unregistered in onPause, so a download that ends while the
	 * activity is paused brings no toast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        // Only a broadcast for the most recent enqueue here is reported; before any
		        // download dm is null and nothing is shown.
		        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && dm != null && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == enqueue) {
		        	
		            // Looks up the status row of the watched download by its id.
		            DownloadManager.Query query = new DownloadManager.Query();
		            query.setFilterById(enqueue);
		            Cursor c = dm.query(query);
		            // An empty cursor, for example for a removed download, shows nothing.
		            if (c.moveToFirst()) {
		                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
		               
		                	Toast t = Toast.makeText(getApplicationContext(), "Download finished :-)", Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);

							setToastMsgColor(t);
							t.show();
		                    
		                } else {
						
		                	
							Toast t = Toast.makeText(getApplicationContext(), "Download failed :-(", Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);

							setToastMsgColor(t);
							t.show();
		                    
		                   
		                }
		            }
		            c.close();
		        }
		    }
		};
	
	
	 /**
	  * Where the toast has its own view with an android.R.id.message text view, makes the text
	  * white at 17 on a red background; a text toast drawn by the system (Android 11 on) has no
	  * view and is shown as it is.
	  */
	 private void setToastMsgColor(Toast tt) {
		if (tt.getView() == null) return;
		TextView tt_v = (TextView) tt.getView().findViewById(android.R.id.message);
	    tt.getView().setBackgroundColor(Color.RED);
	    tt_v.setTextColor(Color.parseColor("#FFFFFF"));
	    tt_v.setTextSize(17f);

	}
	
	
	/**
	 * Builds an untitled dialog on a transparent window from custom_progress_background. If a step
	 * throws, dl may be set while spinnerText stays null, and onProgressChanged then never shows
	 * it.
	 */
	private void initSpinner() {
		try {
			dl = new Dialog(this, android.R.style.Theme_Dialog);
			dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dl.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dl.setContentView(R.drawable.custom_progress_background);
			spinnerText = (TextView) dl.findViewById(R.id.spinnerText);
			spinnerText.setText("Loading");
			// Back may dismiss it, but dl stays set, so the next progress event shows the same
			// dialog again.
			dl.setCancelable(true);
		   
		} catch (Exception e) {

		}
	}

	

	/**
	 * Returns true as soon as any network entry is CONNECTED; for entries [DISCONNECTED,
	 * CONNECTED] it returns at the second. On an exception it toasts the exception text and
	 * returns false, which onCreate treats as offline.
	 */
	private boolean isConnectingToInternet() {

		try {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null)
					for (int i = 0; i < info.length; i++)
						if (info[i].getState() == NetworkInfo.State.CONNECTED)
							return true;
			}

		} catch (Exception e) {

			Toast t = Toast.makeText(this,e.toString(), Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);

						setToastMsgColor(t);
						t.show();
						t.show();
						t.show();

		}

		return false;

	}

	

	/**
	 * Does nothing before mainwv is found in onCreate. It also runs again from onButtonClick and
	 * from the image-link catcher, where it puts back the main WebViewClient.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void applyWebViewSettings() {

		if (mainwv != null) {
			// 24 means a 24 percent start scale; with a wide viewport and overview mode the whole
			// page is fitted to the screen.
			mainwv.setInitialScale(24);
			mainwv.setVerticalScrollBarEnabled(false);
			mainwv.setHorizontalScrollBarEnabled(false);
			mainwv.setScrollbarFadingEnabled(true);
			mainwv.getSettings().setLoadWithOverviewMode(true);
			mainwv.getSettings().setUseWideViewPort(true);
			mainwv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			mainwv.getSettings().setBuiltInZoomControls(false);
			mainwv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			// With no cache every load and reload is fetched from the network.
			mainwv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mainwv.getSettings().setAppCacheEnabled(false);
			mainwv.getSettings().setJavaScriptEnabled(true);
			mainwv.getSettings().setSupportZoom(false);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				 // The Runnable runs at once on this thread; it only carries the NewApi
				 // suppression for a call added in Honeycomb.
				 new Runnable() {

						@SuppressLint("NewApi")
						public void run() {

							mainwv.getSettings().setDisplayZoomControls(false);

						}

					}.run();
			}
			
			mainwv.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down is handled. Back goes one step back in the page history and is
					// consumed; with no history, false lets the activity handle Back.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						WebView webView = (WebView) v;
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (webView.canGoBack()) {
								webView.goBack();
								return true;
							}
							break;

						}
					}
					return false;
				}

			});
			// Hides the page and shows the dialog with the current percent, so 40 reads "40%". At
			// 100 it closes and nulls the dialog and shows the page.
			mainwv.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {

					mainwv.setVisibility(WebView.INVISIBLE);
					
					
					if (dl == null) {
						initSpinner();
					}
					if (dl != null && spinnerText != null) {

						if (!dl.isShowing()) {
							dl.show();
						}
						spinnerText.setText(progress + "%");
					}

					if (progress == 100) {

						if (dl != null && dl.isShowing()) {
							dl.cancel();
							dl = null;
						}
						mainwv.setVisibility(WebView.VISIBLE);

					}

				}
			});
			
			// Closes the dialog and shows the page once loading ends. The null check means the
			// progress handler and this one can both run without closing it twice.
			mainwv.setWebViewClient(new WebViewClient() {
		        	@Override 
		            public void onPageFinished(WebView view, String url) {
		        		
						if (dl != null && dl.isShowing()) {
							dl.cancel();
							dl = null;
						}
		        		mainwv.setVisibility(WebView.VISIBLE);

		          }
		        	
				

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The match ignores case, so ".../talk.Mp3" becomes ".MP3" and goes to a
					// chooser while the WebView stays put. A query string after the suffix, as in
					// "a.pdf?x=1", is not matched. Returning false lets the WebView load every
					// other URL itself.
					if (url != null && (url.toUpperCase().endsWith(".MP3") || url.toUpperCase().endsWith(".MP4") || url.toUpperCase().endsWith(".PDF"))) {
		                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                view.getContext().startActivity(Intent.createChooser(in, "Open with"));
		                return true;
		            }
			    return false;
				}
		      });
		}
		

	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// When offline, mainwv stays null and no page is loaded.
		if (!isConnectingToInternet()) {
			try {
				
				AlertDialog alertDialog;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
					alertDialog = new AlertDialog.Builder(MainActivity.this,AlertDialog.THEME_HOLO_LIGHT).create();

				}
				else {
					alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				}
				
				 
	                // Setting Dialog Title
	                alertDialog.setTitle("Internet Connection");
	 
	                // Setting Dialog Message
	                alertDialog.setMessage("\nYou are not connected to a working internet connection\n\nWill exit now..");
	 
	                // Setting Icon to Dialog
	                alertDialog.setIcon(R.drawable.fail);
	                // Not cancelable, so only OK closes it, and OK finishes the activity.
	                alertDialog.setCancelable(false);
	                
	                // Setting OK Button
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.cancel();
	                        MainActivity.this.finish();
	                    }
	                });
	 
	                // Showing Alert Message
	                alertDialog.show();
				
			} catch (Exception e) {
				
			}

		} else {
			initSpinner();

			mainwv = (WebView) findViewById(R.id.mainwv);
			 // Registering makes a long press on the page reach onCreateContextMenu.
			 registerForContextMenu(mainwv);
			 // Runs before loadUrl so the first page already reports progress to the dialog.
			 applyWebViewSettings();
			mainwv.loadUrl(LOGIN_URL);
		}

		
		
	}

	/**
	 * Picks the action by view id: refresh, home or close. The settings are reapplied first.
	 */
	public void onButtonClick(View v)
    { 
      
      int id = v.getId();
     
      if(mainwv!=null) {
    	  applyWebViewSettings();
      }
      if (id == R.id.refresh) {
    	  // Reloads through JavaScript, so it needs the JavaScript setting applied just above.
    	  mainwv.loadUrl("javascript:window.location.reload(true)");
      }
    
      else if (id == R.id.home) {
              
    	  mainwv.loadUrl(LOGIN_URL);
     }
   else if (id == R.id.close) {
	   // Built with the application context, and shown before finish.
	   Toast t = Toast.makeText(getApplicationContext(), "Om Shanti !!!", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
			setToastMsgColor(t);
			t.show();
	   finish();
	   
	 }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	      if (v instanceof WebView) {
	          WebView.HitTestResult result = ((WebView)v).getHitTestResult();

	         if (result != null) {

	            int type = result.getType();
	            // An image link's target arrives later; the catcher below then opens this menu
	            // again, which finds linkURL set and offers it.
	            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && linkURL.length() == 0) {
	            	// Simulate a click so the link target arrives through shouldOverrideUrlLoading
	            	final WebView webview = (WebView)v;
	            	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
	            	webview.dispatchKeyEvent(event);
	            	KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
	            	webview.dispatchKeyEvent(eventUp);
	            	webview.setWebViewClient(new WebViewClient() {
	            		@Override
	            		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            		// The URL is stored and the navigation is blocked. Reinstalling the main
	            		// clients means this capture runs only once; the prompt then opens.
	            		linkURL = url;
	            		applyWebViewSettings();
	            		view.showContextMenu();
	            		return true;}
					});
	            
	            }
	            
	            else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.IMAGE_TYPE) {
            		// For these types getExtra gives the link target or the image source.
            		linkURL = result.getExtra();
	            }
	        

	            if (linkURL!=null && linkURL.length()>1) {
	            	final AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
	            
	                // Only these suffixes get a prompt; any other link is dropped when linkURL is
	                // cleared below.
	                if(linkURL.toUpperCase().endsWith(".MP3") || linkURL.toUpperCase().endsWith(".MP4") || linkURL.toUpperCase().endsWith(".MPEG") || linkURL.toUpperCase().endsWith(".PDF") || linkURL.toUpperCase().endsWith(".JPG") || linkURL.toUpperCase().endsWith(".PNG") || linkURL.toUpperCase().endsWith(".JPEG") || linkURL.toUpperCase().endsWith(".GIF")) {
	                // For ".../audio/My%20Talk.mp3" this gives "My%20Talk.mp3" and then "My
	                // Talk.mp3". With no slash, lastIndexOf is -1 and the whole URL is used.
	                int  lastOccuranceOfSlash = linkURL.lastIndexOf('/');
	                final String fileName = linkURL.substring(lastOccuranceOfSlash + 1).replaceAll("%20", " ");
	                // A final copy is needed because linkURL is cleared before any button is
	                // pressed.
	                final String fileURL = linkURL;
	                
	                alertBox.setMessage("\nDownload the file ?\n");
	                alertBox.setCancelable(false).setTitle("Download")
	        		.setIcon(R.drawable.success);
	                alertBox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

	                    public void onClick(DialogInterface dialog, int id) {
	 
	                        dialog.dismiss();
	 
	                    }
	                });
	                alertBox.setPositiveButton("Download", new DialogInterface.OnClickListener() {
	                    @SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int id) {
	 
	                    	
	                    	 // Set only here, so the receiver ignores broadcasts until the first
	                    	 // download.
	                    	 dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

	             	        
	    	                // Saves under the derived file name in the public Downloads folder,
	    	                // over Wi-Fi or mobile data, roaming included.
	    	                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileURL));
	    	                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
	    	                        .setAllowedOverRoaming(true).setTitle(fileName)
	    	                        .setDescription(fileName)
	    	                        .setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),fileName)));
	    	                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
	    	                	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

	    	                }
	    	                // Overwrites the watched id; the outcome of an earlier download is
	    	                // then not toasted.
	    	                enqueue = dm.enqueue(request);
	             	        
	             	        
	            	    	Toast t = Toast.makeText(getApplicationContext(), "Download started...\n\nLocation => " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);

							setToastMsgColor(t);
							t.show();
	             	        dialog.dismiss();
	                    }
	 
	                });
	                alertBox.show();
	                 

	            }
	            }
	            // Cleared so that a later press never offers this URL again.
	            linkURL = "";

	         }
	         
	      }
	}

	@Override
	public void onDestroy() {
		// Closes a dialog still on screen before the activity goes away.
		if (dl != null && dl.isShowing()) {
			dl.cancel();
		}
		dl = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(receiver!=null) {
		// Paired with unregisterReceiver in onPause, so each resume registers it once.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(receiver!=null) {
		unregisterReceiver(receiver);
		}
	}
}
