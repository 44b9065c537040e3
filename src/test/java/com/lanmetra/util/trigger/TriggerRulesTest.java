package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseDialog;
import com.lanmetra.widgets.showcase.ShowcaseHaloView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of coach marks and prompts (S10): which trigger shows, once, when its view is there, and a prompt handler's dialog, each time. */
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
    public void aTriggerWhoseViewIsNotThereYetShowsOnceItAppears()
    {
        withTriggers("[{\"id\": \"kebab-tip\", \"key\": \"kebabmenu\", \"handler\": {\"type\": \"content\", \"handler\": \"showcase\","
                + " \"url\": \"{{base}}/showcase/favorites-tip.json\"}}]");
        MainActivity home = runner.launch(null);
        runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null
                && ((ShowcaseHaloView) dialog(home).getView().findViewById(R.id.halo)).highlightRect != null);
        View button = home.findViewById(R.id.overflow_button);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        assertEquals(new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()),
                ((ShowcaseHaloView) dialog(home).getView().findViewById(R.id.halo)).highlightRect);
        dialog(home).getDialog().onBackPressed();
        runner.runUntil(() -> dialog(home) == null);
    }

    /** As a row keeps its handler, a prompt navigated to a second time shows its dialog again. */
    @Test
    public void aPromptHandlerShowsItsContentInADialogEachTime()
    {
        MainActivity home = runner.launch(null);
        NavigationHandler prompt = NavigationHandler.CreateHandler("prompt", runner.server.base() + "/showcase/side-menu-tip.json");
        for (int time = 0; time < 2; time++) {
            prompt.navigate(home);
            runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null);
            runner.runUntil(() -> dialog(home).getView().getVisibility() == View.VISIBLE);
            assertEquals("Find your way", ((android.widget.TextView) dialog(home).getView().findViewById(R.id.title)).getText().toString());

            dialog(home).getDialog().onBackPressed();
            runner.runUntil(() -> dialog(home) == null);
            assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
        }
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
