package com.lanmetra.util.trigger;

import static com.lanmetra.widgets.appMenu.MenuTest.answer;
import static com.lanmetra.widgets.appMenu.MenuTest.dialog;
import static com.lanmetra.widgets.appMenu.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.MenuTest;
import com.lanmetra.widgets.showcase.ShowcaseDialog;
import java.util.concurrent.Semaphore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of prompts and coach marks: a prompt handler shows its content in a dialog, each time it is navigated
 * to; a coach mark waits while another dialog has the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    /** As a row keeps its handler, a prompt navigated to a second time shows its dialog again. */
    @Test
    public void aPromptHandlerShowsItsContentInADialogEachTime()
    {
        MainActivity home = runner.launch(null);
        NavigationHandler prompt = NavigationHandler.CreateHandler("prompt", runner.server.base() + "/showcase/notifications-prompt.json");
        for (int time = 0; time < 2; time++) {
            prompt.navigate(home);
            runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null);
            runner.runUntil(() -> dialog(home).getView().getVisibility() == View.VISIBLE);
            assertEquals("Don't miss anything", title(dialog(home)));

            answer(runner, home);
            assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
        }
    }

    /** A prompt with one button takes the coach-mark layout with no target to ring; one whose images offer none to load shows without one. */
    @Test
    public void promptsWithOneButtonOrNoImageToLoadShowTheirDialog()
    {
        runner.server.route("/showcase/no-image.json", (request, server) -> new ApiServer.Response(200,
                "{\"title\": \"Nothing to load\", \"images\": [], \"items\": [ { \"title\": \"Turn on\" }, { \"title\": \"Not now\" } ]}"));
        MainActivity home = runner.launch(null);
        for (String[] prompt : new String[][] { { "menu-tip.json", "Find your way" }, { "no-image.json", "Nothing to load" } }) {
            NavigationHandler.CreateHandler("prompt", runner.server.base() + "/showcase/" + prompt[0]).navigate(home);
            runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null);
            runner.runUntil(() -> dialog(home).getView().getVisibility() == View.VISIBLE);
            assertEquals(prompt[1], title(dialog(home)));
            answer(runner, home);
        }
    }

    /** A prompt opened while a coach mark's content loads shows alone; the coach mark stays pending and shows at the next launch. */
    @Test
    public void aPromptOpenedWhileACoachMarkLoadsShowsAloneAndTheCoachMarkShowsAtTheNextLaunch()
    {
        MenuTest.withTriggers(runner, "/showcase/menu-trigger.json");
        // The coach mark's content is held until the prompt is opened.
        Semaphore held = new Semaphore(0);
        runner.server.route("/showcase/menu-tip.json", (request, server) -> {
            held.acquireUninterruptibly();
            held.release();
            return null;
        });
        MainActivity home = runner.launch(null);
        runner.runUntil(() -> ApplicationInstance.getRootInstance().activeShowcaseHandler != null);
        NavigationHandler.CreateHandler("prompt", runner.server.base() + "/showcase/notifications-prompt.json").navigate(home);
        held.release();
        runner.runUntil(() -> dialog(home) != null && dialog(home).getView() != null && title(dialog(home)).equals("Don't miss anything"));
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShowcaseDialog).count());

        answer(runner, home);
        runner.launch(null);
        runner.runUntil(() -> runner.home() != null && runner.home() != home);
        MainActivity again = runner.home();
        runner.runUntil(() -> dialog(again) != null && dialog(again).getView() != null);
        assertEquals("Find your way", title(dialog(again)));
        answer(runner, again);
    }
}
