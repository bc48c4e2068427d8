package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stand-in of the Cosmic platform's FileItem (not Kingdee code): a file to upload (name, target path, content).
 */
public class FileItem {

    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    String getPath() {
        return path;
    }

    InputStream getInputStream() {
        return inputStream;
    }

    boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }
}
