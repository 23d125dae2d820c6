/*
 * Validates and installs module component files whose records are kept in shared preferences, and
 * resets them on rollback. Component lists are stored as strings under SP_TFLSDK_MODULE_INFO and
 * parsed by StorageUtils. isLoadValid checks that each recorded component appears in the core and
 * current-ABI file listings and is not blacklisted. updateModule copies update files to temporary
 * names, renames them over the installed files and writes back the merged list that isLoadValid
 * later reads. Progress and failures are reported to ModuleAsyncTaskImpl as numbered status codes.
 */
package app.ar.classify;

import android.content.Context;
import android.util.Pair;

import com.tencent.moduleSDK.impl.ModuleAsyncTaskImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 校验模块功能类
 */
public class ModuleManager {
    private final String tag = ModuleManager.class.getSimpleName();

    /**
     * Used by isLoadValid, rollback and deleteFile. In updateModule the context parameter shadows
     * this field, but its deleteFile calls still use the field.
     */
    Context context;

    public ModuleManager(Context context) {
        this.context = context;
    }

    //回滚
    public void rollback() {
        // Clears module files through ModuleCleaner, then resets the load-from marker to "0" and
        // reports status 30.
        ModuleCleaner.clean(this.context);
        StorageUtils.putString(context, "SP_TFLSDK_LAST_MODULE_LOAD_FROM", "0");//版本初始化
        ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(30, "desc rollback OK");
    }

    /**
     * 校验加载目录的有效性
     */
    public boolean isLoadValid() {
        //取出需要加载的信息 1、sp文件是否读取为空，2、module的目录是否存在 3、黑名单
        List<ModuleComponent> loadComponents = StorageUtils.parseComponents(StorageUtils.getString(context, "SP_TFLSDK_MODULE_INFO", "default"));
        // 0 means valid; 1 no recorded components; 2 no file listing; 3 a recorded component is
        // blacklisted; 4 a recorded component is missing from the listing.
        int code;
        if (loadComponents.isEmpty()) {
            code = 1;
        } else {
            //取出各目录下的文件名
            List<String> coreFiles = new ArrayList<String>();
            List<String> coreList = StorageUtils.splitLines(StorageUtils.readFile(context, StorageUtils.coreDir)); //core
            // The ABI listing is read only when the core listing exists, so a missing core listing
            // leaves coreFiles empty and yields code 2.
            if (coreList != null) {
                coreFiles.addAll(coreList);
                int currentAbiIndex = AbiManager.getInstance(context).getAbiIndex();
                // The ABI subdirectory is chosen by the current ABI index from AbiManager.
                List<String> abiFiles = StorageUtils.splitLines(StorageUtils.readFile(context, StorageUtils.abiDir + File.separator + ModuleConstants.ABI_DIRS[currentAbiIndex])); //v7a
                if (abiFiles != null) {
                    coreFiles.addAll(abiFiles);
                }
            }

            if (coreFiles.size() == 0) {
                code = 2;
                ModuleAsyncTaskImpl.getInstance(context).writeCoreLog("DLC", "localComp file error");
            } else {
                //黑名单判断
                String badInfo = StorageUtils.getString(context, "SP_bad_TFLSDK_info", "preference_default");
                List<ModuleComponent> badComponents = StorageUtils.parseComponents(badInfo);
                // The default value means no blacklist was stored, so the check runs only for a
                // stored, non-empty list.
                if (!badInfo.equals("preference_default") && !badComponents.isEmpty() && StorageUtils.hasBadComponent(loadComponents, badComponents)) {
                    code = 3;
                } else {
                    int dirFileCorrect = 1;
                    for (ModuleComponent moduleComponent : loadComponents) {
                        boolean fileExist = false;
                        for (String libNames : coreFiles) {
                            // Listing lines that do not have exactly three comma-separated fields
                            // are skipped. "libx.so,12,ab3f" matches a component with name
                            // libx.so, version 12 and hash ab3f.
                            String[] names = libNames.split(",");
                            if (names.length == 3) {
                                if (moduleComponent.name.equals(names[0])
                                        && String.valueOf(moduleComponent.version).equals(names[1])
                                        && moduleComponent.hash.equals(names[2])) {
                                    fileExist = true;
                                    break;
                                }
                            }
                        }
                        //有文件不存在
                        if (!fileExist) {
                            // One missing component is enough to fail, so the scan stops there.
                            dirFileCorrect = 0;
                            break;
                        }
                    }
                    code = dirFileCorrect == 1 ? 0 : 4;
                }
            }
        }
        // The code is always reported as status 43; status 40 follows only when the code is 0.
        ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(43, "checkLoadDirValidCode:" + code);
        if (code > 0) { //校验失败
            return false;
        } else {
            ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(40, "checkLoadFileOk");
            return true;
        }

    }

