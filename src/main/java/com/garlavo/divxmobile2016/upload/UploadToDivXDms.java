/*
 * Polls a media server for the progress of one upload transfer and passes what it learns on as
 * upload broadcasts. call() announces the start and then loops. Each pass posts a SOAP
 * GetTransferProgress request that names the transfer id to the URL from the intent. It pulls the
 * status and byte counts out of the XML reply with extractBetween, broadcasts progress, completion
 * or an error, and waits half a second. The status field and the two counters carry over between
 * passes, so the 500 rule can compare against the last counts seen.
 */
package com.garlavo.divxmobile2016.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garlavo.divxmobile2016.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.BufferedSink;

public class UploadToDivXDms extends UploadTask{

    /**
     * One client is created per task and reused for every poll.
     */
    private final OkHttpClient client = new OkHttpClient();

    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    private static final String STATUS_NO_SUCH_FILE_TRANSFER = "NoSuchFileTransfer";
    private static final String STATUS_ERROR = "ERROR";
    private static final String STATUS_STOPPED = "STOPPED";

    /**
     * Starts empty so the loop runs at least once; afterwards it holds the last status the server
     * reported.
     */
    private String status = "";
    /**
     * Both values come from intent extras and are read on every poll; a missing extra leaves them
     * null.
     */
    private final String mTransferId;
    private final String mDmsUploadUrl;


    public UploadToDivXDms(Context context, Intent intent) {
        super(context, intent, context.getString(R.string.title_dms_display_name));

        mDmsUploadUrl = intent.getStringExtra("dms-upload-url");
        mTransferId = intent.getStringExtra("transfer-id");
    }

    @Override
    public Void call() throws Exception {

        // These are the last byte counts from a successful reply. While they are still 0, no 500
        // reply can count as completion.
        long transferLength = 0;
        long TransferTotal = 0;

        broadcastUploadStart();

        // Only a COMPLETED status, from the reply or from the 500 rule below, or a break on
        // NoSuchFileTransfer, ERROR, STOPPED or IOException ends the loop.
        while (!status.equals(STATUS_COMPLETED)) {

            RequestBody body = new RequestBody() {

                @Override
                public MediaType contentType() {
                    return MediaType.parse("text/xml;charset=\"utf-8\"");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {

                    // Only the transfer id varies between polls; the rest of the envelope is fixed
                    // text.
                    String method =
                            "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                                    + "<s:Body>"
                                    + "<u:GetTransferProgress xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                                    + "<TransferID>"
                                    + mTransferId
                                    + "</TransferID>"
                                    + "</u:GetTransferProgress>"
                                    + "</s:Body>"
                                    + "</s:Envelope>".trim().replace(Character.toString((char) 0x2028), "");

                    sink.write(method.getBytes());
                }
            };

            Request.Builder builder = new Request.Builder();
            // The SOAPACTION header repeats the service type and action name that the body
            // invokes.
            builder.addHeader("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#GetTransferProgress\"")
                    .post(body)
                    .url(mDmsUploadUrl);

            Request request = builder.build();
            try {
                Call call = this.client.newCall(request);
                Response response = call.execute();
                // Any status outside 200 to 299 takes this branch.
                if (!response.isSuccessful()) {

                    // A 500 counts as a finished transfer only if the previous reply reported
                    // equal, nonzero counts, for example 4096 of 4096. Otherwise it becomes an
                    // IOException and takes the error path.
                    if ((response.code() == 500) && (transferLength != 0 && transferLength == TransferTotal)) {
                        status = STATUS_COMPLETED;
                        broadcastUploadComplete();
                    } else
                        throw new IOException("Unexpected code " + response);

                } else {
                    String responseBody = response.body().string();

                    status = extractBetween(responseBody, "<TransferStatus>", "</TransferStatus>");
                    // A reply without these tags, or with non-numeric text, throws. That lands in
                    // the generic catch and is rethrown as RuntimeException, which the service
                    // reports as the upload's error.
                    transferLength = Long.valueOf(extractBetween(responseBody, "<TransferLength>", "</TransferLength>"));
                    TransferTotal = Long.valueOf(extractBetween(responseBody, "<TransferTotal>", "</TransferTotal>"));

                    Log.d(TAG, "Status:" + status + " transferLength :" + transferLength + " TransferTotal: " + TransferTotal);

                    if (status.equals(STATUS_COMPLETED)) {
                        broadcastUploadComplete();
                    } else if (status.equals(STATUS_IN_PROGRESS)) {
                        // Example: 1024 of 4096 bytes gives 0.25 * 100 = 25. The cast to double
                        // keeps the long division from truncating to 0.
                        int progress = (int) ((transferLength / (double) TransferTotal) * 100);
                        Log.d(TAG, "Progress: " + progress);
                        broadcastProgress(progress);
                    } else if (status.equals(STATUS_NO_SUCH_FILE_TRANSFER)) {

                        broadcastUploadError("file not found", -1, "file not found");
                        // the server knows no such transfer: polling ends here
                        break;
                    } else if (status.equals(STATUS_ERROR) || status.equals(STATUS_STOPPED)) {

                        broadcastUploadError("transfer " + status, -1, "transfer " + status);
                        // the server ended the transfer without completing it: polling ends here
                        break;
                    }
                }

                // Status values not matched above also end up here, so polling simply continues
                // for them.
                Thread.sleep(500);

            } catch (IOException e) {
                e.printStackTrace();

                String errorMessage = "error uploading file";
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
                broadcastUploadError(errorMessage, -1, errorMessage);
                break;

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Returns the text between the first start tag and the first end tag. For
     * "<TransferLength>512</TransferLength>" the start index is 0 + 16 and the end index is 19,
     * giving "512". If the end tag is missing, indexEnd is -1 and substring throws.
     */
    private String extractBetween(String str, String start, String end) {
        int indexStart = str.indexOf(start) + start.length();
        int indexEnd = str.indexOf(end);
        return str.substring(indexStart, indexEnd);
    }
}
