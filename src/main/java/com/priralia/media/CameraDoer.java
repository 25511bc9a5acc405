package com.priralia.media;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.priralia.lorocam_sdk22.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Realiza las acciones generales de la cámara
 */
public class CameraDoer implements TextureView.SurfaceTextureListener {
    private boolean isRecording = false;
    private MainActivity mainActivity;
    private TextureView mPreview;
    private int camRotation, camRotationFront;
    private boolean isFlashOn, isBackCamera;
    /**
     * Static, so they outlive this instance. They are null until getCurrentSize has run, then hold
     * the last size read from the preferences.
     */
    private static String lastWidth, lastHeight;

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mOutputFile;
    private SurfaceTexture surfaceTexture;

    /**
     * Inicia el objeto CameraDoer
     *
     * @param activity   Es el contexto de la actividad
     * @param textureView TextureView para Preview Callback
     * @param rotation   Es el valor de la rotación
     */
    public CameraDoer(MainActivity activity, TextureView textureView, int rotation) {
        mainActivity = activity;
        mPreview = textureView;
        camRotation = rotation;
        // This must run before isBackCamera is set to true below. The field is still false here,
        // so the front-camera mapping is applied; moved after the assignment, the front value
        // would equal the back value.
        camRotationFront = getCamRotationFront(rotation);
        isFlashOn = false;
        isBackCamera = true;

        // Add a listener to the Surface Texture
        mPreview.setSurfaceTextureListener(this);

        // A recorder runs from construction on so getMaxVolume can read the microphone level
        // before any real recording starts.
        startMockRecorder();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;

        // The preview is started only here, because setPreviewTexture needs the surface that this
        // callback delivers.
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Devuelve la altura de la última grabación
     *
     * @return En forma de String, reprsenta la altura en "píxeles"
     */
    public static String getLastHeight() {
        return lastHeight;
    }

    /**
     * Devuelve el ancho de la última grabación
     *
     * @return En forma de String, reprsenta el ancho en "píxeles"
     */
    public static String getLastWidth() {
        return lastWidth;
    }

    /**
     * Inicia la grabación
     */
    public void startRecording() {
        // The mock recorder holds the microphone and mMediaRecorder, so it is stopped and released
        // before the video recorder is created.
        stopMockRecorder();

        // initialize video camera
        if (prepareVideoRecorder()) {
            mMediaRecorder.start();

            isRecording = true;
        } else {
            releaseMediaRecorder();
        }
    }

    /**
     * Detiene la grabación
     */
    public void stopRecording() {
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
            // example when stopped right after start. In that case the incomplete file is deleted.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            mOutputFile.delete();
        }

        releaseMediaRecorder();
        // The microphone recorder starts again only once the video recorder is released, so the
        // sound meter goes on reading a level.
        startMockRecorder();
        isRecording = false;
        // The camera is released and mCamera set to null, so startPreview has to run again before
        // flash, zoom or another recording can use it.
        releaseCamera();
    }

    /**
     * Infroma el estado de la  actividad de la grabación
     *
     * @return Si se está grabando regresa true, y si no false
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Activa la linterna
     */
    public void flashOn() {
        // Needs an open camera, that is, startPreview must have run.
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(p);

        isFlashOn = true;
    }

    /**
     * Desactiva la linterna si está activa
     */
    public void flashOff() {
        if (isFlashOn()) {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(p);

            isFlashOn = false;
        }
    }

    /**
     * Informa el estado de la linterna
     *
     * @return Si la linterna está encendida regresa true, y si no false
     */
    public boolean isFlashOn() {
        return isFlashOn;
    }

    /**
     * Esta función se usa para modificar el nivel de zoom de la cámara
     *
     * @param newZoom nivel del zoom en %
     */
    public void setZoom(int newZoom) {
        Camera.Parameters p = mCamera.getParameters();
        int maxZoom = p.getMaxZoom();
        // Converts a percentage to a zoom index with integer division: maxZoom 30 and newZoom 50
        // give 15, and newZoom 100 gives maxZoom.
        int zoom = newZoom * maxZoom / 100;
        p.setZoom(zoom);
        mCamera.setParameters(p);

        givemeLog("mCamera: " + maxZoom);
    }

