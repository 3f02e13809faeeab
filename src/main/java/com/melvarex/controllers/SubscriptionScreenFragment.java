/*
 * Hosts the subscription screen, which has a store section and an editor section. onCreateView
 * inflates the layout, and onActivityCreated builds one controller per section. The section to
 * show comes from the fragment tag, which must be a SubscriptionSection constant name, or from
 * saved state when there is any. Both lists are filled and screen statistics are sent. Two buttons
 * switch sections, and onSaveInstanceState saves the current section and the store's pending
 * subscription index so recreation can restore them.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.SubscriptionView;

public class SubscriptionScreenFragment extends ContentBaseFragment
{
    private SubscriptionView subscriptionView;
    private EditorSubscriptionViewController editorSubscriptionViewController;
    private StoreSubscriptionViewController storeSubscriptionViewController;
    private GenericMagDataHolder genericMagDataHolder;
    private StatisticManager statisticManager;
    /**
     * Starts from the tag or saved state, changes when a section button is clicked, and is written
     * out on save.
     */
    private SubscriptionCommand.SubscriptionSection subscriptionSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout root must be a SubscriptionView, or this cast fails.
        subscriptionView = (SubscriptionView)inflater.inflate(R.layout.subscription_layout, container, false);
        return subscriptionView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        statisticManager = StatisticManager.getStatisticManagerSingelton();

        subscriptionView.getStoreSubscriptionButton().setOnClickListener(onSectionsButtonsClickListener);
        subscriptionView.getEditorSubscriptionButton().setOnClickListener(onSectionsButtonsClickListener);

        // Created before saved state is read so the restored index can be handed to it before its
        // list is filled.
        storeSubscriptionViewController = new StoreSubscriptionViewController(subscriptionView.storeSubscriptionView);

        // Enum.valueOf throws if the tag is not exactly a constant name, so the fragment must be
        // added with such a tag.
        subscriptionSection = SubscriptionCommand.SubscriptionSection.valueOf(getTag());

        if(savedInstanceState != null)
        {
            // Defaults to -1, meaning no pending purchase, when the key is absent.
            int selectedStoreSubscriptionIndex = savedInstanceState.getInt("selectedStoreSubscriptionIndex", -1);
            storeSubscriptionViewController.setSelectedSubscriptionIndex(selectedStoreSubscriptionIndex);
            // A saved section overrides the tag; when the key is missing, getTag() is used as the
            // fallback.
            subscriptionSection = SubscriptionCommand.SubscriptionSection.valueOf(savedInstanceState.getString("subscriptionTabSelected", getTag()));
        }

        editorSubscriptionViewController = new EditorSubscriptionViewController(subscriptionView.editorSubscriptionView);
        determineWhichSubscriptionViewToShow();
        // Must run after setSelectedSubscriptionIndex above so the controller can look up the
        // restored subscription.
        storeSubscriptionViewController.fillViewAdapterWithData();
        editorSubscriptionViewController.fillViewAdapterWithData();

        MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction("openEditorSubscription");

        // Without a menu entry for that action, the title keeps whatever the layout sets.
        if(menuEntry != null)
        {
            subscriptionView.setViewTitle(menuEntry.entryName);
        }

        subscriptionView.setShareButtonCallback(shareButtonCallback);
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("subscription").xityMessage("accueil_abonnements").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
        genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag("Subscription");
    }

    /**
     * Shows the requested section plus the switch buttons only when both sources exist; otherwise
     * it shows whichever one exists. With neither, nothing is shown and no tag is sent. For
     * example, with the editor disabled, two store subscriptions and section EDITOR, the store
     * section is shown.
     */
    private void determineWhichSubscriptionViewToShow()
    {
        if(AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !genericMagDataHolder.subscriptionsList.isEmpty())
        {
            if(subscriptionSection == SubscriptionCommand.SubscriptionSection.STORE)
            {
                subscriptionView.showGooglePlaySubscriptionSection();
                sendTagForStoreSubscription();
            }

            else if(subscriptionSection == SubscriptionCommand.SubscriptionSection.EDITOR)
            {
                subscriptionView.showEditorSubscriptionSection();
                sendTagForEditorSubscription();
            }

            subscriptionView.showSwitchingSectionsButton();
        }

        else if(!genericMagDataHolder.subscriptionsList.isEmpty())
        {
            subscriptionView.showGooglePlaySubscriptionSection();
            sendTagForStoreSubscription();
        }

        else if(AppParameters.EDITOR_SUBSCRIPTION_ENABLED)
        {
            subscriptionView.showEditorSubscriptionSection();
            sendTagForEditorSubscription();
        }
    }

    private void sendTagForStoreSubscription()
    {
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("storeSubscription").xityMessage("abonnement_store::accueil_abonnement_store").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
    }

    private void sendTagForEditorSubscription()
    {
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("editorSubscription").xityMessage("abonnement_editeur::accueil_abonnement_editeur").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
    }

    private View.OnClickListener onSectionsButtonsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Buttons are told apart by comparing their view tags with localized strings; a tag
            // matching neither string does nothing.
            if(TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.subscribe_to_digital)))
            {
                subscriptionSection = SubscriptionCommand.SubscriptionSection.STORE;
                subscriptionView.showGooglePlaySubscriptionSection();
                sendTagForStoreSubscription();
            }

            else if(TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.already_subscribed_to_mag)))
            {
                subscriptionSection = SubscriptionCommand.SubscriptionSection.EDITOR;
                subscriptionView.showEditorSubscriptionSection();
                sendTagForEditorSubscription();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated, or the section and index fall
        // back to their defaults on recreation.
        outState.putString("subscriptionTabSelected", subscriptionSection.toString());
        outState.putInt("selectedStoreSubscriptionIndex", storeSubscriptionViewController.getSelectedSubscriptionIndex());
    }
}
