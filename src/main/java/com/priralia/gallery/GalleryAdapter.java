/*
 * Shows saved videos as a list of thumbnails, building one image view per video name when the
 * adapter is created and handing those same views back as rows. Thumbnails live as PNG files in a
 * sibling folder named after the video folder plus "_thumb/". Before the views are built, PNGs
 * whose video no longer exists are deleted. Each missing thumbnail is then made from the video and
 * saved, so later builds only decode the stored PNG.
 */
package com.priralia.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {


    //VARIABLES


    private Context context;
    /**
     * Video file names, relative to pathDir; their order and count set the list positions, and
     * previewList is filled in the same order.
     */
    private ArrayList<String> fileVideoList;
    private ArrayList<ImageView> previewList;

    private String pathDir;
    private String pathThumbDir;



    //CONSTRUCTOR


    public GalleryAdapter(Context c, ArrayList<String> fList , String path) {
        context = c;
        fileVideoList = fList;
        pathDir = path;
        // For example, path "/x/App/" gives "/x/App/_thumb/". Video paths are built as pathDir
        // plus name, so path must end with a separator.
        pathThumbDir = path + "_thumb/";
        previewList = new ArrayList<>();


        // Pruning runs first, so only thumbnails whose video still exists remain before the views
        // are built.
        filterPreviewList(); //CHECK ALL THUMBNAILS
        setPreviewList();    //SHOW ALL THUMBNAILS
    }




    //METHODS


    public int getCount() {
        return fileVideoList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is ignored: every row is the view built for that position in the constructor.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return previewList.get(position);
    }

    private void filterPreviewList(){
        File thumbDir = new File(pathThumbDir);
        File[] thumbFileArray = thumbDir.listFiles();
        if (thumbFileArray != null) {
            for (File thumbFile : thumbFileArray) {
                // Drops the last four characters, the ".png" suffix, to recover the video name:
                // "clip.mp4.png" gives "clip.mp4".
                String thumbName = thumbFile.getName().substring(0,thumbFile.getName().length()-4);
                if (thumbFile.isFile()) {
                    File videoFile = new File(pathDir,thumbName);
                    if(!videoFile.exists()) {
                        // The video is gone, so its thumbnail is removed.
                        thumbFile.delete();
                    }
                }
            }
        }
    }

    private void setPreviewList() {

        File thumbDir = new File(pathThumbDir);
        if (!thumbDir.exists())
            thumbDir.mkdirs();

        for (String strVideoFile : fileVideoList) {

            Bitmap bitmapPreview;
            FileOutputStream fileOutputStream = null;
            ImageView preview = new ImageView(context);
            // Rows fill the list width and are 200 pixels tall; the image is cropped to fill them.
            preview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200));
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The cache name is the video name plus ".png", which is the suffix that
            // filterPreviewList strips.
            File previewFile = new File(pathThumbDir, strVideoFile + ".png");
            if (previewFile.exists()) {
                //show thumb saved
                bitmapPreview = BitmapFactory.decodeFile(previewFile.getPath());

            } else {
                //save thumb
                bitmapPreview = ThumbnailUtils.createVideoThumbnail(pathDir + strVideoFile, MediaStore.Video.Thumbnails.MICRO_KIND);
                // On a write error, as when no thumbnail can be made, no file is kept, so the
                // next build tries again; the bitmap is still shown from memory.
                try {
                    fileOutputStream = new FileOutputStream(previewFile.getPath());
                    bitmapPreview.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (Exception e) {
                    previewFile.delete();
                }finally {
                    try {
                        // If the stream was never opened, close throws and the empty catch absorbs
                        // it.
                        fileOutputStream.close();
                    } catch (Exception e) {
                    }
                }
            }

            // When no thumbnail could be made, the bitmap is null and the row shows no image.
            preview.setImageBitmap(bitmapPreview);
            previewList.add(preview);

        }
    }

}
