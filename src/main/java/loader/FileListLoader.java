package loader;

import java.util.ArrayList;

/**
 * The cloud document tree comes as a flat list of folder paths ("dj_doc_root/", "dj_doc_root/a/",
 * "dj_doc_root/a/b/"); this gives the folders directly inside one of them.
 */
public class FileListLoader {

    /**
     * Names of the folders directly under prefix (a folder path ending in "/"), in list order, each
     * once; null when prefix is not in the list. For example "dj_doc_root/" gives ["a"] above.
     */
    public static ArrayList<String> load(String prefix, ArrayList<String> folders) {
        if (prefix == null || folders == null || !folders.contains(prefix)) {
            return null;
        }
        ArrayList<String> children = new ArrayList<String>();
        for (String path : folders) {
            if (path.length() > prefix.length() && path.startsWith(prefix)) {
                String rest = path.substring(prefix.length());
                int slash = rest.indexOf('/');
                String name = slash < 0 ? rest : rest.substring(0, slash);
                if (name.length() > 0 && !children.contains(name)) {
                    children.add(name);
                }
            }
        }
        return children;
    }
}