    /**
     * Returns the max amplitude of mMediaRecorder.
     *
     * @return int value
     */
    public int getMaxVolume() {
        // Reads the mock recorder when idle and the video recorder while recording. The value is
        // the peak since the previous call.
        return mMediaRecorder.getMaxAmplitude();
    }

    /**
     * Obtiene la lista de las resoluciones disponibles para la cámara principal
     *
     * @return Lista de tamaños descendentemente
     */
    public static List<Camera.Size> getStaticVideoSizesBack() {
        return CameraHelper.getBackCameraSizes();
    }

    /**
     * Obtiene la lista de las resoluciones disponibles para la cámara frontal
     *
     * @return Lista de tamaños descendentemente
     */
    public static List<Camera.Size> getStaticVideoSizesFront() {
        return CameraHelper.getFrontCameraSizes();
    }

    /**
     * Function to switch between back and front camera.
     */
    public void switchCamera() {
        // The current camera is released first so startPreview can open the other one.
        stopPreview();

        isBackCamera = !isBackCamera;

        startPreview();
    }

    /**
     * Función para iniciar la prevista
     */
    public void startPreview() {
        // Opens a new camera each time, so the previous one must have been released through
        // stopPreview or releaseCamera. setPreviewSize below also needs a stored video size.
        mCamera = getCamera();
        mCamera.setDisplayOrientation(camRotation);

        setPreviewSize();

        try {
            // An IOException here is ignored and the preview is still started.
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException io) {
        }

        mCamera.startPreview();
    }

