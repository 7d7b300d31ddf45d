/*
 * Copies bundled asset files into the app's external files folder so they can be read as ordinary
 * files. getAppDataPath picks the target root, and both public copy methods build their paths
 * under it. One copies a single folder level with the stream helper. The other walks the asset
 * tree, making each folder before its children and copying each leaf through the path-based
 * copyFile. Files that already exist on disk are never overwritten, so repeat calls only fill in
 * what is missing.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Commons {


    /**
     * Streams in 1024-byte chunks until read returns -1, writing only the count just read, so a
     * final short chunk of 300 bytes writes exactly 300. Neither stream is closed here; the caller
     * owns both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    public static String getAppDataPath (Context ctx)
    {
        // API levels above 19 use the app-specific external files folder, while older ones build
        // the same Android/data/<package> layout by hand. Both results end with a slash, which the
        // recursive copy relies on when it appends an asset path with plain string concatenation.
        if (Build.VERSION.SDK_INT > 19) {
            return ctx.getExternalFilesDir("").getAbsolutePath() + "/";
        }
        else
        {
            return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + ctx.getPackageName() + "/";
        }
    }

    /**
     * Copies only the top level of an asset folder. Files already on disk are kept, and any
     * IOException removes the file being written, stops the loop and is only logged.
     */
    public static void copyFolderFromAssets(String folder, Context ctx)
    {
        AssetManager assetManager = ctx.getAssets();
        File filesDir = new File (getAppDataPath(ctx),folder);
        filesDir.mkdirs();
        try {
            String res[] = assetManager.list(folder);
            for(String filename : res) {
                File outFile = new File(filesDir, filename);
                if(!outFile.exists()) {
                    try (InputStream in = assetManager.open(folder + "/" + filename);
                         OutputStream out = new FileOutputStream(outFile)) {
                        copyFile(in, out);
                        out.flush();
                    } catch (IOException ex) {
                        // Removing the partial file matters because the exists check above would
                        // otherwise skip a truncated copy on every later call.
                        outFile.delete();
                        throw ex;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            android.util.Log.e("Bradavan AR", "Error copying asset files, exception:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
    public static void copyFolderRecursivelyFromAssets(String folder, Context ctx)
    {
        File filesDir = new File (getAppDataPath(ctx),folder);
        filesDir.mkdirs();
        copyFileOrDirRecursively(folder,ctx);

    }
    private static void copyFileOrDirRecursively(String path, Context ctx)
    {
        AssetManager assetManager = ctx.getAssets();
        try {
            String[] res = assetManager.list(path);
            // AssetManager.list gives an empty array for a file, so a zero-length listing is taken
            // as a leaf to copy.
            if (res.length == 0) //file
            {
                copyFile(path,ctx);
            }
            else //dir
            {
                // mkdir rather than mkdirs is enough here because the parent was already made,
                // either by copyFolderRecursivelyFromAssets or by the previous recursion level.
                // For folder "models" with a child directory "models/sub", the target is root +
                // "models/sub".
                File outFile = new File(getAppDataPath(ctx)+path);
                if (!outFile.exists()) {
                    outFile.mkdir();
                }
                for (String filename : res) {
                    copyFileOrDirRecursively(path + "/" + filename,ctx);
                }
            }
        }
        catch (IOException ex)
        {
            android.util.Log.e("Bradavan AR", "Error copying asset files, exception:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * Returns false only when the target already exists. When the copy fails the error is logged,
     * a partly written file is removed, and true is still returned.
     */
    private static boolean copyFile(String path, Context ctx) {
        AssetManager assetManager = ctx.getAssets();
        //do not delete files if they already exist
        File outFile = new File(getAppDataPath(ctx)+path);
        if (outFile.exists())
            return false;
        try (InputStream in = assetManager.open(path);
             OutputStream out = new FileOutputStream(outFile)) {

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (FileNotFoundException ex) {
            android.util.Log.e("Bradavan AR", "Error copying asset files, exception:" + ex.getMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            android.util.Log.e("Bradavan AR", "Error copying asset files, exception:" + ex.getMessage());
            ex.printStackTrace();
            outFile.delete();
        }
        return true;
    }
}
