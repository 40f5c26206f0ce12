package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand a link from a web tab to another app.
 */
final class IntentHelper {

	private IntentHelper() {
	}

	/** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
	static void openUrl(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when context is not an Activity, since such a context cannot start an activity
		// without a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the uri in the app that views it; false when no app takes it. */
	static boolean tryOpen(Activity activity, Uri uri) {
		try {
			// Starts in the activity's own task, so no NEW_TASK flag is needed.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The intent that sends a message to an sms or smsto uri. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
