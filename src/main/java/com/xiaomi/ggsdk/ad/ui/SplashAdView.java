/*
 * Shows a full-screen splash ad under a logo and a countdown skip button; the ad is either an
 * image or a looping video from the local cache. showAd adds the media at the bottom of the stack,
 * fades the logo out and starts the countdown. For an image or a video it needs showLogo to have
 * run first, since it fades the container showLogo creates. A Timer ticks the countdown once a
 * second. The countdown's end, a skip tap and a playback error reach the SplashEventListener, and
 * taps on the ad report a click. The timer is cancelled on skip and when the view leaves the
 * window.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import java.io.File;
import java.util.Timer;

import util.AdDownloader;
import util.Logger;
import util.RtlUtils;

/**
 * 闪屏广告视图
 */
public class SplashAdView extends RelativeLayout {

    /**
     * Seconds remaining, set from showAd's duration and copied into the countdown view.
     */
    public int countdown = 0;

    @Nullable
    public SplashEventListener listener;

    @Nullable
    public RelativeLayout logoContainer;

    /**
     * Kept so a skip or a detach can stop the ticking.
     */
    @Nullable
    private Timer countdownTimer;

    public SplashAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The background colour is set at construction so it shows before any media loads.
        applyBackground(context);
    }

    /**
     * 加载闪屏广告图片或者视频
     */
    public final void showAd(final String fileName, int type, final String cacheKey, int duration) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final RelativeLayout.LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Together with MATCH_PARENT, these rules pin the media to all four edges.
        lp.addRule(ALIGN_PARENT_START);
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_BOTTOM);

        boolean setupLogo = false;
        final File file = AdDownloader.getCacheFile(context, "splash_ad", cacheKey, fileName);
        // 2: 图片
        if (2 == type) {
            setupLogo = true;
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 puts the media beneath the logo and the countdown, which are other children
            // drawn above it.
            addView(imageView, 0, lp);

            Glide.with(context).load(file).into(imageView);
            // 闪屏图片点击
            imageView.setOnClickListener(v -> onAdClicked(v));
        // 1: 视频
        } else if (1 == type) {
            setupLogo = true;
            final VideoView videoView = new VideoView(context);
            addView(videoView, 0, lp);

            // getWidth and getHeight are read now, so the video is scaled for the size this view
            // has at this call, which is zero if the view is not yet laid out.
            playVideo(file, videoView, getWidth(), getHeight());
            // 视频播放时点击
            setOnClickListener(v -> onVideoClicked(videoView, v));
        }

        // Any other type shows no media and skips the logo fade, but the countdown still starts.
        if (setupLogo) {
            // Fades the logo to transparent after 100 ms over 150 ms, then hides it so it no
            // longer takes space or touches.
            logoContainer.animate()
                    .setStartDelay(100)
                    .setDuration(150)
                    .alpha(0.f)
                    .withEndAction(() -> hideLogo());
        }

        this.countdown = duration; // 秒
        showCountdown();
    }

    /**
     * 显示logo
     */
    public final void showLogo() {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        final RelativeLayout logoContainer = new RelativeLayout(context);
        logoContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.mi_gg_splash_logo_bg));

        final ImageView logoImageView = new ImageView(context);
        logoImageView.setImageResource(R.drawable.mi_gg_splash_logo);

        final RelativeLayout.LayoutParams logoLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        logoLp.addRule(CENTER_IN_PARENT);
        logoContainer.addView(logoImageView, logoLp);

        final RelativeLayout.LayoutParams rlLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rlLp.addRule(ALIGN_PARENT_START);
        rlLp.addRule(ALIGN_PARENT_END);
        rlLp.addRule(ALIGN_PARENT_TOP);
        rlLp.addRule(ALIGN_PARENT_BOTTOM);

        addView(logoContainer, rlLp);
        // Stored so showAd can fade it.
        this.logoContainer = logoContainer;
    }


    private void hideLogo() {
        this.logoContainer.setVisibility(GONE);
    }

    public final void playVideo(final File file,
                                final VideoView videoView,
                                final int widthVideo,
                                final int heightVideo) {

        videoView.setVideoPath(file.getAbsolutePath());
        // Scaling waits for the prepared callback because only then are the video's own dimensions
        // known.
        videoView.setOnPreparedListener(mp -> {
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Compares aspect ratios so the video covers the view: a video wider than the view
                // stretches horizontally, and a narrower one stretches vertically. For example, a
                // 16:9 video in a 9:16 view gives 1.78 / 0.5625 ≈ 3.16, so scaleX is 3.16.
                float vr = mp.getVideoWidth() / (float) mp.getVideoHeight();
                float sr = widthVideo / (float) heightVideo;
                float scale = vr / sr;

                // When the view was unmeasured, with both sizes zero, scale is NaN, which neither
                // branch accepts, so no scaling is applied.
                if (scale > 1) {
                    videoView.setScaleX(scale);
                } else if (scale > 0) {
                    videoView.setScaleY(1 / scale);
                }
            }
            // Loops until the splash is dismissed, so the video never ends on its own.
            mp.setLooping(true);
            mp.start();
        });

        videoView.setOnErrorListener((mp, what, extra) -> onVideoError(mp, what, extra));
    }

    public final void showCountdown() {
        final Context context = getContext();
        final CountDownView countdownView = new CountDownView(context, null);

        final LayoutParams cdLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cdLp.addRule(ALIGN_PARENT_END);
        cdLp.addRule(ALIGN_PARENT_TOP);

        // In right-to-left layouts the end edge is on the left, so the end margin moves to the
        // left side.
        final int marginRight = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_15);
        final int marginTop = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_10);
        if (RtlUtils.isRtl(context)) {
            cdLp.setMargins(marginRight, marginTop, 0, 0);
        } else {
            cdLp.setMargins(0, marginTop, marginRight, 0);
        }

        this.addView(countdownView, cdLp);
        countdownView.seconds = this.countdown;
        countdownView.textView.setText(String.valueOf(this.countdown));
        // dismissAd is installed as the countdown view's listener, and onSkipClicked clears it.
        countdownView.listener = () -> dismissAd();
        // 每秒刷新一次倒计时
        final Timer timer = new Timer("CountDownTimer");
        this.countdownTimer = timer;
        final String skipText = countdownView.getContext().getString(R.string.mi_gg_skip);
        // Runs on the Timer's own thread, with the first tick immediately and then one every 1000
        // ms at a fixed rate.
        timer.scheduleAtFixedRate(new CountDownTask(countdownView, skipText, timer), 0L, 1000L);
        // 闪屏计时跳过
        countdownView.setOnClickListener(v -> onSkipClicked(v));
    }

    /**
     * 点击闪屏跳过按钮跳过
     */
    private void onSkipClicked(final View view) {
        // Skipping stops the countdown, so its end does not dismiss a second time. Without a
        // listener, nothing else happens.
        countdownTimer.cancel();
        ((CountDownView) view).listener = null;
        if (listener != null) {
            listener.onAdDismiss();
        }
    }

    /**
     * 倒计时结束，卸载闪屏
     */
    private void dismissAd() {
        // Without a SplashEventListener the splash stays up after the count ends.
        if (listener != null) {
            listener.onAdDismiss();
        }
    }

    /**
     * Maps the known what and extra codes to names for the log and the failure message, falling
     * back to the raw number. For example, MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO gives "Play
     * video failed, what:MediaPlayer.MEDIA_ERROR_UNKNOWN, extra:MediaPlayer.MEDIA_ERROR_IO".
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            String whatStr = null;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatStr = "MediaPlayer.MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatStr = "MediaPlayer.MEDIA_ERROR_SERVER_DIED";
                    break;
                default:
                    whatStr = String.valueOf(what);
                    break;
            }

            String extraStr = null;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    extraStr = "MediaPlayer.MEDIA_ERROR_IO";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraStr = "MediaPlayer.MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraStr = "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraStr = "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
                    break;
                default:
                    extraStr = String.valueOf(extra);
                    break;
            }

            final String msg = "Play video failed, what:" + whatStr + ", extra:" + extraStr;
            Logger.print("ggsdk-logger", Logger.format(msg));

            listener.onAdLoadFailed(msg);
        }
        // Returning true marks the error as handled, so no completion listener is called. Without
        // a listener, nothing is logged or reported.
        return true;
    }

    private void onVideoClicked(final VideoView videoView, final View v) {
        // Taps count as ad clicks only while the video is playing, not before it is prepared or
        // after an error.
        if (videoView.isPlaying()) {
            if (listener != null) {
                listener.onAdClick();
            }
        }
    }

    private void onAdClicked(final View v) {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A removed splash keeps no countdown running.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    public final void applyBackground(final Context context) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.mi_gg_splash_bg));
    }

    public void setListener(SplashEventListener listener) {
        this.listener = listener;
    }

    /**
     * Every notification is dropped while no listener is set.
     */
    public interface SplashEventListener {
        /**
         * 点击闪屏广告
         */
        void onAdClick();

        /**
         * 闪屏确认可以消失，消失前的动作请在这里处理
         */
        void onAdDismiss();

        /**
         * 出现异常直接报错，这种情况下直接消失
         */
        void onAdLoadFailed(String msg);
    }
}
