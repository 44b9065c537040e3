/*
 * Runs sign-in flows through the app's screens. A members-only item leads to AuthActivity's web
 * login, logout, and a retry deep link that signs in with a code. The authenticator form has three
 * kinds of failure and one success. The change-password command completes as the last case. Each
 * test starts with AppRunner.newProcess and a new runner. runner.auth signs accounts in and reads
 * their fields on the server side. Progress is judged from the server log, the members provider's
 * token, toasts and alert dialogs.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in to and out of the members' content, the authenticator form, the app user's commands. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        AppRunner.newProcess();
        runner = new AppRunner();
    }

    /**
     * Looked up on each call, so every assertion reads the provider's state at that moment.
     */
    private AuthProvider members()
    {
        return ApplicationInstance.getRootInstance().getAuthManager().findProvider("members");
    }

    @Test
    public void aProtectedItemLeadsToTheWebLoginAndLogoutClearsTheToken() throws Exception
    {
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Members");
        // The test starts the intent the menu row queued, which opens the protected item.
        Activity item = runner.start(runner.nextIntent());
        Activity login = runner.runUntil(() -> runner.current() instanceof AuthActivity);
        // The item's first fetch is refused with 401, and that refusal leads to the login screen.
        assertTrue(runner.server.log().contains("GET /auth/members.xml 401"));

        runner.submitWebLogin(login, "ruth", "psalm23");
        // Waits for both the login screen to finish and the item to show the protected content.
        runner.runUntil(() -> login.isFinishing() && AppRunner.texts(item).contains("Member Directory"));
        assertTrue(members().getAuthorization().startsWith("Bearer "));

        AppRunner.tapMenuRow(home, "Log Out");
        // Logging out drops the token at once, before the home is shown again.
        assertNull(members().getToken());
        assertEquals("You are signed out.", ShadowToast.getTextOfLatestToast());
        // Signed out, the home is shown again and the item asks for the login again.
        runner.runUntil(() -> runner.home() != null && runner.home() != home);
        AppRunner.tapMenuRow(runner.home(), "Members");
        // A new AuthActivity must appear, not the finished one from before.
        runner.runUntil(() -> runner.current() instanceof AuthActivity && runner.current() != login);

        // Retry: the emailed link's code signs the user back in (POST code=..) and the waiting item loads.
        String retry = "{\"handler\":\"appUser\",\"command\":\"retryAuthAction\",\"authProviderId\":\"members\",\"code\":\"members-retry\"}";
        runner.launch(Uri.parse("sap7nxqjs://sap/" + Base64.encodeToString(retry.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP)));
        // lastIndexOf is needed because the first sign-in already logged the same lines. This
        // waits until a members fetch succeeds after the latest token POST.
        runner.runUntil(() -> runner.server.log().lastIndexOf("GET /auth/members.xml 200")
                > runner.server.log().lastIndexOf("POST /auth/token 200") && members().getAuthorization() != null);
        assertTrue(members().getAuthorization().startsWith("Bearer "));
    }

    @Test
    public void theAuthenticatorFormRejectsWrongCredentialsAndOpensItsContentForRightOnes()
    {
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Sign In");
        Activity form = runner.start(runner.nextIntent());
        // Waits until the form's views exist before filling them in.
        runner.runUntil(() -> form.findViewById(R.id.sign_in_button) != null);

        ((TextView) form.findViewById(R.id.username)).setText("ruth");
        ((TextView) form.findViewById(R.id.password)).setText("wrong");
        form.findViewById(R.id.sign_in_button).performClick();
        runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sign in failed.", shownMessage());
        // Clearing the last dialog makes the next runUntil wait for a new one instead of seeing
        // this one.
        ShadowAlertDialog.reset();

        // A request that fails says so too.
        ApiServer.Route auth = runner.server.routeFor("/auth/");
        runner.server.route("/auth/", (request, server) -> new ApiServer.Response(500, ""));
        form.findViewById(R.id.sign_in_button).performClick();
        runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sign in failed.", shownMessage());
        ShadowAlertDialog.reset();
        runner.server.route("/auth/", auth);

        // Rejected with an action: the message and a Fix button that opens the action's page.
        ((TextView) form.findViewById(R.id.username)).setText("boaz");
        ((TextView) form.findViewById(R.id.password)).setText("harvest7");
        form.findViewById(R.id.sign_in_button).performClick();
        runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // This account's rejection carries a message and an action, shown below the generic
        // failure line.
        assertEquals("Sign in failed.\nYour membership has lapsed.", shownMessage());
        AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is "Ignore", so the action is on the negative button.
        assertEquals("Ignore", action.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        action.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The action opens its renew page outside the app with ACTION_VIEW.
        Intent page = runner.nextIntent();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(runner.server.base() + "/auth/renew.html", page.getDataString());
        ShadowAlertDialog.reset();
        ((TextView) form.findViewById(R.id.username)).setText("ruth");

        ((TextView) form.findViewById(R.id.password)).setText("psalm23");
        // The username was set back just above, so this click sends the correct credentials.
        form.findViewById(R.id.sign_in_button).performClick();
        runner.runUntil(() -> runner.current() != form && AppRunner.texts(runner.current()).contains("Welcome back"));
        // The dialogs were reset after the last failure, so none showing means the sign-in raised
        // none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String shownMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // android.R.id.message is the view in which an AlertDialog shows its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aPasswordChangeReachesTheServer() throws Exception
    {
        MainActivity home = runner.launch(null);
        // Signs in through runner.auth and gives the token straight to the provider, skipping the
        // login screens.
        AuthToken signedIn = new AuthToken();
        signedIn.parse(runner.auth.signIn("ruth"));
        members().setToken(signedIn);

        AppRunner.tapMenuRow(home, "Change Password");
        Activity form = runner.start(runner.nextIntent());
        ((TextView) form.findViewById(R.id.editText0)).setText("psalm23");
        ((TextView) form.findViewById(R.id.editText1)).setText("psalm121");
        form.findViewById(R.id.button).performClick();
        runner.runUntil(form::isFinishing);

        // The new password was saved on the server's account.
        assertEquals("psalm121", runner.auth.account("ruth", "password"));
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
    }
}
