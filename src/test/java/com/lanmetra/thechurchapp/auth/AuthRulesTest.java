/*
 * Checks, without any screens, the rules AuthManager and AuthProvider apply. setUp starts a new
 * process and loads one browser provider, "members", from JSON with two content domains. The tests
 * then parse tokens from a redirect URL and from a JSON answer, and see which tokens count as
 * signed in. They also check which requests get a Bearer header and which URIs the provider
 * covers.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token and auth-header rules sign-in rests on. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest
{
    private AuthManager manager;

    @Before
    public void setUp()
    {
        AppRunner.newProcess();
        manager = ApplicationInstance.getCurrentInstance().getAuthManager();
        // The two domain forms differ: ".example.org" covers only its subdomains, while
        // "example.net" covers itself and its subdomains.
        manager.loadProviders("[{\"auth_handler\":\"browser\",\"authproviderid\":\"members\",\"enable_login\":true,"
                + "\"content_domain\":[\".example.org\",\"example.net\"]}]");
    }

    @Test
    public void aTokenIsReadFromTheRedirectStoredAndGivesABearerHeaderOnlyForItsDomains()
    {
        AuthProvider members = manager.findProvider("members");
        AuthToken redirect = new AuthToken();
        // toJsonParams turns the redirect URL's query into JSON, which parse accepts and reads
        // sap_token from.
        assertTrue(redirect.parse(NetworkUtil.toJsonParams("https://login.example.org/done?sap_token=s1")));
        assertEquals("s1", redirect.sapToken);
        // A sap token alone signs in (the token is kept) but builds no header.
        members.setToken(redirect);
        assertTrue(manager.isProviderLoggedIn("members"));
        // No access token means no header, though the provider counts as signed in.
        assertTrue(members.getHeaders().isEmpty());

        AuthToken answer = new AuthToken();
        answer.parse("{\"sap_token\":\"s1\",\"access_token\":\"a1\",\"token_type\":\"Bearer\"}");
        members.setToken(answer);
        members.token = null; // a new process reads the stored token back
        assertEquals("s1", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());

        // The URL's host lies in ".example.org" and the handler names the provider, so its
        // connection options carry the token_type and access_token as "Bearer a1".
        NavigationHandler member = NavigationHandler.CreateHandler("table", "https://www.example.org/members.xml");
        member.authProviderId = "members";
        assertEquals("Bearer a1", member.getHttpURLConnectionOptions().headers.get(0).getValue());
        NavigationHandler elsewhere = NavigationHandler.CreateHandler("table", "https://example.com/members.xml");
        elsewhere.authProviderId = "members";
        // For a host outside the provider's domains, no connection options are built at all.
        assertNull(elsewhere.getHttpURLConnectionOptions());

        // logout clears the stored token too, so dropping the field leaves getToken nothing to
        // read back.
        members.logout();
        members.token = null;
        assertNull(members.getToken());
        assertFalse(manager.isProviderLoggedIn("members"));
    }

    @Test
    public void contentDomainsAndProviderLookups()
    {
        AuthProvider members = manager.findProvider("members");
        // ".example.org" covers its subdomains only; "example.net" itself and its subdomains, no look-alike.
        assertTrue(members.isUriAllowed(Uri.parse("https://a.example.org/x")));
        assertFalse(members.isUriAllowed(Uri.parse("https://example.org/x")));
        assertTrue(members.isUriAllowed(Uri.parse("https://example.net/x")));
        assertTrue(members.isUriAllowed(Uri.parse("https://www.example.net/x")));
        assertFalse(members.isUriAllowed(Uri.parse("https://badexample.net/x")));
        // A null Uri is simply not supported, and no exception is thrown.
        assertFalse(members.supportsUri(null));
        // Content tied to no provider needs no login.
        assertTrue(manager.isProviderLoggedIn(null));
        assertFalse(manager.isProviderLoggedIn("nosuch"));
    }
}
