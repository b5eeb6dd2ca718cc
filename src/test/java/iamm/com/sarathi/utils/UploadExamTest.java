/*
 * Robolectric tests of the UploadExam service against a MockWebServer: setUp saves a token and
 * profile id, writes a temporary PDF and starts an upload of it. Each test runs the started
 * service, waits for notification 9898 to show an expected text, and checks each recorded
 * multipart request.
 */
package iamm.com.sarathi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import iamm.com.sarathi.url.ApiConnector;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadExamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File exam;

    /** Plays the document picker's provider, which gives the picked file's type. */
    public static class Picker extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "application/pdf"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Picker.class, "picker");
        app.getSharedPreferences("info", 0).edit().putString("auth_token", "token1").putString("profile_id", "42").apply();
        exam = File.createTempFile("exam", ".pdf");
        Files.write(exam.toPath(), "exam bytes".getBytes());
        // BASE_URL is static and is read again by each getUploadClient call, so it is reset for
        // every test, and the second test can still repoint it later.
        ApiConnector.BASE_URL = server.url("/").toString();
        // Robolectric only records a started service, so runStartedService has to run it.
        UploadExam.startUpload(app, "content://picker/exam", exam.getPath(), "Unit test");
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9898);
    }

    private void runStartedService() {
        Robolectric.buildIntentService(UploadExam.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    private String await(String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns the current text, so a
        // mismatch reports what was actually shown.
        for (int i = 0; i < 100 && !text.contentEquals(shadowOf(notification()).getContentText()); i++) {
            Thread.sleep(50);
        }
        return shadowOf(notification()).getContentText().toString();
    }

    private void assertSent() throws InterruptedException {
        // Takes requests in arrival order, one per call; if none arrives within five seconds, this
        // gives null and the next line throws.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("token1", request.getHeader("Authorization"));
        assertEquals("42", request.getRequestUrl().queryParameter("profile_id"));
        assertTrue(request.getBody().readUtf8().matches("(?s).*name=\"description\".*Unit test.*name=\"exam\"; filename=\""
                + exam.getName() + "\".*exam bytes.*"));
    }

    @Test
    public void uploadsTheExamAndReportsSuccess() throws Exception {
        runStartedService();
        assertEquals("Upload in progress", await("Upload in progress"));
        // MockWebServer's default dispatcher holds the request until a response is queued, which
        // keeps the in-progress text showing long enough to be checked.
        server.enqueue(new MockResponse().setBody("{\"success\":\"SUCCESS\"}"));
        assertEquals("Upload Successful", await("Upload Successful"));
        assertSent();
    }

    @Test
    public void failedUploadsOfferUploadAgainUntilOneSucceeds() throws Exception {
        // Nothing listens on port 1, so this attempt fails without reaching the mock server and
        // leaves no request to check.
        ApiConnector.BASE_URL = "http://localhost:1/";
        runStartedService();
        assertEquals("Upload Failed", await("Upload Failed"));
        ApiConnector.BASE_URL = server.url("/").toString();
        // Queued for the three retries in order: the 401 and the FAILED body must both end as
        // Upload Failed, and the SUCCESS body as Upload Successful.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{\"success\":\"FAILED\"}"));
        server.enqueue(new MockResponse().setBody("{\"success\":\"SUCCESS\"}"));
        for (String outcome : new String[] {"Upload Failed", "Upload Failed", "Upload Successful"}) {
            assertEquals("Upload Again", notification().actions[0].title);
            // Sending the action is expected to record a new service start, which the next line
            // then takes and runs.
            notification().actions[0].actionIntent.send();
            runStartedService();
            assertEquals(outcome, await(outcome));
            assertSent();
        }
    }
}
