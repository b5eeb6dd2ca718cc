/*
 * Uploads one exam file and its description as a multipart request from a background service, and
 * reports progress and the outcome through a single notification. startUpload packs a content URI,
 * a file path and a description into an intent. onHandleIntent unpacks them and calls
 * handleActionUpload, which posts a progress notification and then enqueues the request. The
 * response callback rewrites that same notification, id 9898, through the builder and manager
 * fields that showProgressBar sets. On failure the notification gains an action that sends the
 * same three extras back to this service, which starts the whole path again.
 */
package iamm.com.sarathi.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import iamm.com.sarathi.R;
import iamm.com.sarathi.url.ApiConnector;
import iamm.com.sarathi.url.ApiInterfaces;
import iamm.com.sarathi.url.teacher.THomeworkModel;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class UploadExam extends IntentService {
    /**
     * These are shared between showProgressBar and hideProgressBar so that the result updates the
     * notification already on screen; hideProgressBar does nothing while either is still null.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    private static final String ACTION_UPLOAD = "iamm.com.sarathi.utils.action.UPLOAD";

    /**
     * These keys are used both by startUpload and by the retry intent in hideProgressBar, so the
     * two must stay in step.
     */
    private static final String EXTRA_URI = "iamm.com.sarathi.utils.extra.PARAM1";
    private static final String EXTRA_FILE_PATH = "iamm.com.sarathi.utils.extra.PARAM2";
    private static final String EXTRA_DESCRIPTION = "iamm.com.sarathi.utils.extra.PARAM3";


    public UploadExam() {
        super("UploadExam");
    }

    /**
     * The URI gives the MIME type of the upload, while the path gives its bytes and file name.
     */
    public static void startUpload(Context context, String uri, String filePath, String  hwDescription) {
        Intent intent = new Intent(context, UploadExam.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_DESCRIPTION, hwDescription);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_UPLOAD.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_URI);
                String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                String hwDescription = intent.getStringExtra(EXTRA_DESCRIPTION);
                handleActionUpload(Uri.parse(uri), new File(filePath), hwDescription);
            }
        }
    }

    /**
     * Handle action Upload in the provided background thread with the provided
     * parameters.
     */
    private void handleActionUpload(final Uri fileUri, final File file, final String hwDescription) {
        // Both outcomes in the callback reuse the id 9898, so the result replaces this progress
        // notification.
        showProgressBar(9898);
        ApiInterfaces apiInterfaces = ApiConnector.getUploadClient().create(ApiInterfaces.class);

        // When fileUri is null the part stays null, and the request is sent with body passed as
        // null alongside the description.
        MultipartBody.Part body = null;
        if (fileUri != null) {
            // create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse(getContentResolver().getType(fileUri)), file);

            // MultipartBody.Part is used to send also the actual file name
            body = MultipartBody.Part.createFormData("exam", file.getName(), requestFile);
        }

        // add another part within the multipart request
        RequestBody description = RequestBody.create(MultipartBody.FORM, hwDescription);

        // finally, execute the request
        Call<THomeworkModel> call = apiInterfaces.uploadFile(InfoPreference.authToken(UploadExam.this), InfoPreference.getProfileId(UploadExam.this), description, body);
        // enqueue runs the request asynchronously, so handleActionUpload returns at once and the
        // outcome is handled later in the callbacks.
        call.enqueue(new Callback<THomeworkModel>() {
            @Override
            public void onResponse(Call<THomeworkModel> call, Response<THomeworkModel> response) {
                // Success needs HTTP 200 and a body whose success field equals "SUCCESS"; any
                // other status or value falls through to the failure notification below.
                if(response.isSuccessful() && response.code() == 200) {
                    if (response.body().getSuccess().equals("SUCCESS")) {
                        hideProgressBar(9898, "Upload Successful", fileUri, file, hwDescription);
                        return;
                    }
                }
                hideProgressBar(9898, "Upload Failed", fileUri, file, hwDescription);
            }

            @Override
            public void onFailure(Call<THomeworkModel> call, Throwable t) {
                // Network or conversion errors take the same failure path, which also adds the
                // retry action.
                hideProgressBar(9898, "Upload Failed", fileUri, file, hwDescription);
            }
        });
    }

    private void showProgressBar(int notificationId) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); creating the same channel on
        // every upload leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.CHANNEL_ID), "Uploading Exam File",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID));

        // setProgress(100, 0, true) shows an indeterminate bar, because the upload reports no byte
        // counts.
        builder.setContentTitle("Exam File")
                .setContentText("Upload in progress")
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, 0, true);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The method reuses the builder from showProgressBar, so the title and icon carry over; the
     * URI, file and description are needed only to rebuild the retry intent.
     */
    private void hideProgressBar(int notificationId, String contentText, Uri fileUri, File file, String hwDescription) {
        if (builder != null) {
            if (notificationManager != null) {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setContentText(contentText)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(null)
                        .setProgress(0, 0, false);
                PendingIntent pendingIntent;
                // The retry action depends on this exact text, which must match the string passed
                // on failure.
                if (contentText.equals("Upload Failed")) {
                    Intent intent = new Intent(this, UploadExam.class);
                    intent.setAction(ACTION_UPLOAD);
                    intent.putExtra(EXTRA_URI, fileUri.toString());
                    intent.putExtra(EXTRA_FILE_PATH, file.getPath());
                    intent.putExtra(EXTRA_DESCRIPTION, hwDescription);
                    // With FLAG_UPDATE_CURRENT and the fixed request code 67644, a later failure
                    // replaces the extras of an earlier pending retry instead of creating a second
                    // one.
                    pendingIntent = PendingIntent.getService(this, 67644, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Tapping Upload Again starts this service with ACTION_UPLOAD, so
                    // onHandleIntent runs the full upload again with the same file.
                    builder.addAction(R.drawable.ic_document, "Upload Again", pendingIntent);
                }
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }
}
