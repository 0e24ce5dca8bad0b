package com.obbetia.connect.healthmanager.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a folder (the log files and the database copy) into one zip archive.
 * generateFileList collects the files first; zipIt then writes them, with paths relative to the
 * folder.
 */
public class AppZip {

    private static final String TAG = "AppZip";

    private final String sourceFolder;
    private final List<String> fileList = new ArrayList<>();

    public AppZip(String sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    /** Adds node, or every file below it, to the files to pack. */
    public void generateFileList(File node) {
        if (node.isFile()) {
            fileList.add(node.getAbsolutePath().substring(new File(sourceFolder).getAbsolutePath().length() + 1));
        } else if (node.isDirectory()) {
            String[] children = node.list();
            if (children != null) {
                for (String child : children) {
                    generateFileList(new File(node, child));
                }
            }
        }
    }

    /** Writes the collected files into the archive zipFile. */
    public void zipIt(String zipFile) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String file : fileList) {
                zip.putNextEntry(new ZipEntry(file));
                try (InputStream in = new FileInputStream(new File(sourceFolder, file))) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zipIt()", e);
        }
    }
}
