/*
 * Tests EventUploadTask and FileUploadTask against a local UploadServer, checking each batch the
 * server kept (id, vid, lines) and each message the handler got. Every test gets a fresh server
 * and config. tearDown closes the server and resets the upload switch and the test-tool hook,
 * which are process-wide and would otherwise carry into later tests. run executes a task on the
 * test thread and then idles the main looper. So every message queued so far, including one a test
 * sent first, is in received when run returns.
 */
package app.athena.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.athena.core.UploadSwitch;

import com.transsion.athena.config.data.model.UploadConfig;
import com.transsion.athena.data.EventRecord;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.DeviceIdentity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTasksTest {
    private static final long EVENT = 42;
    private static final String OLD_VID = "vid-of-an-earlier-run";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each message is copied with Message.obtain because the looper recycles the original once
     * handleMessage returns.
     */
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };
    private UploadServer server;
    private UploadConfig config;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer();
        config = new UploadConfig();
        config.url = server.url();
    }

    @After
    public void tearDown() {
        server.close();
        UploadSwitch.getInstance().setUploadEnabled(EVENT, false);
        AthenaAnalytics.setTestToolAPI(null);
    }

    private static String line(String vid, int n) {
        return "{\"vid\":\"" + vid + "\",\"n\":" + n + "}";
    }

    private void run(UploadTask task) {
        task.setHandler(handler);
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Batches are indexed in the order the server received them.
     */
    private void assertBatch(int index, String vid, String... lines) {
        UploadServer.Batch batch = server.batches().get(index);
        assertEquals(vid, batch.vid);
        assertEquals(List.of(lines), batch.lines);
    }

    @Test
    public void eventBatchWithSwitchOffGoesUnderCurrentVidAndIsReported() {
        String content = line(OLD_VID, 1) + "\n" + line(OLD_VID, 2);
        List<String> heard = new ArrayList<>();
        AthenaAnalytics.setTestToolAPI((id, count, text) -> heard.add(id + "/" + count + "/" + text));
        // A what 1 message queued before the task shows where the result lands. Behind it means
        // the result was sent normally; ahead of it means it was sent to the front.
        handler.sendEmptyMessage(1);

        run(new EventUploadTask(new EventRecord(EVENT, content, 2, true, 7), 1000L, config));

        assertEquals(1, server.batches().size());
        // With the switch off, the whole batch goes under the current run's vid although both
        // lines carry OLD_VID.
        assertBatch(0, DeviceIdentity.getVid(), line(OLD_VID, 1), line(OLD_VID, 2));
        assertEquals(EVENT, server.batches().get(0).id);
        assertEquals(List.of(EVENT + "/2/" + content), heard);
        assertEquals(2, received.size());
        assertEquals("a code 0 result keeps its place in the queue", 1, received.get(0).what);
        assertEquals(306, received.get(1).what);
        UploadResult result = (UploadResult) received.get(1).obj;
        assertEquals(0, result.code);
        assertEquals(EVENT, result.eventId);
        assertEquals(7, result.sequence);
        assertTrue(result.retryable);
        // The result echoes the record's event id, sequence 7 and retry flag, and the creation
        // time given to the task.
        assertEquals(1000L, result.createTime);
    }

    @Test
    public void eventBatchWithSwitchOnGoesUnderTheVidItsLinesCarry() {
        UploadSwitch.getInstance().setUploadEnabled(EVENT, true);
        String cur = DeviceIdentity.getVid();

        // Three cases follow. Lines from the first current-vid line onward go under the current
        // vid, so [cur, OLD] is one batch under cur. With no current line, [OLD, other] goes under
        // the last line's vid. [OLD, OLD, cur, cur] splits into an OLD batch, then a cur batch.
        run(new EventUploadTask(new EventRecord(EVENT, line(cur, 1) + "\n" + line(OLD_VID, 2), 2, false, 1), 0, config));
        assertEquals(1, server.batches().size());
        assertBatch(0, cur, line(cur, 1), line(OLD_VID, 2));

        run(new EventUploadTask(new EventRecord(EVENT, line(OLD_VID, 1) + "\n" + line("other", 2), 2, false, 2), 0, config));
        assertEquals(2, server.batches().size());
        assertBatch(1, "other", line(OLD_VID, 1), line("other", 2));

        String split = line(OLD_VID, 1) + "\n" + line(OLD_VID, 2) + "\n" + line(cur, 3) + "\n" + line(cur, 4);
        run(new EventUploadTask(new EventRecord(EVENT, split, 4, false, 3), 0, config));
        assertEquals(4, server.batches().size());
        assertBatch(2, OLD_VID, line(OLD_VID, 1), line(OLD_VID, 2));
        assertBatch(3, cur, line(cur, 3), line(cur, 4));

        // One message per task, even for the record split into two posts.
        assertEquals(3, received.size());
        for (Message message : received) {
            assertEquals(306, message.what);
            assertEquals(0, ((UploadResult) message.obj).code);
        }
    }

    @Test
    public void eventUploadFailures() {
        handler.sendEmptyMessage(1);
        // The record claims 3 lines but its content holds 1. The test expects no post and a code 1
        // result sent to the front of the queue.
        run(new EventUploadTask(new EventRecord(EVENT, line(OLD_VID, 1), 3, false, 1), 0, config));
        assertEquals(0, server.batches().size());
        assertEquals(306, received.get(0).what);
        assertEquals("a non-zero result goes to the front", 1, received.get(1).what);
        assertEquals(1, ((UploadResult) received.get(0).obj).code);

        EventUploadTask cancelled = new EventUploadTask(new EventRecord(EVENT, line(OLD_VID, 1), 1, false, 1), 0, config);
        // Cancelled before execute, the task posts nothing and sends no message.
        cancelled.cancel();
        run(cancelled);
        assertEquals(0, server.batches().size());
        assertEquals(2, received.size());

        UploadSwitch.getInstance().setUploadEnabled(EVENT, true);
        // The server refuses the OLD_VID part, so the current part after it is never posted and
        // the handler gets a 307.
        server.refuse(OLD_VID);
        String split = line(OLD_VID, 1) + "\n" + line(DeviceIdentity.getVid(), 2);
        run(new EventUploadTask(new EventRecord(EVENT, split, 2, false, 1), 0, config));
        assertEquals("the current part waits for the older one", 0, server.batches().size());
        assertEquals(3, received.size());
        assertEquals(307, received.get(2).what);

        // With the server closed the post cannot connect, and the 307 message carries a String
        // rather than an UploadResult.
        server.close();
        run(new EventUploadTask(new EventRecord(EVENT, line(OLD_VID, 1), 1, false, 1), 0, config));
        assertEquals(4, received.size());
        assertEquals(307, received.get(3).what);
        assertTrue(received.get(3).obj instanceof String);
    }

    @Test
    public void fileUploadPostsUploadFilesAndDeletesThemAfterSuccess() throws Exception {
        File upload = folder.newFile("events_upload.log");
        Files.writeString(upload.toPath(), "a\nb\nc\n");
        File other = folder.newFile("events.log");
        Files.writeString(other.toPath(), "a\n");

        run(new FileUploadTask(5, upload, config));
        run(new FileUploadTask(6, other, config));

        assertEquals(1, server.batches().size());
        // The trailing newline adds no empty line, these posts carry no vid, and the server
        // records the task's id 5.
        assertBatch(0, null, "a", "b", "c");
        assertEquals(5, server.batches().get(0).id);
        // Only the first file is posted and deleted; events.log is neither posted nor deleted.
        assertFalse(upload.exists());
        assertTrue(other.exists());
        assertTrue("a code 0 result is not reported", received.isEmpty());

        File fixed = folder.newFile("fixed");
        File shift = folder.newFile("shift");
        // This constructor posts the given content and, after success, deletes both files in the
        // array.
        run(new FileUploadTask(7, "{\"k\":1}", new File[] {fixed, shift}, config));
        assertBatch(1, null, "{\"k\":1}");
        assertFalse(fixed.exists());
        assertFalse(shift.exists());
    }

    @Test
    public void fileUploadFailures() throws Exception {
        // The test expects this two-line plain-text content to be turned down before any post,
        // with a code 1 result.
        run(new FileUploadTask(8, "line one\nline two", new File[] {folder.newFile("a"), folder.newFile("b")}, config));
        assertEquals(0, server.batches().size());
        assertEquals(1, received.size());
        assertEquals(306, received.get(0).what);
        assertEquals(1, ((UploadResult) received.get(0).obj).code);

        File upload = folder.newFile("upload.log");
        Files.writeString(upload.toPath(), "a\n");
        server.close();
        // Unlike the event task's 307, a failed file post keeps the file and adds no message.
        run(new FileUploadTask(9, upload, config));
        assertTrue("a failed post keeps the file", upload.exists());
        assertEquals(1, received.size());
    }
}
