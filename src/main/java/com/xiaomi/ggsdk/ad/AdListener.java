package com.xiaomi.ggsdk.ad;

/**
 * 广告事件监听接口
 * 
 */
public interface AdListener {
    /**
     * 加载成功
     */
    void onAdLoaded();
    
    /**
     * 加载失败
     */
    void onAdLoadFailed(String errorMessage);
    
    /**
     * 广告出现
     */
    void onAdPresent();
    
    /**
     * 广告点击
     */
    void onAdClick();
    
    /**
     * 广告关闭
     */
    void onAdDismiss();
}
