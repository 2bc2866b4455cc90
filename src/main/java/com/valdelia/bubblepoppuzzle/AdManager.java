/*
 * Fetches a promotion list and images for the device language from a remote server on a background
 * task, then adds tappable promo views to the main activity's layout and decides whether to show
 * an end-of-game promo dialog. start() runs DownloadOperation, whose doInBackground reads the text
 * files and downloads bitmaps into fields, and whose onPostExecute, on the UI thread, picks one of
 * three layouts from bannerCount and oneApp. In banner mode a Handler-posted Runnable cycles
 * visibility among up to three views. The static promote fields and store URI strings are shared
 * with the activity, and the store URI scheme is chosen once in the constructor.
 */
package com.valdelia.bubblepoppuzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class AdManager {
	static public String appName = "com.valdelia.bubblepoppuzzle";
	static public String appStoreURI = "http://play.google.com/store/apps/details?id=";
	/**
	 * Set alongside appStoreURI by checkGooglePlayInstalled to a publisher search URI in the same
	 * scheme.
	 */
	static public String devStoreURI;
	String serverURL = "http://www.promo-server.example/android/";
	String serverDialogURL = "http://www.promo-server.example/android/endDialog/";
	/**
	 * Joined with a two-letter language code and .txt to name the list file, e.g. en gives
	 * bubble_en.txt, which is also the fallback name.
	 */
	String filePrefix = "bubble_";
	String defaultFileName = "bubble_en.txt";
	String app1Name;
	String app2Name;
	String app3Name;
	Bitmap app1;
	Bitmap app2;
	Bitmap app3;
	/**
	 * Number of rotating banners, 0 to 3, set by readGameFile; 0 selects one of the icon layouts
	 * instead.
	 */
	int bannerCount = 0;
	/**
	 * 1-based index of the banner currently shown, advanced by bannerRunnable.
	 */
	int activeBanner = 1;
	/**
	 * Seconds each banner stays visible; replaced by the list file's fifth line in banner mode.
	 */
	int bannerDuration = 10;
	ImageView appView1;
	ImageView appView2;
	ImageView appView3;
	MainActivity activity = null;
	/**
	 * Bound to the looper of the thread that constructs this object, so posted runnables run on
	 * that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Set when the mode line is 0 and selects the single-icon layout.
	 */
	boolean oneApp = false;
	
	/**
	 * Filled by the background download and read by the activity; promoteCode identifies the
	 * current campaign so that a change can reset earlier dialog choices.
	 */
	public static Bitmap promoteMain;
	public static Bitmap promoteYes;
	public static Bitmap promoteNo;
	public static String promoteAppName;
	public static int promoteCode;
	
    public AdManager(MainActivity act){
    	appView1 = null;
    	appView2 = null;
    	appView3 = null;
    	activity = act;

    	// Chooses the store URI scheme before any click listener builds an Intent from it.
    	checkGooglePlayInstalled();
    }
    Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
    		// Cycles 1..bannerCount: with 3 banners, 1→2→3→1 since 3 % 3 + 1 = 1; bannerCount must
    		// be positive, which onPostExecute checks before the first post.
    		activeBanner = (activeBanner % bannerCount) + 1;
    		changeBanner(activeBanner);
    		// Reposts itself, so the rotation repeats every bannerDuration seconds; nothing in
    		// this class removes the callback.
    		handler.postDelayed(bannerRunnable, bannerDuration * 1000);
        }
    };
    
    public void start(){
    	// Each call starts a separate task that writes the same fields and adds another layout to
    	// the activity.
    	new DownloadOperation().execute();
    }
    
    private class DownloadOperation extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected void onPreExecute() {
	    }
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	// Runs off the UI thread and skips all network work when no connection is reported,
	    	// leaving the bitmaps null. The list file must be read before the images, because the
	    	// image URLs are built from the names and mode it sets.
	    	if (checkInternetConnection()){
	    		readGameFile();
	    		downloadAllImages();
	    		readDialogGameFile();
	    		downloadDialogImages();
	    	}
	    	return null;
	    }
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Runs on the UI thread; connectivity is checked again, so a connection lost during
	    	// the download skips the layout and the dialog logic.
	    	if (checkInternetConnection()){
	    		if (bannerCount > 0){
	    			// Icon side is a sixth of the screen width and banners are five sides wide,
	    			// e.g. 1080 px gives side 180 and a 900 x 180 banner.
	    			createBannerAppsLayout(activity.widthInPixels / 6);
	    			handler.postDelayed(bannerRunnable, bannerDuration * 1000);
	    		}else if (oneApp)
	    			createOneAppLayout(activity.widthInPixels / 8);
	    		else
	    			createAppsLayout(activity.widthInPixels / 6);
	    		// Hides the promo row when the activity's modeID is nonzero.
	    		if (activity.modeID > 0)
	    			activity.appsRelative.setVisibility(View.GONE);	
	    		Log.i("promoteCode",String.valueOf(promoteCode));
	    		Log.i("activity.getPromoteCode()",String.valueOf(activity.getPromoteCode()));
	    		// A new campaign code clears the stored choices and shows the dialog if all three
	    		// images arrived; for the same code the dialog shows again only while
	    		// getAdChoice() is 0 and getNoCount() is below 2.
	    		if (promoteCode != activity.getPromoteCode()){
	    			activity.resetDialogChoices();
	    			if (promoteMain != null && promoteYes != null && promoteNo !=null)
	    				activity.createEndPromoDialog();
	    		} else {
	    			if (activity.getAdChoice() == 0 && activity.getNoCount() < 2){
	    				if (promoteMain != null && promoteYes != null && promoteNo !=null)
	    					activity.createEndPromoDialog();
	    			}
	    		}
	    		// Recorded so a later comparison against the server code detects a new campaign.
	    		activity.setPromoteCode(promoteCode);
	    	}
	    }
	}
    
    /**
     * Places one icon in a container at the top-left corner; the container is side plus an eighth
     * square, padded by an eighth on top and left, with the icon at its bottom-right, e.g. side
     * 135 gives a 151 px container and 16 px padding.
     */
    public void createOneAppLayout(int side){
    	RelativeLayout lay = activity.findViewById(R.id.main);
    	activity.appsRelative = new RelativeLayout(activity);
    	activity.appsRelative.setPadding(side/8, side/8, 0, 0);
        
    	ImageView appView1 = new ImageView(activity);
        appView1.setImageBitmap(app1);
        
        appView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
		        myIntent.setAction(Intent.ACTION_VIEW);
		        // appStoreURI plus the package name from the list file opens that app's store
		        // page.
		        myIntent.setData(Uri.parse(appStoreURI + app1Name));
		        activity.startActivity(myIntent);
			}
		});
        
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(side + side/8, side + side/8);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(side, side);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        activity.appsRelative.setLayoutParams(lp1);
        appView1.setLayoutParams(lp2);

        activity.appsRelative.addView(appView1);
        
        lay.addView(activity.appsRelative);
    }
    
    /**
     * Lays out three side-square icons in a full-width row anchored to the bottom of the main
     * layout, at left, centre and right, with half a side of padding at each end and a quarter
     * side below.
     */
    public void createAppsLayout(int side){
    	RelativeLayout lay = activity.findViewById(R.id.main);
    	activity.appsRelative = new RelativeLayout(activity);
    	activity.appsRelative.setPadding(side / 2, 0, side / 2, side / 4);
        
    	ImageView appView1 = new ImageView(activity);
        appView1.setImageBitmap(app1);
        
        ImageView appView2 = new ImageView(activity);
        appView2.setImageBitmap(app2);
        
        ImageView appView3 = new ImageView(activity);
        appView3.setImageBitmap(app3);
        
        appView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
		        myIntent.setAction(Intent.ACTION_VIEW);
		        myIntent.setData(Uri.parse(appStoreURI + app1Name));
		        activity.startActivity(myIntent);
			}
		});
        appView2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
		        myIntent.setAction(Intent.ACTION_VIEW);
		        myIntent.setData(Uri.parse(appStoreURI + app2Name));
		        activity.startActivity(myIntent);
			}
		});
        appView3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
		        myIntent.setAction(Intent.ACTION_VIEW);
		        myIntent.setData(Uri.parse(appStoreURI + app3Name));
		        activity.startActivity(myIntent);
			}
		});
        
        // Row height is side plus a quarter so the bottom padding leaves exactly side for the
        // icons, e.g. side 180 gives 225 with 45 px of padding.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, side + side / 4);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(side, side);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(side, side);
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(side, side);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        activity.appsRelative.setLayoutParams(lp1);
        appView1.setLayoutParams(lp2);
        appView2.setLayoutParams(lp3);
        appView3.setLayoutParams(lp4);

        activity.appsRelative.addView(appView1);
        activity.appsRelative.addView(appView2);
        activity.appsRelative.addView(appView3);
        
        lay.addView(activity.appsRelative);
    }
    
    /**
     * Builds up to bannerCount banners stacked at the same top-centre spot of a bottom-anchored
     * row; changeBanner later switches which one is visible.
     */
    public void createBannerAppsLayout(int side){
    	RelativeLayout lay = activity.findViewById(R.id.main);
    	activity.appsRelative = new RelativeLayout(activity);
    	activity.appsRelative.setPadding(side / 2, 0, side / 2, side / 4);
        
    	if (bannerCount > 0){
    		appView1 = new ImageView(activity);
    		appView1.setImageBitmap(app1);
    		appView1.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent myIntent = new Intent();
    		        myIntent.setAction(Intent.ACTION_VIEW);
    		        myIntent.setData(Uri.parse(appStoreURI + app1Name));
    		        activity.startActivity(myIntent);
    			}
    		});
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side * 5, side);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            appView1.setLayoutParams(lp);
    	}
        
    	if (bannerCount > 1){
    		appView2 = new ImageView(activity);
    		appView2.setImageBitmap(app2);
    		appView2.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent myIntent = new Intent();
    		        myIntent.setAction(Intent.ACTION_VIEW);
    		        myIntent.setData(Uri.parse(appStoreURI + app2Name));
    		        activity.startActivity(myIntent);
    			}
    		});
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side * 5, side);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            appView2.setLayoutParams(lp);
    	}
        
        if (bannerCount > 2){
		appView3 = new ImageView(activity);
		appView3.setImageBitmap(app3);

		appView3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
		        myIntent.setAction(Intent.ACTION_VIEW);
		        myIntent.setData(Uri.parse(appStoreURI + app3Name));
		        activity.startActivity(myIntent);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side * 5, side);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        appView3.setLayoutParams(lp);
    	}

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, side + side / 4);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        activity.appsRelative.setLayoutParams(lp);
        
        // Only views that were assigned are added; the first starts visible and the rest hidden,
        // so one banner shows at a time.
        if (appView1 != null){
            activity.appsRelative.addView(appView1);
            appView1.setVisibility(View.VISIBLE);
        }
        if (appView2 != null){
	        activity.appsRelative.addView(appView2);
	        appView2.setVisibility(View.GONE);
        }
        if (appView3 != null){
	        activity.appsRelative.addView(appView3);
	        appView3.setVisibility(View.GONE);
        }
        lay.addView(activity.appsRelative);
    }
    
    /**
     * Shows only the view matching i (1 to 3) and hides the others; any other value leaves
     * visibility unchanged, and views never created are skipped.
     */
    public void changeBanner(int i){
    	if (i == 1){
    		if (appView1 != null)
    			appView1.setVisibility(View.VISIBLE);
    		if (appView2 != null)
    		appView2.setVisibility(View.GONE);
    		if (appView3 != null)
    		appView3.setVisibility(View.GONE);
    	} else if (i == 2){
    		if (appView1 != null)
    			appView1.setVisibility(View.GONE);
    		if (appView2 != null)
    			appView2.setVisibility(View.VISIBLE);
    		if (appView3 != null)
    			appView3.setVisibility(View.GONE);
    	} else if (i == 3){
    		if (appView1 != null)
    			appView1.setVisibility(View.GONE);
    		if (appView2 != null)
    			appView2.setVisibility(View.GONE);
    		if (appView3 != null)
    			appView3.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * True while the active network is connected or connecting, false when there is no active
     * network.
     */
    public boolean checkInternetConnection(){
    	ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);       
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info != null && info.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * Sends a HEAD request and returns true only on a 200 response; any exception yields false.
     * Redirect following is turned off for every HttpURLConnection created afterwards, so a
     * redirected URL counts as missing; openHttpConnection turns it back on for its own
     * connection.
     */
    static public boolean exists(String URLName){
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =  (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
            	result = true;
        }catch(Exception e){
           e.printStackTrace();
        }
        return result;
    }
    
    // File format: three app names, then the layout mode (0 = one app, 1-3 = banner count)
    // and, for banners, the rotation time in seconds.
    public void readGameFile(){
    	// Uses the first two characters of the default locale string, e.g. en_US gives en and
    	// bubble_en.txt; when that file is absent, bubble_en.txt is read instead.
    	String lang = Locale.getDefault().toString();
		String fileName = filePrefix + lang.substring(0,2) + ".txt";
    	String line;
		String fileURL = serverURL + fileName;
		if (exists(fileURL) == false){
			fileURL = serverURL + defaultFileName;
		} 
		try (BufferedReader r =
			new BufferedReader(new InputStreamReader(new URL(fileURL).openStream())))
		{
			// The first three lines are package names, used both for store links and for image
			// file names.
			app1Name = r.readLine();
			app2Name = r.readLine();
			app3Name = r.readLine();
			line = r.readLine();
			// An unrecognised mode line leaves oneApp false and bannerCount 0, which selects the
			// three-icon layout.
			if (line.equals("0"))
				oneApp = true;
			else if (line.equals("1"))
				bannerCount = 1;
			else if (line.equals("2"))
				bannerCount = 2;
			else if (line.equals("3"))
				bannerCount = 3;
			// The duration line is optional; a non-numeric value throws and is swallowed below,
			// keeping the 10-second default while the names and mode already read stay set.
			if (bannerCount > 0){
				line = r.readLine();
				if (line != null)
					bannerDuration = Integer.parseInt(line);
			}
		} catch (Exception e){
		}
	}
    
    public void readDialogGameFile(){
    	String lang = Locale.getDefault().toString();
		String fileName = filePrefix + lang.substring(0,2) + ".txt";
		String fileURL = serverDialogURL + fileName;
		if (exists(fileURL) == false){
			fileURL = serverDialogURL + defaultFileName;
		} 
		try (BufferedReader r =
			new BufferedReader(new InputStreamReader(new URL(fileURL).openStream())))
		{
			// Line one is the campaign code and line two the base name of the dialog images; a
			// missing or non-numeric code is swallowed, leaving promoteCode at its earlier value,
			// which starts at 0.
			promoteCode = Integer.parseInt(r.readLine());
			promoteAppName = r.readLine();
		} catch (Exception e){
		}
	}
    
    public void downloadAllImages(){
    	// Banner mode fetches name_banner.png for each of the first bannerCount apps; otherwise
    	// name.png for the first app, plus the other two unless oneApp is set. A failed download
    	// leaves that bitmap null.
    	if (!"".equals(app1Name)){
    		if (bannerCount == 0){
		    	app1 = downloadImage(serverURL + app1Name + ".png");
		    	if (!oneApp){
			    	app2 = downloadImage(serverURL + app2Name + ".png");
			    	app3 = downloadImage(serverURL + app3Name + ".png");
		    	}
    		}if (bannerCount > 0)
		    	app1 = downloadImage(serverURL + app1Name + "_banner.png");
		    	if (bannerCount > 1)
		    	app2 = downloadImage(serverURL + app2Name + "_banner.png");
		    	if (bannerCount > 2)
		    	app3 = downloadImage(serverURL + app3Name + "_banner.png");
    	}
    }
    
    public void downloadDialogImages(){
    	if (!"".equals(promoteAppName)){
    		// The three images share the promoted name with _main, _no and _yes suffixes;
    		// onPostExecute shows the dialog only if all three decoded.
    		promoteMain = downloadImage(serverDialogURL + promoteAppName + "_main.png");
    		promoteNo = downloadImage(serverDialogURL + promoteAppName + "_no.png");
    		promoteYes = downloadImage(serverDialogURL + promoteAppName + "_yes.png");
    	}
    }
    
    /**
     * Opens a GET request with redirects followed and returns the body stream on 200 or null on
     * any other status; non-HTTP URLs and connection errors throw an IOException.
     */
    private InputStream openHttpConnection(String urlString) 
            throws IOException
    {
        InputStream in = null;
        int response = -1;
                
        URL url = new URL(urlString); 
        URLConnection conn = url.openConnection();
                 
        if (!(conn instanceof HttpURLConnection))              
            throw new IOException("Not an HTTP connection");
        
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect(); 
            response = httpConn.getResponseCode();                 
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();                                 
            }                     
        }
        catch (Exception ex){
            throw new IOException("Error connecting");            
        }
        return in;    
    }
    
    /**
     * Returns null when the request fails, the status is not 200 or the data does not decode,
     * which the dialog checks in onPostExecute rely on.
     */
    private Bitmap downloadImage(String URL)
    {        
        Bitmap bitmap = null;
        InputStream in = null;        
        try {
            in = openHttpConnection(URL);
            if (in != null){
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
            }
        } catch (IOException ex) {            
            ex.printStackTrace();           
        }                      
        return bitmap;                
    }

    /**
     * If the store app's package is installed, links use the market: scheme, which opens that app;
     * the lookup throws when the package is absent, which selects the web URLs instead.
     */
    private void checkGooglePlayInstalled(){
    	try{ 
    		activity.getPackageManager().getPackageInfo("com.android.vending",0);
    		AdManager.appStoreURI = "market://details?id=";
    		AdManager.devStoreURI = "market://search?q=pub:Valdelia";
    	}
        catch (Exception e) {
        	AdManager.appStoreURI = "http://play.google.com/store/apps/details?id=";
        	AdManager.devStoreURI = "http://play.google.com/store/search?q=pub:Valdelia";
        }
    }
}
