/*
 * Runs registration end to end on drawn faces. FaceAIUtils turns a photo into a 192-float
 * embedding and a square crop, and reports error codes for bad photos. FaceSearchImagesManger
 * writes a JPEG and a library row keyed by the file name, and deletes both together. The tests
 * also cover AddFaceUtils crops, the FaceSearchEmbeddingManger rows, FaceEmbedding files, and
 * BaseImageDispose saving. Most SDK results arrive asynchronously, so the tests wait with
 * Host.await before asserting.
 */
package com.ai.face.base.baseImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import androidx.room.Room;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.core.db.SearchEmbedding;
import com.ai.face.faceSearch.search.FaceSearchEmbeddingManger;
import com.ai.face.faceSearch.search.FaceSearchImagesManger;
import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Application app;
    private File faces;

    /** Records FaceAIUtils' answers. */
    static class Result implements FaceAIUtils.Callback {
        Bitmap bitmap;
        float[] embedding;
        /**
         * Set inside onSuccess so the test can check which thread delivered the result.
         */
        boolean onMainThread;
        /**
         * Every failure code in arrival order; success leaves the list empty.
         */
        final List<Integer> errors = new ArrayList<>();

        public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
            this.bitmap = bitmap;
            embedding = faceEmbedding;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        public void onFailed(String msg, int errorCode) {
            errors.add(errorCode);
        }
    }

    @Before
    public void setUp() {
        app = Host.signedApp();
        // The same folder the example searches, holding the library's face images.
        faces = new File(app.getFilesDir(), "faces");
    }

    /**
     * Decodes from the file's bytes rather than a path.
     */
    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // JPEG files start with the bytes FF D8; the second byte is read only if the first
            // matches.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void registersAFacePhotoIntoTheLibrary() throws IOException {
        Result result = new Result();
        FaceAIUtils.Companion.getInstance(app).disposeBaseFaceImage(app, FaceDrawing.face(300, 340, new FaceDrawing.Face()), result);
        Host.await(() -> result.embedding != null);
        assertTrue(result.onMainThread);
        assertEquals(192, result.embedding.length);
        // The returned crop is square.
        assertEquals(result.bitmap.getWidth(), result.bitmap.getHeight());

        String path = new File(faces, "alice.jpg").getPath();
        float[][] stored = new float[1][];
        FaceSearchImagesManger.Companion.getInstance(app).insertOrUpdateFaceImage(FaceDrawing.face(300, 340, new FaceDrawing.Face()), path,
                new FaceSearchImagesManger.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                        stored[0] = faceEmbedding;
                    }

                    public void onFailed(String msg) {
                    }
                });
        Host.await(() -> stored[0] != null);
        assertTrue(isJpeg(new File(path)));
        // Registering the same drawn photo through both APIs gives embeddings within 0.01 of each
        // other.
        assertArrayEquals(result.embedding, stored[0], 0.01f);

        // Opens a second Room instance on the app database's file, so the row read below comes
        // from disk, keyed by the file name "alice.jpg".
        String file = DatabaseManger.Companion.getDatabase(app).getOpenHelper().getReadableDatabase().getPath();
        DatabaseManger reopened = Room.databaseBuilder(app, DatabaseManger.class, file).allowMainThreadQueries().build();
        assertArrayEquals(stored[0], reopened.getEmbeddingDao().getEmbedding("alice.jpg").embedding, 0f);
    }

    @Test
    public void disposeBaseFaceImageReportsWhatIsWrongWithThePhoto() {
        FaceAIUtils utils = FaceAIUtils.Companion.getInstance(app);
        Result none = new Result(), empty = new Result(), two = new Result(), narrow = new Result();
        // Null photo gives -6, a blank picture -9, and two faces -11; each result records its own
        // codes.
        utils.disposeBaseFaceImage(app, null, none);
        utils.disposeBaseFaceImage(app, FaceDrawing.picture(300, 300), empty);
        Bitmap twoPeople = FaceDrawing.picture(600, 340, new FaceDrawing.Face().at(0.25f, 0.5f), new FaceDrawing.Face().at(0.75f, 0.5f));
        Bitmap[] twoCrop = new Bitmap[1];
        utils.disposeBaseFaceImage(app, twoPeople, two);
        // checkFaceQuality on the two-face picture yields no crop either.
        AddFaceUtils.Companion.getInstance(app).checkFaceQuality(twoPeople, callback(twoCrop, 0));
        utils.disposeBaseFaceImage(app, FaceDrawing.face(160, 260, new FaceDrawing.Face().size(150, 200)), narrow);
        // Waits for the last request, then sleeps and idles so the earlier requests' callbacks
        // have had time to arrive.
        Host.await(() -> narrow.embedding != null);
        Host.sleep(50);
        Host.idle(20);

        assertEquals(Arrays.asList(-6), none.errors);
        assertEquals(Arrays.asList(-9), empty.errors);
        assertEquals(Arrays.asList(-11), two.errors);
        assertNull("several faces fail and nothing is registered", two.bitmap);
        assertNull(twoCrop[0]);
        assertEquals("a narrow picture is padded, so its face crop stays square", narrow.bitmap.getWidth(), narrow.bitmap.getHeight());
    }

    @Test
    public void addFaceUtilsSavesTheCropOnlyWhenGivenAPath() throws IOException {
        Bitmap[] crops = new Bitmap[2];
        File file = new File(app.getFilesDir(), "crop.jpg");
        AddFaceUtils utils = AddFaceUtils.Companion.getInstance(app);
        // Given a path, alignAndCropFace also writes the crop as a JPEG; checkFaceQuality gets no
        // path.
        utils.alignAndCropFace(FaceDrawing.face(400, 400, new FaceDrawing.Face()), file.getPath(), callback(crops, 0));
        utils.checkFaceQuality(FaceDrawing.face(400, 400, new FaceDrawing.Face()), callback(crops, 1));
        Host.await(() -> crops[0] != null && crops[1] != null);
        assertTrue(isJpeg(file));
        // The saved file has the same width as the crop returned to the callback.
        assertEquals(crops[0].getWidth(), decode(file).getWidth());

        int[] error = {0};
        utils.alignAndCropFace(tiltedInTheCorner(0.15f, 300), file.getPath(), new AddFaceUtils.Callback() {
            public void onSuccess(Bitmap bitmap) {
            }

            public void onFailed(String msg, int errorCode) {
                error[0] = errorCode;
            }
        });
        // The tilted face fails with -1, and the JPEG from the first call is still on disk.
        assertEquals(-1, error[0]);
        assertTrue("a failed update keeps the saved crop", file.exists());
    }

    /** A tilted face in a photo's corner: it is found, but no longer once its eyes are levelled. */
    private static Bitmap tiltedInTheCorner(float at, int width) {
        // Placed at (at, at) of a 300x300 picture with height 1.2 times the width, e.g. width 300
        // gives a 300x360 face.
        FaceDrawing.Face face = new FaceDrawing.Face().at(at, at).size(width, width * 6 / 5);
        face.eyeShiftY = -0.25f;
        face.eyeSize = 0.08f;
        face.eyeTilt = 0.2f;
        return FaceDrawing.face(300, 300, face);
    }

    /**
     * Stores a successful crop into into[index] and ignores failures.
     */
    private static AddFaceUtils.Callback callback(Bitmap[] into, int index) {
        return new AddFaceUtils.Callback() {
            public void onSuccess(Bitmap bitmap) {
                into[index] = bitmap;
            }

            public void onFailed(String msg, int errorCode) {
            }
        };
    }

    @Test
    public void faceImagesAreDeletedWithTheirRows() {
        FaceSearchImagesManger images = FaceSearchImagesManger.Companion.getInstance(app);
        FaceSearchEmbeddingManger library = FaceSearchEmbeddingManger.Companion.getInstance(app);
        String[] names = {"a.jpg", "b.jpg"};
        for (String name : names) {
            int[] done = {0};
            images.insertOrUpdateFaceImage(FaceDrawing.face(300, 340, new FaceDrawing.Face()), new File(faces, name).getPath(),
                    new FaceSearchImagesManger.Callback() {
                        public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                            done[0] = 1;
                        }

                        public void onFailed(String msg) {
                        }
                    });
            // Waits for each image before registering the next.
            Host.await(() -> done[0] == 1);
        }
        String[] failed = {null};
        images.insertOrUpdateFaceImage(tiltedInTheCorner(0.1f, 200), new File(faces, "b.jpg").getPath(),
                new FaceSearchImagesManger.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                    }

                    public void onFailed(String msg) {
                        failed[0] = msg;
                    }
                });
        // Checked straight after the call, so onFailed has already run before
        // insertOrUpdateFaceImage returns.
        assertTrue(failed[0], failed[0].startsWith("face align error"));
        assertTrue("a failed update keeps the stored image", new File(faces, "b.jpg").exists());

        // The first delete of a.jpg returns true; the repeat at the end returns false once the
        // file is gone.
        assertTrue(images.deleteFaceImage(new File(faces, "a.jpg").getPath()));
        // The row goes away asynchronously, while b.jpg's row remains.
        Host.await(() -> library.getFaceEmbedding("a.jpg") == null);
        assertNotNull(library.getFaceEmbedding("b.jpg"));
        assertFalse(images.deleteFaceImage(new File(faces, "a.jpg").getPath()));

        // Clearing the folder removes the image files, and the rows follow asynchronously.
        assertTrue(images.clearFaceImages(faces.getPath()));
        assertFalse(new File(faces, "b.jpg").exists());
        Host.await(() -> library.getFaceEmbeddings().isEmpty());
    }

    @Test
    public void embeddingManagerKeepsTheLibrary() {
        FaceSearchEmbeddingManger library = FaceSearchEmbeddingManger.Companion.getInstance(app);
        float[] one = new float[192], two = new float[192];
        one[0] = 1f;
        two[1] = 1f;
        // The folder path ends with "/" and the name "carol" becomes the file written there, as
        // the check below shows.
        library.insertOrUpdateFace(FaceDrawing.face(200, 200, new FaceDrawing.Face().size(100, 120)), app.getFilesDir().getPath() + "/", "carol", one);
        library.insertOrUpdateFaceEmbeddings(Arrays.asList(new SearchEmbedding("dave", two, 1L), new SearchEmbedding("erin", two, 2L)));
        // carol plus the two listed rows make three.
        Host.await(() -> library.getFaceEmbeddings().size() == 3);
        assertTrue(new File(app.getFilesDir(), "carol").exists());

        // Replaces carol's embedding; the wait below is needed because the update lands
        // asynchronously.
        library.insertOrUpdateFaceEmbedding("carol", two);
        library.deleteFaceEmbedding("dave");
        Host.await(() -> library.getFaceEmbedding("dave") == null);
        Host.await(() -> library.getFaceEmbedding("carol").embedding[1] == 1f);
        assertArrayEquals(two, library.getFaceEmbedding("carol").embedding, 0f);
        library.clearFaceEmbeddings();
        Host.await(() -> library.getFaceEmbeddings().isEmpty());
    }

    @Test
    public void embeddingFilesRoundTrip() {
        float[] embedding = {0.5f, -1.25f, 3f};
        FaceEmbedding.saveEmbedding(app, "me.bin", embedding);
        assertArrayEquals(embedding, FaceEmbedding.loadEmbedding(app, "me.bin"), 0f);
        // A missing file and a file saved from null both load as an empty array, not null.
        assertEquals(0, FaceEmbedding.loadEmbedding(app, "missing.bin").length);
        FaceEmbedding.saveEmbedding(app, "none.bin", null);
        assertEquals(0, FaceEmbedding.loadEmbedding(app, "none.bin").length);
    }

    @Test
    public void baseImageIsSavedAndEmbedded() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseImageDispose dispose = new BaseImageDispose(app, BaseImageDispose.PERFORMANCE_MODE_FAST, new BaseImageCallBack() {
        });
        Bitmap face = FaceDrawing.face(240, 240, new FaceDrawing.Face());
        String dir = new File(app.getFilesDir(), "base").getPath();
        // Returns the embedding and writes base.jpg; both saved files are 222x222 although the
        // face is 240x240.
        float[] saved = dispose.saveBaseImage(face, dir, "base.jpg");
        dispose.saveBaseBitmap(face, dir, "copy.jpg");

        Bitmap stored = decode(new File(dir, "base.jpg"));
        assertEquals(222, stored.getWidth());
        assertEquals(222, decode(new File(dir, "copy.jpg")).getHeight());
        assertEquals(192, saved.length);
        // The returned embedding equals that of the face scaled to 222x222, so it is taken from
        // the scaled image.
        assertArrayEquals(saved, dispose.getBaseImageEmbedding(Bitmap.createScaledBitmap(face, 222, 222, true)), 0f);
        // Saving a base image adds no search-library row under its file name.
        assertNull(FaceSearchEmbeddingManger.Companion.getInstance(app).getFaceEmbedding("base.jpg"));
        dispose.release();
    }
}
