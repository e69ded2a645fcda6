/*
 * Works out which storage roots the recorder can write to, on both old and new Android versions.
 * At construction it parses vold.fstab for sdcard mount points. getStoragePaths then builds the
 * shared paths list from getExternalFilesDirs on API 23 and later, or below that from
 * getBestStoragePath, which tries four discovery methods in turn. Each candidate root is confirmed
 * by creating an info.txt probe file, with a fallback to an Android/data subfolder when that
 * fails, and probes created by the call are deleted afterwards. After the first non-empty result,
 * the same list is returned without probing again.
 */
package com.ixritix.voicerecorder.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class StorageHelper {
    private static StorageHelper instance = new StorageHelper();
    private static final Object lock = new Object();
    private ArrayList<String> volumePaths;
    /**
     * Shared result of getStoragePaths and collectVolumePaths; it is public and handed out
     * directly, so changes made by a caller show up in later results.
     */
    public List<String> paths;

    private StorageHelper() {
        volumePaths = new ArrayList<String>();
        paths = new ArrayList<String>();
        loadVolumePaths();
    }

    public static StorageHelper getInstance() {
        return instance;
    }


    private void loadVolumePaths() {

        // A missing or unreadable file yields an empty string, so no volume is recorded.
        String fdata = readFile("/etc/vold.fstab");
        if (fdata != "") {
            volumePaths.clear();
            int lineEnd = 0;
            int pos = -1;
            // Each pass finds the next dev_mount entry at or after the end of the previous line.
            // Fields are split on single spaces, so a line such as dev_mount sdcard /mnt/sdcard
            // auto /devices/x records /mnt/sdcard. Lines with fewer than five fields, or whose
            // label does not start with sdcard, are ignored.
            while ((pos = fdata.indexOf("dev_mount", lineEnd)) >= 0) {
                lineEnd = fdata.indexOf("\n", pos);
                if (lineEnd < 0)
                    lineEnd = fdata.length();

                String fields[] = fdata.substring(pos, lineEnd).split(" ");
                if (fields.length >= 5 && fields[1].startsWith("sdcard")) {
                    volumePaths.add(fields[2]);
                }
            }
        }
    }

    public String readFile(String fpath) {
        String result = "";
        BufferedInputStream reader = null;
        try {

            reader = new BufferedInputStream(new FileInputStream(fpath));
            // The whole file is sized by available() and read in one call, then decoded with the
            // platform default charset; any exception leaves the result empty.
            byte buff[] = new byte[reader.available()];
            reader.read(buff, 0, reader.available());
            result = new String(buff);

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    public String getBestStoragePath() {

        String path = null;

        // Try each source in turn until one yields a readable and writable directory
        path = getStorageRootFromAppDir();
        if (TextUtils.isEmpty(path) || !isWritableDir(path)) {

            path = findWritableVolume();
            if (TextUtils.isEmpty(path) || !isWritableDir(path)) {

                path = findMountedSdCard();
                if (TextUtils.isEmpty(path) || !isWritableDir(path)) {

                    path = findSecondaryStorageDir();
                    // The fourth candidate is returned even when it fails this check, so the
                    // result may be null or a directory that cannot be written.
                    if (TextUtils.isEmpty(path) || !isWritableDir(path)) {
                    }
                }
            }
        }

        return path;

    }

    public String getStorageRootFromAppDir() {

        String path = null;

        if (Build.VERSION.SDK_INT <= 18) {
            return null;
        }

        path = getSecondaryExternalDir(AudioUtils.getAppContext());
        if (!TextUtils.isEmpty(path)) {
            // Climbs four levels from the app's files dir to the volume root, so
            // /storage/XXXX/Android/data/<package>/files becomes /storage/XXXX.
            path = new File(path).getParentFile().getParentFile()
                    .getParentFile().getParentFile().getAbsolutePath();
        }

        return path;

    }

    /*
     * Returns the app's files directory on the second external volume, if there is one.
     */
    public String getSecondaryExternalDir(Context c) {
        String path = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File[] files = c.getExternalFilesDirs(null);
            // Index 0 is the primary volume, so a second volume exists only when the array has at
            // least two entries; an entry is null while its volume is unavailable.
            if (files != null && files.length >= 2 && files[1] != null) {
                path = files[1].getAbsolutePath();
            }

        }

        return path;

    }

    public String findWritableVolume() {


        String path = null;
        String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Pick the first writable volume from /etc/vold.fstab other than the primary external storage
        for (int i = 0; i < volumePaths.size(); i++) {

            String newPath = volumePaths.get(i);

            // Entries equal to the primary external storage path are skipped; the first remaining
            // entry that is a writable directory wins, and null is returned when none qualifies.
            if (!newPath.equals(extPath)) {

                File file = new File(newPath);

                if (file.isDirectory()) {

                    if (file.canWrite()) {
                        path = newPath;
                        break;
                    }

                }

            }

        }


        return path;

    }

    public String findSecondaryStorageDir() {
        String path = null;
        String extPath = getExternalStoragePath();
        List<String> dirs = getSecondaryStorageDirs();
        String dir = null;


        // Only the first entry of SECONDARY_STORAGE is considered. It is accepted if it differs
        // from the primary path and is an existing directory, with no write check.
        if (dirs.size() >= 1) {
            dir = dirs.get(0);
            if (!TextUtils.isEmpty(dir)
                    && !extPath.equals(dir)) {
                File file = new File(dir);

                if (file.exists() && file.isDirectory()) {
                    path = dir;
                }
            }

        }

        return path;
    }

    public String findMountedSdCard() {
        Scanner fileScanner = null;
        try {

            File file = new File("/proc/mounts");
            String path = null;
            String extPath = getExternalStoragePath();
            if (file.exists()) {
                fileScanner = new Scanner(file);


                while (fileScanner.hasNext()) {
                    path = fileScanner.nextLine();
                    String VOLD = "/dev/block/vold/";

                    // Each /proc/mounts line starts with the device and then the mount point, so
                    // for a vold block device the second space-separated field is taken as the
                    // path.
                    if (path.startsWith(VOLD)) {
                        path = path.split(" ")[1];

                        file = new File(path);
                        String lowCase = path.toLowerCase();

                        // The mount point must contain sd in any case, and must differ from the
                        // primary storage both as written and after symlinks are resolved, so a
                        // link to the primary volume is not picked.
                        if (!TextUtils.isEmpty(path)
                                && (lowCase.contains("sd"))
                                && !path.equals(extPath)) {
                            if (!file.getCanonicalPath().equals(new File(extPath).getCanonicalPath())) {
                                if (file.exists()
                                        && file.isDirectory()
                                        && file.canRead()
                                        && file.canWrite()
                                        ) {
                                    return path;
                                }
                            }


                        }

                    }

                }

            }
        } catch (Exception e) {

        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }

        }
        // Any exception while scanning, including a failed canonical path lookup, ends the search
        // with null, just as when nothing matched.
        return null;

    }


    public List<String> getSecondaryStorageDirs() {
        List<String> list = new ArrayList<String>();
        String secondary = System.getenv("SECONDARY_STORAGE");
        String[] dirs;
        String item = null;

        if (!TextUtils.isEmpty(secondary)) {

            // The variable holds colon-separated paths; only those that exist as directories are
            // kept, in their listed order.
            dirs = secondary.split(":");
            if (dirs != null) {
                for (int i = 0, n = dirs.length; i < n; i++) {
                    item = dirs[i];
                    File file = new File(item);

                    if (file.exists()
                            && file.isDirectory()
                            ) { // Secondary storage discovered

                        list.add(item);

                    }

                }
            }
        }

        return list;

    }

    public String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private boolean isWritableDir(String path) {
        File file = new File(path);
        return file.exists()
                && file.isDirectory()
                && file.canRead()
                && file.canWrite();
    }

    public List<String> getStoragePaths() {

        // Collects the primary and, if distinct, the secondary storage root, probing each with a test file

        StringBuilder secondaryRoot;
        StringBuilder primaryRoot;

        synchronized (lock) {
            // Once a non-empty list has been built it is returned as is, so later storage changes
            // are not detected.
            if (paths.size() > 0) return paths;
        }

        String path = null;

        if (Build.VERSION.SDK_INT >= 23) {
            // API 23+: primaryRoot is the internal root and secondaryRoot the second volume, if
            // any.
            // collectVolumePaths fills the paths field, so it is cleared before probing refills
            // it.
            paths = collectVolumePaths();
            // No volume available leaves the list empty.
            if (paths.isEmpty()) return paths;
            // Only the first two volume entries are used; the clear below drops any further ones.
            primaryRoot = new StringBuilder(paths.get(0));
            secondaryRoot = paths.size() > 1 ? new StringBuilder(paths.get(1)) : new StringBuilder("");
            paths.clear();
        } else {
            // Below API 23: secondaryRoot is the best secondary candidate and primaryRoot the
            // primary external root.
            path = getBestStoragePath();
            secondaryRoot = new StringBuilder(!TextUtils.isEmpty(path) ? path : "");
            primaryRoot = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        File primaryProbe = new File(primaryRoot.toString(), "info.txt");
        File secondaryProbe = new File(secondaryRoot.toString(), "info.txt");
        File appDirProbe = null;
        // A file of the probe's name that is already there is left in place.
        boolean primaryProbeKept = primaryProbe.exists(), secondaryProbeKept = secondaryProbe.exists(),
                appDirProbeKept = false;
        // Both roots are probed only when a secondary root exists and differs from the primary;
        // otherwise only the primary is added.
        if (!TextUtils.isEmpty(secondaryRoot) && !secondaryRoot.toString().equals(primaryRoot.toString())) {

            try {
                primaryProbe.createNewFile();
                paths.add(primaryRoot.toString());
            } catch (IOException e) {
                // If the probe cannot be created, the entry becomes primaryRoot/Android/data, and
                // append also changes primaryRoot itself.
                paths.add(primaryRoot.append("/Android/data").toString());
                e.printStackTrace();
            }

            long primaryFreeSpace = primaryProbe.getParentFile().getFreeSpace();
            long secondaryFreeSpace = secondaryProbe.getParentFile().getFreeSpace();

            // Equal free space on both parents is taken to mean the two roots are the same volume,
            // and the secondary root is then not added.
            if (primaryFreeSpace != secondaryFreeSpace) {

                try {

                    secondaryProbe.createNewFile();
                    paths.add(secondaryRoot.toString());

                } catch (IOException e) {

                    // append changes secondaryRoot in place, so the entry added on success is
                    // secondaryRoot/Android/data, while the probe goes one level deeper, into the
                    // package folder.
                    String appDir = secondaryRoot.append("/Android/data").toString() + "/" + AudioUtils.getPackageName();
                    appDirProbe = new File(appDir, "info.txt");
                    appDirProbeKept = appDirProbe.exists();

                    try {
                        appDirProbe.createNewFile();
                        paths.add(secondaryRoot.toString());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // When the primary external storage is removable and both roots were added, the
                // order flips and the secondary root comes first.
                if (Environment.isExternalStorageRemovable())
                    Collections.reverse(paths);
            }


        } else {

            try {

                primaryProbe.createNewFile();
                paths.add(primaryRoot.toString());

            } catch (IOException e) {

                // append changes primaryRoot in place, so the entry added ends in /Android/data.
                primaryRoot.append("/Android/data").toString();

                paths.add(primaryRoot.toString());
                Log.e("StorageHelper", "path list add:" + primaryRoot.toString());
            }
        }

        // Cleanup runs after every branch, including those where probe creation failed, since
        // exists() is checked first.
        if (secondaryProbe.exists() && !secondaryProbeKept) secondaryProbe.delete();
        if (primaryProbe.exists() && !primaryProbeKept) primaryProbe.delete();
        if (appDirProbe != null) if (appDirProbe.exists() && !appDirProbeKept) appDirProbe.delete();

        // The list returned is the shared field itself; it is empty only when the API 23+ branch
        // found no volume.
        return paths;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private List<String> collectVolumePaths() {
        int index = 0;
        // Each non-null entry becomes a root by removing the package's files suffix, so for a
        // mounted non-removable volume /storage/emulated/0/Android/data/<package>/files becomes
        // /storage/emulated/0.
        File[] volumes = AudioUtils.getAppContext().getExternalFilesDirs(null);

        for (int i = 0; i < volumes.length; i++) {

            if (volumes[i] == null) continue;
            String path = null;
            // For a missing or removable volume only /<package>/files is removed, leaving a path
            // that ends in /Android/data.
            if (!volumes[i].exists()
                    || Environment.isExternalStorageRemovable(volumes[i])) {
                String replace = "/" + AudioUtils.getPackageName() + "/files";
                path = volumes[i].getAbsolutePath().replace(replace, "");
            } else {
                String replace = "/Android/data/" + AudioUtils.getPackageName() + "/files";
                path = volumes[i].getAbsolutePath().replace(replace, "");
                // index ends as the list position of the last volume that exists and is not
                // removable.
                index = paths.size();
            }
            paths.add(path);

        }


        // The last mounted non-removable volume is swapped to the front; an index of 0 means it is
        // already first or none was found, so the order is kept.
        if (index > 0) {
            // put internal storage first
            Collections.swap(paths, index, 0);
        }

        return paths;
    }

}
