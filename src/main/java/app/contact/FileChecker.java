/*
 * Reports whether a path names an existing file or directory, treating a null path as absent.
 */
package app.contact;

import java.io.File;

public class FileChecker {
    public boolean exists2(String filePath) {
        if(null == filePath){
            return(false);

        }
        boolean rs = new File(filePath).exists();

        return rs;
    }
}
