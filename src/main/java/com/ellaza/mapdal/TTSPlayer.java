/*
 * Plays voice output on Android in three ways: raw 16 kHz mono 16-bit PCM written to a streaming
 * AudioTrack, a prompt sound played on one MediaPlayer while the calling thread blocks, and a
 * background sound prepared asynchronously on a second MediaPlayer. init must run first, since it
 * builds the track, both players and every listener; play, playSound and playSoundInBackground
 * return at once before that, and cleanup stops and releases everything. Each of those play paths
 * asks for transient audio focus, and a shared counter keeps focus held until the last overlapping
 * sound gives it up. The blocking prompt waits on mSynObject with mNotifyThread as its condition;
 * the completion and error listeners, forceStop and notifyAudioThread wake it.
 */
package com.ellaza.mapdal;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 背景:与TTS声音输出相关
 */
@Internal
public final class TTSPlayer {
    
    /* 以下常量suffix不要修改 */
    private static final String SUFFIX_PNG = ".png";
    /**
     * getAssetFile uses the length of these suffixes to swap one extension for the other, so
     * changing them changes which asset names are tried.
     */
    private static final String SUFFIX_OGG = ".ogg";
    
    /* TTS合成的采样频率 */
    private static final int FREQUENCE = 16000;
    /* 声道配置 */
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    /* 音频采样深度 */
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /* 播放模式选择 */
    private static final int AUDIO_MODE = AudioTrack.MODE_STREAM;
    /* 等待提示音播放结束所用的同步锁 */
    private static final Object mSynObject = new Object();
    /* 是否已经初始化 */
    private static boolean mInited = false;
    /** 播放TTS音频的AudioTrack对象 */
    private static AudioTrack mAudioTrack = null;
    /** 播放当前引导提示音对象(MediaPlayer) */
    private static MediaPlayer mMediaPlayer = null;
    /** 背景音对象(MediaPlayer) */
    private static MediaPlayer mBackgroundMediaPlayer = null;
    /** 音频焦点状态监听函数对象 */
    private static AudioManager.OnAudioFocusChangeListener mOnAudioFocusListener = null;
    /** 管理音频播放焦点请求的对象 */
    private static AudioManager mAudioManager = null;
    /* 缓冲区大小 */
    private static int mBufferSize = 0;
    /* 默认的音频流类型 */
    private static int mStreamType = AudioManager.STREAM_MUSIC;
    /** 是否背景音对象(MediaPlayer)正在准备播放状态 */
    private static boolean mBackgroundSoundPreparing = false;
    /* 是否需要播放新的提示音(要不要停止当前引导语提示音, true:need play new... else need stop current) */
    private static volatile boolean mNeedPlaySound = true;
    /* 等待中的播放线程是否已被通知 */
    private static volatile boolean mNotifyThread = true;
    /* TTS播放完成与否的标识:true 已经播完,else false */
    private static volatile boolean mIsTTSPlayingCompleted = true;
    /* OnCompletionListener对象，播放完成后通知 */
    private static MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    /* OnErrorListener对象，播放出现错误后通知等待线程 */
    private static MediaPlayer.OnErrorListener mOnErrorListener = null;
    /* 要不要请求音频焦点，如果请求并且没有得到ok else 不播放 */
    private static boolean mEnableRequestAudioFocus = true;
    /* 音频焦点请求计数器 */
    private static int mAudioFocusCounter = 0;
    
    private static final String TAG = "[TTSPlayer]";
    
    /* For normal play */
    private static native void nativePlayTTSText(String text);
    
    /**
     * 打开Assets下面的特定文件
     * 
     * @param assetsManager {@link android.content.res.AssetManager}对象
     * @param assetPath     {@link String} 文件路径
     * @return 找到的资源文件 未找到返回null
     */
    private static AssetFileDescriptor openAssetFile(AssetManager assetsManager, String assetPath) {
        // Any IOException from openFd, such as a missing asset, becomes null, so the caller can
        // try another name.
        AssetFileDescriptor assetFile = null;
        try {
            assetFile = assetsManager.openFd(assetPath);
        } catch (IOException e) {
            return null;
        }
        return assetFile;
    }
    
