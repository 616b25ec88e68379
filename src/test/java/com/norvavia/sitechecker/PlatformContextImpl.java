package com.norvavia.sitechecker;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent; the platform refuses them only from target
 * SDK 21 on, and the app (target 17) starts C2DM's REGISTER that way. This keeps the platform's rule.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PlatformContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
