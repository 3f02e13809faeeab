/*
 * A single callback that receives the start and end dates of the delivered period.
 */
package com.melvarex.fcad;

import java.util.Date;

/**
 * Told when an interstitial campaign delivers the contents published during a period.
 */
public interface FCDeliverContentListener {

	void onFCADisDeliveringContentOnPeriod(Date startDate, Date endDate);
}
