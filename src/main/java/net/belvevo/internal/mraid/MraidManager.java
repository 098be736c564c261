package net.belvevo.internal.mraid;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.util.BelvevoLog;

public class MraidManager {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(MraidManager.class);

    /**
     * Optional and may stay null, in which case only the page hears of a successful open.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isMraidCommand(String url) {
        return url.startsWith("mraid://open");
    }

    public void executeMraidCommand(final WebView view, @NonNull final String mraidUrl) {
        Uri mraidUri = Uri.parse(mraidUrl);
        String mraidCommand = mraidUri.getHost();

        switch (mraidCommand) {
            case "open":
                mraidOpen(view, mraidUri.getQueryParameter("openUrl"));
                break;

            default:
                bridgeCallback(view, mraidCommand, false, "Unsupported MRAID Command Called. Commmand:" + mraidCommand);
                BELVEVO_LOG.d("Unsupported MRAID Command Called. Commmand:" + mraidCommand);
                break;
        }
    }

    private void mraidOpen(final WebView view, String url) {
        if (url == null) {
            bridgeCallback(view, "open", false, "Invalid Parameter. url is necessary for MRAID Open.");
            BELVEVO_LOG.d("Invalid Parameter. url is necessary for MRAID Open.");
            return;
        }

        try {
            // getQueryParameter has already decoded once, so this second decode turns %2B into +,
            // which is then rewritten as %20; openUrl=a%252Bb ends up as a%20b.
            final String decodedURL = URLDecoder.decode(url, "UTF-8").replace("+", "%20");
            final Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedURL));
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (SystemInfoUtil.isIntentAvailable(view.getContext(), openIntent)) {
                bridgeCallback(view, "open", true, null);
                if (mCallback != null) {
                    mCallback.onCompleteCommand("open");
                }
                BELVEVO_LOG.d("MRAID Open. url:" + decodedURL);
                view.getContext().startActivity(openIntent);
            } else {
                bridgeCallback(view, "open", false, "This intent is not available. URL=" + url);
                BELVEVO_LOG.d("This intent is not available. URL=" + url);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // URLDecoder throws IllegalArgumentException for a malformed escape such as %zz.
            bridgeCallback(view, "open", false, e.getMessage() + " URL=" + url);
            BELVEVO_LOG.d(e.getMessage() + " URL=" + url);
        }
    }

    private void bridgeCallback(WebView view, String command, Boolean isSuccess, String errMsg) {
        // The if guard makes this do nothing on pages without the bridge, and isSuccess is written
        // as a bare true or false literal.
        view.loadUrl(
                "javascript:if(window.mraidbridge){" +
                        "window.mraidbridge.nativeCallback(" +
                        "'" + escapeJs(command) + "'," +
                        " " + isSuccess.toString() + "," +
                        " '" + escapeJs(errMsg) + "');" +
                        "}"
        );
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled: it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public interface Callback {
        void onCompleteCommand(String command);
    }
}
