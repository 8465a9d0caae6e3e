/*
 * Exercises the annotation framework through small annotated activities and fragments and through
 * the app's own screens. The tests cover layout, view, click, long-click, broadcast and argument
 * injection; full-screen and login-required handling; registered navigation and services; JSON
 * mapping in both directions; the progress dialog; IconTextView; and the application's launch
 * hook. LocalBroadcastManager keeps one instance for the whole process, so setUp points it at each
 * test's application before any broadcast is sent. Sent broadcasts reach their responders only
 * after the main looper is idled.
 */
package me.garsavio.G7Annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import me.garsavio.G7Annotation.Activities.G7Activity;
import me.garsavio.G7Annotation.Annotation.BroadcastResponder;
import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Annotation.FullScreen;
import me.garsavio.G7Annotation.Annotation.IntentArgs;
import me.garsavio.G7Annotation.Annotation.JSONDict;
import me.garsavio.G7Annotation.Annotation.LoginRequired;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.G7Annotation.Dialog.ProgressDialogFragment;
import me.garsavio.G7Annotation.Fragment.G7Fragment;
import me.garsavio.G7Annotation.Json.JSONableObject;
import me.garsavio.G7Annotation.Json.JSONizer;
import me.garsavio.G7Annotation.Navigator.AN;
import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.G7Annotation.Service.SV;
import me.garsavio.G7Annotation.Widget.View.IconTextView;
import me.garsavio.healthtool.BaseActivity;
import me.garsavio.healthtool.HealthToolApp;
import me.garsavio.healthtool.MainActivity;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.StepCounterActivity;
import me.garsavio.healthtool.steps.algorithm.StepCounterService;
import me.garsavio.healthtool.steps.localpush.StepCounterLocalPushService;
import me.garsavio.healthtool.steps.manager.StepCounterData;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    @FullScreen
    @ContentView(idStr = "activity_main")
    public static class AnnotatedActivity extends G7Activity {
        /**
         * Each handler appends a tag here, so the order of the list records the order in which the
         * framework dispatched the calls.
         */
        final List<String> heard = new ArrayList<String>();
        /**
         * The click and long-click handlers are named as strings, so renaming onCardio or onHold
         * would break the binding without any compile error.
         */
        @ViewBinding(id = R.id.cardio, click = "onCardio", longClick = "onHold")
        TextView cardio;
        @IntentArgs(key = "count")
        int count;

        void onCardio(View v) {
            heard.add("click");
        }

        boolean onHold(View v) {
            heard.add("long");
            return true;
        }

        @ClickResponder(idStr = "stepcounter")
        void onSteps(View v) {
            heard.add("steps");
            showToast("步数");
        }

        @BroadcastResponder(action = "ping")
        void onPing(Context context, Intent intent) {
            heard.add("ping");
        }
    }

    @ContentView(id = R.layout.activity_main)
    public static class AnnotatedFragment extends G7Fragment {
        /**
         * The fragment records the action of each broadcast it hears, which lets one handler
         * registered for two actions be checked.
         */
        final List<String> heard = new ArrayList<String>();
        @ViewBinding(idStr = "stepcounter")
        TextView steps;
        @IntentArgs(key = "day")
        String day;

        @ClickResponder(id = R.id.stepcounter)
        void onSteps(View v) {
            heard.add("steps");
        }

        @BroadcastResponder(action = {"ping", "pong"})
        void onPing(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    }

    @LoginRequired
    public static class PrivateActivity extends G7Activity {
    }

    public static class LoginActivity extends Activity {
    }

    public static class LaunchApp extends HealthToolApp {
        /**
         * Counts onUserLaunchApp calls so a test can check how many times the launch hook fired.
         */
        int launches;

        @Override
        protected void onUserLaunchApp(Context context, Intent intent) {
            launches++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test has its own application; the broadcast manager, one for the process, follows it. */
    @Before
    public void setUp() {
        // The cached instance keeps the context it was first created with. Without this, receivers
        // registered in this test would be tied to an earlier test's application.
        ReflectionHelpers.setField(LocalBroadcastManager.getInstance(app), "mAppContext", app);
    }

    private static void idle() {
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so responders run
        // only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void annotatedActivityGetsLayoutViewsClicksBroadcastsAndArguments() {
        AnnotatedActivity activity = Robolectric.buildActivity(AnnotatedActivity.class,
                new Intent().putExtra("count", 7)).setup().get();
        // The count extra must reach the int field, the full-screen flag must be set, and the
        // bound field must be the very view the layout holds.
        assertEquals(7, activity.count);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(activity.findViewById(R.id.cardio), activity.cardio);
        activity.cardio.performClick();
        activity.cardio.performLongClick();
        activity.findViewById(R.id.stepcounter).performClick();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ping"));
        // The "other" action has no responder, so it must leave no entry in the list. The expected
        // list therefore has four entries, in click order, then ping.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("other"));
        idle();
        assertEquals("[click, long, steps, ping]", activity.heard.toString());
        assertEquals("步数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void annotatedFragmentGetsLayoutViewsClicksBroadcastsAndArguments() {
        AnnotatedActivity activity = Robolectric.buildActivity(AnnotatedActivity.class).setup().get();
        AnnotatedFragment fragment = new AnnotatedFragment();
        Bundle args = new Bundle();
        args.putString("day", "2026-1-2");
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its arguments, view binding and
        // responders are in place when the assertions run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("2026-1-2", fragment.day);
        assertEquals(fragment.getView().findViewById(R.id.stepcounter), fragment.steps);
        fragment.steps.performClick();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pong"));
        idle();
        // Only pong was sent, and the fragment records it by action name after the click tag.
        assertEquals("[steps, pong]", fragment.heard.toString());
    }

    @Test
    public void loginRequiredSendsToTheLoginUrlWithTheExtras() {
        AN.r("g7://account/login", LoginActivity.class);
        // The activity is only created. Being marked @LoginRequired, it must finish at once and
        // start LoginActivity. The extras must be copied across, with an_url passed on as
        // an_login_url beside a bundle of the original extras.
        PrivateActivity activity = Robolectric.buildActivity(PrivateActivity.class,
                new Intent().putExtra("an_url", "app://private/page").putExtra("k", "v")).create().get();
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("v", login.getStringExtra("k"));
        assertEquals("app://private/page", login.getStringExtra("an_login_url"));
        assertEquals("v", login.getBundleExtra("an_login_bundle").getString("k"));
    }

    /** NV opens the registered subclass, AN a registered url, SV a registered service id. */
    @Test
    public void navigatorsOpenWhatIsRegistered() {
        NV.of(app, Intent.FLAG_ACTIVITY_NEW_TASK, BaseActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent intent = NV.buildIntent(app, StepCounterActivity.class, "date", "2026-1-2", "n", 5, "list", new ArrayList<String>());
        assertEquals("2026-1-2", intent.getStringExtra("date"));
        assertEquals(5, intent.getIntExtra("n", 0));
        assertTrue(intent.getSerializableExtra("list") instanceof ArrayList);
        assertNull(NV.buildIntent(app, StepCounterActivity.class, "thing", new Object()));

        AN.r("app://steps/today", StepCounterActivity.class);
        AN.of(app, "APP://Steps/today?from=push", Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent byUrl = shadowOf(app).getNextStartedActivity();
        assertEquals(StepCounterActivity.class.getName(), byUrl.getComponent().getClassName());
        assertEquals("APP://Steps/today?from=push", byUrl.getStringExtra("an_url"));
        assertNull(AN.getIntentFromURL(app, "app://nothing/here"));
        AN.o(app, "app://nothing/here");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Earlier started services are cleared so each following assertion sees only the service
        // started by the call before it.
        shadowOf(app).clearStartedServices();
        SV.startService(app, "step_counter_local");
        assertEquals(StepCounterLocalPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SV.startService(app, "no_such_service");
        assertNull(shadowOf(app).getNextStartedService());
        SV.r("StepCounterNow", StepCounterService.class);
        SV.startService(app, "StepCounterNow");
        assertEquals(StepCounterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {}
            public void onServiceDisconnected(ComponentName name) {}
        };
        SV.bindService(app, "step_counter", connection);
        assertEquals(StepCounterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the package's service list set to null, the test passes as long as explorePackage
        // returns without throwing; nothing else is asserted.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services = null;
        SV.explorePackage(app);
    }

    public static class Profile {
        /**
         * A field may list several keys. On input, the user_id or nick key fills it when the first
         * key is absent, but on output only the first key is written.
         */
        @JSONDict(key = {"uid", "user_id"})
        int uid;
        @JSONDict(key = {"name", "nick"}, defValue = "anon")
        String name;
        @JSONDict(key = "tags")
        List<String> tags;
        @JSONDict(key = "since")
        Long since;
    }

    public static class Team extends JSONableObject {
        @JSONDict(key = "members")
        List<String> members = new ArrayList<String>();
    }

    @Test
    public void jsonGoesBothWays() throws Exception {
        StepCounterData data = new StepCounterData();
        data.setStep("2026-1-1", 3000);
        data.setStep("2026-1-2", 6000);
        // A StepCounterData written by toString and read back must print the same. It must also
        // give the larger of the two step counts as its maximum and the earlier stored day as the
        // one before the later.
        StepCounterData back = (StepCounterData) new StepCounterData().fromJSONString(data.toString());
        assertEquals(data.toString(), back.toString());
        assertEquals(6000, back.getMaxStep());
        assertEquals("2026-1-1", back.getPreviousDay("2026-1-2"));
        // Text that is not JSON makes fromJSONString return null rather than an object.
        assertNull(new StepCounterData().fromJSONString("not json"));

        // The string "5" under user_id becomes the int 5, and the missing name falls back to its
        // default value. Since is absent, so it stays null and is left out of the output.
        Profile profile = (Profile) JSONizer.J2O(new JSONObject("{\"user_id\":\"5\",\"tags\":[\"a\",\"b\"]}"), new Profile());
        assertEquals(5, profile.uid);
        assertEquals("anon", profile.name);
        assertEquals("[a, b]", profile.tags.toString());
        assertEquals("{\"uid\":5,\"name\":\"anon\",\"tags\":[\"a\",\"b\"]}", JSONizer.O2J(profile).toString());

        profile = (Profile) JSONizer.J2O(new JSONObject("{\"nick\":\"Li\",\"since\":2020}"), new Profile());
        assertEquals("Li", profile.name);
        assertEquals(Long.valueOf(2020), profile.since);
        // A fresh Profile writes only uid. The null name, tags and since are omitted, and the
        // default value is not applied on output.
        assertEquals("{\"uid\":0}", JSONizer.O2J(new Profile()).toString());
        Team team = new Team();
        team.members.add(null);
        team.members.add("a");
        // Null elements of a list are dropped when the object is written out.
        assertEquals("{\"members\":[\"a\"]}", team.toString());
    }

    @Test
    public void progressDialogShowsAndGoes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog fragment is looked up only after idling, and it must be a showing
        // ProgressDialog under the tag progress_dialog. After dismissing and idling again, it must
        // be gone.
        activity.showProgressDialog("请稍候");
        idle();
        ProgressDialogFragment fragment = (ProgressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("progress_dialog");
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(fragment.getDialog() instanceof ProgressDialog);
        activity.dismissProgressDialog();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
    }

    @Test
    public void iconTextViewPutsItsIconBeforeItsText() {
        IconTextView view = new IconTextView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconSrc, "@drawable/app_icon").addAttribute(android.R.attr.text, "心率").build());
        CharSequence text = view.getText();
        // A single placeholder character at index 0 carries the ImageSpan, followed by two spaces
        // and then the text. setText must keep that same prefix in front of new text.
        assertEquals("\0  心率", text.toString());
        assertEquals(1, ((Spanned) text).getSpans(0, 1, ImageSpan.class).length);
        view.setText("步数");
        assertEquals("\0  步数", view.getText().toString());
    }

    @Test
    @Config(application = LaunchApp.class)
    public void theApplicationHearsTheUserLaunch() {
        // Each build is followed by an idle before the count is read. The first activity raises
        // the count to one, and a second activity opened afterwards leaves it at one.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, ((LaunchApp) RuntimeEnvironment.getApplication()).launches);
        Robolectric.buildActivity(StepCounterActivity.class).setup();
        idle();
        assertEquals(1, ((LaunchApp) RuntimeEnvironment.getApplication()).launches);
    }
}
