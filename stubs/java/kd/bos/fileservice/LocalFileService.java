/*
 * Maps each caller path onto the folder named by fileservice.root, which is looked up again on
 * every call, so uploads, reads, existence checks and deletes all stay on local disk under that
 * root. An upload that must not overwrite gets a numbered name such as a(1).zip, which is returned
 * as the stored path.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Settings;

/**
 * Stand-in of the Cosmic platform's attachment file server (not Kingdee code): a path such as
 * "/eafc/x/a.zip" is the file root + "eafc/x/a.zip"; paths may not leave the root.
 */
final class LocalFileService implements FileService {

    @Override
    public boolean exists(String path) {
        if (path == null) {
            return false;
        }
        try {
            return Files.isRegularFile(resolve(path));
        } catch (KDBizException e) {
            return false;
        }
    }

    @Override
    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String upload(FileItem item) throws IOException {
        String path = item.getPath();
        Path target = resolve(path);
        if (item.isCreateNewFileWhenExists() && Files.exists(target)) {
            // 同名文件已存在：另取 name(1).ext、name(2).ext …
            String name = target.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            String newName = name;
            for (int i = 1; Files.exists(target); i++) {
                newName = base + "(" + i + ")" + ext;
                target = target.resolveSibling(newName);
            }
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            path = path.substring(0, slash + 1) + newName;
        }
        Files.createDirectories(target.getParent());
        Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    @Override
    public InputStream getInputStream(String path) {
        Path file = path == null ? null : resolve(path);
        if (file == null || !Files.isRegularFile(file)) {
            throw new KDBizException("文件不存在：" + path);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path resolve(String path) {
        Path root = Paths.get(Settings.get("fileservice.root", "target/files")).toAbsolutePath().normalize();
        String relative = path.replace('\\', '/').replaceAll("^/+", "");
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDBizException("文件路径不合法：" + path);
        }
        return file;
    }
}
