/*
 * Runs the camera recording screen. onResume rebuilds everything in a fixed order: layout, saved
 * volume, sound, UI, rotation, camera, sound meter and ads. onPause restores the system volume,
 * stops any recording, then stops the meter and the preview. Starting a recording locks the screen
 * to its current orientation. Stopping one merges a logo clip onto the video on a background
 * thread, refreshes the preview, resets the UI, unlocks rotation and shows an interstitial ad if
 * one is loaded. On first boot the user is sent to Settings first.
 */
package com.priralia.lorocam_sdk22;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.priralia.gallery.GalleryActivity;
import com.priralia.media.CameraDoer;
import com.priralia.media.CameraHelper;
import com.priralia.media.SoundDoer;
import com.priralia.media.VideoMerger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity
{

    //*** VARIABLES ***
    private SoundDoer sound;
    private CameraDoer cam;
    private CommonUI commonUI;
    private MainActivity mainActivity;

    /**
     * screenRotation is the display angle and camRotation the matching camera angle, both in
     * degrees. sysVolume is the system volume seen at resume, restored on pause.
     */
    private int screenRotation,camRotation,sysVolume;
    /**
     * volatile because the meter thread reads it while the UI thread clears it.
     */
    private volatile boolean isEqOn;

    /**
     * Only the volume is stored under this preferences name.
     */
    private final String PREFS_NAME = "settings_lorocam";
    //Values saved
    private int  volume;
    private boolean isLandscape;

    //ADS
    InterstitialAd mInterstitialAd;




    //***LIFECYCLE ***


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        givemeLog("onCreate...............");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return early, so the rest of onResume still runs after a first-boot
        // redirect.
        setOnFirstBoot();
        // The layout is set on every resume, so CommonUI looks up fresh views each time.
        setContentView(R.layout.activity_main);


        givemeLog("onResume...............");
        //Recover app variables
        getPersistenceVariables();
        mainActivity = this;
        //SOUND
        sound = new SoundDoer(this);
        // Captured before the volume bar applies the app volume, so onPause can put the system
        // value back.
        sysVolume = sound.getSysVolume();
        //UI
        commonUI = new CommonUI(this);
        //ROTATION
        setRotation();
        //CAM => INIT CAMERA
        cam = new CameraDoer(this,commonUI.getPreview(),camRotation);
        //EQUALIZER
        startEq();
        //ADS
        loadInterstitialAd();
    }


    @Override
    protected void onPause() {
        super.onPause();
        givemeLog("onPause...............");
        //Set app variables
        setPersistenceVariables();
        //CAM => ON PAUSE STOP ALL CAM
        stopFlash();
        sound.setSysVolume(sysVolume);
        // Recording is stopped before the meter and the preview: stopping the meter stops the
        // recorder that runs, which would lose the recording.
        if (cam.isRecording()){
            stopRecordingProcess();
        }
        stopEq();
        cam.stopPreview();

    }




    //***LISTENERS***


    //PREMIUM
    public void gotoPremium(View v)
    {
        try {
            // The store link is tried first; if no app can open it, the https link is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_premium_market))));
        } catch (ActivityNotFoundException e){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_premium_https))));
        }
    }

    //FLASH


    public void flashClick(View v){
        // Without a flash the click does nothing; otherwise it toggles according to the camera's
        // own flash state.
        final boolean isFlashAvailable = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(isFlashAvailable) {
            if(cam.isFlashOn())stopFlash();
            else startFlash();
        }
    }


    //SOUND


    public void playSound(View v){sound.playSound((String) v.getTag());}


    //REC


    public void onCaptureClick(View view) {

        if (cam.isRecording()) {
            stopRecordingProcess();
        } else {
            startRecordingProcess();
        }
    }

    public void onCameraSwitchClick(View v) {
        // Switching is ignored while recording.
        if(!cam.isRecording()){
            // The torch goes out with the camera that is released.
            stopFlash();
            cam.switchCamera();
        }
    }





    //GOTO GALLERY


    public void onGalleryClick(View v) {
        if (!cam.isRecording()) {//GALERY
            Intent i = new Intent(this, GalleryActivity.class);
            // The gallery receives the same folder that getAppPath builds.
            i.putExtra("path", getAppPath());
            startActivity(i);
        }
    }


    //SEEKBAR


    public void setVolume(int vol){
        // Kept here so onPause can store it, and passed straight to the sound side.
        volume = vol;
        sound.setVolume(volume);
    }
    public int getVolume(){return volume;}
    public void setZoom(int zoom){
        cam.setZoom(zoom);
    }


    //SETTINGS


    public void settingsClick(View v){
        if(!cam.isRecording()){
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
        }
    }

    //UTIL

    public String getApplicationName() {
        return getResources().getString(R.string.app_name);
    }
    public String getAppPath() {
        // External storage root, then the app name as a folder, with a trailing slash.
        return Environment.getExternalStorageDirectory().toString() + "/" + getApplicationName() + "/";
    }
    public boolean isLandscape(){return isLandscape;}
    //***FOREGROUND****



    private void startFlash(){
        cam.flashOn();
        commonUI.startFlash();
    }
    private void stopFlash(){
        cam.flashOff();
        commonUI.stopFlash();
    }

    private void setRotationOn(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    private void setRotationOff() {

        // Locks the screen to its current angle during a recording; any other value leaves the
        // orientation as it is.
        switch (screenRotation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }

    }
    private void setOnFirstBoot(){
        // First boot is detected by the missing back-camera video size preference.
        if (isFirstTimeBoot()){

            // The merger binary is installed only when it is not already present.
            if (!VideoMerger.checkBinInstalled(this)){
            VideoMerger.installBin(this);
            }
            Intent i = new Intent(this,Settings.class);
            i.putExtra("isFirstBoot",true);
            startActivity(i);
            finish();
        }
    }
    private boolean isFirstTimeBoot(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strVideoSizeBack = prefs.getString("lp_video_size_back", "");
        // An absent key and an empty value both count as first boot.
        return strVideoSizeBack.isEmpty();
    }
    private void stopRecordingProcess(){
        // Recording stops first, so the merge thread reads the finished video's path; the
        // remaining steps restore the idle screen.
        cam.stopRecording();
        mergeAds(); //FINISHING,OVERGROUND STITCHING
        cam.startPreview(); //REFRESH CAM
        commonUI.setCaptureButtonRec(); //ICON
        commonUI.recLedOff();
        commonUI.resetZoomSeekBar();
        stopFlash(); //FLASH'S OFF
        setRotationOn(); //ROTATION ON
        showAd(); //ADS SHOW
    }
    private String getLogoPath(){

        int res;
        String fileName;

        // Picks the logo clip for the aspect ratio, camera and angle. For the front camera, 90 and
        // 270 swap resources but keep the file name: camRotation 90 writes raw logo270 into
        // "logo90.mp4".
        if(is16_9()){
            if (cam.isBackCamera()) {
                switch (camRotation) {
                    case 0:
                        res = R.raw.logo0;
                        fileName = "logo0_16_9.mp4";
                        break;
                    case 90:
                        res = R.raw.logo90;
                        fileName = "logo90_16_9.mp4";
                        break;
                    case 180:
                        res = R.raw.logo180;
                        fileName = "logo180_16_9.mp4";
                        break;
                    // Covers 270 and any other angle.
                    default:
                        res = R.raw.logo270;
                        fileName = "logo270_16_9.mp4";
                        break;
                }
            } else {
                switch (camRotation) {
                    case 0:
                        res = R.raw.logo0;
                        fileName = "logo0_16_9.mp4";
                        break;
                    case 90:
                        res = R.raw.logo270;
                        fileName = "logo90_16_9.mp4";
                        break;
                    case 180:
                        res = R.raw.logo180;
                        fileName = "logo180_16_9.mp4";
                        break;
                    default:
                        res = R.raw.logo90;
                        fileName = "logo270_16_9.mp4";
                        break;
                }
            }
        }else {
            if (cam.isBackCamera()) {
                switch (camRotation) {
                    case 0:
                        res = R.raw.logo0;
                        fileName = "logo0.mp4";
                        break;
                    case 90:
                        res = R.raw.logo90;
                        fileName = "logo90.mp4";
                        break;
                    case 180:
                        res = R.raw.logo180;
                        fileName = "logo180.mp4";
                        break;
                    default:
                        res = R.raw.logo270;
                        fileName = "logo270.mp4";
                        break;
                }
            } else {
                switch (camRotation) {
                    case 0:
                        res = R.raw.logo0;
                        fileName = "logo0.mp4";
                        break;
                    case 90:
                        res = R.raw.logo270;
                        fileName = "logo90.mp4";
                        break;
                    case 180:
                        res = R.raw.logo180;
                        fileName = "logo180.mp4";
                        break;
                    default:
                        res = R.raw.logo90;
                        fileName = "logo270.mp4";
                        break;
                }
            }
        }
        // The clip is rewritten into the private "logo" folder on every call.
        File file = new File(getDir("logo", Context.MODE_PRIVATE), fileName );
        copyResToFile(file, res);
        return file.getPath();
    }
    private void copyResToFile(File file, int res) {
        // Copies in 512000-byte chunks, writing only the count each read returns, until read gives
        // -1.
        final int LEN = 512000;
        try {
            byte[] readData = new byte[LEN];
            InputStream fis = getResources().openRawResource(res);
            FileOutputStream fos = new FileOutputStream(file);
            for (int i = fis.read(readData); i != -1; i = fis.read(readData)) {
                fos.write(readData, 0, i);
            }
            fos.close();
            fis.close();
        } catch (Exception e) {

        }
    }
    private boolean is16_9() {
        // The last recorded size comes back as strings and is parsed here; non-numeric text
        // throws.
        final int hRes = Integer.valueOf(CameraDoer.getLastWidth());
        final int vRes = Integer.valueOf(CameraDoer.getLastHeight());

        // Reduces the size by its GCD: 1920x1080 has GCD 120, giving 16 and 9, so true; 640x480
        // has GCD 160, giving 4 and 3, so false.
        final int gcd = greatestCommonDivisor(vRes, hRes);
        return (hRes / gcd == 16) && (vRes / gcd == 9);
    }
    private int greatestCommonDivisor(int a, int b) {
        // Euclid's method. gcd(a, 0) is a; if both sides are 0 the result is 0, and the division
        // above then throws.
        return b != 0? greatestCommonDivisor(b, a % b) : a;
    }
    private void startRecordingProcess(){
        // Orientation is locked before recording begins, using the angle read at resume.
        setRotationOff();
        cam.startRecording();
        commonUI.setCaptureButtonStop();
        commonUI.recLedOn();
    }
    private void getPersistenceVariables(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no saved value, the volume starts at 60.
        volume = settings.getInt("volume", 60);
    }
    private void setPersistenceVariables(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("volume",volume);
        // commit writes synchronously before onPause goes on.
        editor.commit();
    }
    private void setRotation(){

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();


        // Landscape (90) maps to camera 0, portrait to 90, reverse portrait to 270, reverse
        // landscape to 180. Any other value keeps the previous fields.
        switch(rotation) {
            case Surface.ROTATION_0 : // Portrait
                screenRotation = 0;
                camRotation = 90;
                isLandscape=false;
                break;
            case Surface.ROTATION_90: // Landscape
                screenRotation = 90;
                camRotation =0 ;
                isLandscape = true;
                break;
            case Surface.ROTATION_180: // Reverse portrait
                screenRotation = 180;
                camRotation = 270;
                isLandscape=false;
                break;
            case Surface.ROTATION_270: // Reverse landscape
                screenRotation = 270;
                camRotation = 180;
                isLandscape = true;
                break;

            default:
                break;
        }

    }
    private void startEq(){
        commonUI.setSoundMeterVisible();
        isEqOn = true;
        startEqThread();
    }
    private void stopEq(){
        // The meter thread sees the flag within about one 50 ms sleep and exits.
        isEqOn = false;
        cam.stopMockRecorder();
    }
    private void startEqThread(){
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while (isEqOn) {
                        // About twenty meter updates a second, each run on the UI thread.
                        sleep(50);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Errors reading the level are ignored, so a failed read skips
                                    // one update.
                                    commonUI.setSoundMeterProgress(cam.getMaxVolume());
                                } catch (Exception e){}
                            }
                        });
                    }

                } catch (InterruptedException e) {
                }
            }
        };

        t.start();
    }

    //***BACKGROUND****


    //MERGE ADS
    private void mergeAds(){
        // Runs off the UI thread because the logo copy and the merge both do file work; the last
        // video path is read when the thread starts.
        final Thread t = new Thread() {
            @Override
            public void run() {
                String pathVideo1 = CameraHelper.getLastVideoPath();
                String pathVideo2 = getLogoPath();
                String vRes = CameraDoer.getLastHeight();
                String hRes = CameraDoer.getLastWidth();
                VideoMerger.mergeVideos(mainActivity,pathVideo1,pathVideo2,hRes,vRes,isLandscape);
            }
        };
        t.start();
    }

    //ADS REQUEST
    private void loadInterstitialAd(){
        // Runs on every resume, creating a new ad object each time.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));


        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh ad is requested after each close, so the next stop can show one.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }
    private void requestNewInterstitial(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }
    private void showAd(){
        // When no ad has loaded yet, showing is skipped.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }





    //DEBUG
    public static void givemeLog(String s){
        // All debug messages share one log tag.
        Log.d("MainActivityDebug",s);
    }
}
