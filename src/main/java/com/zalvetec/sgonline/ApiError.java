/*
 * Turns failures of network calls into short user messages and error dialogs. classify walks an
 * exception's cause chain and picks a string resource; message logs the throwable and resolves
 * that resource. show puts the text in a ResultDialog error, with a default title when none is
 * given. showServer shows a server-sent message the same way, and isMobile checks a ten-digit
 * mobile number.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class ApiError {
    private static final int MAX_CAUSES = 8;
    /**
     * Ten digits starting with 6 to 9: "9876543210" matches, while "5876543210" or a nine-digit
     * number does not.
     */
    private static final Pattern MOBILE = Pattern.compile("^[6-9][0-9]{9}$");
    public static final String TAG = "ApiError";

    private ApiError() {
    }

    private static boolean blank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    // Walks the cause chain: network errors win at once, parse errors are remembered.
    private static int classify(Throwable error) {
        int result = 0;
        int depth = 0;
        // Stops after MAX_CAUSES causes. This also ends a cause chain that loops back on itself.
        while (error != null && depth < MAX_CAUSES) {
            if (error instanceof UnknownHostException) {
                return R.string.err_no_internet;
            }
            if ((error instanceof SocketTimeoutException) || (error instanceof InterruptedIOException)) {
                return R.string.err_timeout;
            }
            // Parse checks come before the IOException branch because MalformedJsonException and
            // EOFException are IOExceptions; e.g. a JsonParseException caused by
            // UnknownHostException gives err_no_internet on the second step.
            if ((error instanceof JsonParseException) || (error instanceof MalformedJsonException) || (error instanceof IllegalStateException) || (error instanceof EOFException) || (error instanceof NumberFormatException)) {
                result = R.string.err_bad_reply;
            } else if (error instanceof IOException) {
                return R.string.err_connection;
            }
            error = error.getCause();
            depth++;
        }
        // When nothing in the chain matched, a null error included, the result is err_unexpected.
        return result != 0 ? result : R.string.err_unexpected;
    }

    private static CharSequence head(Activity activity, CharSequence title) {
        return blank(title) ? activity.getString(R.string.notify_error_title) : title;
    }

    public static void invalid(Activity activity, CharSequence message) {
        ResultDialog.invalid(activity, message);
    }

    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }

    public static String message(Context context, Throwable error) {
        return message(context, error, TAG);
    }

    public static void show(Activity activity, Throwable error) {
        show(activity, null, error);
    }

    public static void showServer(Activity activity, CharSequence title, CharSequence message) {
        if (activity != null) {
            // A blank or whitespace-only message is replaced with err_bad_reply; a null activity
            // shows nothing.
            if (blank(message)) {
                message = activity.getString(R.string.err_bad_reply);
            }
            ResultDialog.error(activity, head(activity, title), message);
        }
    }

    public static String message(Context context, Throwable error, String logTag) {
        String tag;
        // A null or empty tag falls back to TAG; the warning is logged even when context is null,
        // which then returns an empty string.
        if (logTag == null || logTag.isEmpty()) {
            tag = TAG;
        } else {
            tag = logTag;
        }
        Log.w(tag, "API call failed", error);
        if (context == null) {
            return "";
        }
        return context.getString(classify(error));
    }

    public static void show(Activity activity, CharSequence title, Throwable error) {
        String text = message(activity, error);
        if (activity != null) {
            ResultDialog.error(activity, head(activity, title), text);
        }
    }
}
