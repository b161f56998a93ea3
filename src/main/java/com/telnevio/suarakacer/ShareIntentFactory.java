/*
 * Builds an ACTION_SEND intent typed text/plain, without starting it. Its subject and text are the
 * app name and share message strings read from the activity's resources.
 */
package com.telnevio.suarakacer;

import android.app.Activity;
import android.content.Intent;

public final class ShareIntentFactory {
    private ShareIntentFactory() {
    }

    /**
     * A plain-text share of the app's name and share message.
     */
    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_message));
        return intent;
    }
}
