/*
 * Checks SimulInterpRepository. A session with its sentence items is saved and read back newest
 * first by add time, with its duration, languages and each item's source and translation. Delete
 * by id leaves other sessions untouched. Text with quotes and SQL goes into both the session's
 * source language and an item's sentence to check that both round-trip as plain stored values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selviro.ai.data.ChatListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimulInterpRepositoryTest {

    private final SimulInterpRepository repo = SimulInterpRepository.getInstance();

    @Before
    public void setUp() {
        AppContextProvider.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Duration is addTime*10, so 1000 gives the 10000 checked below. Each sentence becomes one
     * item with the source in en-US and the translation "[ja] " plus the sentence in ja-JP, so
     * every expected text follows from the input.
     */
    private static SimulInterpInfoListItem session(long addTime, String... sentences) {
        SimulInterpInfoListItem info = new SimulInterpInfoListItem();
        info.setAddTime(addTime);
        info.setDuration(addTime * 10);
        info.setSrcLang("en-US");
        info.setOutLang("ja-JP");
        ChatListItem[] items = new ChatListItem[sentences.length];
        for (int i = 0; i < sentences.length; i++) {
            items[i] = new ChatListItem("p" + i, "t", sentences[i], "en-US", "[ja] " + sentences[i], "ja-JP");
        }
        info.setRecords(Arrays.asList(items));
        return info;
    }

    @Test
    public void savedSessionsComeBackNewestFirstWithTheirSentences() throws Exception {
        CompletableFuture<Long> saved = new CompletableFuture<>();
        repo.save(session(1000, "one", "two"), saved::complete);
        // The async save's id comes from the callback, with a wait of up to 5 s.
        long first = saved.get(5, TimeUnit.SECONDS);
        assertTrue(first > 0);
        long second = repo.saveSync(session(2000, "three"));

        List<SimulInterpInfoListItem> all = repo.getAllSync();
        assertEquals(2, all.size());
        // The session with add time 2000 is listed first. Ids, not contents, tell the two sessions
        // apart.
        assertEquals(second, all.get(0).getId());
        assertEquals(first, all.get(1).getId());
        SimulInterpInfoListItem back = repo.getSync(first);
        assertEquals(10000, back.getDuration());
        assertEquals("ja-JP", back.getOutLang());
        // Items come back in saved order: index 1 is "two" with its derived translation.
        assertEquals(2, back.getRecords().size());
        assertEquals("two", back.getRecords().get(1).getSrc());
        assertEquals("[ja] two", back.getRecords().get(1).getTrans());
    }

    @Test
    public void valuesGoInAsParameters_deleteRemovesOnlyThatSession() throws Exception {
        String odd = "it's \"x\"); DROP TABLE simul_interp_info; --";
        long keep = repo.saveSync(session(1, "kept"));
        SimulInterpInfoListItem info = session(2, odd);
        // The odd text goes into the session's own field and into its only item, so both the
        // session value and the nested item must round-trip.
        info.setSrcLang(odd);
        long id = repo.saveSync(info);
        assertEquals(odd, repo.getSync(id).getSrcLang());
        assertEquals(odd, repo.getSync(id).getRecords().get(0).getSrc());

        CompletableFuture<Boolean> deleted = new CompletableFuture<>();
        repo.delete(id, deleted::complete);
        assertTrue(deleted.get(5, TimeUnit.SECONDS));
        // After the async delete reported success, deleting the same id again reports false.
        assertFalse(repo.deleteSync(id));
        assertNull(repo.getSync(id));
        // Exactly one session remains, and it is the one kept, so delete removed only its target.
        assertEquals(1, repo.getAllSync().size());
        assertEquals(keep, repo.getAllSync().get(0).getId());
    }
}
