/*
 * Holds the shared steps for the app's job tests. Before each test a fresh TicketingServer is
 * started on loopback from the JSON data, and after the test whichever server is current is
 * stopped. Activities are built with Robolectric controllers and recorded in started, so close can
 * find and destroy them later. waitFor advances the main looper 100 ms per step while real time
 * passes, since the server answers on its own threads. A test usually calls openEvent, which runs
 * signIn (launch, submit) and tapEvent, then enterBarcode. count and the dialog helpers read the
 * app's database and dialogs directly.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvidex.nuentry.controllers.login.LoginActivity;
import com.syvidex.nuentry.controllers.user.UserManager;
import com.syvidex.nuentry.helpers.UniqueId;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.server.TicketingServer;

/**
 * Drives the app as staff would: the ticketing-server replacement on loopback, the launcher, the
 * login screen with the local server, the events list and the event screen. Tests of the jobs
 * extend it.
 */
public abstract class AppDriver {

    static final String LOGIN = "dana";
    static final String PASSWORD = "gate-open-42";
    /**
     * The path is relative to the working directory the tests run in.
     */
    static final File DATA = new File("stubs/host/data/server.json");

    protected TicketingServer server;
    protected ActivityController<MainActivity> main;
    /**
     * Every controller this driver built, so controllerOf can map an activity back to its
     * controller.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // LocalBroadcastManager is a process-wide singleton; each test's app gets a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting the static field to null makes the next getInstance build a new manager.
        // Receivers registered by an earlier test's app then do not see this test's broadcasts.
        instance.setAccessible(true);
        instance.set(null, null);
        // Grants CAMERA up front for the app's screens that check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // serve and the tests may stop or replace this server. stopServer stops whichever one the
        // field holds when the test ends.
        server = TicketingServer.start(DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the shipped data with a change, from a second replacement in place of the first. */
    void serve(Consumer<JsonObject> change) throws IOException {
        // Reads the shipped file again on every call, so changes from an earlier serve do not pile
        // up.
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        change.accept(data);
        File file = File.createTempFile("server", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts, and server.apiUrl then comes from
        // the new one.
        server.stop();
        server = TicketingServer.start(file);
    }

    /** Polls: lets the main looper run (the app's 100 ms timer and the server's answers) until done. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline is in wall-clock time, so a test that never reaches its condition fails
        // after 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            // idleFor moves the looper clock 100 ms and runs the tasks due in that window. The
            // short sleep gives the server threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stores user gate of company C1 (server on a closed loopback port) as the one signed in. */
    public static void storeSignedInUser() {
        // The user is stored under the key UniqueId.user gives, and that same key is written as
        // SignedInUserUniqueLogin. commit writes synchronously, so the next activity already sees
        // the user.
        String key = UniqueId.user("gate", "local");
        App.getContext().getSharedPreferences(UserManager.UsersStorageIdentifier, Context.MODE_PRIVATE).edit()
                .putString(key, "{\"id\":\"u1\",\"login\":\"gate\",\"token\":\"t\",\"companyId\":\"C1\","
                        + "\"server\":\"http://127.0.0.1:9/api/5.5/\",\"serverIdentifier\":\"local\"}")
                .putString(UserManager.SignedInUserUniqueLogin, key)
                .commit();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume. The controller is kept so that close can find it
        // later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The activity the given one started last, created and resumed. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent from the shadow's queue, so a second call sees the
        // activity started after that.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        return start(type, intent);
    }

    ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Leaves a screen as Back would, so the next one can open. */
    void close(Activity activity) {
        // Runs the same lifecycle order the system uses when a screen is left.
        controllerOf(activity).pause().stop().destroy();
    }

    /** The launcher; with nobody signed in it opens the login screen. */
    LoginActivity launch() {
        // Kept in main so signIn can pause and resume the same launcher after login.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return next(main.get(), LoginActivity.class);
    }

    /** Fills the login form for the local server at url and taps Sign in. */
    static void submit(LoginActivity login, String url, String user, String password) {
        Spinner servers = login.findViewById(R.id.serverSpinner);
        // Picks the last server entry, then idles so the selection listener runs before the fields
        // are filled in.
        servers.setSelection(servers.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.serverUrlField)).setText(url);
        ((EditText) login.findViewById(R.id.loginField)).setText(user);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginMessageView)).getText().toString();
    }

    /** Signs dana in through the login screen and comes back to the events list. */
    MainActivity signIn() {
        LoginActivity login = launch();
        submit(login, server.apiUrl(), LOGIN, PASSWORD);
        // The login screen finishing is the sign that sign-in succeeded.
        waitFor("sign-in", login::isFinishing);
        close(login);
        // Pausing and resuming brings the events list back the way returning from login would.
        main.pause().resume();
        return main.get();
    }

    /** The pull-down gesture on the events list: the spinner shows and the list's listener runs. */
    static void pullToRefresh(MainActivity events) throws Exception {
        SwipeRefreshLayout swipe = events.findViewById(R.id.eventsSwipeContainer);
        // setRefreshing(true) shows the spinner but does not call the listener, so the listener is
        // read from the private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Measures and lays out a view on a tall screen, so a list binds all its rows. */
    static <V extends View> V layOut(V view) {
        // Exact specs force a 1080×4000 layout. A RecyclerView binds only the rows that fit, so
        // the tall height makes it bind all of them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    static RecyclerView.ViewHolder rowWithText(RecyclerView list, String text) {
        layOut(list);
        // Searches only the rows currently attached. It returns null until a matching row is
        // bound, which is what waitFor polls on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return list.getChildViewHolder(row);
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        // Matches substrings and walks the tree depth-first, so any TextView nested in the row
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Signs in, waits for the event's tickets, taps its row and returns the event screen. */
    EventActivity openEvent(String name, String lastBarcode) {
        MainActivity events = signIn();
        RecyclerView list = events.findViewById(R.id.events_recycle_view);
        waitFor("event " + name, () -> rowWithText(list, name) != null);
        // Waits for the event's last barcode to be in the database, so every ticket is stored
        // before the event screen opens.
        waitFor("tickets of " + name, () -> count("select id from ticket where barcode = ?", lastBarcode) == 1);
        return tapEvent(events, name);
    }

    EventActivity tapEvent(MainActivity events, String name) {
        rowWithText(events.findViewById(R.id.events_recycle_view), name).itemView.performClick();
        return next(events, EventActivity.class);
    }

    /** Rows the app's database gives for a query. */
    static int count(String sql, String... arguments) {
        // The cursor is closed by try-with-resources. The result is the number of rows, not a
        // value read from them.
        try (Cursor cursor = App.mainManager.getCompanyManager().getDatabase().getDatabaseHelper()
                .getReadableDatabase().rawQuery(sql, arguments)) {
            return cursor.getCount();
        }
    }

    /** Turns the event screen to a page and returns that page's view. */
    static View showPage(EventActivity event, int page) {
        ViewPager pager = event.findViewById(R.id.eventPager);
        pager.setCurrentItem(page);
        // Idling lets the pager attach the page's fragment before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        Object fragment = pager.getAdapter().instantiateItem(pager, page);
        return ((Fragment) fragment).getView();
    }

    /** Types a barcode into the scan page's manual entry and returns the ticket check it opens. */
    TicketCheckActivity enterBarcode(EventActivity event, String barcode) {
        event.findViewById(R.id.manualEntryButton).performClick();
        // The manual entry dialog is the one shown last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText, found depth-first, takes the barcode.
        editTextIn(dialog.getWindow().getDecorView()).setText(barcode);
        confirm();
        TicketCheckActivity check = next(event, TicketCheckActivity.class);
        // The check has finished only once its top bar label is set.
        waitFor("check of " + barcode, () -> label(check).length() > 0);
        return check;
    }

    static EditText editTextIn(View view) {
        // Depth-first: returns the first EditText found and null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String label(TicketCheckActivity check) {
        return ((TextView) check.findViewById(R.id.labelTopBar)).getText().toString();
    }

    /** The message of the dialog shown last. */
    static String alertMessage() {
        // Reads the standard message view that AlertDialog uses.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as opening the next screen, before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
