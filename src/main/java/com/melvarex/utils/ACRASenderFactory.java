/*
 * Builds the crash report sender ACRA uses, returning a new ACRASender on each create call and
 * ignoring the configuration.
 */
package com.melvarex.utils;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class ACRASenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new ACRASender();
    }
}
