/*
 * Keeps the signed-in user and the company managers tied to that user, and stores users in a
 * private SharedPreferences file. Each user is stored as Gson JSON under a login---serverId key. A
 * separate pointer entry records which key is signed in, so autoSignInUser can restore the session
 * at start. signIn first tries the stored copy and its password check offline, then falls back to
 * the login request. Every successful path ends in configureForUser, which sets signedInUser,
 * switches company manager, saves the user and then saves the pointer, in that order.
 */
package com.syvidex.nuentry.controllers.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.syvidex.nuentry.App;
import com.syvidex.nuentry.BuildConfig;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.login.LoginActivity;
import com.syvidex.nuentry.controllers.login.LoginResultEnum;
import com.syvidex.nuentry.helpers.UniqueId;
import com.syvidex.nuentry.helpers.Wrapper;
import com.syvidex.nuentry.models.ServerLocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserManager {

    /**
     * Response code that signInOnline reports as WRONG_CREDENTIALS_CONNECTED rather than the
     * fallback result.
     */
    public static final int UnauthorisedErrorCode = 401;

    /**
     * Name of the preferences file that holds every stored user plus the signed-in pointer.
     */
    public static final String UsersStorageIdentifier = "com.syvidex.users";
    /**
     * Preference key whose value is the storage key of the signed-in user, not the user data
     * itself.
     */
    public static final String SignedInUserUniqueLogin = "--SignedInUserDetails";

    /**
     * Null whenever no user is signed in; isUserSignedIn and getCompanyKey depend on that.
     */
    private User signedInUser;

    /**
     * Looked up by UniqueId.company of company id and server identifier, filled under the id that
     * setupWithCompanyIdAndUser returns.
     */
    private Map<String, CompanyManager> companyManagers = new HashMap<>();
    private CompanyManager currentCompanyManager;

    private boolean serverApiObsolete;

    public boolean isUserSignedIn() {
        return signedInUser != null;
    }

    public User currentlySignedInUser() {
        return signedInUser;
    }

    /**
     * Requires signedInUser to be set. The current manager is finalized and dropped from the map
     * before the lookup, so reselecting the same company still yields a newly set up manager. The
     * user is then saved so the stored copy carries its current company.
     */
    private void switchCompany() {
        removeCompanyManager(currentCompanyManager);
        CompanyManager companyManager = provideCompanyManager();
        currentCompanyManager = companyManager;
        currentCompanyManager.didBecomeCurrent();
        saveUser(signedInUser);
    }

    /**
     * Calls finalizeWork, then removes every entry holding this manager through the iterator, so
     * removal during iteration does not throw ConcurrentModificationException; null is ignored.
     */
    private void removeCompanyManager(CompanyManager companyManager) {
        if (companyManager != null) {
            companyManager.finalizeWork();
            Iterator<Map.Entry<String, CompanyManager>> it = companyManagers.entrySet().iterator();
            for (;it.hasNext();) {
                Map.Entry<String, CompanyManager> entry = it.next();
                if (entry.getValue().equals(companyManager)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Overwrites any earlier copy under the same login---serverId key; commit writes synchronously
     * and a false return is only logged.
     */
    private void saveUser(User user){
        Gson gson = new Gson();
        String userString = gson.toJson(user);

        String userKey = UniqueId.user(user.getLogin(), user.getServerIdentifier());
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (!editor.putString(userKey, userString).commit()) {
            Log.e("User", "Error saving user");
        }
    }

    /**
     * After this, offline sign-in for that login and server finds nothing and goes online.
     */
    private void deleteUser(User user){
        String userKey = UniqueId.user(user.getLogin(), user.getServerIdentifier());
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (!editor.remove(userKey).commit()) {
            Log.e("User", "Error deleting user");
        }
    }

    private void saveWhoIsSignedIn(User user){
        String uniqueUserLogin = UniqueId.user(user.getLogin(), user.getServerIdentifier());

        SharedPreferences prefs = getSharedPreferences();
        if(!prefs.edit().putString(SignedInUserUniqueLogin, uniqueUserLogin).commit()) {
            Log.e("User", "Error saving user");
        }
    }

    /**
     * Reuses the cached manager for the user's company on the same server, otherwise creates one,
     * sets it up and caches it.
     */
    private CompanyManager provideCompanyManager() {
        String companyId = signedInUser.getCompanyId();
        CompanyManager manager = companyManagers.get(UniqueId.company(companyId, signedInUser.getServerIdentifier()));
        if (manager == null) {
            manager = new CompanyManager(this);
            String uniqueId = manager.setupWithCompanyIdAndUser(companyId, signedInUser);
            companyManagers.put(uniqueId, manager);
        }

        return manager;
    }

    /**
     * Offline first: a stored user with a matching password signs in without the network.
     * Otherwise result holds NO_CONNECTION (nothing stored or unreadable) or
     * WRONG_CREDENTIALS_OFFLINE, and that value becomes the fallback reported if the online
     * attempt fails.
     */
    public void signIn(String login, String password, ServerLocation serverLocation,
                       LoginActivity.LoginResultRunnable completion) {

        Wrapper<LoginResultEnum> result = new Wrapper<>(LoginResultEnum.NO_CONNECTION);
        User user = signInOffline(login, password, serverLocation, result);
        if (user != null) {
            // The stored user already carries its server and identifier, so the one-argument
            // configureForUser is enough here.
            configureForUser(user);
            completion.run(LoginResultEnum.SUCCESS);
        } else {
            signInOnline(login, password, serverLocation, result.getObject(), completion);
        }

    }

    /**
     * Returns at once; completion runs later from the enqueued callback. result is reported for
     * transport failure and for every error code other than 401.
     */
    public void signInOnline(String login, String password, ServerLocation serverLocation,
                             final LoginResultEnum result, final LoginActivity.LoginResultRunnable completion) {

        String baseUrl = serverLocation.getUrl();

        // A new Retrofit instance per call; Retrofit's builder rejects a base URL that does not
        // end with '/'.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        LoginApi loginApi = retrofit.create(LoginApi.class);

        Call<User> call = loginApi.getUser(login, password, BuildConfig.RESELLER_ID);
        call.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                int statusCode = response.code();
                User user = response.body();

                // A success code with an empty body counts as UNEXPECTED_ERROR rather than a
                // sign-in.
                if (response.isSuccessful()) {
                    if (user != null) {
                        // Stamps server URL and identifier onto the user before it is stored, so
                        // its storage key matches the one signInOffline builds for this server
                        // next time.
                        configureForUser(user, serverLocation);
                        completion.run(LoginResultEnum.SUCCESS);
                    } else {
                        completion.run(LoginResultEnum.UNEXPECTED_ERROR);
                    }
                } else {
                    switch (statusCode) {
                        case UnauthorisedErrorCode:
                            completion.run(LoginResultEnum.WRONG_CREDENTIALS_CONNECTED);
                            break;
                        default:
                            completion.run(result);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.w("Login", "Error login");
                completion.run(result);
            }

        });

    }

    /**
     * Returns the stored user only when the entry exists, parses and accepts the password. result
     * changes only after a user was parsed, so the caller's NO_CONNECTION stays for missing or
     * corrupt entries.
     */
    private User signInOffline(String login, String password, ServerLocation serverLocation, Wrapper<LoginResultEnum> result) {
        String uniqueLogin = UniqueId.user(login, serverLocation.identifier());

        SharedPreferences prefs = getSharedPreferences();
        String signedInUserString = prefs.getString(uniqueLogin, null);
        if (signedInUserString == null) {
            return null;
        }

        Gson gson = new Gson();
        User user = null;
        try {
            user = gson.fromJson(signedInUserString, User.class);
        } catch (Exception e) {
            // Unparsable
        }
        // Parse errors were swallowed above, so corrupt JSON is treated like an absent user.
        if (user == null) {
            return null;
        }

        if (user.isPasswordCorrect(password)) {
            result.setObject(LoginResultEnum.SUCCESS);
            return user;
        } else {
            result.setObject(LoginResultEnum.WRONG_CREDENTIALS_OFFLINE);
            return null;
        }
    }

    /**
     * Follows the pointer entry to the user's JSON; null if either entry is missing, the JSON is
     * unreadable or the user has no server.
     */
    private User getSignedInUserFromStorage() {
        SharedPreferences prefs = getSharedPreferences();
        String signedInUserKey = prefs.getString(SignedInUserUniqueLogin, null);
        if (signedInUserKey == null) {
            return null;
        }

        String signedInUserString = prefs.getString(signedInUserKey, null);
        if (signedInUserString == null) {
            return null;
        }

        Gson gson = new Gson();
        User signedInUser = null;
        try {
            signedInUser = gson.fromJson(signedInUserString, User.class);
        } catch (Exception e) {
            // Unparsable
        }
        if (signedInUser == null || signedInUser.getServer() == null) {
            return null;
        }

        return signedInUser;
    }

    /**
     * Restores the last session. A user whose server counts as obsolete is signed out instead,
     * which clears the pointer but keeps the stored record.
     */
    public boolean autoSignInUser() {
        User signedInUser = getSignedInUserFromStorage();
        boolean isUserSignedIn = false;

        if (signedInUser != null) {
            if (isServerApiObsolete(signedInUser)) {
                signOut();
            } else {
                configureForUser(signedInUser);
                isUserSignedIn = true;
            }
        }

        return isUserSignedIn;
    }

    private void configureForUser(User user, ServerLocation server) {
        user.setServer(server.getUrl());
        user.setServerIdentifier(server.identifier());
        configureForUser(user);
    }

    /**
     * Order matters: switchCompany reads signedInUser, and the pointer is written only after
     * switchCompany has saved the user record it points to.
     */
    private void configureForUser(User user) {
        signedInUser = user;
        switchCompany();
        saveWhoIsSignedIn(signedInUser);
    }

    /**
     * The user record stays stored, so offline sign-in still works later; the return value tells
     * whether removing the pointer committed.
     */
    public boolean signOut() {
        signedInUser = null;
        boolean result = deleteWhoIsSignedIn();
        removeAllCompanyManagers();

        return result;
    }

    /**
     * Finalizes every manager before clearing the map, leaving no current manager.
     */
    private void removeAllCompanyManagers() {
        Iterator<Map.Entry<String, CompanyManager>> it = companyManagers.entrySet().iterator();
        for (;it.hasNext();) {
            Map.Entry<String, CompanyManager> entry = it.next();
            entry.getValue().finalizeWork();
        }

        companyManagers.clear();
        currentCompanyManager = null;
    }

    private boolean deleteWhoIsSignedIn() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.edit().remove(SignedInUserUniqueLogin).commit();
        if (!result) {
            Log.e("User", "deleteWhoIsSignedIn");
        }

        return result;
    }

    private void saveUsers(List<User> users){
        for (User user : users) {
            saveUser(user);
        }
    }

    /**
     * deleteUser runs before signOut because signOut clears the signedInUser it reads; returns
     * false when nobody is signed in.
     */
    public boolean signOutAndDelete() {
        if (signedInUser == null) {
            return false;
        }
        deleteUser(signedInUser);
        return signOut();
    }

    private SharedPreferences getSharedPreferences() {
        return App.getContext().getSharedPreferences(UsersStorageIdentifier, Context.MODE_PRIVATE);
    }

    public CompanyManager getCurrentCompanyManager() {
        return currentCompanyManager;
    }

    /**
     * Requires a signed-in user. A null nfcKey keeps the previous key. The main manager hears of
     * the new name before switchCompany swaps managers and saves the updated user.
     */
    public void switchCompanyWithIdAndCompanyName(String companyId, String companyName, String nfcKey) {
        currentlySignedInUser().setCompanyId(companyId);
        currentlySignedInUser().setCompanyName(companyName);
        if (nfcKey != null) {
            currentlySignedInUser().setNfcKey(nfcKey);
        }

        App.mainManager.informAboutCompanyChange(companyName);
        switchCompany();
    }

    /**
     * Substring test on the stored server URL: any value containing 5.0 through 5.4, for example
     * one with "5.2" anywhere in it, counts as obsolete. A null user or server gives false.
     */
    public boolean isServerApiObsolete(User user) {
        if (user == null) {
            return false;
        }

        String versionString = user.getServer();
        if (versionString == null) {
            return false;
        }

        return versionString.contains("5.0") ||
                versionString.contains("5.1") ||
                versionString.contains("5.2") ||
                versionString.contains("5.3") ||
                versionString.contains("5.4");
    }

    /**
     * With nobody signed in, the null dereference is caught, so the caller gets null rather than
     * an exception.
     */
    public String getCompanyKey() {
        String key = null;
        try {
            key = signedInUser.getNfcKey();
        } catch (Exception e) {
            // Could not find key
        }

        return key;
    }

}
