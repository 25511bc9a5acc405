/*
 * Holds the main camera screen's views, looked up from the activity, and drives their small state
 * changes: the blinking record LED, the capture icon, the flash animation and the sound meter.
 * Because the views are looked up by id, the object must be built after the activity's layout is
 * set. The two seek bars report their value to the activity only when the user lets go. The volume
 * bar starts from the activity's saved volume, so that value must be loaded before construction.
 */
package com.priralia.lorocam_sdk22;

import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class CommonUI {

    //VARIABLES


    private MainActivity mainActivity;

    private TextureView mPreview;
    private ProgressBar pbSoundMeter;
    private ImageView captureButton,flashButton,recLed;
    private SeekBar sbZoom,sbVolume;
    private LinearLayout lyMain;


    /**
     * One animation is shared by the record LED and the flash button, so both blink with the same
     * fade.
     */
    private Animation animationFadeInOut;



    //CONSTRUCTOR


    public CommonUI(MainActivity act){
        mainActivity= act;

        //CAM = MAIN COMPONENTS
        mPreview = mainActivity.findViewById(R.id.surface_view);
        captureButton = mainActivity.findViewById(R.id.bCapture);
        flashButton = mainActivity.findViewById(R.id.bFlash);
        lyMain = mainActivity.findViewById(R.id.lyMain);

        animationFadeInOut = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in_out);
        sbZoom = mainActivity.findViewById(R.id.sbZoom);
        sbVolume = mainActivity.findViewById(R.id.sbVolume);
        recLed = mainActivity.findViewById(R.id.recLed);
        pbSoundMeter = mainActivity.findViewById(R.id.pbSoundMeter);



        // Reads mainActivity.getVolume() and calls setVolume, so the activity must already have
        // loaded its saved volume and created its sound object.
        setVolumeSeekBar();
        setZoomSeekBar();
    }




    //METHODS


    //GETTER CAM

    protected TextureView getPreview(){return mPreview;}
    protected LinearLayout getLyMain(){return lyMain;}


    //*** REC


    protected void recLedOn(){
        recLed.setVisibility(View.VISIBLE);
        // The LED is made visible first so the fade animation has something to show.
        recLed.startAnimation(animationFadeInOut);
    }
    protected void recLedOff(){
        recLed.setVisibility(View.INVISIBLE);
        // clearAnimation stops the blinking; hiding alone would leave the animation attached.
        recLed.clearAnimation();
    }
    protected void setCaptureButtonRec(){captureButton.setImageResource(R.drawable.rec);}
    protected void setCaptureButtonStop(){captureButton.setImageResource(R.drawable.stop);}




    //*** SOUND EQ


    protected void setSoundMeterProgress(int sound){
        // The bar limits the value to its own range.
        pbSoundMeter.setProgress(sound);
    }
    protected void setSoundMeterVisible(){pbSoundMeter.setVisibility(View.VISIBLE);}
    public void setSoundMeterInvisible(){pbSoundMeter.setVisibility(View.INVISIBLE);}


    //*** SEEK BAR


    // ZOOM
    public void resetZoomSeekBar(){sbZoom.post(new Runnable() {
        @Override
        public void run() {
            sbZoom.setProgress(0);
        }
    });}


    //*** FLASH


    public void startFlash(){flashButton.startAnimation(animationFadeInOut);}
    public void stopFlash(){flashButton.clearAnimation();}

    // VOLUME
    private void setVolumeSeekBar() {


        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last value seen while dragging, kept per listener; it starts at 0.
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is applied once, on release, not on every step of the drag.
                mainActivity.setVolume(progressChanged);
            }
        });


        // Setting the bar updates progressChanged through the listener, but no touch end follows,
        // so the next line pushes the saved volume to the sound side directly.
        sbVolume.setProgress(mainActivity.getVolume());
        mainActivity.setVolume(mainActivity.getVolume());
    }


    private void setZoomSeekBar() {

        // The bar is zeroed before the listener is attached, so this first reset reaches no
        // listener.
        resetZoomSeekBar();

        sbZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The zoom level sent is the bar's raw progress.
                mainActivity.setZoom(progressChanged);
            }
        });
    }


}
