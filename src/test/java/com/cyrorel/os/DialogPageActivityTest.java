/*
 * Drives DialogPageActivity through Robolectric to check that it creates the page named in its
 * intent, passes lifecycle and result callbacks to that page, and keeps a page stack for forward
 * and backward. The activity creates pages itself from the class name, so pages record their
 * callbacks in a static events list, and lastPage keeps the newest instance. The saved stack
 * outlives a single activity, since one activity's backward reopens a page that another activity
 * saved, so openFirst empties it at the start of each test. Started activities are read back one
 * at a time from the application's shadow.
 */
package com.cyrorel.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogPageActivityTest {

    /**
     * Static because the activity, not the test, creates the pages; setUp empties it before every
     * test.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * Set in onCreate, so it points to the page of the activity created most recently.
     */
    static DialogPage lastPage;

    /**
     * Public and static with an implicit no-arg constructor, which the activity needs to create it
     * by name.
     */
    public static class FirstPage extends DialogPage {
        @Override
        public int createLayoutId() {
            // A platform layout with a single TextView whose id is text1, so no test resource is
            // needed.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            lastPage = this;
            Bundle args = getPageArgs();
            // Records the launch argument, or null when the intent carried no args.
            events.add("create " + (args == null ? null : args.getString("k")));
        }

        @Override
        public void onResume() {
            events.add("resume");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onStop() {
            events.add("stop");
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            events.add("permissions " + requestCode);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            events.add("save");
        }
    }

    /**
     * Same behaviour under a different class name, so started intents can be told apart.
     */
    public static class SecondPage extends FirstPage {
    }

    @Before
    public void setUp() {
        MyEngine.getEngine().init(RuntimeEnvironment.getApplication());
        // events is static and would otherwise keep entries from earlier tests.
        events.clear();
    }

    private static Bundle args(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    private static Intent intent(String className, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPageActivity.class);
        // The activity reads these extras under the same TAG constants, so the keys always match.
        intent.putExtra(DialogPageActivity.TAG_CLASS, className);
        if (args != null) {
            intent.putExtra(DialogPageActivity.TAG_ARGS, args);
        }
        return intent;
    }

    private static DialogPageActivity open(Intent intent) {
        // setup runs create, start and resume, so onCreate and onResume have both been called by
        // the time this returns.
        return Robolectric.buildActivity(DialogPageActivity.class, intent).setup().get();
    }

    /** The first page of a test, with the shared stack emptied. */
    private static DialogPageActivity openFirst(String arg) {
        DialogPageActivity activity = open(intent(FirstPage.class.getName(), args(arg)));
        // Clearing after the open drops entries left on the shared stack by earlier tests.
        activity.clearAllPageStack();
        return activity;
    }

    private static Intent nextStarted() {
        // Each call removes one intent from the queue, so tests also call it to throw away starts
        // they do not check.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> pageClass, String arg) {
        Intent started = nextStarted();
        assertNotNull(started);
        assertEquals(DialogPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(pageClass.getName(), started.getStringExtra(DialogPageActivity.TAG_CLASS));
        Bundle args = started.getBundleExtra(DialogPageActivity.TAG_ARGS);
        // A missing args extra compares as a null argument.
        assertEquals(arg, args == null ? null : args.getString("k"));
    }

    @Test
    public void opensPageAndPassesLifecycle() {
        ActivityController<DialogPageActivity> controller = Robolectric.buildActivity(
                DialogPageActivity.class, intent(FirstPage.class.getName(), args("a"))).setup();
        DialogPageActivity activity = controller.get();

        // The page's activity and its page manager are the same object: the hosting activity.
        assertSame(activity, lastPage.getActivity());
        assertSame(activity, lastPage.getPageManager());
        TextView text = (TextView) lastPage.findViewById(android.R.id.text1);
        assertNotNull(text);
        // The page's view is the activity's content, so both lookups find the same TextView.
        assertSame(text, activity.findViewById(android.R.id.text1));

        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // The expected list below records save after pause, with no start or restart entries,
        // because the test pages do not override those hooks.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(List.of("create a", "resume", "result 1", "permissions 2", "pause", "save", "stop",
                "destroy"), events);
    }

    @Test
    public void badStart() {
        Intent noClass = new Intent(RuntimeEnvironment.getApplication(), DialogPageActivity.class);
        // Without a class extra, creating the activity throws NullPointerException.
        assertThrows(NullPointerException.class, () -> open(noClass));

        // A class that is not a page makes the activity finish without creating one, so no view
        // exists and no events are recorded.
        DialogPageActivity activity = open(intent(String.class.getName(), null));
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(android.R.id.text1));
        assertTrue(events.isEmpty());
    }

    @Test
    public void forwardSavesCurrentPageOnlyWhenAsked() {
        DialogPageActivity first = openFirst("a");
        // forward with only a class and args finishes the current activity as well as starting the
        // next.
        lastPage.getPageManager().forward(SecondPage.class, args("b"));
        assertTrue(first.isFinishing());
        assertStarted(SecondPage.class, "b");

        DialogPageActivity second = open(intent(SecondPage.class.getName(), args("b")));
        // false keeps the second page off the stack, so the backward below skips it.
        second.forward(FirstPage.class, args("c"), false);
        assertStarted(FirstPage.class, "c");

        // Only the first page was saved, with its launch args.
        second.backward();
        assertStarted(FirstPage.class, "a");
    }

    @Test
    public void backwardAndBackKey() {
        DialogPageActivity first = openFirst("a");
        // Each forward with true pushes the first page again, so two entries wait on the stack.
        first.forward(SecondPage.class, true);
        first.forward(SecondPage.class, true);
        // Throws away the two intents these forwards started.
        nextStarted();
        nextStarted();

        DialogPageActivity second = open(intent(SecondPage.class.getName(), null));
        // The back key pops one entry and reopens that page with its saved args, a.
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertStarted(FirstPage.class, "a");

        // Args given to backward replace the saved ones for the reopened page.
        second.backward(args("z"));
        assertStarted(FirstPage.class, "z");

        // The stack is empty now: the back key closes the activity and opens nothing.
        DialogPageActivity last = open(intent(SecondPage.class.getName(), null));
        last.onBackPressed();
        assertTrue(last.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void clearingTheStack() {
        DialogPageActivity first = openFirst("a");
        for (int i = 0; i < 3; i++) {
            first.forward(SecondPage.class, true);
            nextStarted();
        }
        // Removes two of the three saved entries, leaving one for backward.
        first.clearPageStack(2);
        first.backward();
        assertStarted(FirstPage.class, "a");
        // A count larger than what is left, here 5 against none, empties the stack without error.
        first.clearPageStack(5);
        first.backward();
        assertNull(nextStarted());

        first.forward(SecondPage.class, true);
        nextStarted();
        first.clearAllPageStack();
        first.backward();
        assertNull(nextStarted());

        DialogPageActivity other = open(intent(FirstPage.class.getName(), null));
        other.forward(SecondPage.class, true);
        nextStarted();
        // After finish, backward starts nothing, even though an entry is still saved.
        other.finish();
        other.backward();
        assertNull(nextStarted());
    }
}
