/*
 * Keeps the on-disk HMM model directory in step with the zip archives bundled under the app's
 * "hmm" assets folder. For each zip asset, handleHmmModule copies and unzips it in three cases:
 * the zip is absent on disk, its digest differs from the asset's, or one of three expected
 * extracted files is missing. Otherwise it leaves the directory untouched. Each copy first clears
 * the directory of loose files and of most subfolders. An exception during the scan is logged and
 * ends processing of any remaining assets.
 */
package com.tencent.map.geolocation.routematch;

import android.content.Context;
import android.util.Log;

import app.ar.classify.DataUtil;
import app.ar.classify.Logger;
import app.ar.classify.AppUtils;

import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;

import java.io.File;
import java.io.InputStream;

public class HmmModuleManager {
    private static final String TAG = "HmmModuleManager";
    private static final String YAW_RULES_FOR_HMM_YAW = "yaw_rules_for_hmm_yaw.xml";
    private static final String COMPILE_LIST = "compilelist.txt";
    private static final String ROUTEMAP_XGB_MODEL = "routemap.xgb.model";

    public void handleHmmModule(Context context, LocationConfig locationConfig) {
        Context applicationContext = context.getApplicationContext();
        String hmmModelPath = locationConfig.getResConfig().getHmmModelPath();
        try {
            // list returns names relative to "hmm", so the folder prefix is added again when an
            // asset is opened or copied.
            String[] hmmFiles = applicationContext.getAssets().list("hmm");
            if (hmmFiles != null && hmmFiles.length > 0) {
                for (String fileName : hmmFiles) {
                    if (fileName.endsWith(".zip")) {
                        if (!AppUtils.fileExists(fileName, hmmModelPath)) {
                            if (Logger.isEnabled()) {
                                Logger.log(Log.INFO, TAG, fileName + " not exists.", null);
                            }
                            copyAndUnzip(context, hmmModelPath, fileName);
                        } else {
                            InputStream hmmConfigAssetStream = applicationContext.getAssets().
                                    open("hmm" + File.separator + fileName);
                            String fileMD5 = AppUtils.md5OfFile(
                                    new File(hmmModelPath, fileName));
                            String assetMD5 = AppUtils.md5OfStream(hmmConfigAssetStream);
                            // Even when the zip matches the asset, a missing compilelist.txt,
                            // routemap.xgb.model or yaw rules file forces a new copy and unzip.
                            // This repairs a directory whose extracted files were removed or never
                            // written.
                            if (!fileMD5.equals(assetMD5) ||
                                    !AppUtils.fileExists(COMPILE_LIST, hmmModelPath) ||
                                    !AppUtils.fileExists(ROUTEMAP_XGB_MODEL, hmmModelPath) ||
                                    !AppUtils.fileExists(YAW_RULES_FOR_HMM_YAW, hmmModelPath)) {
                                if (Logger.isEnabled()) {
                                    Logger.log(Log.INFO, TAG, fileName + " exists&copy.", null);
                                }
                                copyAndUnzip(context, hmmModelPath, fileName);
                            } else {
                                if (Logger.isEnabled()) {
                                    Logger.log(Log.INFO, TAG, fileName + " exists&nocopy.", null);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleHmmModule: " + e.getMessage());
        }
    }

    /**
     * Order matters. Clearing first removes the old zip and its extracted files. The asset zip is
     * then copied in and unzipped in place, and the zip is kept beside its contents so the next
     * run can compare digests.
     */
    private void copyAndUnzip(Context context, String hmmModelPath, String fileName) {
        clearOldHmmFile(hmmModelPath);
        AppUtils.copyAsset(context, "hmm" + File.separator + fileName, hmmModelPath);
        DataUtil.unzip(new File(hmmModelPath, fileName), hmmModelPath);
    }

    /**
     * Deletes every plain file and each subdirectory except one named exactly "model" or one whose
     * name contains "download". For example, "model" and "download_tmp" survive while "cache" is
     * removed. Returns quietly if the directory is absent or empty.
     */
    private void clearOldHmmFile(String hmmModelPath) {
        File contentDir = new File(hmmModelPath);
        if (!contentDir.exists()) {
            return;
        }
        File[] files = contentDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                String childFolderName = file.getName();
                if (!childFolderName.contains("download") && !childFolderName.equals("model")) {
                    AppUtils.deleteRecursively(file.getAbsolutePath());
                }
            } else {
                file.delete();
            }
        }
    }
}
