package app.item;

/**
 * 文件选择列表的条目
 */
public class InitialItem {
    // 0 文件夹, 1 返回上一级, 2 文件
    public int type;
    public String name;
    public boolean checked;
    public long fileSize;
    // 上传状态: 0 无, 1 已备份, 2 上传中, 3 等待, 4 失败
    public int status;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
