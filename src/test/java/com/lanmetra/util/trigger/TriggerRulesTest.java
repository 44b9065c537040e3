package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of coach marks and prompts (S10): which trigger shows, once, and a prompt handler's dialog. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void aTriggerWithoutItsViewIsSkippedAndAShownTriggerIsNotShownAgain()
    {
        String triggers = "[{\"id\": \"favorites-tip\", \"key\": \"kebabmenu_favorites\", \"handler\": {\"type\": \"content\", \"handler\": \"showcase\","
                + " \"url\": \"{{base}}/showcase/favorites-tip.json\"}}, {\"id\": \"side-menu-tip\", \"key\": \"sidemenu\", \"handler\":"
                + " {\"type\": \"content\", \"handler\": \"showcase\", \"url\": \"{{base}}/showcase/side-menu-tip.json\"}}]";
        withTriggers(triggers);
        MainActivity home = runner.launch(null);
        runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null);
        assertTrue(runner.server.log().contains("GET /showcase/side-menu-tip.json 200"));
        assertTrue(!runner.server.log().toString().contains("favorites-tip"));

        dialog(home).getDialog().onBackPressed();
        runner.runUntil(() -> dialog(home) == null);
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);

        MainActivity again = runner.launch(null);
        runner.runUntil(() -> runner.home() != home);
        for (int i = 0; i < 20; i++) {
            runner.runUntil(() -> true);
        }
        assertNull(dialog(runner.home()));
        assertEquals(1, runner.server.log().stream().filter(line -> line.contains("side-menu-tip")).count());
    }

    @Test
    public void aPromptHandlerShowsItsContentInADialog()
    {
        MainActivity home = runner.launch(null);
        com.lanmetra.thechurchapp.handlers.common.NavigationHandler.navigate("prompt", runner.server.base() + "/showcase/notifications-prompt.json", home);
        runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null);
        runner.runUntil(() -> dialog(home).getView().getVisibility() == View.VISIBLE);
        assertEquals("Don't miss anything", ((android.widget.TextView) dialog(home).getView().findViewById(R.id.title)).getText().toString());

        dialog(home).getDialog().onBackPressed();
        runner.runUntil(() -> dialog(home) == null);
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
    }

    private void withTriggers(String triggers)
    {
        ApiServer.Route setup = runner.server.routeFor("/apps/");
        runner.server.route("/apps/", (request, server) -> {
            ApiServer.Response response = setup.handle(request, server);
            if (response != null && request.path.equals("/apps/YOUR_APP_KEY/setup")) {
                String list = triggers.replace("{{base}}", server.base());
                return new ApiServer.Response(200, response.body.replaceFirst("\\{", "{\"triggers\": " + list.replace("$", "\\$") + ","));
            }
            return response;
        });
    }

    private static ShowcaseDialog dialog(MainActivity home)
    {
        return (ShowcaseDialog) home.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
    }
}
