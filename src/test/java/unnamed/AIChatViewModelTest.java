package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ChatHandlers;
import stubs.server.StandInServer;

/**
 * A rule of the AI chat's view model (its job path runs through AIChatActivityTest): one answer at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AIChatViewModelTest {

    private AIChatViewModel viewModel;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        ChatHandlers.register(StandInServer.start());
        ConfigManager.getInstance().init();
        viewModel = new AIChatViewModel(app);
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().release();
    }

    @Test
    public void aSecondQuestionIsRefusedWhileAnAnswerRuns() {
        assertTrue(viewModel.addUserMessage("11", "first"));
        viewModel.startReply();
        assertTrue(viewModel.isBusy());
        // Both a second question and an empty one are refused while isBusy() is true. This test
        // does not show whether empty text is also refused when the model is idle.
        assertFalse(viewModel.addUserMessage("12", "second"));
        assertFalse(viewModel.addUserMessage("13", ""));
    }
}
