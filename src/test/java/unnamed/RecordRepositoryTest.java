/*
 * Checks RecordRepository on the Robolectric application. An async save passes the new row id to
 * its callback, and saving an entity that carries an id updates that row. getAllSync lists records
 * newest first by add time. A title with quotes and SQL text round-trips unchanged. Rename,
 * updateSummary and delete report success, and a second delete of the same id reports false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selviro.ai.database.entity.RecordInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordRepositoryTest {

    private final RecordRepository repo = RecordRepository.getInstance();

    @Before
    public void setUp() {
        AppContextProvider.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Each record gets a title, an add time and text derived from the title. The add time drives
     * the list order checked below.
     */
    private static RecordInfoEntity record(String title, long addTime) {
        RecordInfoEntity e = new RecordInfoEntity();
        e.setTitle(title);
        e.setAddTime(addTime);
        e.setTextData("text of " + title);
        return e;
    }

    @Test
    public void saveInsertsThenUpdatesSameRow_listIsNewestFirst() throws Exception {
        CompletableFuture<Long> saved = new CompletableFuture<>();
        repo.save(record("old", 1000), saved::complete);
        // The async callback completes a CompletableFuture, so the test blocks up to 5 s for the
        // worker's id.
        long id = saved.get(5, TimeUnit.SECONDS);
        assertTrue(id > 0);
        repo.saveSync(record("new", 2000));

        // getSync returns the stored entity with its id, so saving it again takes the update path.
        // The same id comes back and the row count stays at 2.
        RecordInfoEntity again = repo.getSync(id);
        again.setDuration(4200);
        assertEquals(id, repo.saveSync(again));

        List<RecordInfoEntity> all = repo.getAllSync();
        assertEquals(2, all.size());
        // "new" has add time 2000 against 1000, so it comes first. The older row at index 1
        // carries the duration set through the update.
        assertEquals("new", all.get(0).getTitle());
        assertEquals(4200, all.get(1).getDuration());
    }

    @Test
    public void valuesGoInAsParameters_renameSummaryAndDelete() throws Exception {
        // The title mixes quotes, a closing parenthesis and a DROP TABLE statement. It only
        // round-trips if values are bound as parameters rather than spliced into SQL.
        String odd = "it's \"x\"); DROP TABLE record_info; --";
        long id = repo.saveSync(record(odd, 1));
        assertEquals(odd, repo.getSync(id).getTitle());

        CompletableFuture<Boolean> renamed = new CompletableFuture<>();
        repo.rename(id, "renamed", renamed::complete);
        assertTrue(renamed.get(5, TimeUnit.SECONDS));
        CompletableFuture<Boolean> summarised = new CompletableFuture<>();
        repo.updateSummary(id, "short", summarised::complete);
        assertTrue(summarised.get(5, TimeUnit.SECONDS));
        assertEquals("renamed", repo.getSync(id).getTitle());
        assertEquals("short", repo.getSync(id).getSummary());

        assertTrue(repo.deleteSync(id));
        // Deleting an id with no row left returns false, and getSync then gives null.
        assertFalse(repo.deleteSync(id));
        assertNull(repo.getSync(id));
    }
}
