package app.ar.classify;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Model parameters stored in the evaluator's data path. The file {@code dir/name} holds a JSON
 * array of trees; each tree is an array of nodes {featureIndex, leftId, rightId, split, leaf} with
 * the root first. The id list is passed through as given.
 */
public final class ParamFileStore {
    /**
     * Returns null when the file is absent, empty or unreadable, or a node has fewer than 5 values.
     */
    public static ArrayList<ArrayList> fetchParams(String dir, String ids, String name) {
        try {
            byte[] bytes = Logger.readFileBytes(new File(dir, name));
            JSONArray trees = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            ArrayList<ArrayList> result = new ArrayList<>();
            for (int i = 0; i < trees.length(); i++) {
                JSONArray nodes = trees.getJSONArray(i);
                ArrayList<double[]> tree = new ArrayList<>();
                for (int j = 0; j < nodes.length(); j++) {
                    JSONArray node = nodes.getJSONArray(j);
                    double[] values = new double[5];
                    for (int k = 0; k < 5; k++) {
                        values[k] = node.getDouble(k);
                    }
                    tree.add(values);
                }
                result.add(tree);
            }
            return result;
        } catch (Exception e) {
            Logger.error("ParamFileStore", "fetchParams", e);
            return null;
        }
    }
}