    /**
     * @param assetPath {@link String} 文件路径
     * @return 找到的资源文件 未找到返回null
     */
    private static AssetFileDescriptor getAssetFile(String assetPath) {
        AssetFileDescriptor assetFile = null;
        AssetManager assetsManager = NativeEnv.getContext().getAssets();
        // A name that already ends in .png or .ogg is opened as given; any other name is looked up
        // under navicore with an extension added.
        if (assetPath.endsWith(SUFFIX_PNG) || assetPath.endsWith(SUFFIX_OGG)) {
            try {
                assetFile = assetsManager.openFd(assetPath);
            } catch (IOException e) {
                // do nothing...
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("navicore").append("/").append(assetPath).append(SUFFIX_PNG);
            // For "start" this first tries navicore/start.png.
            assetFile = openAssetFile(assetsManager, sb.toString());
            if (assetFile == null) {
                // Removing the four characters of ".png" leaves navicore/start, and ".ogg" is then
                // appended, so a PNG-named asset wins over an OGG one with the same base name;
                // null comes back if neither exists.
                sb.setLength(sb.length() - SUFFIX_PNG.length());
                sb.append(SUFFIX_OGG);
                assetFile = openAssetFile(assetsManager, sb.toString());
            }
        }
        return assetFile;
    }
    
    /**
     * Writes one block of PCM to the AudioTrack under audio focus, returning quietly when not
     * initialised, when the track failed to build, or when focus is refused.
     */
    private static void play(byte[] data) {
        if (!mInited) {
            return;
        }
        int ret = requestAudioFocus();
        // A granted request has raised the focus counter, so the early return must lower it again
        // or focus would be held forever.
        if (null == mAudioTrack || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED || ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                abandonAudioFocus();
            }
            return;
        }
        try {
            // play starts the stream before the data is written; the byte-array write used here
            // blocks until the data is handed to the track, and the finally block gives up focus
            // even when either call throws.
            mAudioTrack.play();
            mAudioTrack.write(data, 0, data.length);
        } catch (IllegalStateException e) {
        } finally {
            abandonAudioFocus();
        }
    }
    
