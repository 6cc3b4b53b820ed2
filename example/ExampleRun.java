/*
 * Runs ExampleActivity for twenty simulated seconds, in 10 ms looper steps, against a local banner
 * server. Each time the banner appears or disappears it prints one line with the saved kBannerURL
 * preference and the size of the saved GIF file.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

/** Starts ExampleActivity against the stand-in banner server and prints what the banner does. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		// With real animations and draw traversals turned on and the choreographer paused, frames
		// advance only as idleFor moves the looper clock.
		ShadowChoreographer.setPaused(true);
		server.BannerServer.start(new File("stubs/banners"));
		ExampleActivity app = Robolectric.setupActivity(ExampleActivity.class);
		File gif = new File(Environment.getExternalStorageDirectory(), "SpecialBanner/SpecialBanner.gif");
		String was = "";
		for (int ms = 0; ms <= 20000; ms += 10) {
			// The HttpConnection threads run on real time, so this sleep lets them finish work
			// between the simulated steps.
			Thread.sleep(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			ViewGroup view = (ViewGroup) app.root.getChildAt(0);
			String now = view == null ? "not shown" : "shown";
			if (!now.equals(was)) {
				System.out.println("at " + ms + " ms the banner is " + now + "; kBannerURL: "
						+ app.getSharedPreferences("AdvData", 0).getString("kBannerURL", "") + "; " + gif
						+ (gif.exists() ? " holds " + gif.length() + " bytes" : " is absent"));
				was = now;
			}
		}
	}
}
