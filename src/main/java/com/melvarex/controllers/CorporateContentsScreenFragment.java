/*
 * Lists the issues of one corporate menu entry, found by its action string, and lets the user
 * search and sort them. Two lists are kept. originalIssueArrayList is the entry's full list, and
 * the inherited issuesArrayList is the working copy. Search, filters and sorts rebuild the working
 * copy and push it to the view with fillAllIssueViewAdaptersWithDataFromModel. The action survives
 * recreation through the saved instance state. onActivityCreated relies on the view inflated in
 * onCreateView.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.CorporateContentsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CorporateContentsScreenFragment extends ContentsScreenFragmentTemplate {

  private List<Issue> originalIssueArrayList;
  private String menuAction;
  private CorporateContentsView corporateContentsView;
  private StatisticManager statisticManager;

  /**
   * Android recreates fragments through the no-argument constructor, so menuAction then comes from
   * the saved state in onActivityCreated.
   */
  public CorporateContentsScreenFragment() {
    issuesArrayList = new ArrayList<>();
  }

  /**
   * This argument is not placed in the fragment's arguments bundle, so onSaveInstanceState must
   * store it for restoration.
   */
  public CorporateContentsScreenFragment(String menuAction) {
    this.menuAction = menuAction;
    issuesArrayList = new ArrayList<>();
  }

  @Override
  public CorporateContentsView onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    corporateContentsView = (CorporateContentsView) inflater.inflate(R.layout.corporate_contents_list_layout, container, false);
    return corporateContentsView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    corporateContentsView.setContentsViewCallback(this);
    corporateContentsView.setCorporateContentsViewCallback(corporateContentsViewCallback);
    if (savedInstanceState != null) {
      menuAction = savedInstanceState.getString("menuAction");
    }
    menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);
    // Sorting and filtering act on issuesArrayList, a separate list, so the menu entry's own order
    // stays intact.
    originalIssueArrayList = menuEntry.getIssuesArrayList();
    // The total comes from the full list, so it does not shrink while a search narrows the
    // results.
    corporateContentsView.setTotalNumberOfIssuesToShow(originalIssueArrayList.size());
    for (Issue issue : originalIssueArrayList) {
      // For a private library every issue is stored in a folder under ISSUE_FILES_PATH named by
      // the md5 of the stored login, so each corporate account gets its own download folder.
      if (AppParameters.IS_CORPORATE_LIBRARY_PRIVATE) {
        issue.setLocalStoragePath(AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin()));
      }
      issuesArrayList.add(issue);
    }
    corporateContentsView.setViewTitle(menuEntry.entryName);
    statisticManager = StatisticManager.getStatisticManagerSingelton();
    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
            .flurryMessage("category")
            .xityMessage("accueil_categorie")
            .categoryName(menuEntry.entryAction)
            .xitiType(StatisticConstants.XitiType.navigation)
            .xityLevel2(2)
            .build());
    // Called last, once issuesArrayList is filled and the view is configured.
    finishFragmentInitialisation(corporateContentsView, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("menuAction", menuAction);
  }

  @Override
  void onIssueInstallationError() {

  }

  private CorporateContentsView.CorporateContentsViewCallback corporateContentsViewCallback = new CorporateContentsView.CorporateContentsViewCallback() {
    @Override
    public void onSearchActivated() {
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateSearch")
              .xityMessage("moteur_recherche")
              .xitiType(StatisticConstants.XitiType.action)
              .xityLevel2(10)
              .build());
    }

    @Override
    public void onSearchDesactivated() {
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateSearchCancel")
              .xityMessage("moteur_recherche_annulation")
              .xitiType(StatisticConstants.XitiType.action)
              .xityLevel2(10)
              .build());
      // Restores the full list in its original order, which also drops any sort applied during the
      // search.
      if (!issuesArrayList.isEmpty()) {
        issuesArrayList.clear();
      }
      for (Issue issue : originalIssueArrayList) {
        issuesArrayList.add(issue);
      }
      fillAllIssueViewAdaptersWithDataFromModel();
    }

    @Override
    public void onSortByDateButtonClicked(boolean reverseSortByDateOrder) {
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateFilterByDate")
              .xityMessage("filtrage_date")
              .xitiType(StatisticConstants.XitiType.action)
              .xityLevel2(10)
              .build());
      // Sets the shared static key before sorting, because the sort below uses Issue's natural
      // ordering with no comparator of its own. The key stays set for any later sort of Issue
      // objects.
      Issue.sortOption = Issue.SortOption.PUBLICATION_DATE;
      if (reverseSortByDateOrder) {
        Collections.sort(issuesArrayList, Collections.reverseOrder());
      } else {
        Collections.sort(issuesArrayList);
      }
      fillAllIssueViewAdaptersWithDataFromModel();
    }

    @Override
    public void onSortByNameButtonClicked(boolean reverseSortByNameOrder) {
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateFilterByName")
              .xityMessage("filtrage_nom")
              .xitiType(StatisticConstants.XitiType.action)
              .xityLevel2(10)
              .build());
      // Same pattern as the date sort, with the name as key. Both sorts work on the current,
      // possibly filtered, list.
      Issue.sortOption = Issue.SortOption.NAME;
      if (reverseSortByNameOrder) {
        Collections.sort(issuesArrayList, Collections.reverseOrder());
      } else {
        Collections.sort(issuesArrayList);
      }
      fillAllIssueViewAdaptersWithDataFromModel();
    }

    @Override
    public void onSearchTextChanged(String searchText) {
      // Refilters from the full list on each change, so deleting characters widens the results
      // again. Matching ignores case: "mar" matches an issue named "Mars Edition". Any earlier
      // sort order is lost.
      if (!issuesArrayList.isEmpty()) {
        issuesArrayList.clear();
      }
      for (Issue issue : originalIssueArrayList) {
        if (issue.issueName.toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault()))) {
          issuesArrayList.add(issue);
        }
      }
      fillAllIssueViewAdaptersWithDataFromModel();
    }
  };

  @Override
  public boolean onBackButtonPressedEventHandled() {
    boolean backPressEventIsHandled;
    if (corporateContentsView.isSearchActivated() && corporateContentsView.getShowingViewIndex() == 0) {
      corporateContentsView.disableSearchMode();
      backPressEventIsHandled = true;
    } else {
      backPressEventIsHandled = super.onBackButtonPressedEventHandled();
    }
    return backPressEventIsHandled;
  }
}
