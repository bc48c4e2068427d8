/*
 * Zips a directory tree into one file. It first walks the tree and collects every path, then
 * writes one directory entry or file entry per path, named relative to the source.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具：把目录内容递归打成 zip，条目路径相对于源目录（UTF-8 文件名）。
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 压缩 srcDirPath 下的全部内容到 zipFilePath。若 zip 位于源目录之内，则不把它自己打进去。
     */
    public static void zipFiles(String srcDirPath, String zipFilePath) throws IOException {
        // Both paths are made absolute and normalised, so the equality test that keeps the zip out
        // of itself also works for input like "out/../out/a.zip".
        Path src = new File(srcDirPath).toPath().toAbsolutePath().normalize();
        if (!Files.isDirectory(src)) {
            throw new IOException("压缩源目录不存在：" + srcDirPath);
        }
        Path zip = new File(zipFilePath).toPath().toAbsolutePath().normalize();
        if (zip.getParent() != null) {
            Files.createDirectories(zip.getParent());
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(src)) {
            // Sorting gives a stable entry order, and directories come before their contents
            // because a path sorts before its longer children.
            paths = walk.filter(p -> !p.equals(src) && !p.equals(zip)).sorted().collect(Collectors.toList());
        }
        // newOutputStream truncates any existing file at the zip path.
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (Path p : paths) {
                String name = src.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    // The trailing slash marks a directory entry, which keeps empty folders in the
                    // archive.
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    zos.closeEntry();
                } else {
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(p, zos);
                    zos.closeEntry();
                }
            }
        }
    }
}
