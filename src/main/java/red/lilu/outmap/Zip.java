/*
 * Single shared instance with two operations: pack writes each plain file of one folder as a
 * top-level zip entry, and un writes every entry of a zip stream under a folder.
 */
package red.lilu.outmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 压缩与解压
 */
public class Zip {
    private static final Zip instance = new Zip();

    public static Zip getInstance() {
        return instance;
    }

    /**
     * 把文件夹里的文件(不含子文件夹)打包到zip根目录
     */
    public void pack(File dir, File zipFile) throws IOException {
        // Closing the zip stream writes its central directory, so the archive is complete only
        // after this block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.isFile()) continue;
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * 把zip流里的文件解压到文件夹，保留zip内的路径
     */
    public void un(InputStream inputStream, File dir) throws IOException {
        // The caller's stream is wrapped but never closed here, so the caller stays its owner.
        ZipInputStream in = new ZipInputStream(inputStream);
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            File file = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copying stops at the end of the current entry, because the zip stream
                    // reports end of data there.
                    IOUtils.copy(in, out);
                }
            }
            in.closeEntry();
        }
    }
}
