/*
 * Runs on the thread that MockLocationProvider.start creates and works only on that class's static
 * state. It reads records from the shared reader and posts each one through getLocation to the
 * test provider. It then waits on synObject for the gap between two records' timestamps divided by
 * the play speed. Playback ends at end of file, on an IOException, or once mThread no longer
 * refers to this thread.
 */
package com.ellaza.mapdal;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;

/**
 * 逐行读取轨迹文件，按记录中的时间间隔回放模拟位置
 */
final class PlaybackRunnable implements Runnable {

    public void run() {
        // 开始回放的预处理逻辑
        try {

            String line = MockLocationProvider.mFileReader.readLine();
            String[] fields = null;
            if (line != null) {
                fields = line.split(",");
            }

            while (MockLocationProvider.mThread == Thread.currentThread() && line != null) {
                Location loc = MockLocationProvider.getLocation(fields);
                if (loc != null) {
                    MockLocationProvider.mLocationManager.setTestProviderLocation(MockLocationProvider.PROVIDER, loc);
                }

                String newLine = MockLocationProvider.mFileReader.readLine();
                while (TextUtils.equals(newLine, line)) {
                    // 丢弃相同的记录
                    newLine = MockLocationProvider.mFileReader.readLine();
                }

                line = newLine;
                if (line == null) {
                    break;
                }

                String[] newFields = line.split(",");
                // A record without 11 fields is kept without any wait; getLocation returns null
                // for it on the next pass, so nothing is posted.
                if (newFields == null || newFields.length != 11) {
                    fields = newFields;
                    continue;
                }

                // After a malformed record there is no previous time, so this one follows at once.
                long prev = Long.parseLong((fields.length == 11 ? fields : newFields)[0]);
                // wait reads the gap in milliseconds: timestamps 1000 then 3000 at speed 2 give a
                // 1000 ms wait. Equal or falling timestamps give no wait.
                long delay = (Long.parseLong(newFields[0]) - prev) / MockLocationProvider.mPlaySpeed;
                fields = newFields;

                if (delay > 0) {
                    synchronized (MockLocationProvider.synObject) {
                        try {
                            MockLocationProvider.synObject.wait(delay);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
    }

}
