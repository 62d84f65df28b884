// Stand-in for Android starting the app: Robolectric launches the manifest's launcher activity,
// whose Flutter engine stand-in the app configures, and the channels it registered are printed.
package host;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves threads behind that would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        FlutterActivity activity = (FlutterActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        for (String channel : activity.getFlutterEngine().getDartExecutor().handlers.keySet()) {
            System.out.println(channel);
        }
    }
}
