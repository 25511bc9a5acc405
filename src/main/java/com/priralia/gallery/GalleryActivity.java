package com.priralia.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the videos of the folder given in the "path" extra, newest first, one thumbnail each, and
 * opens a tapped video in a video player.
 */
public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The path ends with "/", as GalleryAdapter expects.
        final String path = getIntent().getStringExtra("path");
        final ArrayList<String> videoList = getVideoList(path);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new GalleryAdapter(this, videoList, path));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(new File(path, videoList.get(position))), "video/mp4");
                startActivity(i);
            }
        });
        setContentView(grid);
    }

    /**
     * Names of the .mp4 files of the folder, newest first. The _thumb and merge_tmp folders are
     * not videos.
     */
    private ArrayList<String> getVideoList(String path) {
        ArrayList<String> videoList = new ArrayList<>();
        File[] videos = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().endsWith(".mp4");
            }
        });
        if (videos == null) return videoList;

        Arrays.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File video : videos) videoList.add(video.getName());
        return videoList;
    }
}
