package app.util;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件管理类
 */
public class FileUtil {
    public String rootPath;
    public ArrayList<File> collectedFiles;
    public File targetDir;

    public FileUtil() {
        // The external storage path, ending in a separator.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }


    /**
     * 删除收集到的文件并清空列表
     */
    private void deleteCollected() {
        if (collectedFiles != null) {
            // Removing from the end deletes children before their parent, because collectFiles
            // always lists an entry after its parent. File.delete fails on a non-empty directory.
            for (int i = collectedFiles.size() - 1; i >= 0; i--) {
                collectedFiles.remove(i).delete();
            }
        }
    }

    /**
     * 搜集文件到列表
     */
    private void collectFiles(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Any exception
        // silently stops collection below this entry.
        try {
            // 得到该文件夹下的 File
            File[] files = file.listFiles();
            if (files != null) {
                List<File> flist = Arrays.asList(files);
                // 将 flist 中的文件添加到 collectedFiles 中
                collectedFiles.addAll(flist);
                for (int i = 0; i < flist.size(); i++) {
                    // 递归收集子文件
                    collectFiles(flist.get(i));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 复制文件到
     */
    public boolean copyFile(File source, File target) {
        FileInputStream input = null;
        boolean result = false;
        // A missing source or a null target returns false. Missing parent folders of the target
        // are created.
        if (!source.exists()) {
            return result;
        }
        if (target == null) {
            return result;
        }

        File targetParent = target.getParentFile();
        if (!targetParent.exists()) {
            targetParent.mkdirs();
        }
        // 判断文件是否已经存在
        if (!target.exists()) {
            try {
                target.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            input = new FileInputStream(source.getPath());
            // The result reflects the write, except that a failure to close the input returns
            // false.
            result = writeStreamToFile(target, input);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning from finally overrides the result of the write.
                    return false;
                }
            }

        }
        return result;
    }

    public boolean copyFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        return copyFile(source, target);
    }


    /**
     * Create new file to specified dir
     *
     * @param dirs     The specified dir
     * @param fileName file name
     * @return File instance
     */
    public File getOrCreateFile(String dirs, String fileName) {
        File dir = new File(dirs);
        // if folder does not exist
        if (!dir.exists()) {
            dir.mkdirs(); // create folder
        }
        File file = new File(dirs + File.separator + fileName);
        try {
            // if file does not exist
            if (!file.exists()) {
                file.createNewFile(); // create file
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * mkdirs directories recursively
     *
     * @param dirs the directories
     */
    public void makeDir(String dirs) {
        File dir = new File(dirs);
        if (!dir.exists()) {
            dir.mkdirs(); // create folder
        }
    }

    /**
     * Delete file
     *
     * @param file filePath
     * @return Whether delete successfully
     */
    public boolean deleteFile(String file) {
        // A null path, or a file that is already gone, counts as deleted.
        if (file == null) return true;
        File target = new File(file);
        if (target.exists()) {
            return target.delete();
        }
        return true;
    }

    /**
     * Delete directory
     *
     * @param directory the direcotry filePath
     * @description: Delete directory
     * @return: Whether delete successfully
     */
    public boolean deleteDir(String directory) {
        File dir = new File(directory);
        // A missing directory counts as deleted. A path that exists as a plain file returns false
        // and is left in place.
        if (!dir.exists()) {
            return true;
        }
        try {
            targetDir = dir;
            // The collected list lives in instance fields, so concurrent calls on one instance
            // share it.
            collectedFiles = new ArrayList<File>();
            if (targetDir.isDirectory()) {
                // The directory itself goes first, so it is deleted last.
                collectedFiles.add(targetDir);
                collectFiles(targetDir);
                deleteCollected();
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * List all file or direcotry under the specified directory
     *
     * @param type : file extension (e.g. ".torrent"， null = no files)
     */
    public ArrayList<File> listFilesWithExtensions(String dir, String[] type) {
        ArrayList<File> files = new ArrayList<File>();
        File pDir = new File(dir);
        File[] childFiles = pDir.listFiles();
        // A missing path, a plain file or an empty directory gives an empty list.
        if (childFiles == null || childFiles.length <= 0) return files;

        for (File f : childFiles) {
            // Non-hidden subdirectories are always included, whatever type holds.
            if (f.isDirectory()) {
                // ignore hidden folders
                if (!f.getName().startsWith(".")) {
                    files.add(f);
                }
            } else if (f.isFile()) {
                /**
                 * Ignore if 1) type not defined; 2) a hidden file
                 */
                if (type == null || f.getName().startsWith(".")) {
                    continue;
                } else {
                    for (String ex : type) {
                        // *.* matches any visible file. A file matching several entries in type is
                        // added once per match.
                        if (ex.equals("*.*")) {
                            files.add(f);
                            continue;
                        }
                        // The extension match ignores case.
                        String childName = f.getName().toLowerCase();
                        String typeName = ex.toLowerCase();
                        if (childName.endsWith(typeName)) {
                            files.add(f);
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * @return root path defined in the instance
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Move the source file to target file
     *
     * @return true if move successfully and false if not
     */
    public boolean moveFile(File source, File target) {
        // The source is deleted only after a successful copy. A false result can still mean the
        // copy succeeded but the delete failed.
        boolean isCopied = copyFile(source, target);
        if (isCopied) {
            return source.delete();
        } else {
            return false;
        }
    }

    /**
     * Read the file content
     *
     * @return content
     */
    public String readFileAsString(String fileName) {
        StringBuffer btb = new StringBuffer();
        File r = new File(fileName);
        String content = null;
        try {
            FileInputStream fin = new FileInputStream(r);
            int c;
            // Each byte becomes one char with no charset decoding. Any exception makes the method
            // return null.
            while ((c = fin.read()) != -1) {
                btb.append((char) c);
            }
            fin.close();
            content = btb.toString();
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Write content to specified file
     *
     * @return true if written and false if not
     */
    public boolean writeStringToFile(String filePath, String content) {
        try {
            FileWriter out = new FileWriter(filePath);
            File saveFile = new File(filePath);

            out.write(content);

            out.flush();

            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param target   target file
     * @param ins      input stream to write
     * @return         true if copy successfully and false if not
     * @description: Copy input stream to target file
     */
    public boolean writeStreamToFile(File target, InputStream ins) {
        try {
            OutputStream os = new FileOutputStream(target);
            // Copies in 1024-byte chunks. Any exception returns false, and the input stream is
            // left for the caller to close.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = ins.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
