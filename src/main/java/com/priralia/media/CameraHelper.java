package com.priralia.media;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Ayuda a obtener cámara e información de la misma.
 * También crea un nombre con fecha y hora para la grabación.
 */
public class CameraHelper {
    /**
     * Static and updated every time getOutputMediaFile builds a name, whether or not a video is
     * then written to it.
     */
    private static String lastVideoPath;

    /**
     * Último video creado.
     *
     * @return Ruta del último video creado
     */
    public static String getLastVideoPath() {
        return lastVideoPath;
    }

    /**
     * Obtiene la cámara por defecto
     *
     * @return Devuelve objeto con la cámara abierta
     */
    public static Camera getDefaultCameraInstance() {
        // Camera.open with no id opens the first back-facing camera and returns null when the
        // device has none.
        return Camera.open();
    }

    /**
     * Obtiene la cámara posterior
     *
     * @return Devuelve objeto con la cámara posterior abierta
     */
    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Obtiene la cámara frontal
     *
     * @return Devuelve objeto con la cámara frontal abierta
     */
    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     *
     * @param position it can be Camera.CameraInfo.CAMERA_FACING_BACK or
     *                  Camera.CameraInfo.CAMERA_FACING_FRONT
     * @return the first camera facing that way, or the first camera if there is none
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera getDefaultCamera(int position) {
        // Encontrar la cámara correcta
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Buscar la cámara con la orientación pedida
        for (int i = 0; i < numberOfCameras; i++) {
            // One CameraInfo is reused, and each call overwrites its fields.
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == position) {
                // The first camera with the requested facing wins.
                return Camera.open(i);
            }
        }

        // Fallback when no camera faces the requested way: the first camera. Camera.open() would
        // return null when the back camera is the one missing.
        return Camera.open(0);
    }

    /**
     * Crea un archivo con nombre basado en la fecha y hora para el video de la grabación
     *
     * @param appPath Ubicación temporal de la aplicación
     * @return File con la ruta del video, o null si no se pudo crear
     */
    public static File getOutputMediaFile(String appPath) {
        File mediaFile = null;

        // A file is built only when external storage is mounted; otherwise null is returned.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = new File(appPath);

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("CameraSample", "failed to create directory");

                    return mediaFile;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            lastVideoPath = mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4";

            mediaFile = new File(lastVideoPath);
            givemeLog(mediaFile.toString());

        }
        return mediaFile;
    }

    /**
     * Obtiene la lista de tamaños en video y preview de la cámara posterior
     *
     * @return Lista de tamaños soportados de video y preview
     */
    public static List<Camera.Size> getBackCameraSizes() {
        // Opens the camera only to read its sizes and releases it right away. Camera.open throws
        // RuntimeException if another client holds the camera.
        Camera cam = CameraHelper.getDefaultBackFacingCameraInstance();
        List<Camera.Size> videoSizes = getCameraSizes(cam);

        cam.release();
        return videoSizes;
    }

    /**
     * Obtiene la lista de tamaños en video frontal de la cámara frontal
     *
     * @return Lista de tamaños soportados del video y preview
     */
    public static List<Camera.Size> getFrontCameraSizes() {
        Camera cam = CameraHelper.getDefaultFrontFacingCameraInstance();
        List<Camera.Size> videoSizes = getCameraSizes(cam);

        cam.release();
        return videoSizes;
    }

    /**
     * Obtiene la lista de tamaños de video de la cámara, o los de preview si no hay
     *
     * @param cam Cámara ya abierta
     * @return Lista de tamaños soportados en orden descendente
     */
    private static List<Camera.Size> getCameraSizes(Camera cam) {
        Camera.Parameters parameters = cam.getParameters();
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();

        // getSupportedVideoSizes returns null when the camera has no separate video sizes, and the
        // preview sizes then apply.
        if (videoSizes == null) {
            videoSizes = parameters.getSupportedPreviewSizes();
        }

        videoSizes = descVideoSizes(videoSizes);

        return videoSizes;
    }

    /**
     * Les da un oreden descendente a los tamaños de video
     *
     * @param videoSizes Es la lista de tamaños
     * @return Regresa el orden descendente
     */
    private static List<Camera.Size> descVideoSizes(List<Camera.Size> videoSizes) {
        // Only the first and last areas are compared, so the list must be non-empty and already
        // sorted one way or the other. Example: 176x144 = 25344 first and 1920x1080 = 2073600
        // last, so the list is reversed.
        int i = videoSizes.get(0).height * videoSizes.get(0).width;
        int j = videoSizes.get(videoSizes.size() - 1).height *
                videoSizes.get(videoSizes.size() - 1).width;
        if (i < j) {
            // subList is a view, so reversing it reorders the list passed in as well.
            List<Camera.Size> newVideoSizes = videoSizes.subList(0, videoSizes.size());
            Collections.reverse(newVideoSizes);
            videoSizes = newVideoSizes;
        }

        return videoSizes;
    }

    /**
     * Obtiene el tamaño de preview más grande con el ratio de aspecto del video
     *
     * @param previewSizes Lista de tamaños de preview
     * @param videoRes     Es la resolución del video
     * @return Devuelve el tamaño óptimo
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> previewSizes, Camera.Size videoRes) {
        // Aspect ratios within 0.05 count as equal: 1280x720 (1.778) matches 1920x1080 (1.778),
        // while 800x480 (1.667) does not.
        double epsilon = 0.05;
        double targetAspectRatio = (double) (videoRes.width) / videoRes.height;
        Camera.Size optimalSize = null;

        /*
         * Try to find an size match aspect ratio and size
         */
        for (Camera.Size size : previewSizes) {
            double thisAspectRatio = (double) (size.width) / size.height;

            if (Math.abs(targetAspectRatio - thisAspectRatio) < epsilon) {
                if (optimalSize == null) {
                    optimalSize = size;
                } else if ((size.height + size.width) > (optimalSize.height + optimalSize.width)) {
                    // Comparamos con el mayor optimalSize
                    optimalSize = size;
                }
            }
        }

        /*
         * Cannot find the one match the aspect ratio, ignore the requirement
         */
        if (optimalSize == null) {
            // Keeps the smallest size in both dimensions. It is null only when the list is empty.
            for (Camera.Size size : previewSizes) {
                if (optimalSize == null)
                    // Si optimalSize es vacio siempre acepta
                    optimalSize = size;
                else if ((optimalSize.height > size.height) &&
                        (optimalSize.width > size.width))
                    optimalSize = size;
            }
        }

        return optimalSize;
    }

    /**
     * Registro para detectar errores
     *
     * @param msg Es la informaión a obtener
     */
    private static void givemeLog(String msg) {
        Log.d("CameraHelperDebug", msg);
    }
}
