import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Build step: writes the "__index" asset that AssetManagerHelper reads, a serialized map from each
 * asset folder (no leading or trailing slash, "" for the root) to the names it holds.
 * Usage: java tools/AssetIndex.java OUTPUT_DIR ASSET_DIR...
 */
public class AssetIndex {

    public static void main(String[] args) throws IOException {
        Map<String, String[]> index = new HashMap<>();
        for (int i = 1; i < args.length; i++)
            add(index, new File(args[i]), "");
        new File(args[0]).mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(args[0], "__index")))) {
            out.writeObject(index);
        }
    }

    private static void add(Map<String, String[]> index, File dir, String path) {
        TreeSet<String> names = new TreeSet<>(Arrays.asList(index.getOrDefault(path, new String[0])));
        for (File f : dir.listFiles()) {
            names.add(f.getName());
            if (f.isDirectory())
                add(index, f, path.isEmpty() ? f.getName() : path + "/" + f.getName());
        }
        index.put(path, names.toArray(new String[0]));
    }
}
