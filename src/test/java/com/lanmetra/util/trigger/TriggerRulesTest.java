package com.lanmetra.util.trigger;

import static com.lanmetra.widgets.appMenu.MenuTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of prompts (S10): a prompt handler shows its content in a dialog, each time it is navigated to. */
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
            assertEquals("Don't miss anything", ((android.widget.TextView) dialog(home).getView().findViewById(R.id.title)).getText().toString());

            dialog(home).getDialog().onBackPressed();
            runner.runUntil(() -> dialog(home) == null);
            assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
        }
    }
}
