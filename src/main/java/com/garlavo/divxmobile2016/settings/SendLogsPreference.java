/*
 * A hidden settings row whose button collects the device log into a timestamped text file in the
 * public Downloads folder, then opens an email chooser to send it. A background task dumps logcat
 * to a temporary file and writes a header of app, device and memory details to the output file. It
 * then copies the dump after the header, clears logcat and deletes the temporary file. On failure,
 * the stored exception's message is shown through an alert dialog event. On success, the output
 * file is attached to a mailto intent addressed to the email set in the config model. The three
 * shorter constructors all chain to the four-argument one, which sets the layout.
 */
package com.garlavo.divxmobile2016.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.config.ConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class SendLogsPreference extends Preference {
    public SendLogsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This layout must provide secret_send_logs_button; onBindViewHolder wires it by that id.
        setLayoutResource(R.layout.prefs_format_send_logs);
    }

    public SendLogsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SendLogsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendLogsPreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        Button sendButton = (Button) holder.findViewById(R.id.secret_send_logs_button);
        // If the bound layout has no such button, the row simply has no action.
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is made on each click, because an AsyncTask instance can be
                    // executed only once.
                    new SendDebugLogsTask().execute();
                }
            });
        }
    }

    /**
     * doInBackground sets mOutfile and mLastError, and onPostExecute reads them afterwards on the
     * UI thread.
     */
    private class SendDebugLogsTask extends AsyncTask<Void, Void, Boolean> {
        private File mOutfile;
        private Exception mLastError;

        @Override
        protected Boolean doInBackground(Void... params) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result of mkdirs is not checked. If the folder is still missing, createNewFile
            // throws, and that error is what gets reported.
            downloadDir.mkdirs();
            // The millisecond timestamp gives each run its own file name, so earlier reports are
            // not overwritten.
            mOutfile = new File(downloadDir, "log_"+ System.currentTimeMillis() +".txt");
            // The temporary dump has a fixed name and is reused on every run; logcat's -f option
            // writes into it.
            File logcatOutFile = new File(downloadDir, "logcat.txt");

            try {
                if (!mOutfile.exists()) {
                    mOutfile.createNewFile();
                }

                // -d makes logcat dump the current buffer and exit. waitFor blocks until that
                // finishes, so the read below sees the whole dump.
                Process logcatProcess = Runtime.getRuntime().exec("logcat -d -f "+ logcatOutFile.getAbsolutePath());
                logcatProcess.waitFor();

                // Passing false truncates the file instead of appending to it.
                BufferedWriter writer = new BufferedWriter(new FileWriter(mOutfile, false));
                String header = buildLogHeader();
                writer.write(header);
                writer.newLine();
                writer.flush();

                BufferedReader logcatReader = new BufferedReader(new FileReader(logcatOutFile));
                String line;
                while ((line = logcatReader.readLine()) != null) {
                    writer.append(line);
                    writer.newLine();
                }
                logcatReader.close();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                // Any failure in the steps above ends the task; onPostExecute later shows this
                // exception's message.
                mLastError = e;
                return false;
            }


            // clear logcat and remove the temporary logcat file
            try {
                // Clearing the buffer makes the next report start from this point. Errors here are
                // ignored because the report file is already complete.
                Runtime.getRuntime().exec("logcat -c");
                logcatOutFile.delete();
            } catch (IOException ignored) {}

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // mLastError is always set when the result is false, since the only false return comes
            // from the catch above.
            if (!success) {
                EventBus.getInstance()
                        .post(new AlertDialogEvent(android.R.drawable.stat_notify_error, "Send Logs Error",
                                "Unable to send debug logs: " + mLastError.getMessage()));
                return;
            }

            // ACTION_SENDTO with mailto data offers email apps, and the log file is passed as a
            // file Uri in EXTRA_STREAM.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            emailIntent.setData(Uri.parse("mailto:"+ ConfigManager.getInstance().getConfigModel().getEmailToSendLogs()));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DivX Mobile Debug Logs");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mOutfile));
            getContext().startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }

    /**
     * The header starts with a rule line and the current date. If any lookup inside the try
     * throws, the header keeps only what was appended before the exception, possibly without the
     * closing rule.
     */
    private String buildLogHeader() {
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("==============================================================================").append("\n");
        headerBuilder.append(new Date())  .append("\n\n");
        try {
            Context context = DivXMobileApp.getContext();
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            /* memory info */
            ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The per-app heap limit, in megabytes, as reported by ActivityManager.
            int memoryClass = actMgr.getMemoryClass();
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actMgr.getMemoryInfo(memInfo);

            Formatter memFormatter = new Formatter();
            Runtime runtime = Runtime.getRuntime();

            headerBuilder.append("    package name: ").append(pkgInfo.packageName) .append("\n");
            headerBuilder.append("    version name: ").append(pkgInfo.versionName) .append("\n");
            headerBuilder.append("    version code: ").append(pkgInfo.versionCode) .append("\n");
            headerBuilder.append("firstInstallTime: ").append(new Date(pkgInfo.firstInstallTime)).append("\n");
            headerBuilder.append("  lastUpdateTime: ").append(new Date(pkgInfo.lastUpdateTime)) .append("\n");
            headerBuilder.append("\n");
            headerBuilder.append("         display: ").append(Build.DISPLAY)         .append("\n");
            headerBuilder.append("    manufacturer: ").append(Build.MANUFACTURER)    .append("\n");
            headerBuilder.append("           model: ").append(Build.MODEL)           .append("\n");
            headerBuilder.append("         product: ").append(Build.PRODUCT)         .append("\n");
            headerBuilder.append("           board: ").append(Build.BOARD)           .append("\n");
            headerBuilder.append("          device: ").append(Build.DEVICE)          .append("\n");
            headerBuilder.append("           brand: ").append(Build.BRAND)           .append("\n");
            headerBuilder.append(" android version: ").append(Build.VERSION.RELEASE) .append("\n");
            headerBuilder.append("\n");
            headerBuilder.append("Memory").append("\n");
            headerBuilder.append("     memoryClass: ").append(memoryClass).append("\n");
            headerBuilder.append("        availMem: ").append(Formatter.formatFileSize(context, memInfo.availMem)) .append("\n");
            headerBuilder.append("       lowMemory: ").append(memInfo.lowMemory)                                   .append("\n");
            headerBuilder.append("       threshold: ").append(Formatter.formatFileSize(context, memInfo.threshold)).append("\n");
            // Used heap is total minus free. For example, 32 MB total and 8 MB free gives 24 MB,
            // which formatFileSize turns into readable units.
            headerBuilder.append("     used memory: ").append(Formatter.formatFileSize(context, runtime.totalMemory() - runtime.freeMemory())).append("\n");
            headerBuilder.append("     free memory: ").append(Formatter.formatFileSize(context, runtime.freeMemory())).append("\n");
            headerBuilder.append("    total memory: ").append(Formatter.formatFileSize(context, runtime.totalMemory())).append("\n");
            headerBuilder.append("      max memory: ").append(Formatter.formatFileSize(context, runtime.maxMemory())).append("\n");

            headerBuilder.append("==============================================================================").append("\n");
        } catch (Exception ignored) {}
        return headerBuilder.toString();
    }
}
