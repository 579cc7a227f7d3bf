/*
 * Hosts a native engine in a fullscreen landscape activity and connects it to Android services.
 * Lifecycle, focus, key and surface callbacks are forwarded to native methods. The engine is
 * created only once the device is in landscape, either in onCreate or later when the window gains
 * focus. Public methods change the resolution, keep the screen on, open links, query and buy
 * in-app items through a bound billing service, schedule alarm notifications, and fetch a news
 * text and image into the cache directory on a background thread. Purchase results come back
 * through onActivityResult and NativeOnIAPPurchaseComplete, while news progress is polled through
 * a status field that the worker thread sets.
 */
package com.zalmevan.dgkit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// ----------------------------------------------------------------------------

public class DGKitActivity extends Activity implements SurfaceHolder.Callback, ServiceConnection  
{
    /**
     * Size of the ring of alarm PendingIntents; LocalNotification_Set wraps its slot index back to
     * 0 when it reaches this value.
     */
    static public final int NOTIFICATIONS_MAX_COUNT = 10;
    
    /**
     * Last surface width applied with setFixedSize; 0 means no size has been applied yet, so the
     * next surfaceChanged always hands the surface to native code.
     */
    private int            nLastSurfaceW;
    private int            nLastSurfaceH;
    
    /**
     * Created in StartApp, so it stays null until the device has been seen in landscape.
     */
    private DGLayout       mainLayout;
    private DGView         mainView;
    private AssetManager   assetManager;
    /**
     * Set in StartApp and read by the UI-flag code in onWindowFocusChanged and setResolution,
     * which both run only after the app has started.
     */
    private int            apiLevel;
    private boolean        bAppStarted;    
    /**
     * Mean of the horizontal and vertical display density, passed once to NativeCreateApp.
     */
    private float          fDisplayPPI; 

