// Stands in for the device's launcher: starts the app from MainActivity against the stand-in server.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.MainActivity;
import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dcity=厦门] [-Dtap=btnCircum]
 * (tap: the id of a view to click once it shows, e.g. a home entry, to reach that screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The native graphics runtime fills its cache of JNI classes (java.nio buffers among them) on
		// first use, and that first fill is not safe from several threads at once, as when AQuery's image
		// threads decode a list's images together. A device's runtime has it filled before the app runs;
		// here the host makes that first use itself, on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		StandInServer.start();
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			int n = 0;
			show(activity, n++);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next;
			while (n < 10 && (next = shadowOf(activity).getNextStartedActivity()) != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(c, next).setup().get();
				ListView cities = activity.findViewById(R.id.lvCities);
				while (cities != null && cities.getAdapter() == null) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				if (!activity.isFinishing()) {
					show(activity, n++);
				}
				if (cities != null) {
					cities.performItemClick(null, position(cities, System.getProperty("city")), 0);
				}
				String tap = System.getProperty("tap");
				int id = tap == null ? 0 : activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
				if (id != 0 && activity.findViewById(id) != null) {
					activity.findViewById(id).performClick();
					System.clearProperty("tap");
				}
			}
		} finally {
			StandInServer.stop();
		}
	}

	/** The row of the named city, or the first hot city. */
	private static int position(ListView list, String city) {
		for (int i = 0; city != null && i < list.getCount(); i++) {
			if (city.equals(((CityInfo) list.getItemAtPosition(i)).CN)) {
				return i;
			}
		}
		return 1;
	}

	private static void show(Activity activity, int n) throws Exception {
		for (int i = 0; i < 50; i++) { // lets the screen's first background load come back
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		TextView city = activity.findViewById(R.id.tvCity);
		System.out.println("start: showing " + activity.getClass().getSimpleName()
				+ (city != null ? " (" + city.getText() + ")" : ""));
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start-" + n + "-"
				+ activity.getClass().getSimpleName() + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
