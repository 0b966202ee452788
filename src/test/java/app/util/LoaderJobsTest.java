/*
 * Checks DeviceUtils' loader helpers under Robolectric: cache directory choice, executor ordering,
 * copyStream's progress and cancellation rules, closeQuietly and the default displayer. task()
 * builds LoadTasks whose listener records each count into progress and can set the interrupt flag
 * at a chosen count; clearInterrupt resets that flag after each test.
 */
package app.util;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import app.lib.loader.core.LoadTask;
import app.lib.loader.core.queue.ProcessingOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoaderJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] data = new byte[1000];
    /**
     * Collects every current value the listener sees; JUnit makes a fresh instance per test, so it
     * starts empty.
     */
    private final List<Integer> progress = new ArrayList<>();

    @After
    public void clearInterrupt() {
        // Thread.interrupted clears the flag, so an interrupt left set here cannot cancel a later
        // copy on the same thread.
        Thread.interrupted();
    }

    @Test
    public void cacheDirectoryIsExternalWithNomediaWhenPreferredMountedAndPermitted() {
        // Both mounted storage and the write permission are needed; the next test drops the
        // permission and gets the internal cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = DeviceUtils.getCacheDirectory(app, true);
        assertTrue(dir.getPath().endsWith("Android/data/" + app.getPackageName() + "/cache"));
        assertTrue(new File(dir, ".nomedia").exists());
        assertEquals(app.getCacheDir(), DeviceUtils.getCacheDirectory(app, false));
    }

    @Test
    public void cacheDirectoryIsInternalWithoutPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(app.getCacheDir(), DeviceUtils.getCacheDirectory(app, true));
    }

    @Test
    public void executorsTakeQueuedTasksInTheirOrderOnNamedThreads() throws Exception {
        // Expected 3,2,1 for LIFO and 1,2,3 for FIFO, because runOrder holds the worker until all
        // three tasks are queued.
        assertEquals(Arrays.asList(3, 2, 1), runOrder(ProcessingOrder.LIFO));
        assertEquals(Arrays.asList(1, 2, 3), runOrder(ProcessingOrder.FIFO));
        List<String> thread = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        DeviceUtils.createCachedExecutor().execute(() -> {
            thread.add(Thread.currentThread().getName() + "@" + Thread.currentThread().getPriority());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("uil-pool-d-1@5", thread.get(0));
    }

    private List<Integer> runOrder(ProcessingOrder order) throws Exception {
        ExecutorService executor = (ExecutorService) DeviceUtils.createTaskExecutor(1, 3, order);
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch release = new CountDownLatch(1);
        // With the worker held until release, tasks 1 to 3 wait in the queue and leave it in the
        // executor's order.
        executor.execute(() -> {
            assertEquals(3, Thread.currentThread().getPriority());
            assertTrue(Thread.currentThread().getName().startsWith("uil-pool-"));
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        for (int i = 1; i <= 3; i++) {
            int n = i;
            executor.execute(() -> ran.add(n));
        }
        release.countDown();
        // shutdown still runs queued tasks; awaitTermination makes sure ran holds all three before
        // it is returned.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        return ran;
    }

    @Test
    public void copyStreamCopiesAllBytesAndReportsProgress() throws IOException {
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(DeviceUtils.copyStream(new ByteArrayInputStream(data), out, task(false, null), 100));
        assertArrayEquals(data, out.toByteArray());
        // Expects a report before the first chunk and after each of the ten 100-byte chunks.
        assertEquals(Arrays.asList(0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000), progress);
    }

    @Test
    public void cancelledCopyStopsOnlyBelowThreeQuarters() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the flag already set, the copy writes nothing and returns false.
        Thread.currentThread().interrupt();
        assertFalse(DeviceUtils.copyStream(new ByteArrayInputStream(data), out, task(false, null), 100));
        assertEquals(0, out.size());
        Thread.interrupted();

        // The listener interrupts at 500, and the copy ends with 600 bytes and false: 600 of 1000
        // is below three quarters.
        assertFalse(DeviceUtils.copyStream(new ByteArrayInputStream(data), out, task(false, 500), 100));
        assertEquals(600, out.size());
        Thread.interrupted();

        // The previous copy left 600 bytes in out.
        out.reset();
        // The listener interrupts at 800, past three quarters, so the copy ignores the flag and
        // finishes all 1000 bytes.
        assertTrue(DeviceUtils.copyStream(new ByteArrayInputStream(data), out, task(false, 800), 100));
        assertEquals(1000, out.size());

        // A null target reads as stale at once, so this copy returns false without any interrupt.
        LoadTask stale = new LoadTask(null, false, null, null, Runnable::run);
        assertFalse(DeviceUtils.copyStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), stale, 100));
    }

    @Test
    public void uninterruptibleCopyGoesOnAndPostsNoProgress() throws IOException {
        // The copy is interrupted before it starts, yet an uninterruptible task copies to the end.
        Thread.currentThread().interrupt();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(DeviceUtils.copyStream(new ByteArrayInputStream(data), out, task(true, null), 100));
        assertEquals(1000, out.size());
        // Expects not even the initial 0 report for an uninterruptible task.
        assertTrue(progress.isEmpty());
    }

    /** A task whose listener records progress and interrupts the thread at interruptAt bytes. */
    private LoadTask task(boolean uninterruptible, Integer interruptAt) {
        // With a null handler, runTask falls to this inline executor, so the listener's interrupt
        // lands on the copying thread and progress is filled before copyStream returns.
        Executor sameThread = Runnable::run;
        // The test instance is the target and outlives the copy, so the task never turns stale.
        return new LoadTask(this, uninterruptible, (current, total) -> {
            progress.add(current);
            if (interruptAt != null && current == interruptAt) {
                Thread.currentThread().interrupt();
            }
        }, null, sameThread);
    }

    @Test
    public void closeQuietlySwallowsFailureAndNull() {
        DeviceUtils.closeQuietly(null);
        boolean[] closed = {false};
        // The IOException from close must not escape, and closed shows close was still called.
        DeviceUtils.closeQuietly((Closeable) () -> {
            closed[0] = true;
            throw new IOException("close failed");
        });
        assertTrue(closed[0]);
    }

    @Test
    public void defaultDisplayerShowsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ImageView view = new ImageView(app);
        DeviceUtils.createDefaultDisplayer().display(bitmap, view);
        // assertSame proves the view holds this very bitmap instance.
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
