import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralretor.backup.ui.activity.StartDriver;
import com.ralretor.ui.activity.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import api.ApiUrls;
import devicedata.DeviceData;
import stubs.server.BackupServer;

/**
 * Not a test (surefire's default includes don't match the name): starts the app as the phone's
 * launcher would, against the server and device stand-ins.
 *   mvn -q test -Dtest=AppLauncher                        the manifest's launcher screen (SplashActivity)
 *   mvn -q test -Dtest=AppLauncher -Dlaunch=<activity>    another screen, by class name
 * It runs the main looper and follows each screen that opens; from the launcher screen it also goes
 * on like a user who agrees to the consent, allows the permission and starts from the guide. For
 * each screen or dialog on the way it prints its name and writes a screenshot to target/screenshots;
 * at the end it prints the last one's view tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        DeviceData.register();
        ApiUrls.baseUrl = BackupServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        } else {
            intent = new Intent().setClassName(ctx, name);
        }
        System.out.println("Server stand-in at " + ApiUrls.baseUrl + ", application " + ctx.getClass().getName());
        StartDriver app = new StartDriver();
        app.start(intent);
        File png = null;
        for (int step = 1; step <= 12; step++) {
            app.settle(2500);
            String screen = app.current.getClass().getSimpleName() + (app.dialog() != null ? "-dialog" : "");
            png = Screenshots.write(app.topView(), "launch-" + step + "-" + screen);
            System.out.println("Screen " + step + ": " + screen + " (" + png.getPath() + ")");
            boolean went = name.isEmpty() && (app.tap(R.id.tv_agree) || app.tap(R.id.dialog_confirm_btn)
                    || app.answerPermissions(true) || app.tap(R.id.btn_start));
            went = went || app.follow();
            if (!went) break;
        }
        View top = app.topView();
        System.out.print(Screenshots.dump(top));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