    /**
     * Null until onServiceConnected runs; every IAP method checks for null and then returns null
     * or false, so calls made before the bind completes simply fail.
     */
    private IInAppBillingService m_inAppBillingService;
    /**
     * Item of the purchase in progress; iapFlagAsConsumed uses it to find the matching owned
     * purchase.
     */
    private String               m_strItemId = "";
    /**
     * Ring of scheduled alarms, kept so LocalNotification_DeleteAll can cancel them; a slot is
     * overwritten once the index wraps.
     */
    private PendingIntent        m_pendingIntent[] = new PendingIntent[NOTIFICATIONS_MAX_COUNT];
    private int                  m_pendingIntentIndex = 0;  
    
    
    // called from onCreate or when the window gains focus, once the device is in landscape
    // The 'bAppStarted' flag keeps the app from being started a second time.
    protected void StartApp() 
    {
        // Read first because both the immersive-flag branch and the audio-property branch below
        // depend on it.
        apiLevel = android.os.Build.VERSION.SDK_INT;
        
        mainLayout = new DGLayout(this);
        mainView = new DGView(this);
        // A fixed id lets the view hierarchy identify the view; the activity itself keeps mainView
        // in a field.
        mainView.setId(1);
        // Registers this activity for surfaceCreated, surfaceChanged and surfaceDestroyed, which
        // pass the drawing surface on to native code.
        mainView.getHolder().addCallback(this);
        
        int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        
        // IMMERSIVE_STICKY exists only from KitKat (API 19), so older devices get just the plain
        // hide-navigation and fullscreen flags.
        if (apiLevel >= android.os.Build.VERSION_CODES.KITKAT) 
        {
            mUIFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        
        mainView.setSystemUiVisibility(mUIFlag);
        mainView.setFocusableInTouchMode(true);

        mainLayout.addView(mainView);
        setContentView(mainLayout);

        // getting some info
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: xdpi 400 and ydpi 402 give (400 + 402) * 0.5 = 401.
        fDisplayPPI = (metrics.xdpi + metrics.ydpi) * 0.5f;
        
        assetManager = getAssets();
        
        
        // Defaults used when the device reports no output properties or runs below API 17.
        int nBufferSize = 512;
        int nSampleRate = 44100; 
        
        // The output sample-rate and frames-per-buffer properties were added in API 17. Either
        // property may come back null, and then its default is kept; for example, a device
        // reporting "48000" and "240" yields 48000 and 240.
        if (apiLevel >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);            
            String strSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String strBufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (strSampleRate != null) nSampleRate = Integer.parseInt(strSampleRate);
            if (strBufferSize != null) nBufferSize = Integer.parseInt(strBufferSize);
        }
        
        // Runs last so the content view, density and audio settings are all ready before native
        // code starts.
        NativeCreateApp( assetManager, getFilesDir().getAbsolutePath(), getCacheDir().getAbsolutePath(), fDisplayPPI, apiLevel, nSampleRate, nBufferSize );
    }
    
    
    // ---------------------------------------------------------------- ACTIVITY METHODS
    @Override public void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);
        
        // A set flag means StartApp already ran for this instance, so the setup below is skipped.
        if (bAppStarted) return;
        
        
        // load our native code
        try {
        	// Loaded before any native method is called; a load failure is printed and the
        	// activity is asked to finish.
        	System.loadLibrary("DGKit");
        } catch (UnsatisfiedLinkError e) {
        	System.err.println("Native DGKit library failed to load.\n" + e);
        	finish();
        }


        nLastSurfaceW = 0;
        nLastSurfaceH = 0;        
        // Cleared here and set only after StartApp, so whichever of onCreate and
        // onWindowFocusChanged first sees landscape starts the app.
        bAppStarted = false;

        
        // OS settings 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags are added after requestWindowFeature but before StartApp sets the content
        // view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);            
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            
        // Makes the hardware volume keys adjust the music stream; dispatchKeyEvent passes those
        // keys on to the system for this reason.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);            

        
        Configuration config  = getResources().getConfiguration();  
        // In portrait the start is deferred: onWindowFocusChanged retries once the window gains
        // focus in landscape.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
            StartApp();
            bAppStarted = true;
        }    
        
        
        // Binds to the in-app billing service package; the binder arrives later in
        // onServiceConnected, which this activity receives as its own ServiceConnection.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); 
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        
    }     
    // ---------------------------------------------------------------- 
    @Override public void onStart() 
    {
        super.onStart();
        
        // Each lifecycle callback calls super first and then notifies native code.
        NativeOnStart();
    }
    // ---------------------------------------------------------------- 
    @Override public void onResume() 
    {
        super.onResume();
        
        NativeOnResume();
    }
    // ---------------------------------------------------------------- 
    @Override public void onPause() 
    {
        super.onPause();
        
        NativeOnPause();
    }
    // ---------------------------------------------------------------- 
    @Override public void onStop() 
    {
        super.onStop();
        
        NativeOnStop();
    }
    // ---------------------------------------------------------------- 
    @Override public void onDestroy() 
    {
        super.onDestroy();
        
        NativeOnDestroy();
        
        // Releases the binding made in onCreate.
        unbindService(this);
    }
    // ---------------------------------------------------------------- 
    @Override public void onWindowFocusChanged ( boolean hasFocus ) 
    {
        if (hasFocus) 
        {
            // Not yet started: start now if focus arrives while in landscape, otherwise wait for a
            // later focus change.
            if (!bAppStarted)
            {
                Configuration config  = getResources().getConfiguration();  

                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
                {
                    StartApp();
                    bAppStarted = true;
                }    
            } else {        
                // Already started: the same immersive flags as StartApp are set again each time
                // focus comes back.
                int mUIFlag =         
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;

                if (apiLevel >= android.os.Build.VERSION_CODES.KITKAT)
                {
                    mUIFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                mainView.setSystemUiVisibility(mUIFlag);
            }
            
        }

        // Native code is told of every focus gain and loss, and only after any StartApp call above
        // has created the app.
        NativeOnFocus(hasFocus);
    }
    // ---------------------------------------------------------------- 
    @Override public boolean dispatchKeyEvent(KeyEvent event) 
    {
        int keyCode = event.getKeyCode();
        boolean bSystem = event.isSystem();

        // Translate the misfiring buttons on Android
        if (event.getDeviceId() > 0)
        {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            {
                keyCode = KeyEvent.KEYCODE_BUTTON_A;
            }
            else if (keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                    keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                    keyCode != KeyEvent.KEYCODE_POWER &&
                    bSystem)
            {
                return true;
            }
        }
    
        // Non-system keys always go to native code and are consumed; down and up actions are
        // forwarded, and any other action is consumed without being forwarded. System keys that
        // were not swallowed, such as volume, take the default path.
        if (!bSystem)
        {

            switch (event.getAction()) 
            {
                case KeyEvent.ACTION_DOWN: 
                    NativeOnKeyDown(keyCode);
                     break;
                case KeyEvent.ACTION_UP: 
                    NativeOnKeyUp(keyCode);
                    break;
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
    // ---------------------------------------------------------------- 
    @Override public void onBackPressed() 
    {
        // super is not called, so the activity does not finish on its own; native code decides
        // what Back does.
        NativeOnBackPressed();
    }
    // ---------------------------------------------------------------- 
    @Override public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    // ---------------------------------------------------------------- SURFACE METHODS
    @Override public void surfaceCreated(SurfaceHolder holder) {}
    // ----------------------------------------------------------------    
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        // Acts only when the reported size differs from the last applied one. setFixedSize below
        // triggers another surfaceChanged at that fixed size, which then matches nLastSurfaceW/H
        // and is skipped, so there is no loop.
        if (width != nLastSurfaceW || height != nLastSurfaceH)
        {
            // Resets to the layout size before the surface is handed to native code, which then
            // reports the resolution it wants.
            holder.setSizeFromLayout();
            
            NativeSetSurface(holder.getSurface());
            // Native code picks the buffer resolution, for example a smaller fixed size that the
            // compositor scales up to the view.
            nLastSurfaceW = NativeGetAppResolutionW();
            nLastSurfaceH = NativeGetAppResolutionH();
         
            holder.setFixedSize(nLastSurfaceW, nLastSurfaceH);
        }
    }
    // ---------------------------------------------------------------- 
    @Override public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Native code gets null so it stops drawing to the surface being destroyed.
        NativeSetSurface(null);

        // Zeroing forces the next surfaceChanged to pass the new surface to native code, even if
        // it has the same size.
        nLastSurfaceW = 0;
        nLastSurfaceH = 0;
    }        
    // ---------------------------------------------------------------- ANDROID METHODS
    public void setResolution( int nWidth, int nHeight ) 
    {        
        // Posted to the UI thread because it changes the view and its holder; the request runs
        // later, not before this method returns.
        mainView.post( new Runnable() 
        {
            public void run() {
                // Stored first, so the surfaceChanged caused by setFixedSize sees a matching size
                // and does not ask native code to size it again.
                nLastSurfaceW = nWidth;
                nLastSurfaceH = nHeight;
                
                mainView.getHolder().setFixedSize( nLastSurfaceW, nLastSurfaceH );
                
                int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                
                if (apiLevel >= android.os.Build.VERSION_CODES.KITKAT) 
                {
                    mUIFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                
                mainView.setSystemUiVisibility(mUIFlag);
                
                // Lays the view out again at its current bounds so the new fixed buffer size takes
                // effect.
                mainView.layout(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
            }
        });
    }
    // ---------------------------------------------------------------- 
    public void disableScreenSaver( boolean bKeepOn )
    {
        // Posted to the UI thread like setResolution; true keeps the screen on while the view is
        // shown.
        mainView.post( new Runnable() 
        {
            public void run() 
            {
                mainView.setKeepScreenOn(bKeepOn);
            }
        });    
    }
    // ----------------------------------------------------------------         
    public void openUrl( String sURL )
    {
        // Opens the URL with whatever activity handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sURL)));        
    }
    // ----------------------------------------------------------------         
    public void requestBanner( int nBannerW, String strAdId )
    {
        // Requested banners are never loaded here; the layout is told straight away that there is
        // no ad, and both arguments are ignored.
        mainLayout.setBannerStatus( mainLayout.ADSTATUS_NO_AD );
    }
    // ----------------------------------------------------------------         
    public void setBannerPos( int nX, int nY, boolean bShow ) 
    {
        mainLayout.setBannerPos( nX, nY, bShow );
    }
    // ----------------------------------------------------------------
    public String iapGetPrice(String strItemId)
    {        
        if ( m_inAppBillingService == null ) return null;

        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(strItemId);
        Bundle querySkus = new Bundle();
        // The query holds a one-element list, so at most one detail entry is expected back; each
        // entry is still checked against strItemId.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        
        try
        {
            Bundle skuDetails = m_inAppBillingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);        
            if ( skuDetails.getInt("RESPONSE_CODE") == 0 ) 
            {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) 
                {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    if (sku.equals(strItemId)) {
                        return price;
                    }
                }
            }        
        } 
        catch (RemoteException e) 
        {
            e.printStackTrace();
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
        
        return null;
    }
    // ----------------------------------------------------------------        
    public boolean iapIsPurchased(String strItemId)
    {
        if ( m_inAppBillingService == null ) return false;

        try 
        {        
            Bundle ownedItems = m_inAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0)             
            {
                ArrayList<String> ownedSkus =  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                for (String owned  : ownedSkus) 
                {
                    if (owned.equals(strItemId)) return true;
                }
            }
        } 
        catch (RemoteException e) 
        {
            e.printStackTrace();
        }
        
        return false;
    }
    // ----------------------------------------------------------------        
    private boolean m_bConsumable;
    /**
     * Allows only one consume-and-retry per purchase call when the store reports the item as
     * already owned; it is reset at the start of each iapPurchase.
     */
    private boolean m_bConsumableConsumeForced;
    
    public boolean iapPurchase( boolean bConsumable, String strItemId )
    {
        if ( m_inAppBillingService == null ) return false;
        
        m_bConsumable = bConsumable;
        m_bConsumableConsumeForced = false;
        m_strItemId = strItemId;    
        
        // A true result means the buy flow was launched, not that the item was bought; the outcome
        // comes later through NativeOnIAPPurchaseComplete.
        return iapPurchase_Sub();
    }
    // ----------------------------------------------------------------        
    private boolean iapPurchase_Sub()
    {
        if ( m_inAppBillingService == null ) return false;
        
        try {    
            // Uses m_strItemId rather than a parameter so onActivityResult can call this again for
            // the same item on retry.
            Bundle buyIntentBundle = m_inAppBillingService.getBuyIntent(3, getPackageName(), m_strItemId, "inapp", "payload");
            if ( buyIntentBundle.getInt("RESPONSE_CODE") == 0) 
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 123 is the value onActivityResult matches to recognise the result
                // of this purchase flow.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 123, new Intent(), 0, 0, 0);
                return true;
            }
            
            return false;
        } catch( RemoteException e ) { 
        } catch( IntentSender.SendIntentException e2 ) { }
        
        return false;
    }
    // ----------------------------------------------------------------        
    private boolean iapFlagAsConsumed()
    {
        // Non-consumable items are never consumed here.
        if( !m_bConsumable ) return false;
        
        try 
        {    
            Bundle ownedItems = m_inAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0)             
            {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Consumes the first owned purchase whose productId equals m_strItemId and stops
                // there; a bad entry or a failed consume call moves on to the next entry.
                for (int i = 0; i < purchaseDataList.size(); ++i) 
                {
                    try {
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject object = new JSONObject(purchaseData);
                        String sku = object.getString("productId");
                        
                        if (m_strItemId.equals(sku)) {

                            String token = object.getString("purchaseToken");
                            m_inAppBillingService.consumePurchase(3, getPackageName(), token);
                            return true;        
                        }
                    } catch( RemoteException e ) {    
                    } catch (JSONException e) {
                    }
                }
             }
        } 
        catch (RemoteException e) 
        {
        }
        
        return false;
    }
    // ----------------------------------------------------------------        
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
        // Results for other request codes are ignored.
        if (requestCode == 123) 
        {     
            if (resultCode == RESULT_OK) 
            {
                // On success the purchase JSON gives the product id for the callback and, for
                // consumables, the token used to consume it so it can be bought again.
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject object = new JSONObject(purchaseData);
                    String sku = object.getString("productId");
                    
                    // A failed consume call is ignored, and native code is still told that the
                    // purchase succeeded.
                    if ( m_bConsumable ) {
                        String token = object.getString("purchaseToken");
                        try {
                            m_inAppBillingService.consumePurchase(3, getPackageName(), token);
                        } catch( RemoteException e ) {    
                        }
                    }

                    // Reached only when the JSON parses; on a JSON error native code gets no
                    // callback for this purchase.
                    NativeOnIAPPurchaseComplete( sku, true );
                } catch( JSONException e ) {    
                }
            }
            else if ( 7 == resultCode )
            {
                // item already owned: consume it once and retry the purchase
                if ( m_bConsumable && !m_bConsumableConsumeForced ) {
                    // The flag is set before retrying, so if the retry also returns this code the
                    // else branch reports an error instead of looping.
                    m_bConsumableConsumeForced = true;
                    iapFlagAsConsumed();
                    iapPurchase_Sub();
                } else {
                    NativeOnIAPPurchaseComplete("ERROR", false );
                }
            } else {
                // Any other result, including a cancelled flow, is reported with the id "ERROR"
                // and false.
                NativeOnIAPPurchaseComplete("ERROR", false);
            }
        }
    }    
    // ----------------------------------------------------------------            
    @Override public void onServiceConnected(ComponentName name, IBinder service) 
    {
        // Converts the raw binder into the billing interface; from here on the IAP methods can
        // reach the service.
        m_inAppBillingService = IInAppBillingService.Stub.asInterface(service);
    }     
    // ----------------------------------------------------------------            
    @Override public void onServiceDisconnected(ComponentName name) 
    {
    }    

    // ----------------------------------------------------------------------------
    
    // -------------------------------------------------------------------------------------------------------------------------------------        
    // Setup
    public static final String    NEWS_BASENAME                = "androidnews";

    /**
     * Stored as yyyy-MM-dd, so a plain string comparison with today's date orders the two
     * correctly.
     */
    public static final String    NEWS_FILE_TYPE_DATE          = "date"; // date the news should be updated
    public static final String    NEWS_FILE_TYPE_TIME          = "time"; // amount of hours between updates
    public static final String    NEWS_FILE_TYPE_LAST          = "last"; // last date the news was shown
    public static final String    NEWS_FILE_TYPE_TXT           = "txt";
    public static final String    NEWS_FILE_TYPE_IMAGE         = "gfx";
    /**
     * Holds "1" after OnlineNews_FlagAsShown and "0" after a new download.
     */
    public static final String    NEWS_FILE_TYPE_SHOWN         = "info";

    public static final String    NEWS_URL                     = "http://news.example/news/android/globalnews";
    
    /**
     * Written by the background download and read by OnlineNews_GetDownloadStatus;
     * OnlineNews_DownloadNewNews sets INITIATED before the thread starts.
     */
    private int                   iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
    
    /**
     * Status codes returned by OnlineNews_GetDownloadStatus; the worker ends in NOT_TIME, FAILED,
     * NO_NEWS or GOT_NEWS.
     */
    public static final int NEWS_DOWNLOADSTATUS_NONE          = 0;
    public static final int NEWS_DOWNLOADSTATUS_IDLE          = 1;
    public static final int NEWS_DOWNLOADSTATUS_INITIATED     = 2;
    public static final int NEWS_DOWNLOADSTATUS_NOT_TIME      = 3;
    public static final int NEWS_DOWNLOADSTATUS_FAILED        = 4;
    public static final int NEWS_DOWNLOADSTATUS_NO_NEWS       = 5;
    public static final int NEWS_DOWNLOADSTATUS_GOT_NEWS      = 6;

    // the files are kept in the app's cache directory
    private String OnlineNews_GetUserPath( String strPath ) 
    {
        // An empty name gives the cache directory itself; any other name gives a path inside it.
        if ( strPath.equals( "" ) )
            return getCacheDir().getAbsolutePath();
        else
            return getCacheDir().getAbsolutePath() + "/" + strPath;
    }
    
    /**
     * Example: "txt" gives <cache>/androidnews.txt, while the image type with a multiplier of 2 or
     * more gives <cache>/androidnews_x2.gfx. Other types never get the suffix.
     */
    private String BuildFileName( String strFileType )
    {                      
        String strFilename = OnlineNews_GetUserPath( NEWS_BASENAME );
        
        int x_mult =  NativeGetScreenGfxMultiplier();
        if( strFileType == NEWS_FILE_TYPE_IMAGE && x_mult >= 2 )   strFilename += "_x2";
        
        strFilename += ".";
        strFilename += strFileType;
        
        return strFilename;
    }

    /**
     * Builds the remote address the same way as BuildFileName, so each cached file mirrors the
     * remote file it came from, including the _x2 image choice.
     */
    private String BuildURL( String strFileType )
    {
        String strURL = NEWS_URL;
        
        int x_mult =  NativeGetScreenGfxMultiplier();
        if( strFileType == NEWS_FILE_TYPE_IMAGE && x_mult >= 2 )   strURL += "_x2";
        
        strURL += ".";
        strURL += strFileType;
        
        return strURL;
    }
    
    /**
     * Reads the whole response in 4096-byte chunks. Any exception yields an empty array, which the
     * caller treats as a failed download.
     */
    private byte [] DownloadImageFromURL( String strFileType )
    {
        byte[] data;
        String strURL = BuildURL( strFileType );
        
        int readLength = 0;
        
        
        try {
          InputStream  input = new URL(strURL).openStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          
          byte[] buffer = new byte[4096];
          while ((readLength = input.read(buffer)) != -1) {
            output.write(buffer, 0, readLength);
          }
          output.close();
          data = output.toByteArray();
          input.close();
        } catch (Exception e) {
            data =  new byte[0];
        }
        
        return data;
    }
    
    /**
     * Each line is appended with a trailing "\r", so the result differs from the raw bytes in its
     * line endings. A failure or an empty remote file both yield "", which the caller treats as a
     * failure.
     */
    private String DownloadStringFromURL( String strFileType )
    {        
        URL url;
        String strURL = BuildURL( strFileType );
        String strRet = "";
        
        try 
        { 
            url = new URL(strURL);
            BufferedReader in = new BufferedReader (new InputStreamReader( url.openStream() ) );
            String inputLine;
            
            while ((inputLine = in.readLine()) != null) 
            {
                strRet += inputLine;
                strRet += "\r";
            } 
            in.close(); 
        } 
        catch (Exception e) 
        {
            strRet = "";
        }
        
        return strRet;
    }

    
    /**
     * Zero-padded year-month-day text sorts in date order, which the download's next-update check
     * relies on.
     */
    private String GetFormattedDate( Date mDate ) 
    {
        SimpleDateFormat mDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        return mDateFormat.format( mDate );
    }

    private String GetFormattedDateAndTime( Date mDate ) 
    {
        SimpleDateFormat mDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        return mDateFormat.format( mDate );
    }

    private String GetCurrentDate()
    {
        return GetFormattedDate( new Date() );
    }

    /**
     * Calendar numbers weekdays Sunday = 1 to Saturday = 7. Subtracting 1 and mapping 0 to 7 gives
     * Monday = 1 through Sunday = 7.
     */
    private int GetWeekDay()
    {
        GregorianCalendar date = new GregorianCalendar();
        int day = (date.get(Calendar.DAY_OF_WEEK) - 1);

        if ( day <= 0 ) {
            day = 7;
        }

        return day;
    }
    
    /**
     * Write failures are swallowed, so a failed save leaves the previous file, or no file, in
     * place.
     */
    private void SaveDataToFile( String strFileType, byte[] aData )
    {              
        String strFilename = BuildFileName( strFileType );     

        try 
        { 
            FileOutputStream out = new FileOutputStream( strFilename );
            out.write( aData );
            out.flush();
            out.close();
        } 
        catch (Exception e) {}
    }
 
    private void SaveStringToFile( String strFileType, String strData )
    {         
        String strFilename = BuildFileName( strFileType );
        try
        { 
            FileOutputStream out = new FileOutputStream( strFilename );
            // Written with the platform default charset, matching the new String(buffer) in
            // OnlineNews_ReadFile.
            out.write( strData.getBytes() );
            out.flush();
            out.close();
        } 
        catch (Exception e) { }
    }

    private String OnlineNews_LoadNextUpdateDateFromDisk() 
    {
        return OnlineNews_ReadFile( BuildFileName( NEWS_FILE_TYPE_DATE ) );
    }
    
    /**
     * Returns the whole file as a string, or "" if it is missing or cannot be read. Callers treat
     * "" as "no data".
     */
    private String OnlineNews_ReadFile( String strPath ) 
    {
        String strRet = "";
        
        try {        
            File mFile = new File( strPath );
            FileInputStream in = new FileInputStream( mFile );
            // The buffer is sized to the file length and filled by a single read call.
            byte[] buffer = new byte[ (int)mFile.length() ];
            in.read( buffer );
            in.close();

            strRet = new String( buffer );
        } catch ( Exception e ) {
        }
        
        return strRet;
    }

    /**
     * The version is the first six characters; shorter text gives "", which callers treat as no
     * version.
     */
    private String OnlineNews_GetVersionFromString( String strText ) 
    {          
        String strVersion = "";
        
        if ( strText.length() >= 6 ) 
        {
            strVersion = strText.substring( 0, 6 );
        }
        
        return strVersion;
    }     
    
    private String OnlineNews_GetVersionOnDisk() 
    {            
        String strText = OnlineNews_ReadFile( BuildFileName( NEWS_FILE_TYPE_TXT ) );
        
        return OnlineNews_GetVersionFromString( strText );
    }

    /**
     * Calendar.add rolls over month and year, so adding 7 days near a month end lands in the next
     * month.
     */
    private String GetCurrentDateAndAddDays( int nAddDays ) 
    {
        GregorianCalendar mCalendar = new GregorianCalendar();
        
        mCalendar.add( Calendar.DAY_OF_MONTH, nAddDays );
        
        return GetFormattedDate( mCalendar.getTime() );
    }

    /**
     * Turns a weekday (Monday = 1 to Sunday = 7) into a date string. -1 means tomorrow. Example:
     * target 3 on weekday 5 gives 3 - 5 = -2, plus 7 is 5 days ahead; the same weekday gives 0, so
     * a full 7 days. A value outside -1 and 1..7 also gives 7 days.
     */
    private String OnlineNews_CalculateNextUpdateDate(int nUpdateDay)
    {
        int nTomorrow = 1;
        
        if ( -1 != nUpdateDay )    
        {
            if ( nUpdateDay >= 1 && nUpdateDay <= 7 )  
            {
                nTomorrow = nUpdateDay - GetWeekDay();

                if ( nTomorrow <= 0 ) 
                {
                    nTomorrow += 7;
                }
            } 
            else 
            {
                nTomorrow = 7;
            }
        }
        
        return GetCurrentDateAndAddDays( nTomorrow );
    }

    /**
     * Reads the eighth character (index 7) of the text as the update weekday. For example, a '4'
     * there gives 4, while text shorter than 8 characters, a non-digit, or a digit outside 1..7
     * falls back to today's weekday.
     */
    private int OnlineNews_GetNextUpdateWeekDayFromString( String strText ) 
    {
        String strDay = "";        
        if ( !strText.equals( "" ) && strText.length() >= 8 ) 
        {
            strDay = strText.substring( 7, 8 );
        }
        
        int nRet = 0;
        
        try
        {
            if ( strDay.length() >= 1 ) 
            {
                nRet = Integer.parseInt( strDay );
            } 
            else 
            {
               nRet = GetWeekDay();
            }
        } 
        catch ( Exception e ) 
        {
            nRet = GetWeekDay();
        }

        // A fallback to today makes OnlineNews_CalculateNextUpdateDate schedule the next check a
        // full week ahead.
        if ( nRet < 1 || nRet > 7 ) {
            nRet = GetWeekDay();
        }

        return nRet;
    }        
    
    void OnlineNews_SetNextUpdateDateToTomorrow()
    {
        // -1 makes OnlineNews_CalculateNextUpdateDate return tomorrow's date.
        int nUpdateDay = -1;
        String strDate = OnlineNews_CalculateNextUpdateDate( nUpdateDay );
        
        SaveStringToFile( NEWS_FILE_TYPE_DATE, strDate );
    }

    /**
     * The download stores -1 here; OnlineNews_GetHoursBetween reads the value back and also
     * returns -1 when the file is absent.
     */
    void OnlineNews_SetHoursBetween( int nHoursBetween )
    {        
        String strHoursBetween = Integer.toString( nHoursBetween );
        SaveStringToFile( NEWS_FILE_TYPE_TIME, strHoursBetween );
    }
    
    /**
     * Runs on the worker thread. Unless forced, it stops with NOT_TIME while the stored next date
     * is still later than today. Otherwise it fetches the remote text and fetches the image only
     * when the version differs or bForce is set. It writes the cached files and next date, and
     * ends by setting a final status.
     */
    private void OnlineNews_DownloadNewNews_Thread( boolean bForce )
    {  
        String strLatestNext = "";  
        
        if ( !bForce )
        {
            strLatestNext = OnlineNews_LoadNextUpdateDateFromDisk();
            // With no stored date, an unforced check goes ahead.
            if ( !strLatestNext.equals( "" ) ) 
            {                 
                String strCurrentDate = GetCurrentDate();            
                if ( strCurrentDate.compareTo( strLatestNext ) < 0 ) {
                    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NOT_TIME;
                    return;
                }
            }
        }

        // Read before downloading, so the comparison is with the text saved by the last successful
        // download.
        String strVersionOnDisk = OnlineNews_GetVersionOnDisk();
        String strTxt = DownloadStringFromURL( NEWS_FILE_TYPE_TXT );
        if ( !strTxt.equals( "" ) ) 
        {            
            String strVersionOnline = OnlineNews_GetVersionFromString( strTxt );            
            // A forced check downloads the image even when the online version equals the one on
            // disk.
            if ( strVersionOnline != ""  && ( !strVersionOnline.equals( strVersionOnDisk ) || bForce ) ) 
            {              
                // we always calculate the next update date using the txt file version
                byte[] aData = DownloadImageFromURL( NEWS_FILE_TYPE_IMAGE );
                // The image must arrive before anything is saved, so a failed image download
                // leaves the older text, image and shown flag untouched.
                if ( aData.length > 0 ) 
                {
                    // The next update day comes from the newly downloaded text, not from the copy
                    // on disk.
                    int weekNextUpdate = OnlineNews_GetNextUpdateWeekDayFromString( strTxt );
                    String strNext = OnlineNews_CalculateNextUpdateDate( weekNextUpdate );                    
                    SaveDataToFile( NEWS_FILE_TYPE_IMAGE, aData );                    
                    SaveStringToFile( NEWS_FILE_TYPE_TXT, strTxt );                    
                    SaveStringToFile( NEWS_FILE_TYPE_DATE, strNext );                    
                    // Marks the new news as not yet shown; OnlineNews_FlagAsShown sets it to "1".
                    SaveStringToFile( NEWS_FILE_TYPE_SHOWN, "0" );
                    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_GOT_NEWS;
                    OnlineNews_SetHoursBetween( -1 );
                } 
                else 
                {
                    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;
                    if ( !bForce ) 
                    {
                        OnlineNews_SetNextUpdateDateToTomorrow(); // try again tomorrow
                    }
                }
            } 
            else 
            {
                // The online version matches the one on disk, so only the next check date is
                // rescheduled; a forced check leaves the stored date alone.
                iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NO_NEWS;
                if ( !bForce ) 
                {
                    // recalculate the next update date from the txt file on disk
                    String strTxtOnDisk = OnlineNews_ReadFile( BuildFileName(NEWS_FILE_TYPE_TXT) );
                    int weekNextUpdate = strTxtOnDisk.equals( "" ) ? 
                            GetWeekDay() :
                            OnlineNews_GetNextUpdateWeekDayFromString( strTxtOnDisk );

                    String strNext = OnlineNews_CalculateNextUpdateDate( weekNextUpdate );
                    SaveStringToFile( NEWS_FILE_TYPE_DATE, strNext );
                }
            }
        } 
        else 
        {
            // The text download failed or was empty; an unforced check is pushed to tomorrow so it
            // is not retried on every call the same day.
            iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;
            
            if ( !bForce ) 
            {
                OnlineNews_SetNextUpdateDateToTomorrow(); // try again tomorrow
            }
        }
    }
    
    private void DownloadNewNewsThreadCaller()
    {
        // Runs the download off the calling thread; the network reads and file writes inside
        // happen there.
        Thread thread = new Thread(new Runnable()           
            {
                @Override public void run()             
                {                  
                    // m_bForceCheck is read when the thread runs; OnlineNews_DownloadNewNews sets
                    // it just before starting the thread.
                    OnlineNews_DownloadNewNews_Thread( m_bForceCheck );
                }
            });
        thread.start();    
    }       
    
    private boolean m_bForceCheck = false;
    /**
     * Returns at once. Callers poll OnlineNews_GetDownloadStatus until it moves past INITIATED,
     * then reset it with OnlineNews_ClearDownloadStatus.
     */
    public void OnlineNews_DownloadNewNews( boolean bForceCheck )
    {
        m_bForceCheck = bForceCheck;
        
        iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_INITIATED;
        DownloadNewNewsThreadCaller();     
    }

    public void OnlineNews_FlagAsShown()
    {        
        // This timestamp is what OnlineNews_GetHoursSinceLastShowDate parses back with the same
        // pattern.
        SaveStringToFile( NEWS_FILE_TYPE_LAST, GetFormattedDateAndTime( new Date() ) ); // "2014-01-01 08:34:34"
        SaveStringToFile( NEWS_FILE_TYPE_SHOWN, "1" );
    }    

    public int OnlineNews_GetDownloadStatus()
    {    
        return iOnlineNewsDownloadStatus;
    }

    private String OnlineNews_LoadHoursBetweenFromDisk()
    {        
        String strPath = BuildFileName( NEWS_FILE_TYPE_TIME );
        File f = new File( strPath );
        
        // A missing file gives "-1", the same value the download writes.
        if ( f.isFile() ) 
        {
            return OnlineNews_ReadFile( strPath );
        }

        return "-1";
    }

    public int OnlineNews_GetHoursBetween()
    {
        // File contents that are not an integer make parseInt throw NumberFormatException.
        return Integer.parseInt( OnlineNews_LoadHoursBetweenFromDisk() );
    }
    
    /**
     * Returns null when the text does not match yyyy-MM-dd HH:mm:ss, including an empty or
     * unreadable file.
     */
    private Date ConvertStringToDate(String aDate) {
        
        SimpleDateFormat mDateUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mDate = null;

        try {
            mDate = mDateUT.parse(aDate);
        } catch (Exception e) {
            mDate = null;
        }
        
        return mDate;
    }    
    
    private Date OnlineNews_LoadLastShowDateFromDisk()
    {        
        String strPath = BuildFileName(NEWS_FILE_TYPE_LAST);
        File f = new File( strPath );
        
        if ( f.isFile() ) 
        {
            String strRet = OnlineNews_ReadFile( strPath );
            return ConvertStringToDate( strRet );
        }

        // With no file, the last showing counts as 24 hours ago, so
        // OnlineNews_GetHoursSinceLastShowDate gives 24.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add ( GregorianCalendar.HOUR, -24 );
        return cal.getTime();
    }

    public int OnlineNews_GetHoursSinceLastShowDate()
    {
        Date date = OnlineNews_LoadLastShowDateFromDisk(); // "2014-01-01 08:34:34"
        if (date != null) 
        {
            Date now = new Date();
            // Whole hours, rounded down by integer division. Example: a difference of 5,400,000 ms
            // is 5,400 s, which gives 1 hour.
            long diff = now.getTime() - date.getTime();
            long delta = diff / 1000;
            delta = delta / 3600;
    
            return (int) delta;
        }
        
        // Reached when the stored text could not be parsed; it matches the 24 hours assumed for a
        // missing file.
        return 24; // default value
    }    
    
    String OnlineNews_LoadShownFromDisk()
    {
        return OnlineNews_ReadFile( BuildFileName( NEWS_FILE_TYPE_SHOWN ) );
    }

    public boolean OnlineNews_HasBeenShown()
    {
        // A missing or unreadable file reads as "", which counts as not shown.
        return OnlineNews_LoadShownFromDisk().equals( "1" );
    }

    /**
     * True only when the saved text has a version of six or more characters and the image file for
     * the current multiplier exists.
     */
    public boolean OnlineNews_HasNews()
    {
        String strVersion = OnlineNews_GetVersionOnDisk();    
        boolean bRet = !strVersion.equals( "" );
        
        if ( bRet )
        {
            // we need to make sure the image actually exists
            String strPath = BuildFileName( NEWS_FILE_TYPE_IMAGE );
            File f = new File( strPath );
            bRet = f.isFile();          
        }
        
        return bRet;
    }

    public String OnlineNews_GetTextPath()
    {       
        return BuildFileName( NEWS_FILE_TYPE_TXT );
    }

    public String OnlineNews_GetImagePath()
    {     
        return BuildFileName( NEWS_FILE_TYPE_IMAGE );
    }
    
    public void OnlineNews_ClearDownloadStatus()
    {
        iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
    
    }
    
    
    /**
     * Checks for an exact match of the package-name prefix plus strGame among the installed
     * applications that the package manager returns.
     */
    public boolean HasGameInstalled(String strGame) {
        String targetPackage = "com.zalmevan." + strGame;

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                return true;
            }     
        }

        return false;
    }    
       
    /**
     * Cancels every alarm still held in the ring. The slots and the index are left as they are, so
     * a cancel can be repeated on the same intent.
     */
    public void LocalNotification_DeleteAll() {
        
        int i;
        
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        for (i = 0; i < NOTIFICATIONS_MAX_COUNT; i++) {
            if (m_pendingIntent[i] != null) {
                try {
                    am.cancel(m_pendingIntent[i]);
                } catch ( Exception e ) { }
            }
        }
    }
    
    /**
     * Schedules a one-shot broadcast to AlarmNotification after nSeconds, carrying the activity
     * title, the message and the slot index.
     */
    public void LocalNotification_Set( int nSeconds, String strMessage ) {
        
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        
        // Multiplying by 1000L keeps the math in long, so large delays such as 3,000,000 seconds
        // do not overflow int.
        long triggerAtMillis = System.currentTimeMillis() + nSeconds * 1000L;
        Intent aIntent = new Intent(getBaseContext(), AlarmNotification.class);
        aIntent.putExtra("theappname", this.getTitle().toString());
        aIntent.putExtra("themessage", strMessage);
        aIntent.putExtra("theid", m_pendingIntentIndex);
        // The request code is slot + 1, so each of the ten slots has its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces any earlier intent in the same slot, so the eleventh
        // notification replaces the first.
        m_pendingIntent[m_pendingIntentIndex] = PendingIntent.getBroadcast(getBaseContext(), m_pendingIntentIndex+1, aIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        // RTC uses wall-clock time and does not wake the device; the alarm fires the next time the
        // device is awake.
        am.set(AlarmManager.RTC, triggerAtMillis, m_pendingIntent[m_pendingIntentIndex]);
        
        ++m_pendingIntentIndex;
        // Wraps 9 back to 0, keeping the index inside the array.
        if ( m_pendingIntentIndex >= NOTIFICATIONS_MAX_COUNT ) m_pendingIntentIndex = 0;
    }
    
    public void LocalNotification_ClearBadgeNumber() { // does nothing on android
    } 
    
    public static void DebugPrint( String s ) {
    }
    
    public boolean IsJavaExportInDebug() { return false; }
    
    // -------------------------------------------------------------------------------------------------------------------------------------
    // JNI methods 
    
    // initialization
    public native void NativeCreateApp( AssetManager am, String strStoragePath, String strCachePath, float fPPI, int nAPILevel, int nSampleRate, int nBufferSize );
    
    // general callbacks
    public native void NativeOnBackPressed();
    public native void NativeOnFocus( boolean hasFocus );
    public native void NativeOnDestroy();
    public native void NativeOnStart();
    public native void NativeOnResume();
    public native void NativeOnPause();
    public native void NativeOnStop();    
    
    public native void NativeOnIAPPurchaseComplete( String strId, boolean bSuccess );
    /**
     * Read right after NativeSetSurface in surfaceChanged to choose the fixed buffer size.
     */
    public native int  NativeGetAppResolutionW();
    public native int  NativeGetAppResolutionH();    
    
    // Surface      
    public native void NativeSetSurface( Surface surface );
    
    // input           
    public native void NativeOnKeyUp(int keyCode);
    public native void NativeOnKeyDown(int keyCode);

    /**
     * A value of 2 or more selects the _x2 image name, both locally and remotely.
     */
    public native int  NativeGetScreenGfxMultiplier ();
    
}
// ----------------------------------------------------------------------------
