package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in of the Cosmic platform's FileService (not Kingdee code): files addressed by the path the caller gives.
 */
public interface FileService {

    boolean exists(String path);

    void delete(String path);

    /** Stores the item's stream at its path and returns the path it was stored at. */
    String upload(FileItem item) throws IOException;

    /** A fresh stream on every call; a missing file is an error. */
    InputStream getInputStream(String path);
}
