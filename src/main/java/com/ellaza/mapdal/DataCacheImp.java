/*
 * Keeps byte payloads on disk, one file per string id under a root built from rootDir, a prefix
 * and a subdirectory; each file is an 8-byte little-endian cacheLimit followed by the payload.
 * contains checks two in-memory memo maps of ids known to be present or absent before it touches
 * the disk, and saveFile, deleteFile, deleteAllFiles and clear keep those maps in step. A hex
 * timestamp in the mbversion file is read at construction and raised by updateDataVersion, which
 * then purges files, while deleteOldFiles purges by age in seconds. getContent, saveFile and the
 * deletion methods hold the instance lock for their file work, but contains and getLastModified do
 * not, and most failures are caught and turned into a default return value.
 */
package com.ellaza.mapdal;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Internal
public final class DataCacheImp {
    private static final String TAG = "[DataCache]";
    /**
     * Result of getContent: cacheLimit is decoded from the file's 8-byte header, data is the rest
     * of the file, and lastModify is the file time in seconds, not milliseconds. It is a
     * non-static inner class, so each instance holds a reference to its DataCacheImp.
     */
    public class CacheData {
        public long cacheLimit;
        public byte[] data;
        public long lastModify;

        public CacheData(long cacheLimit, byte[] data, long lastModify) {
            this.cacheLimit = cacheLimit;
            this.data = data;
            this.lastModify = lastModify;
        }
    }

    // 目录
    private File mCacheRootDirectory = null;
    /**
     * Memo sets of ids whose file was last seen present or absent; every value stored is the
     * placeholder mEmptyObject, so only the keys matter. contains clears a map wholesale once it
     * holds more than its limit, that is, at the 201st entry.
     */
    private Map<String, Object> mHasExists = new ConcurrentHashMap<String, Object>(4);
    private Map<String, Object> mHasMissing = new ConcurrentHashMap<String, Object>(4);
    /**
     * Newest data version known. It starts at the current time in milliseconds and is replaced by
     * the value in the mbversion file when loadLastUpdated finds one.
     */
    private long mLastUpdated = System.currentTimeMillis();

    private static final int ONE_WEEK_IN_MILLISECOND = 604800000; // one week constant
    private static final String UPDATE_FILE_NAME = "mbversion";
    private static int mMaxExistsNumber = 200;
    private static int mMaxMissingNumber = 200;
    private Object mEmptyObject = new Object();

    /**
     * 初始化缓存管理类
     * @param rootDir      根目录
     * @param subDirectory 缓存子目录
     */
    public DataCacheImp(File rootDir, String subDirectory) {
        // The root must exist before loadLastUpdated runs, because that method reads or creates
        // the mbversion file inside it.
        mCacheRootDirectory = getCacheRoot(rootDir, subDirectory);
        loadLastUpdated();
    }

