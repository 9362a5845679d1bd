/*
 * Tests FeedbackActivity against its own AdServer, started per test without the AdHost rule. The
 * counter label and the submit button follow the text field. A submit posts the package name, the
 * content and the optional email, and success finishes with RESULT_OK and the same values. A
 * stopped server brings the network error toast and keeps the screen open.
 * serverRefusalIsNotSuccess calls AdRequester directly to check error codes.
 */
package com.xiaomi.ggsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.R;

import adserver.AdServer;
import config.AdConstants;
import net.ApiResponse;
import util.AdRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private AdServer server;
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The failure test stops the server early too, so stop must tolerate a second call here.
        server.stop();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sets both fields, then taps submit; callers wait for the outcome with AdHost.await.
     */
    private void submit(String content, String email) throws InterruptedException {
        ((EditText) view(R.id.suggestionEt)).setText(content);
        ((EditText) view(R.id.emailEt)).setText(email);
        view(R.id.submitBtn).performClick();
    }

    @Test
    public void counterFollowsTextAndSubmitPostsFeedback() throws Exception {
        // The counter shows the length out of 500, and submit is enabled only for non-empty text.
        // "laggy" reads 5/500 and enables it, and clearing the text disables it again.
        assertEquals("Tell us what went wrong(0/500)", view(R.id.textCountTv).getText().toString());
        assertFalse(view(R.id.submitBtn).isEnabled());
        ((EditText) view(R.id.suggestionEt)).setText("laggy");
        assertEquals("Tell us what went wrong(5/500)", view(R.id.textCountTv).getText().toString());
        assertTrue(view(R.id.submitBtn).isEnabled());
        ((EditText) view(R.id.suggestionEt)).setText("");
        assertFalse(view(R.id.submitBtn).isEnabled());

        submit("too hard", "me@example.org");
        AdHost.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("too hard", result.getStringExtra("content"));
        assertEquals("me@example.org", result.getStringExtra("email"));
        // server.feedback records each received post as a map of its fields.
        Map<String, String> sent = server.feedback.get(0);
        assertEquals(activity.getPackageName(), sent.get("packageName"));
        assertEquals("too hard", sent.get("content"));
        assertEquals("me@example.org", sent.get("email"));
    }

    @Test
    public void emailIsSentOnlyWhenGiven() throws Exception {
        // An empty email is left out of both the post and the result intent instead of being sent
        // blank.
        submit("too hard", "");
        AdHost.await(activity::isFinishing);
        assertFalse(server.feedback.get(0).containsKey("email"));
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("email"));
    }

    @Test
    public void failedPostShowsNetworkErrorAndAllowsRetry() throws Exception {
        server.stop();
        submit("too hard", "");
        // While the request is pending the button is not clickable, and after the error toast it
        // is clickable again for a retry.
        assertFalse(view(R.id.submitBtn).isClickable());
        AdHost.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.mi_gg_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.submitBtn).isClickable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverRefusalIsNotSuccess() {
        Map<String, String> params = new HashMap<>();
        params.put("content", "no package");
        // Without packageName the server answers 400 and isSuccess is false. An unknown path gives
        // 404, and nothing is stored in either case.
        ApiResponse refused = AdRequester.request(params, AdConstants.FEEDBACK_URL, AdRequester.METHOD_POST);
        assertFalse(refused.isSuccess());
        assertEquals(400, refused.code);
        ApiResponse missing = AdRequester.request(AdConstants.API_BASE + "/nothing", params);
        assertEquals(404, missing.code);
        assertTrue(server.feedback.isEmpty());
    }
}