    /**
     * Función para pausar la previsa
     */
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
    }

    /**
     * Función informativa sobre la cámara posterior
     *
     * @return Si se está usando la cámara posterior regresará true, si no false
     */
    public boolean isBackCamera() {
        return isBackCamera;
    }

    /**
     * Detiene la "grabación" falsa hacia "/dev/null" y libera el MediaRecorder.
     */
    public void stopMockRecorder() {
        // Any exception is swallowed, including when no recorder exists, so callers need not check
        // the recorder state first.
        try {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (Exception e) {
            // Realmente no hacer nada
        }
    }

    /**
     * Selecciona el tamaño óptimo del preview
     */
    private void setPreviewSize() {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size videoSize = getCurrentSize();

        List<Camera.Size> videoSizesPreview = parameters.getSupportedPreviewSizes();
        // The preview gets the largest supported size close to the recording's aspect ratio, so
        // the on-screen framing matches the video.
        Camera.Size sizePreview =
                CameraHelper.getOptimalPreviewSize(videoSizesPreview, videoSize);

        parameters.setPreviewSize(sizePreview.width, sizePreview.height);
        mCamera.setParameters(parameters);
    }

    private static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Abre la cámara posterior o la frontal según la que esté en uso
     *
     * @return Devuelve objeto con la cámara abierta
     */
    private Camera getCamera() {
        return isBackCamera
                ? CameraHelper.getDefaultBackFacingCameraInstance()
                : CameraHelper.getDefaultFrontFacingCameraInstance();
    }

    /**
     * Obtiene un número para pasar como parámetro a setOrientationHint para la rotación de
     * la imagen con la cámara frontal.
     *
     * @param camRot Es la rotación en grados
     * @return Regresa la orientación ideal para el "Layout" con cámara frontal
     */
    private int getCamRotationFront(int camRot) {
        // Front-camera mapping: 0 stays 0, 180 stays 180, 270 becomes 90, and any other value
        // (including 90) becomes 270. When isBackCamera is true the input is returned unchanged.
        if (!isBackCamera) {
            switch (camRot) {
                case 0:
                    camRot = 0;
                    break;
                case 180:
                    camRot = 180;
                    break;
                case 270:
                    camRot = 90;
                    break;
                default:
                    camRot = 270;
                    break;
            }
        }

        return camRot;
    }

    /**
     * Libera "Media Recoder", y debe ser llamado cuando la grabación ha terminado
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // limpia la configuración del recorder
            mMediaRecorder.reset();

            // libera el recorder y recupera el bloqueo de la cámara
            mMediaRecorder.release();

            mMediaRecorder = null;
            // Takes back the camera unlocked in prepareMediaRecorder, so mCamera must still be
            // open at this point.
            mCamera.lock();
        }
    }

    /**
     * Release the camera for other applications
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();

            mCamera = null;
        }
    }

    /**
     * Inicia una "grabación" de audio falsa hacia "/dev/null"
     */
    private void startMockRecorder() {
        // Clears any earlier recorder so only one MediaRecorder holds the microphone.
        stopMockRecorder();

        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        // Output goes to /dev/null because only the amplitude is used and no file is kept.
        mMediaRecorder.setOutputFile("/dev/null");

        try {
            mMediaRecorder.prepare();
            // Only a prepared recorder can start.
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepara el "Media Recoder" para la grabación
     */
    private boolean prepareVideoRecorder() {
        mMediaRecorder = new MediaRecorder();

        // Returns null when external storage is not mounted or the folder cannot be created.
        mOutputFile = CameraHelper.getOutputMediaFile(mainActivity.getAppPath());
        if (mOutputFile == null) return false;

        // The orientation hint has to be set before prepare, which runs later in
        // prepareMediaRecorder.
        setOrientation();

        Camera.Size optimalSize = getCurrentSize();

        CamcorderProfile camcorderProfile = setRecordingSize(optimalSize);

        prepareMediaRecorder(camcorderProfile);

        // prepareMediaRecorder releases the recorder and sets it to null when prepare fails.
        return mMediaRecorder != null;
    }

    /**
     * Asigna la orientación correcta para las imágenes de la grabación
     */
    private void setOrientation() {
        // definir correctamente la orientación de la imagen
        mCamera.setDisplayOrientation(camRotation);
        if (isBackCamera)
            mMediaRecorder.setOrientationHint(camRotation);
        else
            mMediaRecorder.setOrientationHint(camRotationFront);
    }

    /**
     * Obtiene el ancho y alto de la grabación desde las preferencias
     *
     * @return Devuelve Camera.Size con el ancho y alto del video
     */
    private Camera.Size getCurrentSize() {
        // Reads the WIDTHxHEIGHT value written by Settings, so the preference must be stored
        // first. With the empty default, split yields one empty element and parseInt throws
        // NumberFormatException.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String strVideoSize;
        if (isBackCamera)
            strVideoSize = prefs.getString("lp_video_size_back", "");
        else
            strVideoSize = prefs.getString("lp_video_size_front", "");

        // Example: "1280x720" splits into "1280" and "720".
        String[] arrWidthHeight = strVideoSize.split("x");
        int width = Integer.parseInt(arrWidthHeight[0]);
        int height = Integer.parseInt(arrWidthHeight[1]);
        lastWidth = String.valueOf(width);
        lastHeight = String.valueOf(height);

        // Camera.Size is an inner class and needs a Camera instance, so mCamera must be open here.
        return mCamera.new Size(width, height);
    }

    /**
     * Establece el tamaño del video
     *
     * @param size Se obtiene de getCurrentSize()
     * @return CamcorderProfile con los parametros requeridos para inicar el "MediaRecorde"
     */
    private CamcorderProfile setRecordingSize(Camera.Size size) {
        // The QUALITY_HIGH profile supplies everything not overwritten below, such as file format,
        // frame rate and video bit rate. Audio is set to 64000 bit/s at 48000 Hz.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        profile.videoFrameWidth = size.width;
        profile.videoFrameHeight = size.height;
        profile.audioCodec = MediaRecorder.AudioEncoder.HE_AAC;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioBitRate = 64 * 1000;
        profile.audioSampleRate = 48000;

        return profile;
    }

    /**
     * Prepara el "MediaRecorde" con el perfil de la grabación
     *
     * @param profile Obtenido de setRecordingSize
     */
    private void prepareMediaRecorder(CamcorderProfile profile) {
        // The camera is unlocked so MediaRecorder can use it; releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // MediaRecorder requires this order: sources, then setProfile (which sets the output
        // format and encoders), then the output file, then prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mMediaRecorder.setProfile(profile);
        mMediaRecorder.setOutputFile(mOutputFile.getPath());

        // Prepara el MediaRecorder ya configurado
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            givemeLog("IllegalStateException preparing MediaRecorder: "
                    + e.getMessage());

            // On failure the recorder is reset, released and set to null.
            releaseMediaRecorder();
        } catch (IOException e) {
            givemeLog("IOException preparing MediaRecorder: " + e.getMessage());

            releaseMediaRecorder();
        }
    }

    /**
     * registro para detectar errore
     *
     * @param msg Es la información que quieres obtener
     */
    private void givemeLog(String msg) {
        Log.d("CameraDoerDebug", msg);
    }
}