    /**
     * 校验并安装更新的模块文件，成功后改写配置信息
     */
    final boolean updateModule(Context context, List<ModuleComponent> remoteComponents, List<ModuleComponent> localComponents) {

        //1、判断版本号和配置信息，本地目录文件是否全部存在；
        //2、判断更新的文件是否都能查到对应的旧文件记录
        //3、拷贝文件，如果出现异常应该删除文件
        //4、改写配置信息文件。

        //sdk version condition
        if (!StorageUtils.getString(context, "SP_UPDATE_TFLSDK_MODULE_SDK_VER", "default").equals(ModuleConstants.SDK_VERSION)) {
            // Updates are refused unless the stored SDK version equals
            // ModuleConstants.SDK_VERSION; a missing value reads as "default".
            ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(44, "needSameCoverSDKVersion");
            return false;
        }
        if (remoteComponents == null || remoteComponents.isEmpty()) {
            ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(45, "updateInfoIsEmpty");
            return false;
        }
        //如果升级的文件在黑名单中,拒绝
        String badInfo = StorageUtils.getString(context, "SP_bad_TFLSDK_info", "preference_default");
        List<ModuleComponent> badComponents = StorageUtils.parseComponents(badInfo);
        // The same blacklist rule as isLoadValid, applied to the update list: one listed remote
        // component rejects the whole update.
        if (!badInfo.equals("preference_default") && !badComponents.isEmpty() && StorageUtils.hasBadComponent(remoteComponents, badComponents)) {
            ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(45, "updateCompIsOneBad");
            return false;
        }
        //校验更新目录的文件完整性 rename+info 覆盖信息文件
        int currentAbiIndex = AbiManager.getInstance(context).getAbiIndex();
        //实质性的文件更新
        List<ModuleComponent> installedComponents = new ArrayList<>();
        List<ModuleComponent> goodComponents = new ArrayList<>();
        List<Pair<String, String>> renameTasks = new ArrayList<>();
        // Cleared when any copy to a temporary file fails.
        boolean diffReadyFlag = true;
        //开始实质性的判断
        for (ModuleComponent remote : remoteComponents) {
            // Components are matched by name and type. A remote component without a local record
            // stops the loop, which leaves goodComponents short so the size check below rejects
            // the update.
            ModuleComponent local = StorageUtils.findComponent(remote.name, remote.type, localComponents);
            if (local == null) {
                break;
            } else {
                //准备需要替换的模块
                if (StorageUtils.isAbiType(remote.type) && (remote.type % ModuleConstants.ABI_COUNT) == currentAbiIndex) {//当前 abi 的模块
                    // The file is copied from the update ABI directory to "tmp_" plus the remote
                    // name in the installed ABI directory, then later renamed to the local
                    // component's name, so the installed file keeps its old name.
                    String localFilePathExt = StorageUtils.updateAbiDir + File.separator + ModuleConstants.ABI_DIRS[currentAbiIndex] + File.separator + remote.name;
                    String tmpLocalFilePathExt = StorageUtils.abiDir + File.separator + ModuleConstants.ABI_DIRS[currentAbiIndex] + File.separator + "tmp_" + remote.name;
                    String finalLocalFilePathExt = StorageUtils.abiDir + File.separator + ModuleConstants.ABI_DIRS[currentAbiIndex] + File.separator + local.name;


                    String localFilePath = StorageUtils.getFilePath(context, localFilePathExt);
                    String tmpLocalFilePath = StorageUtils.getFilePath(context, tmpLocalFilePathExt);
                    String finalLocalFilePath = StorageUtils.getFilePath(context, finalLocalFilePathExt);

                    boolean isRenameReady = StorageUtils.copyFile(localFilePath, tmpLocalFilePath);
                    if (isRenameReady) {
                        renameTasks.add(new Pair<String, String>(tmpLocalFilePath, finalLocalFilePath));
                        goodComponents.add(remote);
                    } else {
                        diffReadyFlag = false;
                    }
                } else if (!StorageUtils.isAbiType(remote.type)) {//com 模块
                    // Non-ABI modules go through the same copy-then-rename steps, between the
                    // update core directory and the core directory.
                    String localFilePathExt = StorageUtils.updateCoreDir + File.separator + remote.name;
                    String tmpLocalFilePathExt = StorageUtils.coreDir + File.separator + "tmp_" + remote.name;
                    String finalLocalFilePathExt = StorageUtils.coreDir + File.separator + local.name;
                    String localFilePath = StorageUtils.getFilePath(context, localFilePathExt);
                    String tmpLocalFilePath = StorageUtils.getFilePath(context, tmpLocalFilePathExt);
                    String finalLocalFilePath = StorageUtils.getFilePath(context, finalLocalFilePathExt);
                    boolean isRenameReady = StorageUtils.copyFile(localFilePath, tmpLocalFilePath);
                    if (isRenameReady) {
                        renameTasks.add(new Pair<String, String>(tmpLocalFilePath, finalLocalFilePath));
                        goodComponents.add(remote);
                    } else {
                        diffReadyFlag = false;
                    }
                }
            }
        }

        // Nothing has been renamed yet on this path, so removing the temporary files leaves the
        // installed files untouched.
        if (goodComponents.size() != remoteComponents.size() || !diffReadyFlag) {
            for (ModuleComponent remote : remoteComponents) {
                //清除临时文件
                if (StorageUtils.isAbiType(remote.type) && (remote.type % ModuleConstants.ABI_COUNT) == currentAbiIndex) {
                    String tmpFileExist = StorageUtils.abiDir + File.separator + ModuleConstants.ABI_DIRS[currentAbiIndex] + File.separator + "tmp_" + remote.name;
                    deleteFile(tmpFileExist);
                } else {
                    String tmpFileExist = StorageUtils.coreDir + File.separator + "tmp_" + remote.name;
                    deleteFile(tmpFileExist);
                }
            }
            ModuleAsyncTaskImpl.getInstance().notifyDetailStatus(47, "copyUpdateDirFailed");
            return false;
        } else {//批量移动
            //移动文件,删除旧文件
            for (Pair<String, String> pair : renameTasks) {
                String fileNameFinal = pair.second;
                String name = pair.first;
                //先删除旧文件
                File fileTmpFinal = new File(fileNameFinal);
                if (fileTmpFinal.exists()) {
                    fileTmpFinal.delete();
                }
                new File(name).renameTo(fileTmpFinal);
            }

            // The new list holds the updated components first, then each old component that has no
            // updated entry with the same name and type.
            installedComponents.addAll(goodComponents);
            for (ModuleComponent oldComponent : localComponents) {
                if (StorageUtils.findComponent(oldComponent.name, oldComponent.type, goodComponents) == null) { // 没在新的NameList中找到
                    installedComponents.add(oldComponent);
                }
            }

            String installedContent = StorageUtils.toComponentString(installedComponents);
            // Saving under SP_TFLSDK_MODULE_INFO makes the next isLoadValid call check this new
            // list.
            StorageUtils.putString(context, "SP_TFLSDK_MODULE_INFO", installedContent);
            //日志上报
            ModuleAsyncTaskImpl.getInstance(context).writeCoreLog("DBC", installedContent);
            return true;
        }
    }

    private void deleteFile(String targetFileName) {
        // The name is resolved to a full path with the field context before deletion; an absent
        // file is ignored.
        String tmpFileExistP = StorageUtils.getFilePath(context, targetFileName);
        File tmpFileExistFile = new File(tmpFileExistP);
        if (tmpFileExistFile.exists()) {
            tmpFileExistFile.delete();
        }
    }

}
