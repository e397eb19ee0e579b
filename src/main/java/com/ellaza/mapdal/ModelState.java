package com.ellaza.mapdal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 模态对话框辅助类 用于实现阻塞直到模态对话框结束的辅助类
 */
public final class ModelState {
    private static final String TAG = "[ModelState]";

    private ModelStateHandler mHandler = null;
    private int mBeginCount = 0;
    private int mEndCount = 0;

    /**
     * 模态对话框辅助处理类，用于阻塞调用栈，保证模式处理
     */
    private static final class ModelStateHandler extends Handler {

        /**
         * Throwing here unwinds the nested Looper.loop() started in begin().
         */
        public void handleMessage(Message msg) {
            throw new RuntimeException();
        }
    }

    public ModelState() {
        this.mBeginCount = 0;
        this.mEndCount = 0;
    }

    /**
     * 调用之后，业务层的事件将进入阻塞状态， 等待调用结束的消息被调用
     */
    public void begin() {
        // Each begin that has no end yet runs a nested message loop; end() posts a message whose
        // handler throws to break out of the innermost one, and the outer loop's handler is put back.
        if (mBeginCount == mEndCount) {
            ModelStateHandler outer = mHandler;
            try {
                mHandler = new ModelStateHandler();
                Looper.loop();
            } catch (RuntimeException e) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = outer;
            }
        }
        // Counters are adjusted after the loop returns, mirroring the changes made by end().
        mEndCount--;
        mBeginCount++;
    }

    /**
     * 调用之前必须同步调用过begin 调用end之后，所有使用该对象的地方均会继续执行
     */
    public void end() {
        mEndCount++;
        mBeginCount--;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }
}
