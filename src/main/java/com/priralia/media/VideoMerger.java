package com.priralia.media;

import android.content.Context;
import android.util.Log;

import com.priralia.lorocam_sdk22.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends a second clip to a first by running an ffmpeg binary copied into app-private storage.
 */
public class VideoMerger {

    private static final String TAG = "VideoMerger_class";

    public VideoMerger() {
    }

    /**
     * Returns before the copy finishes; failures are only logged.
     */
    public static void installBin(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {

                try {
                    // prepare the file on flash to receive data
                    File binFile = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
                    // Removing the old file first means each install writes a complete fresh copy.
                    if (binFile.exists()) binFile.delete();
                    FileOutputStream ffmpegDst = new FileOutputStream(binFile);

                    InputStream ffmpegSrc = context.getResources().openRawResource(R.raw.ffmpeg);

                    // copy the ffmpeg binary
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = ffmpegSrc.read(buf)) > 0) {
                        ffmpegDst.write(buf, 0, len);
                    }
                    ffmpegDst.close();
                    ffmpegSrc.close();

                    // make it executable
                    Runtime.getRuntime().exec("chmod 0755 " + binFile.getAbsolutePath()).waitFor();

                } catch (Exception e) {
                    Log.e(TAG, "installBin failed: " + e.getLocalizedMessage());
                }
            }
        };

        t.start();
    }

    /**
     * Checks only that the file exists, not that it is executable.
     */
    public static boolean checkBinInstalled(Context context) {
        File binFile = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
        return binFile.exists();
    }

    /**
     * Replaces the file at pathVideo1 with video1 followed by video2 scaled to hRes by vRes.
     */
    public static void mergeVideos(Context context, String pathVideo1, String pathVideo2, String hRes, String vRes, Boolean isLandscape) {

        List<String> cmd;

        File ffmpeg = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");

        File fVideo1 = new File(pathVideo1);
        File fVideo2 = new File(pathVideo2);
        File fDirTmp = new File(fVideo1.getParent() + "/merge_tmp/");
        File fVideo1Tmp = new File(fDirTmp + "/tmp_" + fVideo1.getName());
        // Name puts vRes before hRes: vRes "720", hRes "1280", "a.mp4" gives
        // "resample_720x1280_a.mp4".
        String v2resampledName = "resample_" + vRes + "x" + hRes + "_" + fVideo2.getName();
        File fVideo2Resampled = new File(context.getDir("videoLogosResampled", Context.MODE_PRIVATE), v2resampledName);
        File fListTmp = new File(fDirTmp + "/list.txt_" + fVideo1.getName());

        fDirTmp.mkdir();

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(fListTmp.getPath(), "UTF-8");
        } catch (Exception e) {
            // Without the list nothing can be joined, and the recording stays as it is.
            return;
        }
        // Concat plays entries in list order, so video1 must come first.
        writer.println("file " + fVideo1Tmp);
        writer.println("file " + fVideo2Resampled);
        writer.close();

        cmd = new ArrayList<String>();

        // resample video2 to the given resolution
        fVideo2Resampled.delete();
        cmd.clear();
        cmd.add(ffmpeg.getPath());
        cmd.add("-i");
        cmd.add(fVideo2.getPath());
        // Video2 is re-encoded to 30 fps H.264 baseline and AAC so its streams can be joined to
        // video1 without re-encoding.
        cmd.add("-map");      // video streams of input 0
        cmd.add("0:v");
        cmd.add("-map");      // audio streams of input 0
        cmd.add("0:a");
        cmd.add("-c:v");        // video codec
        cmd.add("libx264");
        cmd.add("-r");
        cmd.add("30");
        cmd.add("-preset");
        cmd.add("veryfast");
        // Tuning follows orientation.
        if(isLandscape) {
            cmd.add("-tune");
            cmd.add("stillimage");
        } else {
            cmd.add("-tune");
            cmd.add("film");
        }
        cmd.add("-vf");
        cmd.add("scale=" + hRes + ":" + vRes);
        cmd.add("-profile:v");
        cmd.add("baseline");
        cmd.add("-level");
        cmd.add("3.0");
        cmd.add("-c:a");        // audio codec
        cmd.add("libfdk_aac");
        cmd.add("-profile:a");
        cmd.add("aac_he");
        cmd.add("-b:a");
        cmd.add("64k");
        cmd.add(fVideo2Resampled.getPath());
        // Each step waits for ffmpeg to exit, so the next step sees finished files.
        execProcess(cmd, ffmpeg.getParentFile());

        // copy video1 without re-encoding into a TMP file
        cmd.clear();
        cmd.add(ffmpeg.getPath());
        cmd.add("-i");
        cmd.add(fVideo1.getPath());
        cmd.add("-r");
        cmd.add("30");
        cmd.add("-c");        // codec for all streams
        cmd.add("copy");
        cmd.add(fVideo1Tmp.getPath());
        boolean copied = execProcess(cmd, ffmpeg.getParentFile());

        //deleteFile, only once its copy exists
        if (copied) forceDelete(fVideo1);

        //result
        cmd.clear();    // ffmpeg -f concat -i mylist.txt -c copy output
        cmd.add(ffmpeg.getPath());
        cmd.add("-f");
        cmd.add("concat");
        // The list holds absolute paths, which the concat demuxer refuses without -safe 0.
        cmd.add("-safe");
        cmd.add("0");
        cmd.add("-i");
        cmd.add(fListTmp.getPath());
        cmd.add("-c");
        cmd.add("copy");
        cmd.add(fVideo1.getPath());
        // When the join fails, the copy goes back in the recording's place.
        if (!execProcess(cmd, ffmpeg.getParentFile())) fVideo1Tmp.renameTo(fVideo1);

        //deletion
        forceDelete(fVideo1Tmp);
        forceDelete(fListTmp);
    }

    /**
     * Blocks the caller, retrying once per second until delete succeeds or the file is gone.
     */
    private static void forceDelete(File f) {
        boolean deleted = false;
        while (!deleted) {
            deleted = f.delete() || !f.exists();
            if (!deleted) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }//sleep 1 sec
            }
        }
    }

    /**
     * Runs from the ffmpeg directory and waits for exit.
     *
     * @return true when ffmpeg exited with 0
     */
    private static boolean execProcess(List<String> cmds, File fileExec) {
        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(fileExec);
        // ffmpeg's output and errors are read into the log, so a full pipe never blocks it.
        pb.redirectErrorStream(true);

        try {

            Process p = pb.start();
            logProcess(p);
            return p.waitFor() == 0;

        } catch (Exception e) {
            Log.e(TAG, "execProcess failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    private static void logProcess(Process p) {
        logThread logger = new logThread(p.getInputStream());
        logger.start();
    }

    /**
     * Writes each line of the stream to the debug log until end of stream.
     */
    private static class logThread extends Thread {
        InputStream is = null;

        logThread(InputStream is) {
            this.is = is;
        }

        public void run() {

            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;

                Log.d(TAG, ".......... process log ..............");
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                }
            } catch (Exception e) {
                Log.e(TAG, "logThread failed: " + e.getLocalizedMessage());
            }

        }
    }


}
