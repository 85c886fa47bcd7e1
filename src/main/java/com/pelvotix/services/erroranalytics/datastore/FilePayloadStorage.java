/*
 * Persists error-analytics payloads as one text file per payload in a subdirectory of the given
 * path, with the endpoint encoded as the filename prefix. store writes a file, getAll reads every
 * file back into a StoredPayload whose handle is the filename, and delete removes a file by that
 * handle. Each file access happens under a FileLock keyed by the bare filename: a write lock for
 * store and delete, a read lock for getAll. Failures are logged and swallowed, never thrown, so
 * callers see only missing files or a smaller set.
 */
package com.pelvotix.services.erroranalytics.datastore;

import android.util.Log;

import com.pelvotix.services.erroranalytics.Endpoint;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class FilePayloadStorage implements IPayloadStorage {

    /**
     * Name of the subdirectory under the given path; every payload file sits directly inside it,
     * and getAll lists only that level.
     */
    private final static String DATA_PATH = "ea_cache_android";

    /**
     * Set once in the constructor; store, getAll and delete all resolve filenames against it.
     */
    private File _cacheDir = null;

    /**
     * Provide the path of the data storage directory.
     *
     * The concrete implementation will store the data in a subdir of this path.
     *
     * @param cacheDir The path of the data storage directory.
     */
    public FilePayloadStorage(String cacheDir)
    {
        try {
            _cacheDir = new File(cacheDir, DATA_PATH);
        }catch (Exception exception) {
            Tools.logException(exception, "constructor/1");
        }
    }

    @Override
    public void store(String content, Endpoint endpoint)
    {
        // The prefix carries the endpoint in the filename, and endpointForFilename reverses it
        // when the file is read back.
        String filenamePrefix = prefixForEndpoint(endpoint);

        //something wrong with the endpoint prefix generation
        //we stop here
        if (filenamePrefix == null) {
            return;
        }

        // A random UUID keeps each name unique, for example "error-" followed by a UUID. The UUID
        // itself contains hyphens, so only the text before the first hyphen is read back as the
        // prefix.
        String filename = filenamePrefix + "-" + UUID.randomUUID().toString();
        File target = null;
        try {
            target = new File(_cacheDir, filename);
            // Locks are keyed by the bare filename, so store, getAll and delete on one file take
            // the same lock. If the lock can't be had, the payload is dropped with a log entry.
            if( !FileLock.acquireWriteLock(filename)) {
                Log.e("SDK-EA-Android", "Unable to acquire write lock for storing: "+filename);
                return;
            }
            try {
                // Creates the storage directory on first use. A failure here is only logged; a
                // write that then fails goes to the IOException path below.
                if (!target.getParentFile().exists()) {
                    if (!target.getParentFile().mkdirs()) {
                        Log.w("SDK-EA-Android", "Can't create dirs for: " + target);
                    }
                }

                //create new file on hard drive
                if (!target.createNewFile()) {
                    Log.w("SDK-EA-Android", "Unable to create new file: " + target);
                }

                //allow writing to file
                if (!target.setWritable(true)) {
                    Log.w("SDK-EA-Android", "Unable to set writable on file: " + target);
                }

                //write content to file
                try (FileWriter fw = new FileWriter(target)) {
                    fw.write(content);
                }
            } finally {
                // Released in finally so a failed write never leaves the name locked.
                FileLock.unlockWriteLock(filename);
            }

        } catch (IOException exception) {
            // On a write failure the partly created file is removed, so getAll never reads a
            // truncated payload.
            Tools.logException(exception, "store/1");
            //delete file if there was something wrong here
            try {
                if (!target.delete()) {
                    Log.w("SDK-EA-Android", "Unable to delete file after exception: " + target);
                }

            } catch(Exception otherException) {
                Tools.logException(otherException, "store/2");
            }
        } catch (Exception exception) {
            Tools.logException(exception, "store/3");
        }
    }

    @Override
    public Set<StoredPayload> getAll()
    {
        Set<StoredPayload> payloads = new HashSet<>();
        try {
            // Only direct children are listed. A missing directory gives null, and the method
            // returns an empty set.
            File[] files = _cacheDir.listFiles();
            if( files == null ) return payloads; //we are done here, no files found

            for (File file : files) {
                try {
                    String filename = file.getName();
                    if( !FileLock.acquireReadLock(filename)) {
                        Log.e("SDK-EA-Android", "Unable to acquire read lock for reading: "+filename);
                        continue;
                    }
                    try {
                        // A file that can't be opened raises IOException and is deleted below;
                        // other failures skip the file but leave it on disk.
                        String payload = readFile(file);
                        // The filename also serves as the handle, which delete later casts back to
                        // String.
                        Endpoint endpoint = endpointForFilename(filename);
                        if (endpoint != null) { //unknown prefixes are already logged as errors
                            payloads.add(new StoredPayload(payload, endpoint, filename));
                        }
                    }finally {
                        FileLock.unlockReadLock(file.getName());
                    }
                }
                catch (IOException exception) {
                    Tools.logException(exception, "getAll/1");
                    //delete file if there was something wrong here
                    if (!file.delete()) {
                        Log.w("SDK-EA-Android", "Unable to delete file after exception: " + file);
                    }
                } catch (Exception exception) {
                    Tools.logException(exception, "getAll/2");
                }
            }
        } catch(Exception exception) {
            Tools.logException(exception, "getAll/3");
        }
        return payloads;
    }

    private Endpoint endpointForFilename(String filename){
        // For "start-" plus a UUID, split[0] is "start", which maps to Endpoint.Start. Any other
        // prefix is logged and gives null, so getAll skips the file without deleting it.
        String[] split = filename.split("-");
        if (split.length == 0) return null;
        String prefix = split[0];
        if (prefix.equals("error")) {
            return Endpoint.Error;
        } else if (prefix.equals("start")) {
            return Endpoint.Start;
        }
        Log.e("SDK-EA-Android", "Strange filename: "+filename);
        return null;
    }

    private String prefixForEndpoint(Endpoint endpoint){
        // Inverse of endpointForFilename. An endpoint with no case here gives null, which makes
        // store drop the payload.
        switch (endpoint){
            case Start:
                return "start";
            case Error:
                return "error";
            default:
                Log.e("SDK-EA-Android", "Unknown endpoint: "+ endpoint.toString());
        }
        return null;
    }

    @Override
    public void delete(StoredPayload payload)
    {
        // Expects the handle that getAll set, which is the bare filename string.
        String filename = (String)payload.getHandle();

        try {
            File target = new File(_cacheDir, filename);
            // Uses the same per-filename write lock as store. If the lock is unavailable, the file
            // stays on disk for a later call.
            if( !FileLock.acquireWriteLock(filename)) {
                Log.e("SDK-EA-Android", "Unable to acquire write lock for deleting: "+filename);
                return;
            }
            try{
                if( !target.delete() ) {
                    Log.e("SDK-EA-Android", "Unable to delete file: " + target);
                }
            }finally {
                FileLock.unlockWriteLock(filename);
            }
        } catch (Exception exception) {
            Tools.logException(exception, "delete/1");
        }
    }

    private String readFile(File file) throws IOException
    {
        try (Scanner scanner = new Scanner(file)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token. An empty file makes next() throw NoSuchElementException, which
            // getAll catches as a general exception, so that file is kept.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
