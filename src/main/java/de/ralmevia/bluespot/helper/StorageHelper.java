package de.ralmevia.bluespot.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import de.akquinet.android.androlog.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helper class to get a folder to store local data in it.
 */
public class StorageHelper {

    /**
     * These flags hold the result of the last state check and are read right after it.
     */
    BroadcastReceiver mExternalStorageReceiver;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    /** Context to use for storage accesses */
    private Context context;

    /** The selected city to retrieve files for. Set once in constructor, but can be overridden per call. */
    private long cityId;

    private static final String TAG = "bluespot.StorageHelper";

    /**
     * Constructor.
     * @param context The context to use for storage access.
     * @param cityId The default city to use.
     */
    public StorageHelper(final Context context, final long cityId) {
        this.context = context;
        this.cityId = cityId;
    }

    /**
     * Maps the storage state to flags, where only MEDIA_MOUNTED counts as writeable.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know
            // is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
        handleExternalStorageState(mExternalStorageAvailable, mExternalStorageWriteable);
    }

    /**
     * Each call registers a new receiver and overwrites the field, so only the latest one can be
     * unregistered by stopWatchingExternalStorage.
     */
    void startWatchingExternalStorage(Context context) {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The state is read at once after registering, so the flags are current before callers
        // look at them.
        context.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    /**
     * This throws if the receiver is not registered, so it must be paired with an earlier start.
     */
    public void stopWatchingExternalStorage() {
        context.unregisterReceiver(mExternalStorageReceiver);
    }

    /**
     * Called whenever the external storage state has been updated. Currently does nothing.
     * @param mExternalStorageAvailable Flag if external storage is available
     * @param mExternalStorageWriteable Flag if external storage is writeable
     */
    private void handleExternalStorageState(boolean mExternalStorageAvailable,
            boolean mExternalStorageWriteable) {
    }

    /**
     * Method to create the download dir, where downloaded packages are stored.
     * @return Pointer to a valid directory, or null if failed.
     */
    public File getDownloadDir() {
        // The receiver is unregistered again whether or not storage is usable.
        startWatchingExternalStorage(context);

        File file = null;
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            // getExternalFilesDir can return null, so a caller may get null even with storage
            // mounted.
            file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            stopWatchingExternalStorage();
        } else {
            Log.e(TAG, "External Storage is not present. Can't use Download dir.");
            stopWatchingExternalStorage();
        }

        return file;
    }

    /**
     * Method to create the offline dir, where the offline package is stored.
     * @return Pointer to a valid directory, or null if failed.
     */
    public File getOfflineDir() {
        return getOfflineDir(null);
    }

    /**
     * Method to create the offline dir, where the offline package is stored for a given city.
     * @param cityId city to use, null will use the default city id.
     * @return Pointer to a valid directory, or null if failed.
     */
    public File getOfflineDir(Long cityId) {
        // A null id falls back to the default city, and an id of zero or below uses the bare
        // "offline" folder. For city 7 the folder is "offline/7".
        if(cityId == null) {
            cityId = this.cityId;
        }

        startWatchingExternalStorage(context);

        File dir = null;
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            // use the primary external storage card
            String folderPath = "offline";

            // if a city id has been set, append it to folder path
            if (cityId > 0) {
                folderPath += File.separator + cityId;
            }

            dir = new File(context.getExternalFilesDir(null), folderPath);

            // create if it does not exist and add .nomedia to view
            if (!dir.exists()) {
                dir.mkdirs();

                // disable Android MediaScanner for this directory (e.g. no gallery view)
                File nomedia = new File(dir, ".nomedia");
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Could not hide files from Media scanner.");
                }
            }

