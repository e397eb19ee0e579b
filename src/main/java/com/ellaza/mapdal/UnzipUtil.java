/*
 * Extracts a single named entry from a zip archive into a target directory, dropping the entry's
 * directory part. The public method walks the entries in order and hands the first non-directory
 * match to the private helper, which copies its bytes.
 */
package com.ellaza.mapdal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UnzipUtil {
    private static final int BUFFER_SIZE = 8192;
    public static void extractFile(String zipFile, String srcFileName, String dstPath)
                            throws IOException {
        // The input stream is closed in finally on every path, including an I/O error while
        // copying.
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry zipEntry = inZip.getNextEntry();

            while (zipEntry != null) {
                // 获取文件名
                String fileName = zipEntry.getName();
                // The match is exact against the full entry name, path included; if no entry
                // matches, nothing is written and no error is raised.
                if (!zipEntry.isDirectory() && srcFileName.equals(fileName)) {
                    fileName = zipEntry.getName();
                    // Keeps only the part after the last separator, so "voices/role.dat" is
                    // written as "role.dat" directly under dstPath.
                    int iPos = fileName.lastIndexOf(File.separator);
                    if(iPos > -1) {
                        // 仅获取文件名，不获取路径
                    	fileName = fileName.substring(iPos + 1, fileName.length());
                    }
                    extractFile(inZip, dstPath + File.separator + fileName);
                    // Only the first matching entry is extracted.
                    break;
                } else {
                    inZip.closeEntry();
                    zipEntry = inZip.getNextEntry();
                }
            }
        } finally {
            inZip.close();
        }
    }

    /**
     * Copies from the current entry until read returns -1 at the entry's end, creating or
     * overwriting the target file.
     */
    private static void extractFile(ZipInputStream is, String file) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int readLength = 0;
            while ((readLength = is.read(buffer)) != -1) {
                os.write(buffer, 0, readLength);
            }
        } finally {
            os.close();
        }
    }
}
