package com.telsaren;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's own TabHost and TabActivity for every test (AppTestBase's @Config): Robolectric's shadows
 * of them start no tab activities; with these, the tabs' activities run in their LocalActivityManager
 * as on a device.
 */
public class RealTabHost {
	/** An activity embedded by a LocalActivityManager has its parent in Activity.mParent. */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			Activity p = super.getParent();
			return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** ActivityThread asks this with its system context, which Robolectric leaves null. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