            stopWatchingExternalStorage();
        } else {
            Log.e(TAG, "External Storage is not present. Can't use Download dir.");
            stopWatchingExternalStorage();
        }

        return dir;
    }

    /**
     * Helper to get the assets directory (within the offline directory).
     * @return Pointer to a valid directory, or null if failed.
     */
    public File getAssetsDir() {
        File assetsDir = null;

        File offlineDir = this.getOfflineDir();
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getAssetsDir");
        } else {
            assetsDir = new File(offlineDir, "assets");
        }

        return assetsDir;
    }

    /**
     * Helper to get a path to an image asset.
     * @return File to image asset, if available, otherwise null.
     */
    public File getImageAsset(String itemPath) {
        File assetsDir;

        Log.d(TAG, "itemPath==" + itemPath);

        // category and system assets are not in assets dir, but in root
        if (itemPath.startsWith("categories") || itemPath.startsWith("/system")) {
            assetsDir = this.getOfflineDir();
        } else {
            assetsDir = this.getAssetsDir();
        }

        File asset = null;
        if (assetsDir == null) {
            Log.d(TAG, "Could not get assetsDir for getImageAsset");
        } else {
            Log.d(TAG, "assetsDir==" + assetsDir);
            asset = new File(assetsDir, itemPath);
            Log.d(TAG, "Built image asset path: "+asset.getPath());
        }

        return asset;
    }

    /**
     * Helper to get the path to the offline database.
     * @return File to database, if available, otherwise null.
     */
    public File getOfflineDatabase() {
        File databaseFile = null;

        File offlineDir = this.getOfflineDir();
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getOfflineDatabase");
        } else {
            databaseFile = new File(offlineDir, "data.sqlite");
        }

        return databaseFile;
    }

    /**
     * Writes the version of the current offline database version to a file.
     * @param version Version to write to file.
     * @return Success flag
     */
    public boolean saveOfflineVersion(Float version) {
        boolean success = false;
        File offlineDir = this.getOfflineDir();
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for saveOfflineVersion");
            return success;
        }
        File versionFile = new File(offlineDir, ".version");
        FileWriter writer = null;
        try {
            writer = new FileWriter(versionFile);
            // The version is saved in Float.toString form, which is the format getOfflineVersion
            // parses back.
            writer.write(Float.toString(version));
            success = true;
       } catch (FileNotFoundException e) {
           // Can't do anything
       } catch (IOException e) {
           Log.e(TAG, "VersionFile could not be read.");
       } finally {
           try {
               // The write counts as failed if closing the file fails, since buffered data may not
               // have reached disk.
               if(writer != null) writer.close();
           } catch (IOException e) {
               // writing is only successful if the file could be closed
               success = false;
           }
       }
        if (success) {
            Log.d(TAG, "Wrote version '" + version + "' to file.");
        }
        return success;
    }

    /**
     * Reads the saved offline version, and returns the current version.
     * Returns null if no version could be found.
     * @return Version or null
     */
    public Float getOfflineVersion() {
        return getOfflineVersion(null);
    }

    /**
     * Reads the saved offline version for a given city, and returns the current version.
     * Returns null if no version could be found.
     * @param cityId city to retrieve version for, or null for using default city id
     * @return Version or null
     */
    public Float getOfflineVersion(Long cityId) {
        Float version = null;
        // Offlinedir with city id
        File offlineDir = this.getOfflineDir((cityId == null) ? this.cityId : cityId);
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getOfflineVersion");
            return version;
        }
        File versionFile = new File(offlineDir, ".version");
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(versionFile));
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }
       } catch (FileNotFoundException e) {
           // Can't do anything
           return version;
       } catch (IOException e) {
           Log.e(TAG, "VersionFile could not be read.");
           return version;
       }
       Log.d(TAG, "Read version from file :" + line);
       if (line != null && line.length() > 0) {
           // A version file with text that is not a number throws NumberFormatException, which is
           // not caught here.
           version = Float.valueOf(line);
       }
       return version;
    }

    /**
     * Checks if an offline version is installed
     * @return True if an offline version is installed
     */
    public boolean isOfflineInstalled() {
        // An installed package is known only by a readable version file, so a package without one
        // counts as not installed.
        Float version = this.getOfflineVersion();
        return version != null;
    }

    /**
     * Checks if an offline version is installed for a given city.
     * @param cityId city to use
     * @return True if an offline version is installed
     */
    public boolean isOfflineInstalled(Long cityId) {
        Float version = this.getOfflineVersion(cityId);
        return version != null;
    }

    /**
     * Method to get the local folder url, within which the category html files reside.
     * The path is defined by the city id and the category id, so which category file
     * is loaded is defined by the language suffix.
     * @return String containing the base path of the category file, or null if no valid category was found
     */
    public String getCategoryBaseUrl(Long id) {
        String baseUrl = null;

        // This uses the default city field, never a per-call id; the id argument only picks the
        // category subfolder.
        File offlineDir = getOfflineDir(cityId);
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getCategoryBaseUrl");
        } else {
            File categoryBaseDir = new File(offlineDir, "categories" + File.separator + "html" + File.separator + id.toString());
            // A null is returned when the category folder cannot be read, so a missing category
            // yields no URL.
            if(categoryBaseDir.canRead()) {
                baseUrl = categoryBaseDir.toString();
            }
        }

        return baseUrl;
    }

    /**
     * Method to get a local url for a category webpage.
     * @param id The category id
     * @param lang The language suffix
     * @return String containing the url for the category html file, or null if no valid category was found
     */
    public String getCategoryUrl(final Long id, final String lang) {
        String url = null;

        String categoryUrl = getCategoryBaseUrl(id);
        if (categoryUrl == null) {
            Log.d(TAG, "Could not get categoryDir for getCategoryUrl");
        } else {
            // Unlike the base folder, the language file itself is not checked for existence.
            File categoryFile = new File(categoryUrl, lang + File.separator + "index.html");
            Log.d(TAG,"Category: Using input file: " + categoryFile.getAbsolutePath());

            url = "file://" + categoryFile.getAbsolutePath();
        }

        return url;
    }

    /**
     * Method to get the local folder url, within which the magazine html files reside.
     * The path is defined by the city id.
     * @return String containing the url of the magazine folder, or null if the offline dir is not available
     */
    public String getMagazineBaseUrl(final Long id) {
        // The id argument is not used, and the URL always points at the default city's offline
        // root.
        String magazineUrl = null;

        File offlineDir = getOfflineDir(cityId);
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getMagazineBaseUrl");
        } else {
            magazineUrl = "file://" + offlineDir.getAbsolutePath();
        }

        return magazineUrl;
    }

    /**
     * Method to get the local folder, within which the infoPage html files reside.
     * The path is defined by the city id and the infoPage id, so which infoPage file
     * is loaded is defined by the language suffix.
     * @param id The infoPage id
     * @return String containing the path of the infoPage folder, or null if the offline dir is not available
     */
    public String getInfoPageBaseUrl(final Long id) {
       String infoPageDir = null;

        File offlineDir = getOfflineDir(cityId);
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for getInfoPageBaseUrl");
        } else {
            // The folder's existence is not checked, so a path is returned even if the page is
            // absent; getInfoPage checks for the page's file.
            infoPageDir = new File(offlineDir, "info_pages" + File.separator  + id.toString()).toString();

        }

        return infoPageDir;
    }

    /**
     * Method to get a local url for an infoPage webpage.
     * @param id The infoPage id
     * @param lang The language suffix
     * @return String containing the url for the infoPage html file, or null if the page has no file for the language
     */
    public String getInfoPage(final Long id, final String lang) {
        String infopageUrl = null;
        String infoPageDir = getInfoPageBaseUrl(id);
        if (infoPageDir == null) {
            Log.d(TAG, "Could not get infoPageDir for getInfoPage");
        } else {
            File infoPageFile = new File(infoPageDir, lang + File.separator + "index.html");
            Log.d(TAG, "InfoPage: Using input file: "+infoPageFile.getAbsolutePath());

            if (infoPageFile.canRead()) {
                infopageUrl = "file://" + infoPageFile.getAbsolutePath();
            }
        }

        return infopageUrl;
    }

    public boolean isOfflineVersionOutdated(long cityId, Float versionNumber) {
        Float oldPackageVersion = getOfflineVersion(cityId);
        Log.d(TAG, "updateable: old version "+oldPackageVersion+", new version "+versionNumber);

        // This returns false when no package is installed, so a missing install is never reported
        // as outdated.
        return oldPackageVersion != null && versionNumber != null && versionNumber > oldPackageVersion;
    }

    public boolean deleteOfflinePackage(Long cityId) {
        boolean success = false;

        // delete files
        File offlineDir = getOfflineDir(cityId);
        if (offlineDir == null) {
            Log.d(TAG, "Could not get offlineDir for deleteOfflinePackage");
        } else {
            try {
                deleteRecursive(offlineDir);
                success = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return success;
    }

    /*
     * Rename file to avoid problem when recreating it immediately
     */
    public static void deleteRecursive(File f) throws IOException {
        // The file is renamed with a millisecond suffix before deletion, so a new file at the
        // original path can be created right away while the old contents are still being removed.
        File newF = new File(f.getAbsolutePath() + System.currentTimeMillis());
        // The result of renameTo is ignored, so if the rename fails, the delete on the new name
        // fails and throws.
        f.renameTo(newF);
        if (newF != null && newF.isDirectory() && newF.listFiles() != null) {
            for (File c : newF.listFiles()) deleteRecursive(c);
        }
        if(!newF.delete()) {
            throw new IOException("Failed to deleteRecursive file: "+newF);
        }
    }
}
