/*
 * Each test opens a fresh in-memory Room database, so no rows carry over between tests. The tests
 * check that a faceID or name key replaces its row, and that null arrays and fields come back as
 * null. They also check that observed LiveData emits once per change and that ByteConverter stores
 * floats as big-endian bytes.
 */
package app.face.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.core.db.SearchEmbedding;
import com.ai.face.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import face.runtime.AnalysisResult;

@RunWith(RobolectricTestRunner.class)
public class FaceDaoImplTest {
    private FaceDao dao;

    @Before
    public void openDatabase() {
        // allowMainThreadQueries lets the tests call the DAO directly on the test thread.
        dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DatabaseManger.class)
                .allowMainThreadQueries().build().getEmbeddingDao();
    }

    /**
     * 192 zeros with only the first value set, so rows can be told apart by v[0].
     */
    private static float[] vector(float first) {
        float[] v = new float[192];
        v[0] = first;
        return v;
    }

    @Test
    public void theSameKeyReplacesItsRowAndDeletesGoByKey() {
        dao.insertEmbedding(new SearchEmbedding("ann", vector(1f), 1L));
        // The second "ann" replaces the first one, so only ann and ben remain: a size of 2,
        // holding ann's newer value 2 and time 2.
        dao.insertEmbeddings(Arrays.asList(new SearchEmbedding("ann", vector(2f), 2L), new SearchEmbedding("ben", vector(3f), 3L)));
        assertEquals(2, dao.getAllEmbeddings().size());
        assertEquals(2f, dao.getEmbedding("ann").embedding[0], 0f);
        assertEquals(2L, dao.getEmbedding("ann").updateTime);

        // A null key deletes nothing; the count of 1 below comes only from deleting "ann".
        dao.deleteEmbedding(null);
        dao.deleteEmbedding("ann");
        assertNull(dao.getEmbedding("ann"));
        assertEquals(1, dao.getAllEmbeddings().size());

        dao.insertAnalysis(new AnalysisResult("count", "1"));
        dao.insertAnalysis(new AnalysisResult("count", "2"));
        // Clears only the embeddings; the analysis row survives, and "count" holds "2" because its
        // second insert replaced the first.
        dao.deleteAllEmbeddings();
        assertEquals(0, dao.getAllEmbeddings().size());
        assertEquals("2", dao.getAnalysis("count").getTag());
        assertNull(dao.getAnalysis("other"));
    }

    @Test
    public void nullFieldsAreStoredAsNull() {
        SearchEmbedding empty = new SearchEmbedding("cat", null, 5L);
        dao.insertEmbedding(empty);
        SearchEmbedding read = dao.getEmbedding("cat");
        assertNull(read.embedding);
        assertNull(read.tag);
        assertNull(read.group);
    }

    @Test
    public void observedEmbeddingsEmitOnEveryChange() {
        List<Integer> sizes = new ArrayList<>();
        LiveData<List<SearchEmbedding>> live = dao.observeEmbeddings();
        live.observeForever(list -> sizes.add(list.size()));
        // The first emission is the empty table; each later change adds exactly one size to the
        // list, giving 0, then 1, then 0.
        Host.await(() -> sizes.equals(Arrays.asList(0)));
        dao.insertEmbedding(new SearchEmbedding("dan", vector(1f), 1L));
        Host.await(() -> sizes.equals(Arrays.asList(0, 1)));
        dao.deleteEmbedding("dan");
        Host.await(() -> sizes.equals(Arrays.asList(0, 1, 0)));
    }

    @Test
    public void byteConverterPacksBigEndianFloats() {
        float[] values = vector(1f);
        values[191] = -2.5f;
        byte[] bytes = ByteConverter.toBytes(values);
        // 192 floats at 4 bytes each give 768 bytes.
        assertEquals(768, bytes.length);
        // 1.0f in IEEE 754 is 0x3F800000; its high byte coming first shows big-endian order.
        assertArrayEquals(new byte[]{0x3F, (byte) 0x80, 0, 0}, Arrays.copyOf(bytes, 4));
        assertArrayEquals(values, ByteConverter.toFloats(bytes), 0f);
        assertNull(ByteConverter.toBytes(null));
        assertNull(ByteConverter.toFloats(null));
    }
}
