package com.xiaomi.ggsdk.common.constant;

/**
 * 定义常量，请合理使用，不要滥用。
 */
public final class Constants {
    /**
     * 调试环境
     */
    public static final String ENV_SANDBOX = "sandbox";

    /**
     * 生产环境
     */
    public static final String ENV_PRODUCT = "prod";

    /**
     * 意见反馈返回参数-邮箱
     */
    public static final String KEY_FEEDBACK_RESULT_EMAIL = "email";

    /**
     * 意见反馈返回参数-内容
     */
    public static final String KEY_FEEDBACK_RESULT_CONTENT = "content";

    /**
     * 禁止实例化
     */
    private Constants() {

    }
}