    /**
     * 读取上次更新时间 --- 供内部使用
     */
    private void loadLastUpdated() {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            File file = new File(mCacheRootDirectory, UPDATE_FILE_NAME);
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String line = null;
                // When there are several non-blank lines, the last one parsed wins. A line that is
                // not valid hex throws, and the catch leaves mLastUpdated at the value it already
                // had.
                while ((line = br.readLine()) != null) {
                    if (!TextUtils.isEmpty(line.trim())) {
                        mLastUpdated = Long.parseLong(line, 16);
                    }
                }
                br.close();
                br = null;
            } else {
                // On first use the starting timestamp is written in hex, so a value of 255 would
                // be stored as ff.
                bw= new BufferedWriter(new FileWriter(file));
                bw.write(Long.toHexString(mLastUpdated));
                bw.close();
                bw = null;
            }
        } catch (Exception e) {
            // do nothing.
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                // do nothing.
            }
        }
    }

    /**
     * @brief get cache directory function. to read file from cache or write
     *        file to cache
     * @return cache directory
     * @param rootDir
     * @param subDirectory
     */
    private static File getCacheRoot(File rootDir, String subDirectory) {
        File cacheRoot = null;
        try {
            String cacheRootPath = "";
            if (DataCacheEnvironment.getExternalStorageState().equals("mounted")) {
            }
            // The root is rootDir's absolute path, then the environment prefix, then subDirectory,
            // and any missing parent directories are created.
            cacheRootPath = rootDir.getAbsolutePath() + File.separator + DataCacheEnvironment.getPrefix() + "/" + subDirectory;

            cacheRoot = new File(cacheRootPath);
            if (!cacheRoot.exists()) {
                cacheRoot.mkdirs();
            }
        } catch (Exception e) {
            // do nothing.
        }
        // If an exception occurs before cacheRoot is assigned, the method returns null.
        return cacheRoot;
    }

    /**
     * convert raw id string to hash string
     * 
     * @param rawIdString
     * @return hash string
     */
    private static String toHashString(String rawIdString) {
        String hashString = null;
        // The file name is the id's String.hashCode in decimal: 42 gives "42", while a negative
        // code gets the MB prefix, so -42 gives "MB-42".
        int hashCode = rawIdString.hashCode();
        hashString = Long.toString(hashCode);
        if (hashCode < 0) {
            hashString = "MB" + hashString;
        }
        return hashString;
    }

    /**
     * Detect if a non-empty cache file exists for the id.
     * 
     * @param id
     * @return true if id cache file exists, false otherwise.
     */
    public boolean contains(String id) {
        // A zero-byte file counts as absent.
        return contains(id, 0);
    }

    /**
     * 判断cache文件是否为空，大小是否小于等于minFileSize
     */
    public boolean contains(String id, int minFileSize) {
        boolean isExist = false;
        try {
            // A hit in either memo skips the disk. Only a miss in both checks the file, and the
            // outcome is recorded in one of the maps.
            if (mHasExists.containsKey(id)) {
                isExist = true;
            } else if (mHasMissing.containsKey(id)) {
                isExist = false;
            } else {
                File file = new File(mCacheRootDirectory, toHashString(id));
                // The length here is the whole file, header included, so a file with the 8-byte
                // header and 2 payload bytes passes for minFileSize 9 but not for 10.
                isExist = file.exists() && file.length() > minFileSize;
                if (isExist) {
                    mHasExists.put(id, mEmptyObject);
                } else {
                    mHasMissing.put(id, mEmptyObject);
                }
            }
            // Memo growth is bounded by dropping the whole map once it passes its limit; later
            // lookups fall back to the disk and refill it.
            if (mHasExists.size() > mMaxExistsNumber) {
                mHasExists.clear();
            }
            if (mHasMissing.size() > mMaxMissingNumber) {
                mHasMissing.clear();
            }
        } catch (Exception e) {

        }
        return isExist;
    }
    
    /**
     * 获取该文件的最后修改时间（毫秒）----供内部使用
     */
    public long getLastModified(String id) {
        // Returns the file time in milliseconds, or 0 when the file is absent or an exception
        // occurs; unlike getContent, it does not divide by 1000.
        long lastModified = 0;
        try {
            File file = new File(mCacheRootDirectory, toHashString(id));
            if (file.exists()) {
                lastModified = file.lastModified();
            }
        } catch (Exception e) {
        }
        return lastModified;
    }
    
    /**
     * 将长度为8的数组的前8个元素转换成一个long --- 供内部使用
     * @param byteArray  长度为8的数组
     * @return long 类型的返回值
     */
    private long getCacheLimit(byte[] byteArray) {
        // Reads the header little-endian, with byteArray[0] as the lowest byte, so {0x10, 0x0E, 0,
        // 0, 0, 0, 0, 0} gives 0x0E10 = 3600. Each byte is masked with 0xff so that a negative
        // byte cannot sign-extend into the higher bits.
        return ((long) (byteArray[7] & 0xff) << 56
                | (long) (byteArray[6] & 0xff) << 48
                | (long) (byteArray[5] & 0xff) << 40
                | (long) (byteArray[4] & 0xff) << 32
                | (long) (byteArray[3] & 0xff) << 24
                | (long) (byteArray[2] & 0xff) << 16
                | (long) (byteArray[1] & 0xff) << 8 | (long) (byteArray[0] & 0xff) << 0);
    }

    /**
     * 通过id取得cache内容
     * @param idString
     * @return
     */
    public synchronized CacheData getContent(String idString) {
        BufferedInputStream bis = null;
        try {
            File file = new File(
                    mCacheRootDirectory, toHashString(idString));
            if (file.exists() && file.length() > 0) {
                bis = new BufferedInputStream(new FileInputStream(file),
                        8 * 1024);
                // The payload size is the file length minus the 8 header bytes. A file shorter
                // than 8 bytes makes this negative, and the resulting exception is caught, so null
                // is returned.
                byte[] data = new byte[(int) (file.length()- 8)];
                byte[] cacheLimit = new byte[8];
                // The header comes first in the layout, so it must be read before the payload.
                bis.read(cacheLimit, 0, 8);
                bis.read(data);
                bis.close();
                bis = null;
                return new CacheData(getCacheLimit(cacheLimit),data,file.lastModified() / 1000);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {

            }
        }
        // Null means the file is absent, empty or unreadable.
        return null;
    }

    /**
     * 将数据写入磁盘
     * @param idString    唯一标识id
     * @param data        需写入的数据
     * @param cacheLimit  缓存有效期
     */
    public synchronized boolean saveFile(String idString, byte[] data, long cacheLimit) {
        // Null or empty data is refused, so this method never writes a file that has a header but
        // no payload.
        if (data == null || data.length <= 0) {
            return false;
        }
        BufferedOutputStream bos = null;
        try {
            // Drops any cached absent result so contains rechecks the disk. The id is not added to
            // mHasExists here; contains records it on its next disk check.
            mHasMissing.remove(idString);
            
            File file = new File(mCacheRootDirectory, toHashString(idString));
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Writes the 8-byte little-endian cacheLimit and then the payload, the layout
            // getContent reads back. FileOutputStream replaces any earlier file for this id.
            bos.write(toBytes(cacheLimit));
            bos.write(data);
            bos.close();
            bos = null;
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * 将一个long型的数据转换成8个字节，放入数组中
     * @param num 需转化的long数据
     * @return 参数的long值转换成的8个字节
     */
    private byte[] toBytes(long num) {
        byte[] buf = new byte[8];
        // Inverse of getCacheLimit, with buf[0] taking the lowest 8 bits, so 3600 becomes {0x10,
        // 0x0E, 0, 0, 0, 0, 0, 0}.
        buf[0] = (byte) ((num >> 0) & 0xff);
        buf[1] = (byte) ((num >> 8) & 0xff);
        buf[2] = (byte) ((num >> 16) & 0xff);
        buf[3] = (byte) ((num >> 24) & 0xff);
        buf[4] = (byte) ((num >> 32) & 0xff);
        buf[5] = (byte) ((num >> 40) & 0xff);
        buf[6] = (byte) ((num >> 48) & 0xff);
        buf[7] = (byte) ((num >> 56) & 0xff);
        return buf;
    }
    
    /**
     * 删除某一id所代表的cache
     * @param id  唯一标识
     */
    public void deleteFile(String id) {
        File file = null;
        try {
            // The memo marks the id absent before the file is removed, so contains reports it as
            // gone even while the locked deletion is still waiting.
            mHasMissing.put(id, mEmptyObject);
            mHasExists.remove(id);
            
            synchronized (this) {
                file = new File(mCacheRootDirectory, toHashString(id));
                if (file.exists()) {
                    file.delete();
                    file = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除全部的cache
     */
    public void deleteAllFiles() {
        try {
            // The memo maps are cleared before the disk wipe so that no present entry outlives it.
            mHasExists.clear();
            mHasMissing.clear();
            synchronized (this) {
                del(mCacheRootDirectory);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除旧的缓存文件 --- 超过cacheLimit定义时间的缓存内容
     * 
     * @param cacheLimit
     *            时间间隔
     */
    public synchronized void deleteOldFiles(long cacheLimit) {
        File[] fileList = mCacheRootDirectory.listFiles();
        if (fileList == null) {
            return;
        }
        // A file's id cannot be told from its name, so the memo of existing ids is dropped.
        mHasExists.clear();
        // cacheLimit is in seconds: a file modified 7200 s ago is deleted for cacheLimit 3600 but
        // kept for 10000. Zero-length files are removed whatever their age.
        long timeStamp = System.currentTimeMillis() / 1000;
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i] != null && fileList[i].exists()
                    && timeStamp - fileList[i].lastModified() / 1000 >= cacheLimit) {
                fileList[i].delete();
            } else if (fileList[i] != null && fileList[i].length() == 0) {
                fileList[i].delete();
            }
        }

    }

    /**
     * Deletes recursively and removes dir itself too, but keeps the cache root directory (emptied),
     * so later puts can still save files.
     */
    private void del(File dir) throws Exception {
        if (!dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            dir.delete();
        } else {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                del(files[i]);
            }
            if (!dir.equals(mCacheRootDirectory)) {
                dir.delete();
            }
        }
    }

    /**
     * 清空缓存（不删除磁盘上cache，只清空存储在内存中已加载的cache）
     */
    public void clear() {
        mHasExists.clear();
        mHasMissing.clear();
    }
    
    /**
     * 升级所有文件，删除旧的cache
     */
    public synchronized void updateDataVersion(int contentType, long version) {
        // Only a strictly newer version starts this purge. The version is persisted first, then
        // every file whose lastModified, compared directly in milliseconds, is at or below it is
        // deleted, along with any empty files.
        if (mLastUpdated < version) {
            mLastUpdated = version;
            writeLastUpdated();
            try {
                int curPriority = Thread.currentThread().getPriority();
                // The scan runs at minimum thread priority, and the caller's priority is put back
                // after the loop.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                File[] fileList = mCacheRootDirectory.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i] != null && fileList[i].exists()
                            && mLastUpdated - fileList[i].lastModified() >= 0) {
                        fileList[i].delete();
                    } else if (fileList[i] != null && fileList[i].length() == 0) {
                        fileList[i].delete();
                    }
                }
                Thread.currentThread().setPriority(curPriority);
            } catch (Exception e) {
                e.printStackTrace();
            }           
        } else {
            // With no newer version, a purge runs only once a week (7 × 86,400 × 1,000 =
            // 604,800,000 ms) has passed since mLastUpdated. It removes files older than a week
            // and empty files, and it leaves mLastUpdated unchanged, so later calls repeat the
            // scan.
            if ((System.currentTimeMillis() - mLastUpdated) < ONE_WEEK_IN_MILLISECOND) {
                return;
            } 
            try {
                int curPriority = Thread.currentThread().getPriority();
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                File[] fileList = mCacheRootDirectory.listFiles(); 
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i] != null && fileList[i].exists()
                            && (System.currentTimeMillis() - fileList[i].lastModified()) >= ONE_WEEK_IN_MILLISECOND) {
                        fileList[i].delete();
                    } else if (fileList[i] != null && fileList[i].length() == 0) {
                        fileList[i].delete();
                    }
                }
                Thread.currentThread().setPriority(curPriority);
            } catch (Exception e) {
                e.printStackTrace();
            }               
        }
    }
    
    /**
     * 更新版本号，写到缓存的时间文件里 
     */
    private void writeLastUpdated() {
        BufferedWriter bw = null;
        try {
            // Overwrites the mbversion file with mLastUpdated in hex, the format loadLastUpdated
            // parses back.
            File file = new File(mCacheRootDirectory, UPDATE_FILE_NAME);
            bw= new BufferedWriter(new FileWriter(file));
            bw.write(Long.toHexString(mLastUpdated));
            bw.close();
            bw = null;
        } catch (Exception e) {
            // do nothing.
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                // do nothing.
            }
        }       
    }
}
