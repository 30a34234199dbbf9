/*
 * Drives VoiceAssistantDialog under Robolectric against the services CallTestSupport provides:
 * bytes pushed into support.mic are what the dialog hears, the view model's chat list holds the
 * lines shown, and support.played grows as audio is played. The first test follows one spoken
 * exchange and the close button, then swaps the server's chat handler for one that always hears a
 * command and expects the home screen's dialog to open AIChatActivity instead. The second repeats
 * an exchange with the oversea flag set, and the third asks CommandParser directly. setUp
 * initialises FeatureAi in the callback CallTestSupport runs with the application and builds a
 * host activity; tearDown destroys that activity before the support.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.selviro.ai.FeatureAi;
import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.ui.AIChatActivity;
import com.selviro.ai.ui.AIHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;
import stubs.server.CallTestSupport;
import stubs.server.ChatHandlers;
import stubs.server.SpeechTestSupport;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantDialogTest {

    private static final String CHAT_PATH = "/v1/openapi/chat";

    /**
     * Rebuilt for every test; holds the server, the microphone feed, the recording service and the
     * playback counter that the assertions read.
     */
    private CallTestSupport support;
    private ActivityController<FragmentActivity> controller;

    @Before
    public void setUp() {
        support = new CallTestSupport(app -> {
            FeatureAi.getInstance().init(app);
            FeatureAi.getInstance().setDeviceId("device-1").setForceUseEarphone(false);
        });
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void listensAnswersReadsOutOpensAiChatOnCommandAndStopsOnClose() throws Exception {
        VoiceAssistantDialog dialog = new VoiceAssistantDialog();
        dialog.show(controller.get().getSupportFragmentManager(), VoiceAssistantDialog.TAG);
        idle();
        await(() -> dialog.listening && dialog.binding.listeningView.getVisibility() == View.VISIBLE);
        assertEquals(dialog.getString(R.string.ysai_listening), dialog.binding.statusText.getText().toString());

        // The comment's 3 s puts the feed at 32000 bytes a second (96000 / 3); at that rate the
        // 32000 and 64000 byte feeds below are one and two seconds.
        support.mic.add(new byte[96000]);   // 3 s of speech
        // Waiting for the closing quote, not just for two items, keeps the checks below from
        // running on an unfinished reply line.
        await(() -> items(dialog).size() >= 2 && items(dialog).get(1).getMsg().endsWith("\""));
        assertEquals("3.0 seconds of audio", items(dialog).get(0).getMsg());
        assertEquals("You said: \"3.0 seconds of audio\"", items(dialog).get(1).getMsg());
        assertEquals(2, dialog.adapter.getItemCount());
        // Playback only has to pass 16000, which shows the reply is being spoken without waiting
        // for all of it.
        await(() -> support.played.get() > 16000);   // the answer is read out

        dialog.binding.closeButton.performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertFalse(support.recordService.isRecording());   // closing stops listening

        // A stand-in that hears "打开AI聊天" in whatever is said.
        Map<String, StandInServer.Handler> handlers = handlers();
        StandInServer.Handler chat = handlers.get(CHAT_PATH);
        // Upgrades the chat request to a WebSocket and answers only the client's first message,
        // with one frame: header code 0 and payload status 2, whose iat text is Base64 of a result
        // holding the command words; heard leaves later messages unanswered.
        support.server.handle(CHAT_PATH, (request, s) -> new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            boolean heard;

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (heard) return;
                heard = true;
                String iat = "{\"text\":{\"ws\":[{\"cw\":[{\"w\":\"打开AI聊天\"}]}],\"ls\":true}}";
                JsonObject part = new JsonObject();
                part.addProperty("status", 2);
                part.addProperty("text", Base64.encodeToString(iat.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                JsonObject payload = new JsonObject();
                payload.add("iat", part);
                JsonObject header = new JsonObject();
                header.addProperty("code", 0);
                header.addProperty("message", "success");
                JsonObject frame = new JsonObject();
                frame.add("header", header);
                frame.add("payload", payload);
                ws.send(ByteString.encodeUtf8(frame.toString()));
            }
        }));
        try {
            // The home screen opens the assistant (as its wake-up and button do) and runs its tasks.
            FeatureAi.getInstance().startAIHome();
            // Robolectric records the intent that startAIHome fires without starting the activity,
            // so the home screen is built here from that intent.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            AIHomeActivity home = Robolectric.buildActivity(AIHomeActivity.class, intent).setup().get();
            home.displayVoiceAssistantDialog(false);
            idle();
            VoiceAssistantDialog second = home.voiceAssistantDialog;
            await(() -> second.listening);
            // Its content does not matter, since this handler answers with the command whatever it
            // receives.
            support.mic.add(new byte[32000]);
            // Polling with peek leaves the intent in place for getNextStartedActivity in the
            // assertion to take.
            await(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals(AIChatActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertFalse(second.isAdded());   // the dialog closed before the screen opened
            assertTrue(items(second).isEmpty());   // a command is no chat line
        } finally {
            // The map is the server's own, so this put restores its routing, even when an
            // assertion above has failed.
            handlers.put(CHAT_PATH, chat);
        }
    }

    @Test
    public void overseasAssistantAnswersASpokenSentence() throws Exception {
        ChatHandlers.register(support.server);
        AppSettings.getInstance().setOversea(true);   // VoiceAssistantModelImpl2: /v2/ist and the chat completions
        try {
            VoiceAssistantDialog dialog = new VoiceAssistantDialog();
            dialog.show(controller.get().getSupportFragmentManager(), VoiceAssistantDialog.TAG);
            idle();
            await(() -> dialog.listening);
            // A tone rather than zeros, because on this path the end of the sentence is the
            // silence that follows sound.
            support.mic.add(SpeechTestSupport.tone(64000));   // 2 s of speech, then silence ends the sentence
            await(() -> items(dialog).size() == 2
                    && items(dialog).get(1).getMsg().equals(ChatHandlers.chatAnswer("2.0 seconds of audio")));
            assertEquals("2.0 seconds of audio", items(dialog).get(0).getMsg());
        } finally {
            // Reset in finally so a failure does not leave the oversea path on for the tests that
            // follow.
            AppSettings.getInstance().setOversea(false);
        }
    }

    @Test
    public void askingToPauseTheMusicIsThePauseCommand() {
        // FeatureAi.init (setUp) loads the phrases; this one holds the play phrase too.
        assertEquals(24, CommandParser.getInstance().parse("暂停播放音乐").getTaskCode());
    }

    @SuppressWarnings("unchecked")
    private Map<String, StandInServer.Handler> handlers() throws Exception {
        // Field.get hands back the server's map itself, so a put on it changes how the server
        // routes requests.
        Field field = StandInServer.class.getDeclaredField("handlers");
        field.setAccessible(true);
        return (Map<String, StandInServer.Handler>) field.get(support.server);
    }

    private static List<AIChatListItem> items(VoiceAssistantDialog dialog) {
        // getValue is null until the view model first posts a list; an empty list lets the await
        // conditions call size() without a null check.
        List<AIChatListItem> list = dialog.viewModel.getChatListLive().getValue();
        return list == null ? Collections.emptyList() : list;
    }
}
