// Host stand-in for a run of the app on this machine. Android can't run here, so Robolectric (the
// host the tests use too) creates App and launches MainActivity as a phone's launcher would, with
// the ticketing-server replacement and the printer and licence-server stand-ins on loopback. It prints what
// each screen shows, then carries out the steps given in -Dsteps (separated by ';'), as a user
// would, printing the screen after each ({server} in a step stands for the server's URL):
//   type:<view id>=<text> (type:=<text>: the first text field)    click:<view id or text>    select:<view id>=<position>
//   menu:<item title>        back                        wait:<seconds>
package stubs.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.syvidex.nuentry.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.license.LicenseServerStandIn;
import stubs.printer.PrinterStandIn;
import stubs.server.TicketingServer;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // As on a phone: Retrofit and OkHttp take their Android platform.
        System.setProperty("java.vm.name", "Dalvik");
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "h1200dp")
    public static class Run {

        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        @Test
        public void run() throws Exception {
            TicketingServer server = TicketingServer.start(new File("stubs/host/data/server.json"));
            PrinterStandIn printer = new PrinterStandIn(622, true);
            System.setProperty("zebra.discovery.addresses", printer.getAddress());
            LicenseServerStandIn licenseServer = new LicenseServerStandIn();
            System.setProperty("com.ralvelor.nfclib.licenseServer", licenseServer.url());
            System.out.println("Ticketing server (local server URL for the login screen): " + server.apiUrl());
            System.out.println("Printer on " + printer.getAddress());
            try {
                stack.add(Robolectric.buildActivity(MainActivity.class).setup());
                settle(1);
                for (String step : System.getProperty("steps", "").split(";")) {
                    if (!step.trim().isEmpty()) {
                        System.out.println("> " + step.trim());
                        String[] wait = step.trim().split(":", 2);
                        if (wait[0].equals("wait")) {
                            settle(Integer.parseInt(wait[1]));
                        } else {
                            perform(step.trim().replace("{server}", server.apiUrl()));
                            settle(1);
                        }
                    }
                }
                for (TicketingServer.Admission admission : server.admissions()) {
                    System.out.println("Server: admitted " + admission.barcode + " of event " + admission.eventId);
                }
                for (String guestId : server.attendanceGuests()) {
                    System.out.println("Server: guest " + guestId + " attended " + server.guestAttended(guestId));
                }
                for (String label : printer.getLabels()) {
                    System.out.println("Printer: label " + label);
                }
            } finally {
                printer.close();
                licenseServer.stop();
                server.stop();
            }
        }

        private Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        private void perform(String step) {
            String[] parts = step.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            switch (parts[0]) {
                case "type":
                    ((EditText) find(root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "click":
                    click(find(root, arg));
                    break;
                case "select":
                    ((AdapterView<?>) find(root, arg.substring(0, arg.indexOf('=')))).setSelection(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "menu":
                    top().onOptionsItemSelected(menuItem(arg));
                    break;
                case "back":
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    } else {
                        top().onBackPressed();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step);
            }
        }

        private RoboMenuItem menuItem(String title) {
            // Each call builds a fresh menu through onCreateOptionsMenu alone. Android also calls
            // onPrepareOptionsMenu before showing the menu, so items that hook would hide or
            // disable can still be found and selected here.
            android.view.Menu menu = new org.robolectric.fakes.RoboMenu(top());
            top().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    return (RoboMenuItem) menu.getItem(i);
                }
            }
            throw new IllegalArgumentException("No menu item " + title);
        }

        /**
         * A shown view (as print shows them) by its id name, or whose text is the given text; "" is
         * the first text field.
         */
        private View find(View root, String name) {
            int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
            View view = findShown(root, v -> name.isEmpty() ? v instanceof EditText : id != 0 && v.getId() == id);
            if (view == null && !name.isEmpty()) {
                view = findShown(root, v -> v instanceof TextView && name.contentEquals(((TextView) v).getText()));
            }
            if (view == null) {
                throw new IllegalArgumentException("Nothing named " + name + " on the screen");
            }
            return view;
        }

        private View findShown(View view, Predicate<View> match) {
            if (!shown(view)) {
                return null;
            }
            if (match.test(view)) {
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** Whether the view shows, if its parent does: visible, and on a pager, the page it shows. */
        private static boolean shown(View view) {
            return view.getVisibility() == View.VISIBLE && !(view.getParent() instanceof ViewPager
                    && view.getLeft() != ((ViewPager) view.getParent()).getScrollX());
        }

        /** Clicks the nearest clickable view holding the given one, or the list row holding it. */
        private void click(View view) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (v.isClickable()) {
                    v.performClick();
                    return;
                }
            }
            view.performClick();
        }

        /**
         * Lets the app run for the given seconds: the main looper's clock goes on in small steps
         * while the app's background threads and the servers work in real time. Activities the
         * app starts are launched on top, finished ones are taken off; then the screen is printed.
         * Robolectric draws no frames, so each step does what a frame's draw does for scrolling
         * views (a pager's scroll to the page a tab title brings up goes on and ends).
         */
        private void settle(int seconds) throws InterruptedException {
            for (int i = 0; i < seconds * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                findShown(top().getWindow().getDecorView(), view -> {
                    view.computeScroll();
                    return false;
                });
                followActivities();
            }
            print();
        }

        private void followActivities() {
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top().getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                launch(next);
            }
            // When a finishing activity is taken off, the one below is restarted, but nothing it
            // set with setResult reaches onActivityResult of the activity below, unlike Android,
            // which delivers it.
            while (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume();
            }
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) {
            // Unlike Android, which shows a permission dialog and then calls the activity's
            // onRequestPermissionsResult, this grants every requested permission at once, shows no
            // dialog and delivers no result to the activity.
            if (intent.getComponent() == null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The user allows what the app asks for, then taps again.
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(top().getApplication()).grantPermissions(names);
                System.out.println("(allowed: " + String.join(", ", names) + ")");
                return;
            }
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // FLAG_ACTIVITY_CLEAR_TOP is the only intent flag this honours; Android also acts on
            // others, such as FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NO_HISTORY, which are
            // ignored here, so the new activity is always pushed on top.
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    stack.get(i).newIntent(intent).restart().start().resume();
                    return;
                }
            }
            top().onWindowFocusChanged(false);
            stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        }

        private void print() {
            Activity activity = top();
            System.out.println("---- " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            printView(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("---- dialog");
                printView(dialog.getWindow().getDecorView(), "");
            }
        }

        private void printView(View view, String indent) {
            if (!shown(view)) {
                return;
            }
            if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
                TextView text = (TextView) view;
                String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
                String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? "(x) " : "( ) ") : "";
                String shown = text.getText().length() == 0 ? "<" + (text.getHint() == null ? "" : text.getHint()) + ">"
                        : view instanceof EditText && (((EditText) view).getInputType() & 0x80) != 0 ? "****" : text.getText().toString();
                System.out.println(indent + (view.isClickable() && !(view instanceof EditText) ? "[" + state + shown + "]" : id + shown));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printView(((ViewGroup) view).getChildAt(i), indent + (view instanceof AdapterView || view.getClass().getSimpleName().equals("RecyclerView") ? "  " : ""));
                }
            }
        }
    }
}
