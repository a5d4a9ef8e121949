/*
 * Boots the app under Robolectric the way a launcher would, then prints what the home screen
 * shows. A StubServer on a free port becomes the api, login and CDN host in PrefStore before any
 * activity is built, so requests go to it. WelcomeActivity is launched with the MAIN/LAUNCHER
 * intent, and the main looper is idled so it can start its successor. The intent it started then
 * builds HomeActivity. The code does the tab host's part by hand: it attaches the tab indicators,
 * builds the current tab's activity, and moves that activity's content into the tab frame before
 * measuring the whole window at 480 by 800.
 */
package com.vallenix.truman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.vallenix.truman.activity.HomeActivity;
import com.vallenix.truman.activity.WelcomeActivity;
import com.vallenix.truman.datasource.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric, as a device would: TrumanApplication, the launcher
 * WelcomeActivity, then HomeActivity with its four tabs, talking to the stub server on a free
 * port. It prints the texts on screen, writes target/home.png where native graphics exist, and
 * stops. Run: mvn -B test -Dtest=AppStart -Dpng
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrumanApplication.class)
public class AppStart {
    /**
     * Screen size in pixels, used for both the measure specs and the PNG.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        // Port 0 asks for any free port; getPort reads back the one chosen.
        StubServer server = StubServer.start(0);
        String host = "127.0.0.1:" + server.getPort();
        // Hosts are given as host:port without a scheme, and all three point at the one server.
        PrefStore.getInstance().setHost(host);
        PrefStore.getInstance().setLoginHost(host);
        PrefStore.getInstance().setCdnHost(host);

        // setup drives create, start, resume and visible. The MAIN/LAUNCHER pair is what a
        // launcher sends.
        Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the main-looper tasks due within the next second, giving WelcomeActivity time for
        // any posted or delayed start of the next screen.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Robolectric records startActivity instead of launching. This intent is fed straight into
        // buildActivity for HomeActivity, so it is expected to target that class.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();

        // The tab host's part: show the indicators and run the current tab's activity in it.
        TabHost tabHost = homeActivity.getTabHost();
        // The shadow keeps the tab specs that were added, and through them each tag's indicator
        // view and content intent.
        ShadowTabHost shadowTabHost = shadowOf(tabHost);
        // The order of this array sets the order of the indicators in the tab widget.
        for (String tag : new String[]{HomeActivity.TAB_LECTURES, HomeActivity.TAB_MY_LECTURES,
                HomeActivity.TAB_DOWNLOADS, HomeActivity.TAB_SETTINGS}) {
            // Only the current tab's indicator is marked selected, so its selected-state look
            // shows.
            View indicator = shadowOf(shadowTabHost.getSpecByTag(tag)).getIndicatorAsView();
            indicator.setSelected(tag.equals(tabHost.getCurrentTabTag()));
            // A view can have only one parent; addView throws IllegalStateException if the
            // indicator is still attached elsewhere.
            if (indicator.getParent() != null) {
                ((ViewGroup) indicator.getParent()).removeView(indicator);
            }
            // Width 0 with weight 1 splits the tab widget's width equally, 120 pixels each for
            // four tabs at 480.
            tabHost.getTabWidget().addView(indicator,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // The current tab's content intent names, through its component, the activity class to
        // build.
        Intent tab = shadowOf(shadowTabHost.getCurrentTabSpec()).getContentAsIntent();
        Activity current = Robolectric.buildActivity(
                Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
        // Roughly three seconds (100 times 30 ms). The real sleeps between idles let results
        // posted from other threads reach the main looper and run.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        // android.R.id.content is the frame that holds the activity's set layout; its first child
        // is that layout's root.
        ViewGroup window = (ViewGroup) current.findViewById(android.R.id.content);
        View content = window.getChildAt(0);
        // Detached first, because a view that still has a parent cannot be added to tabcontent.
        window.removeView(content);
        ((FrameLayout) homeActivity.findViewById(android.R.id.tabcontent)).addView(content);

        // The decor view is the root of HomeActivity's window, so measuring and laying it out
        // covers the tabs and the moved content together.
        View screen = homeActivity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, WIDTH, HEIGHT);
        System.out.println("== on screen (" + current.getClass().getSimpleName() + " in the "
                + tabHost.getCurrentTabTag() + " tab of " + homeActivity.getClass().getSimpleName() + ")");
        printTexts(screen);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            // Creates target if it is missing, so the output stream can open.
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== picture: " + png.getAbsolutePath());
        } else {
            System.out.println("== no picture: native graphics are not available on this machine");
        }
        server.stop();
    }

    /**
     * Returns at once for a view that isShown reports as hidden, which skips its whole subtree.
     * Otherwise it prints each TextView with non-empty text, subclasses such as buttons included,
     * in depth-first order.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
