/*
 * Interprets activity results for MainActivity, which forwards them here once an instance is
 * registered as its delegate. The billing manager from the shared data holder sees each result
 * first; other successful results are checked for a purchase request from the reader and reported
 * to a callback that the owner must set beforehand.
 */
package com.melvarex.iledelareunion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melvarex.billing.BillingManager;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.controllers.FCReadActivity;

public class OnActivityResultDelegate implements MainActivity.HandleActivityResultDelegate
{
    /**
     * Called without a null check, so it has to be set before any result arrives.
     */
    private OnActivityResultDelegateCallback onActivityResultDelegateCallback;

    public void setOnActivityResultDelegateCallback(OnActivityResultDelegateCallback callback)
    {
        this.onActivityResultDelegateCallback = callback;
    }

    public interface OnActivityResultDelegateCallback
    {
        void onPurchaseActivated(String contentID);
        void onPurchaseCancelled();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        BillingManager billingManager = GenericMagDataHolder.getSharedInstance().getBillingManager();
        // When the billing manager reports the result as its own, the callback's
        // onPurchaseCancelled is invoked and nothing else is checked.
        if (billingManager.handleActivityResult(requestCode, resultCode, data))
        {
            onActivityResultDelegateCallback.onPurchaseCancelled();
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            // PLAY_MODE and READER_CLOSE_ACTION must hold enum constant names; valueOf throws on
            // an unknown or missing name.
            ReadIssueCommand.IssuePlayMode playMode = ReadIssueCommand.IssuePlayMode.valueOf(bundle.getString("PLAY_MODE"));
            if (playMode == ReadIssueCommand.IssuePlayMode.PREVIEW || playMode == ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS)
            {
                FCReadActivity.ReaderCloseAction readerCloseAction = FCReadActivity.ReaderCloseAction.valueOf(bundle.getString("READER_CLOSE_ACTION"));
                final String issueContentId = bundle.getString("CONTENT_ID");

                if (readerCloseAction == FCReadActivity.ReaderCloseAction.PURCHASE)
                {
                    // The Handler binds to the current thread's looper, and onPurchaseActivated
                    // runs 400 ms later with the content ID captured above.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onActivityResultDelegateCallback.onPurchaseActivated(issueContentId);
                        }
                    }, 400);

                }
            }
        }
    }
}
