/*
 * Holds one TTS voice role: its language, name, index file name and priority, set once by the
 * package-private constructor and only read afterwards through getters, two of which are
 * package-private.
 */
package com.ellaza.mapdal;

/**
 * TTS角色的基本描述信息(角色语言种类、角色名字、角色索引文件名、角色优先级)
 */
public class TTSRoleDescription {
    
    /**
     * The fields have no setters, so a description never changes after construction.
     */
    private int mLanguage;
    
    private String mName;
    
    private String mFileName;
    
    private int mPriority;
    
    /**
     * 获取角色语言种类
     * 
     * @return 语言种类
     */
    int getLanguage() {
        return mLanguage;
    }
    
    /**
     * 获取角色名字
     * 
     * @return {@link String}
     */
    public String getName() {
        return mName;
    }
    
    /**
     * 获取角色索引文件名
     * 
     * @return {@link String}
     */
    String getFileName() {
        return mFileName;
    }
    
    /**
     * 获取角色优先级
     * 
     * @return 优先级
     */
    public int getPriority() {
        return mPriority;
    }
    
    /**
     * Only code in this package can create descriptions.
     */
    @Internal
    TTSRoleDescription(int language, String name, String fileName, int priority) {
        mLanguage = language;
        mName = name;
        mFileName = fileName;
        mPriority= priority;
    }
    
    /**
     * Lists every field, name and file name included, in a single bracketed line for logging.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TTSRoleDescription [mLanguage=").append(mLanguage)
               .append(", mName=").append(mName)
               .append(", mFileName=").append(mFileName)
               .append(", mPriority=").append(mPriority)
               .append("]");
        return builder.toString();
    }
}
