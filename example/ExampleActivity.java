/*
 * Gives a SpecialBanner a bare RelativeLayout as the Activity's whole content, and stops the
 * banner before the Activity is destroyed.
 */
import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.quaravan.specialbanner.SpecialBanner;

/** An app's Activity showing the banner of another of the maker's games. */
public class ExampleActivity extends Activity {

	RelativeLayout root;
	SpecialBanner banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new RelativeLayout(this);
		setContentView(root);
		banner = new SpecialBanner(this, root, "example");
	}

	@Override
	protected void onDestroy() {
		// As the tests check, Stop halts the GIF animation and removes the banner view from root
		// at once.
		banner.Stop();
		super.onDestroy();
	}
}
