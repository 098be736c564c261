package net.belvevo.internal.mraid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MraidManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WebView view = new WebView(app);
    private final List<String> completed = new ArrayList<>();
    private final MraidManager manager = new MraidManager();

    {
        // This runs after the field initializers. JUnit builds a fresh instance for each test, so
        // completed starts empty every time.
        manager.setCallback(completed::add);
    }

    @Test
    public void routesOnlyOpenLinks() {
        assertTrue(manager.isMraidCommand("mraid://open?openUrl=x"));
        assertFalse(manager.isMraidCommand("mraid://close"));
        assertFalse(manager.isMraidCommand("https://example.com"));
    }

    @Test
    public void opensDecodedUrlAndReportsSuccess() {
        Intent expected = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/ad"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.browser";
        handler.activityInfo.name = "Browser";
        // Without this registered handler nothing resolves the intent, and the failure test
        // expects the 'not available' message in that case.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(expected, handler);

        manager.executeMraidCommand(view, "mraid://open?openUrl=https%3A%2F%2Fexample.com%2Fad");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/ad", started.getDataString());
        // The flags must be exactly NEW_TASK, which Android requires when an activity is started
        // from a non-Activity context such as the application.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("nativeCallback('open', true, 'null')"));
        assertEquals(List.of("open"), completed);
        assertLogged("MRAID Open. url:https://example.com/ad");
    }

    @Test
    public void reportsFailuresToThePage() {
        assertFailure("mraid://open", "open", "Invalid Parameter. url is necessary for MRAID Open.");
        // The apostrophe is backslash-escaped inside the JavaScript string literal but logged
        // unescaped.
        assertFailure("mraid://open?openUrl=it's", "open", "This intent is not available. URL=it\\'s");
        // 100%25 becomes 100%, and the test expects URLDecoder to reject its trailing bare %.
        assertFailure("mraid://open?openUrl=100%25", "open", "URLDecoder: Incomplete trailing escape (%) pattern URL=100%");
        assertFailure("mraid://close", "close", "Unsupported MRAID Command Called. Commmand:close");
    }

    private void assertFailure(String url, String command, String escapedMessage) {
        manager.executeMraidCommand(view, url);
        assertTrue(shadowOf(view).getLastLoadedUrl()
                .contains("nativeCallback('" + command + "', false, '" + escapedMessage + "')"));
        // This undoes the JavaScript escaping, because the log holds the raw message.
        assertLogged(escapedMessage.replace("\\'", "'"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(completed.isEmpty());
    }

    private void assertLogged(String message) {
        assertTrue(ShadowLog.getLogsForTag("MraidManager").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals(message)));
    }
}
