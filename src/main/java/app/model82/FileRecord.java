/*
 * File entry adding a name, path, type and size to the count and enabled flag it inherits from
 * StateHolder; every field is public with plain accessors.
 */
package app.model82;

/**
 * 文件实体类
 *
 */
public class FileRecord extends StateHolder {

    public String name;

    public String path;

    public String type;

    /**
     * Held as an int, so the largest size it can store is 2,147,483,647.
     */
    public int size;

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