    /**
     * Wraps the PCM in a 44-byte WAV header and writes it to welcome.wav in the root directory,
     * replacing any earlier file.
     */
    private static void writeFile(byte[] data) {
        byte[] header = new byte[44];
        int sampleRate = FREQUENCE;
        // 16 kHz mono 16-bit PCM: 16000 * 1 * 2 = 32000 bytes per second, block align 2.
        int byteRate = 32000;
        int dataLength = data.length;
        // RIFF 块
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 32000 bytes of PCM give 32036, stored little-endian across bytes 4 to 7.
        header[4] = (byte) (dataLength + 36 & 0xff);
        header[5] = (byte) (dataLength + 36 >> 8 & 0xff);
        header[6] = (byte) (dataLength + 36 >> 16 & 0xff);
        header[7] = (byte) (dataLength + 36 >> 24 & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // fmt 块: PCM, 单声道
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // fmt chunk length 16, then format 1 for plain PCM at byte 20 and channel count 1 at byte
        // 22.
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;
        header[21] = 0;
        header[22] = 1;
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) (sampleRate >> 8 & 0xff);
        header[26] = (byte) (sampleRate >> 16 & 0xff);
        header[27] = (byte) (sampleRate >> 24 & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) (byteRate >> 8 & 0xff);
        header[30] = (byte) (byteRate >> 16 & 0xff);
        header[31] = (byte) (byteRate >> 24 & 0xff);
        // Bytes 32..35 are block align (2) and bits per sample (16), both little-endian.
        header[32] = 2;
        header[33] = 0;
        header[34] = 16;
        header[35] = 0;
        // data 块
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data chunk size is the PCM length alone, little-endian.
        header[40] = (byte) (dataLength & 0xff);
        header[41] = (byte) (dataLength >> 8 & 0xff);
        header[42] = (byte) (dataLength >> 16 & 0xff);
        header[43] = (byte) (dataLength >> 24 & 0xff);
        String fileName = NativeEnv.getRootDirectory() + "/welcome.wav";
        File f = new File(fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(header); // 写入wave文件头
            fos.write(data); // 写入合成的pcm
            fos.flush();
        } catch (Exception e) {
            // Write errors are printed and not thrown; the stream is closed in finally whether or
            // not writing succeeded.
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Gives the player a file (an absolute path) or an asset (as getAssetFile finds it). The player
     * keeps its own reference to the descriptor, so the stream or asset descriptor is closed once
     * setDataSource has run or failed.
     */
    private static void setDataSource(MediaPlayer player, String filePath) throws IOException {
        // A leading slash marks an absolute file path; anything else is treated as an asset name.
        if (filePath.startsWith("/")) {
            FileInputStream is = new FileInputStream(filePath);
            try {
                player.setDataSource(is.getFD());
            } finally {
                is.close();
            }
        } else {
            AssetFileDescriptor afd = getAssetFile(filePath);
            if (afd == null) {
                throw new FileNotFoundException(filePath);
            }
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        }
    }

    /**
     * 背景音
     * 
     * @param filePath {@link String}
     * @return result code
     */
    protected static int playSoundInBackground(String filePath) {
        // Return codes: 3 before init, 2 when a background sound is playing or preparing or focus
        // is refused, 1 for a bad argument or missing file, 4 for other I/O errors, and 0 when
        // preparation started or a force stop cut it short.
        if (!mInited) {
            return 3;
        }
        int ret = requestAudioFocus();
        // A granted focus is abandoned on every return that starts no sound; a started sound
        // abandons it when it completes or fails.
        if (mBackgroundMediaPlayer.isPlaying() || mBackgroundSoundPreparing || ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                abandonAudioFocus();
            }
            return 2;
        }
        try {
            // reset returns the player to its idle state so it accepts a new data source after an
            // earlier sound.
            mBackgroundMediaPlayer.reset();
            setDataSource(mBackgroundMediaPlayer, filePath);
            // A force stop that arrived while the source was loading ends the call here without
            // starting anything.
            if (TTSManager.isForceStop()) {
                abandonAudioFocus();
                return 0;
            }
            // prepareAsync returns at once; the onPrepared listener set in init starts playback,
            // and the preparing flag makes any call in between return 2.
            mBackgroundMediaPlayer.prepareAsync();
            mBackgroundSoundPreparing = true;
        } catch (IllegalArgumentException e) {
            abandonAudioFocus();
            return 1;
        } catch (FileNotFoundException e) {
            abandonAudioFocus();
            return 1;
        } catch (IOException e) {
            abandonAudioFocus();
            return 4;
        }
        return 0;
    }
    
    /**
     * TTS播放文件是否已经播放完成
     * 
     * @return true表示播放完成 else false
     */
    protected static boolean isTTSPlayingCompeleted() {
        // False only while playSound is blocked waiting for its prompt to end.
        return mIsTTSPlayingCompleted;
    }
    
    /**
     * For play sound(for start sound etc)
     *
     * @param filePath {@link String}
     */
    protected static void playSound(String filePath) {
        // Plays one prompt and blocks the caller until it completes, fails or is stopped.
        if (mInited) {
            int ret = requestAudioFocus();
            // mNeedPlaySound false means a stop was requested, so no new prompt is started. A
            // granted focus is abandoned on every exit that plays nothing.
            if (mMediaPlayer == null || !mNeedPlaySound || ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    abandonAudioFocus();
                }
                return;
            }
            try {
                // The player is reset and its stream type and listeners applied again before each
                // prompt, so they stay in place for every sound.
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(mStreamType);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                setDataSource(mMediaPlayer, filePath);
                if (TTSManager.isForceStop()) {
                    abandonAudioFocus();
                    return;
                }
                // prepare is synchronous, so a force stop may have come in during it; it is
                // checked again before start.
                mMediaPlayer.prepare();
                if (TTSManager.isForceStop()) {
                    abandonAudioFocus();
                    return;
                }
                mMediaPlayer.start();
                try {
                    synchronized (mSynObject) {
                        /* 阻塞等待，直到播放完成、出错或被停止时得到通知 */
                        if (mNeedPlaySound) {
                            // mNeedPlaySound is read again under the lock, so a stop that landed
                            // between start and this point does not leave the thread waiting with
                            // no one to wake it.
                            mIsTTSPlayingCompleted = false;
                            mNotifyThread = false;
                            // Looping on the flag, not a single wait, keeps a spurious wakeup from
                            // ending the wait early.
                            while (!mNotifyThread) {
                                mSynObject.wait();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }
            } catch (IOException e) {
                abandonAudioFocus();
            }
        }
        // Reached on every exit, including the uninitialised case, so the completion flag never
        // stays false after return.
        mIsTTSPlayingCompleted = true;
    }
    
    /**
     * 播放TTS文本
     * 
     * @param text {@link String}
     */
    protected static void playTTSText(String text) {
        // Hands the text to the native layer, which does the synthesis; no init check is made
        // here.
        nativePlayTTSText(text); // 调用Native接口播放文本
    }
    
    /**
     * 设置TTS音量
     * 
     * @param volume 目标音量
     */
    protected static void setVolume(int volume) {
        // Moves the volume only one step per call toward the target: with current 5 and target 8,
        // one call raises it to 6.
        int current = getVolume();
        if (volume != current && mAudioManager != null) {
            int flags = AudioManager.FLAG_SHOW_UI;
            int direction = 0;
            if (current > volume) {
                direction = AudioManager.ADJUST_LOWER;
            } else if (current < volume) {
                direction = AudioManager.ADJUST_RAISE;
            }
            mAudioManager.adjustStreamVolume(mStreamType, direction, flags);
        }
    }
    
    /**
     * 获取设置的音量
     * 
     * @return current sound value
     */
    protected static int getVolume() {
        // -1 signals that no AudioManager has been set, which also makes setVolume do nothing.
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(mStreamType);
        }
        return -1;
    }
    
    /**
     * 快速停止所有
     */
    protected static void forceStop() {
        // Pausing and flushing before stop drops queued PCM so the TTS audio ends at once instead
        // of draining; flush does nothing on a playing track.
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // Exceptions from a track in the wrong state are swallowed so the stop can go on to
            // the players.
            try {
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
            }
        }
        // The waiting prompt thread is woken even when the player was not playing, so a stop
        // during prepare still releases it.
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    // A stopped prompt does not complete, so its focus is abandoned here.
                    abandonAudioFocus();
                }
            } catch (Exception e) {
            }
            synchronized (mSynObject) {
                if (!mNotifyThread) {
                    mSynObject.notifyAll();
                    mNotifyThread = true;
                }
                mIsTTSPlayingCompleted = true;
            }
        }
        // A background sound still preparing is not stopped here; its onPrepared listener drops it
        // when a force stop is reported.
        if (mBackgroundMediaPlayer != null) {
            try {
                if (mBackgroundMediaPlayer.isPlaying()) {
                    mBackgroundMediaPlayer.stop();
                    abandonAudioFocus();
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 通知内部
     * 
     * @param needPlaySound true需要播放当前的{@link MediaPlayer}对象
     */
    protected static void notifyAudioThread(boolean needPlaySound) {
        // Before init mMediaPlayer is null, so this return also keeps the calls below from
        // running.
        if (!mInited) {
            return;
        }
        // The flag stays false until a later call passes true, and until then playSound refuses
        // every new prompt.
        mNeedPlaySound = needPlaySound;
        if (!mNeedPlaySound) {
            synchronized (mSynObject) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    abandonAudioFocus();
                }
                if (!mNotifyThread) {
                    mSynObject.notifyAll();
                    mNotifyThread = true;
                }
                mIsTTSPlayingCompleted = true;
            }
        }
    }

    private static int requestAudioFocus() {
        // With focus requests off, the result is reported as granted without counting, so the
        // paired abandon calls count nothing new.
        int ret = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (mEnableRequestAudioFocus) {
            // Transient gain suits short prompts that other audio can resume after.
            ret = mAudioManager.requestAudioFocus(mOnAudioFocusListener, mStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusCounter++;
            }
        }
        return ret;
    }
    
    private static void abandonAudioFocus() {
        // Focus is reference-counted: two overlapping sounds take it to 2, the first to finish
        // drops it to 1 and keeps focus, and only the drop to 0 gives focus back to the system.
        if (mAudioFocusCounter > 0) {
            mAudioFocusCounter--;
            if (mAudioFocusCounter == 0) {
                mAudioManager.abandonAudioFocus(mOnAudioFocusListener);
            }
        }
    }
    
    /**
     * Runs once; later calls return at once and keep the first AudioManager and stream type.
     */
    protected static void init(AudioManager am, int streamType) {
        if (mInited) {
            return;
        }
        mAudioManager = am;
        mStreamType = streamType;
        /* 获取最小播放缓冲区 */
        mBufferSize = AudioTrack.getMinBufferSize(
                FREQUENCE,
                CHANNEL_CONFIG,
                AUDIO_ENCODING);
        // The track buffer is three times the minimum but at least 8000 bytes, a quarter second at
        // 32000 bytes per second; if construction throws, mAudioTrack stays null and play does
        // nothing.
        try {
            mAudioTrack = new AudioTrack(
                    mStreamType,
                    FREQUENCE,
                    CHANNEL_CONFIG,
                    AUDIO_ENCODING,
                    Math.max(mBufferSize * 3, 8000),
                    AUDIO_MODE);
        } catch (Exception e) {
        }
        // Only permanent focus loss stops playback; transient losses and ducking are ignored.
        mOnAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        TTSPlayer.forceStop();
                        break;
                    default:
                        break;
                }
            }
        };
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(mStreamType);
        // Wakes a waiting playSound and marks the prompt finished, then gives back the focus taken
        // when it started.
        mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (mSynObject) {
                    if (!mNotifyThread) {
                        mSynObject.notifyAll();
                        mNotifyThread = true;
                        mIsTTSPlayingCompleted = true;
                    }
                }
                abandonAudioFocus();
            }
        };
        // Returning true tells MediaPlayer the error is handled, so the completion listener does
        // not also run and abandon focus a second time.
        mOnErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                synchronized (mSynObject) {
                    if (!mNotifyThread) {
                        mSynObject.notifyAll();
                        mNotifyThread = true;
                        mIsTTSPlayingCompleted = true;
                    }
                }
                abandonAudioFocus();
                return true;
            }
        };
        /* BackGround MediaPlayer */
        mBackgroundMediaPlayer = new MediaPlayer();
        mBackgroundMediaPlayer.setAudioStreamType(mStreamType);
        // The preparing flag is cleared first so the next playSoundInBackground call is not
        // refused as busy.
        mBackgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mBackgroundSoundPreparing = false;
                /* 准备期间被强制停止则不再播放 */
                if (TTSManager.isForceStop()) {
                    abandonAudioFocus();
                    return;
                }
                mp.start();
            }
        });
        // A failed background sound clears the preparing flag and returns its focus, since it will
        // never complete.
        mBackgroundMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                abandonAudioFocus();
                mBackgroundSoundPreparing = false;
                return true;
            }
        });
        mBackgroundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                abandonAudioFocus();
            }
        });
        // mInited is set last, so play calls are refused until every player and listener exists.
        mNeedPlaySound = true;
        mNotifyThread = true;
        mInited = true;
    }
    
    /**
     * Does nothing unless initialised; afterwards init may run again.
     */
    protected static void cleanup() {
        if (!mInited) {
            return;
        }
        // Clearing mInited before stopping makes new play calls return early while the players are
        // being released.
        mInited = false;
        forceStop();
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
            }
        }
        if (mBackgroundMediaPlayer != null) {
            try {
                mBackgroundMediaPlayer.release();
                mBackgroundMediaPlayer = null;
            } catch (Exception e) {
            }
        }
        // A sound released while preparing never reports back, so it is no longer counted.
        if (mBackgroundSoundPreparing) {
            mBackgroundSoundPreparing = false;
            abandonAudioFocus();
        }
    }

    /**
     * Has effect only after init, and init leaves the setting as it was.
     */
    public static void enableRequestAudioFocus(boolean enable) {
        if (mInited) {
            mEnableRequestAudioFocus = enable;
        }
    }
}
