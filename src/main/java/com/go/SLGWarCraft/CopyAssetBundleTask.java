/*
 * Copies packaged app assets into the app's external files directory on a background thread and
 * reports progress to Unity's PlatformInterfaces object. The main path reads the assets.json
 * manifest into fileList and dirList, creates the listed directories, then copies each listed
 * file. The two list fields carry data between those steps, so loading must run before creating
 * and copying. doInBackground2 instead walks the asset tree recursively.
 */
package com.go.SLGWarCraft;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CopyAssetBundleTask extends AsyncTask<Boolean, Integer, Long> {
    List<String> fileList = null;
    List<String> dirList = null;
    @Override
    protected Long doInBackground(Boolean ... args) {
        // Only args[0] is read; it decides whether entries whose path contains DataClass are kept.
        boolean includeDataClass = args[0];
        loadAssetListFile("assets.json", includeDataClass);
        // Directories are made before files are copied because FileOutputStream does not create
        // missing parent directories.
        createDirs(dirList);
        copyAssets(fileList);
        // Individual copy failures are only logged, so this message reports succeed once every
        // listed file has been tried.
        UnityPlayer.UnitySendMessage("PlatformInterfaces", "CopyAssetBundleFinish", "succeed");
        return null;
    }

    protected Long doInBackground2(Boolean ... args) {
        copyFileOrDir("ArtRes");
        copyFileOrDir("DataClass");
        UnityPlayer.UnitySendMessage("PlatformInterfaces", "CopyAssetBundleFinish", "succeed");
        return null;
    }

    private void loadAssetListFile(String fileName, boolean pIncludeDataClass) {
        try {
            AssetManager assetManager = UnityPlayerNativeActivity.activityInstance.getAssets();
            InputStream is = assetManager.open(fileName);
            // Lines are joined without separators, which JSON tolerates because line breaks
            // between tokens are only whitespace.
            BufferedReader in=new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder jsonBuf = new StringBuilder();
            String str = null;
            while((str = in.readLine()) != null) {
                jsonBuf.append(str);
            }
            in.close();

            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(jsonBuf.toString());
            // A missing files or dirs key yields null, and the iteration below then throws into
            // the catch.
            JSONArray fileObjects = (JSONArray)jsonObject.get("files");
            JSONArray dirObjects = (JSONArray)jsonObject.get("dirs");

            fileList = new ArrayList<>();
            dirList = new ArrayList<>();

            Iterator<String> it = fileObjects.iterator();
            while(it.hasNext()) {
                String fileObj = it.next();
                if (pIncludeDataClass) {
                    fileList.add(fileObj);
                } else {
                    // This is a substring test, so both a/DataClass/b and MyDataClassX are
                    // dropped.
                    if (!fileObj.contains("DataClass")) {
                        fileList.add(fileObj);
                    }
                }
            }

            it = dirObjects.iterator();
            while(it.hasNext()) {
                String dirObj = it.next();
                if (pIncludeDataClass) {
                    dirList.add(dirObj);
                } else {
                    if (!dirObj.contains("DataClass")) {
                        dirList.add(dirObj);
                    }
                }
            }
            // The count is taken after filtering, so it equals the number of copyFile calls made
            // by copyAssets.
            UnityPlayer.UnitySendMessage("PlatformInterfaces", "ReportAssetBundleCount", String.valueOf(fileList.size()));
        } catch (Exception e) {
            Log.e("tag2", e.getMessage());
        }
    }

    private void createDirs(List<String> dirs) {
        for (int index=0; index<dirs.size(); ++index) {
            // Manifest entries are relative asset paths resolved against the same root that
            // copyFile writes into.
            String dirPath = UnityPlayerNativeActivity.activityInstance.getExternalFilesDir(null) + "/" + dirs.get(index);
            File dir = new File(dirPath);
            if (!dir.exists()) {
                Log.e("mk-dir:", dirPath);
                // mkdir creates a single level, so a parent must appear in dirList before its
                // children.
                dir.mkdir();
            }
        }
    }

    private void copyAssets(List<String> files) {
        for (int index=0;index<files.size(); ++index) {
            Log.e("cp-file:", files.get(index));
            copyFile(files.get(index));
        }
    }

    private void copyFileOrDir(String path) {
        if(path.startsWith("/")) {
            path = path.substring(1);
        }
        AssetManager assets = UnityPlayerNativeActivity.activityInstance.getAssets();
        String assetFiles[] = null;
        try {
            assetFiles = assets.list(path);
            // AssetManager.list returns an empty array for a file, which is how files are told
            // apart from directories here.
            if(assetFiles.length == 0) {
                // is a file
                copyFile(path);
                Log.e("cp-file:", path);
            } else {
                // is a dir
                String fullPath = UnityPlayerNativeActivity.activityInstance.getExternalFilesDir(null) + "/" + path;
                File dir = new File(fullPath);
                if(!dir.exists()) {
                    Log.e("mk-dir:", fullPath);
                    dir.mkdir();
                }
                for(int i=0;i<assetFiles.length;++i) {
                    // Child paths are built as parent/child, mirroring the asset layout under the
                    // external files directory.
                    copyFileOrDir(path + "/" + assetFiles[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag1", "I/O Exception", ex);
        }
    }

    private void copyFile1(String filename) {

    }

    private void copyFile(String fileName) {
        AssetManager assets = UnityPlayerNativeActivity.activityInstance.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(fileName);
            String newFileName = UnityPlayerNativeActivity.activityInstance.getExternalFilesDir(null) + "/" + fileName;
            out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream and may fill fewer than 1024 bytes, hence writing
            // only read bytes.
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            Log.e("tag2", newFileName);
            // Sent only after a successful copy, one per file, carrying the relative asset path.
            UnityPlayer.UnitySendMessage("PlatformInterfaces", "ReportCopyAnAssetBundle", fileName);
        } catch(Exception e) {
            Log.e("tag2", e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("tag2", e.getMessage());
            }
        }
    }
}
