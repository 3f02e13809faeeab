package com.melvarex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.iledelareunion.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Class to manage sending crash logs to the php repositery
 */
public class ACRASender implements ReportSender {

	@Override
	public void send(Context context, CrashReportData report) throws ReportSenderException {

        // The build_type string resource decides whether this report is posted; the comparison is
        // case-sensitive.
        String buildType = context.getResources().getString(R.string.build_type);

        // Only non-DEBUG builds post crash reports, so reports from debug builds are dropped
        // silently.
        if (!buildType.equals("DEBUG")) {
            //Get Date time
            Date d = new Date();
            Map<String,String> values = new HashMap<String, String>();
            values.put("buildType",buildType);
            values.put("platform","Android");
            values.put("packageName",report.get(ReportField.PACKAGE_NAME));
            values.put("androidVersion",report.get(ReportField.ANDROID_VERSION));
            values.put("appVersion",report.get(ReportField.APP_VERSION_NAME));
            values.put("versionCode",report.get(ReportField.APP_VERSION_CODE));
            // The date is taken on the device when the report is sent, not when the crash
            // happened, and uses the default Date.toString() format.
            values.put("date",d.toString());
            values.put("manufactureur", android.os.Build.MANUFACTURER);
            values.put("model",report.get(ReportField.PHONE_MODEL));
            values.put("stackTrace",report.get(ReportField.STACK_TRACE));
            PostRestTask postRestTask = new PostRestTask(context,values,0);
            // ACRA calls send() on its sender's worker thread and deletes the report when it
            // returns, so the post is awaited here; a failed post (an empty reply) is reported to
            // ACRA, which keeps the report and sends it again later.
            if (TextUtils.isEmpty(postRestTask.doInBackground("https://crashreports.example/sendCrashLog.php"))) {
                throw new ReportSenderException("The crash report was not posted");
            }
        }
    }
}
