/*
 * Unpacks a zip archive into a target folder for one city and reports progress to the calling data
 * handler while it runs. Each constructor stores the paths and creates the target folder. unzip()
 * then counts the entries with ZipFile and streams the archive once with ZipInputStream. It
 * recreates folders, writes each file, and throttles progress callbacks to about one per second.
 */
package de.ralmevia.bluespot.helper;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;
    private Long cityId;

    private DataHandlerOnlineBase caller;

    public static final String TAG = "bluespot.Decompress";

    public Decompress(DataHandlerOnlineBase caller, Long cityId, String zipFile, String location) {
        _zipFile    = zipFile;
        _location   = location;
        this.caller = caller;
        this.cityId = cityId;

        // An empty name makes _dirChecker create the target folder itself, so it exists before
        // unzip() runs.
        _dirChecker("");
    }

    public Decompress(DataHandlerOnlineBase caller, Long cityId, File zipFile, File location) {
        _zipFile    = zipFile.toString();
        _location   = location.toString();
        this.caller = caller;
        this.cityId = cityId;

        _dirChecker("");
    }

    public boolean unzip() {
        // Entry names are appended to _location by plain string concatenation, so the trailing
        // separator keeps "dir" + "a.txt" from becoming "dira.txt".
        if (!_location.endsWith(File.separator)) {
            _location = _location + File.separator;
        }

        try  {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);

            // get counter
            ZipFile zipFile = new ZipFile(_zipFile);
            int entryCount = zipFile.size();
            zipFile.close();
            // Progress is reported against entryCount*2, so this pass covers the upper half: with
            // 10 entries the count starts at 10 and reads 13/20 after three entries.
            int counter = entryCount; // we have entries inflation twice

            long lastTime = System.nanoTime();

            ZipEntry ze = null;
            byte [] readData = new byte[5096];
            int c;

            while ((ze = zin.getNextEntry()) != null) {
                Log.d(TAG, "Unzipping " + ze.getName());
                counter++;

                // send data with 1 second interval
                if ((System.nanoTime() - lastTime) >= 1000000000L) {
                    Log.d(TAG, "Updating progress with " + counter + "/" + (entryCount*2));

                    // send progress messages to caller
                    caller.sendInstallProgress(cityId, counter, entryCount*2);

                    // The timer is reset only when a message is sent, so entries unpacked within
                    // the same second produce no callback.
                    lastTime = System.nanoTime();
                }

                if(ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    File outFile = new File(_location + ze.getName());

                    // reject entries that would be written outside the target directory
                    if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid zip entry: " + ze.getName());
                    }

                    // archives need not list a file's folders as entries of their own
                    outFile.getParentFile().mkdirs();
                    BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(outFile));

                    while ((c = zin.read(readData)) != -1) {
                        bout.write(readData, 0, c);
                    }

                    // Closing the entry before the next getNextEntry() positions the stream at the
                    // following entry.
                    zin.closeEntry();
                    bout.close();
                }
            }

            zin.close();

            return true;
        } catch(Exception e) {
            Log.e(TAG, "Error on unzip: "+e.getMessage());

            return false;
        }

    }

    /**
     * dir is relative to _location and is "" for the target folder itself.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
