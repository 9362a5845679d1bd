/*
 * Shows one ad in a full-screen fragment built from the intent extras: a JSON ad under "ad", its
 * type under "ad_type" and an index under "ad_index". The type picks a style number, the JSON is
 * parsed into an AdModel, and an AdFragment with this activity as its listener is added to the
 * content view.
 */
package com.xiaomi.ggsdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import model.AdModel;

import com.xiaomi.ggsdk.R;

import util.AdJsonParser;
import util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IconsAdActivity extends AppCompatActivity implements AdFragment.Listener {
    public String adType;
    public AdModel adData;

    public int adStyle = 0;

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // The type is compared with TextUtils.equals, so a null adType simply skips the fade-out.
        if (TextUtils.equals("interstitial_ad", adType)) {
            // 全屏广告退出时使用淡出动画
            overridePendingTransition(R.anim.mi_gg_hold, R.anim.mi_gg_fade_out);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is finished, and the fragment transaction below is only run when
        // there is no saved state.
        if (savedInstanceState != null) {
            finish();
        }
        // The title-bar request is made before setContentView, since window features must be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mi_gg_activity_icons_ad);
        Intent intent = getIntent();
        String adJson = intent.getStringExtra("ad");
        if (TextUtils.isEmpty(adJson)) return;
        adType = intent.getStringExtra("ad_type");
        if (TextUtils.isEmpty(adType)) return;
        // Mapping: icon_ad gives style 1, icons_ad 2, interstitial_ad 3, any other type 0.
        switch (adType) {
            case "icon_ad":
                adStyle = 1;
                break;
            case "interstitial_ad":
                adStyle = 3;
                break;
            case "icons_ad":
                adStyle = 2;
                break;
            default:
                adStyle = 0;
        }
        int adIndex = intent.getIntExtra("ad_index", 0);
        AdModel adModel = null;
        try {
            JSONObject adJO = new JSONObject(adJson);
            adModel = AdJsonParser.parseAd(adJO, adType);
        } catch (JSONException e) {
            Logger.log(e); // 不需要处理该异常
        }
        if (adModel == null) {
            finish();
        }
        adData = adModel;

        if (savedInstanceState == null) {
            // The fragment tag is the ad index as text, so index 2 is tagged "2".
            AdFragment fragment = AdFragment.newInstance(adData, adIndex, adType, adStyle, this);
            String tag = String.valueOf(adIndex);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, fragment, tag)
                    .disallowAddToBackStack()
                    .commit();
        }
    }

}
