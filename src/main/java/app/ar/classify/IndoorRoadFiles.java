/*
 * Reads and writes the downloaded indoor road data kept in indoor_road_data under the app's
 * external "data" folder, with one subfolder per building named "<buildingId>_<version>". saveData
 * unpacks a downloaded archive and swaps in the new version folder. findDataFile locates a named
 * file in a building's folder for the two parsers: loadBarricade reads an origin, a size and
 * run-length encoded rows of blocked cells, and loadFloorGrid reads semicolon-separated entries.
 * The static fileLock is held by saveData while it unzips and replaces folders. findDataFile only
 * tryLocks it, so a lookup made during a replace returns null instead of waiting. Most failures
 * are logged and turned into null or -1.
 */
package app.ar.classify;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class IndoorRoadFiles {
    private static Lock fileLock = new ReentrantLock();
    private static final String tag = IndoorRoadFiles.class.getSimpleName();

    IndoorRoadFiles() {
    }

    /**
     * Returns the version number from the first listed folder whose name contains buildingId; for
     * example, "B7_12" gives 12. Returns -1 when the folder is missing or empty, when nothing
     * matches, or when the matching name has no parsable number after its first underscore.
     * download then leaves the version out of its request.
     */
    public static int getDataVersion(Context context, String buildingId) {
        File folder = new File(context.getExternalFilesDir("data"), "indoor_road_data");
        String[] files = folder.exists() ? folder.list() : null;
        if (files != null && files.length != 0) {
            try {
                // data folders are named "<buildingId>_<version>"
                for (String file : files) {
                    if (file.contains(buildingId)) {
                        String[] name = file.split("_");
                        return Integer.parseInt(name[1]);
                    }
                }
                return -1;
            } catch (Exception e) {
                Logger.logError(tag, "get data version error:", e);
                Logger.trace("IRDP", "get ver," + ExceptionFormatter.format(e));
                return -1;
            }
        }
        return -1;
    }

    /**
     * Expects dataBytes[0] to be the version byte, already passed as version, and the rest to be a
     * zip archive. Errors writing the temp file propagate to the caller; failures after the lock
     * is taken are logged and not rethrown.
     */
    public static void saveData(Context context, byte[] dataBytes, int version) throws Exception {
        String[] buildingDataFiles;
        // A one-byte input leaves nothing and is rejected below; an empty input makes copyOfRange
        // itself throw.
        byte[] data = Arrays.copyOfRange(dataBytes, 1, dataBytes.length);
        if (data.length == 0) {
            throw new IllegalArgumentException("zip File Bytes is empty");
        }
        File folder = new File(context.getExternalFilesDir("data"), "indoor_road_data");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // temp.zip is overwritten on each save and deleted once unzip returns.
        File zipFile = new File(folder, "temp.zip");
        FileOutputStream fos = new FileOutputStream(zipFile);
        try {
            fos.write(data, 0, data.length);
            fos.flush();
        } finally {
            fos.close();
        }
        File externalFilesDir = context.getExternalFilesDir("data");
        String unzipPath = externalFilesDir + File.separator + "indoor_road_data";
        // Held through unzip, cleanup and rename, so findDataFile cannot scan a half-replaced
        // folder; it gives up rather than wait.
        fileLock.lock();
        try {
            // unzip returns the building id, and the code then expects a folder named by that bare
            // id; a null id skips the cleanup and version tagging.
            String buildingId = DataUtil.unzip(zipFile, unzipPath);
            zipFile.delete();
            if (buildingId != null) {
                // drop older versions of this building before tagging the new one
                File dataFolder = new File(unzipPath);
                String[] dataFolders = dataFolder.list();
                if (dataFolders != null) {
                    for (String folderName : dataFolders) {
                        // The fresh folder has no underscore suffix, so this prefix match removes
                        // old folders such as "B7_11" while keeping the new "B7".
                        if (folderName.startsWith(buildingId + "_")) {
                            Logger.deleteFile(new File(unzipPath, folderName));
                        }
                    }
                }
                File buildingDirectory = new File(unzipPath, buildingId);
                File newVersionDirectory = new File(unzipPath, buildingId + "_" + version);
                // Tags the folder with the version so that getDataVersion can read it back; for
                // example, "B7" becomes "B7_12".
                buildingDirectory.renameTo(newVersionDirectory);
                if (Logger.isLogEnabled()) {
                    Logger.log(Log.INFO, tag, "new indoor data saved! buildingId = " + buildingId + " version = " + version, null);
                }
            }
        } catch (Exception e) {
            Logger.logError(tag, "save indoor data error:", e);
            Logger.trace("IRDP", "sav data," + ExceptionFormatter.format(e));
        } finally {
            fileLock.unlock();
        }
    }

    @Nullable
    private static File findDataFile(File rootDir, String buildingId, String targetFileName) {
        File file = null;
        if (!fileLock.tryLock()) {
            return null;
        }
        try {
            try {
                File dataFolder = new File(rootDir, "indoor_road_data");
                if (dataFolder.exists()) {
                    String[] dataBoxes = dataFolder.list();
                    if (dataBoxes == null) {
                        return null;
                    }
                    for (String dataBox : dataBoxes) {
                        if (dataBox.contains(buildingId)) {
                            File buildingFolder = new File(dataFolder, dataBox);
                            String[] files = buildingFolder.list();
                            if (files == null) {
                                continue;
                            }
                            int length = files.length;
                            int i = 0;
                            while (true) {
                                if (i >= length) {
                                    break;
                                }
                                String fName = files[i];
                                if (!fName.equals(targetFileName)) {
                                    i++;
                                } else {
                                    file = new File(buildingFolder, fName);
                                    break;
                                }
                            }
                            // Only a folder that actually holds the file ends the search;
                            // otherwise the next matching folder is tried.
                            if (file != null) {
                                return file;
                            }
                        }
                    }
                    return null;
                }
                return null;
            } catch (Exception e) {
                Logger.logError(tag, "getIndoorRoadBgDataFile error:", e);
                Logger.trace("IRDP", "get file," + ExceptionFormatter.format(e));
                return null;
            }
        } finally {
            fileLock.unlock();
        }
    }

    @Nullable
    public static BarricadeData loadBarricade(File rootDir, String buildingId, String floorId) {
        File barricadeFile = findDataFile(rootDir, buildingId, floorId);
        if (barricadeFile == null || !barricadeFile.exists()) {
            return null;
        }
        BarricadeData barricadeData = new BarricadeData();
        barricadeData.buildingId = buildingId;
        barricadeData.dataType = floorId;
        // A fixed value, because the file carries no threshold.
        barricadeData.threshold = 0.2d;
        Logger.log(Log.INFO, tag, "Barricade Path: " + barricadeFile.getPath(), null);
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        int row = 0;
        boolean[][] grid = null;
        try {
            fileReader = new FileReader(barricadeFile);
            bufferedReader = new BufferedReader(fileReader);
            // line 0: origin, line 1: grid size, following lines: grid rows
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                } else if (row == 0) {
                    String[] coords = line.split(",");
                    double x = Double.parseDouble(coords[0]);
                    double y = Double.parseDouble(coords[1]);
                    barricadeData.originX = x;
                    barricadeData.originY = y;
                    // Besides filling the result, the origin is published to Logger as its
                    // reference point before updateOffset runs.
                    Logger.referencePoint = new double[]{x, y};
                    Logger.updateOffset();
                } else if (row == 1) {
                    String[] mapSize = line.split(",");
                    int width = Integer.parseInt(mapSize[0]);
                    int height = Integer.parseInt(mapSize[1]);
                    if (width < 0 || height < 0) {
                        throw new IllegalArgumentException("invalid grid size: " + width + "," + height);
                    }
                    barricadeData.gridSize = new int[]{width, height};
                    try {
                        // The first index runs over width, so each data line fills one inner array
                        // of height cells. For example, size "3,4" allows three data lines of up
                        // to four cells each.
                        grid = new boolean[width][height];
                    } catch (OutOfMemoryError oom) {
                        throw new IllegalArgumentException("grid size too large: " + width + "," + height);
                    }
                } else if (grid == null) {
                    return null;
                } else {
                    parseBarricadeRow(grid, row, line);
                }
                row++;
            }
            barricadeData.barricades = grid;
            return barricadeData;
        } catch (Exception e) {
            Logger.logError(tag, "load barricade error : ", e);
            Logger.trace("IRDP", "ld barri," + ExceptionFormatter.format(e));
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                Logger.logError(tag, "file reader close error : ", e);
            }
        }
    }

    @Nullable
    public static MetricSet loadFloorGrid(File rootDir, String buildingId) {
        // Reads the file named FLG from the building's folder. Each entry keeps the area text, its
        // number and the comma-split list as strings. Only IOException is caught here, so a line
        // with fewer than three parts or a bad number throws an unchecked exception to the caller.
        File floorGridFile = findDataFile(rootDir, buildingId, "FLG");
        if (floorGridFile != null && floorGridFile.exists()) {
            Logger.log(Log.INFO, tag, "Floor Grid Path: " + floorGridFile.getPath(), null);
            MetricSet floorGrid = new MetricSet();
            floorGrid.name = buildingId;
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(floorGridFile);
                bufferedReader = new BufferedReader(fileReader);
                ArrayList<TaggedValue> list = new ArrayList<>();
                // each line: "<area>;<value>;<comma separated values>"
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] areaVal = line.split(";");
                    String area = areaVal[0];
                    double val = Double.parseDouble(areaVal[1]);
                    String[] geo = areaVal[2].split(",");
                    list.add(new TaggedValue(area, val, geo));
                    Logger.log(Log.INFO, tag, area + "," + val + "," + Arrays.toString(geo), null);
                }
                floorGrid.entries = list;
                return floorGrid;
            } catch (IOException e) {
                Logger.logError(tag, "load floor grid error : ", e);
                Logger.trace("IRDP", "ld FLG," + ExceptionFormatter.format(e));
                return null;
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (fileReader != null) {
                        fileReader.close();
                    }
                } catch (Exception e) {
                    Logger.logError(tag, "file reader close error : ", e);
                }
            }
        }
        return null;
    }

    // run-length encoded row: counts alternate between free (false) and blocked (true) cells
    private static void parseBarricadeRow(boolean[][] grid, int row, String line) {
        int gridRow = row - 2;
        // Data lines beyond the declared count fail the whole load.
        if (gridRow < 0 || gridRow >= grid.length) {
            throw new IllegalArgumentException("barricade row out of range: " + gridRow);
        }
        boolean[] cells = grid[gridRow];
        String[] binaryString = line.split(",");
        boolean current = false;
        int col = 0;
        for (String s : binaryString) {
            int count = Integer.parseInt(s);
            // Rejects negative runs and runs longer than the cells left, so col never passes
            // cells.length. A non-numeric count throws NumberFormatException, which also makes the
            // load return null.
            if (count < 0 || count > cells.length - col) {
                throw new IllegalArgumentException("barricade run length out of range in row " + gridRow);
            }
            for (int i = 0; i < count; i++) {
                cells[col] = current;
                col++;
            }
            current = !current;
        }
    }
}
