/*
 * Abstract base fragment that shows media items in a RecyclerView, switching between a list layout
 * and a two-column grid, and offering layout, sort and multi-select commands from an action sheet
 * opened by the "more" menu item. Scroll position, view type and sort choice are stored in the
 * default SharedPreferences under keys prefixed by the subclass's getClassTag(). They are read in
 * onViewCreated and onResume and written back in onPause, which also ends multi-select and
 * dismisses open sheets. A subclass must call setRecyclerView before onViewCreated reaches this
 * class, because the first setCurrentViewType call throws without it. Multi-select actions turn
 * the selected adapter items into MediaResource objects and hand that list to the chosen command.
 */
package com.garlavo.divxmobile2016.media;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.MultiDeleteMediaCommand;
import com.garlavo.divxmobile2016.action.MultiDownloadMediaCommand;
import com.garlavo.divxmobile2016.action.MultiUploadMediaCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.event.EnableActionBarSelectEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.garlavo.divxmobile2016.media.util.UploadPicker;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerFragment extends Fragment implements RecyclerItemGestureListener.OnGestureEvent {
    /**
     * Also serves as the "nothing saved" value for the stored item index, matching the -1 default
     * that onResume reads and the -1 that onPause writes when there is no layout.
     */
    public static final int INVALID_LOADER_ID = -1;
    private static final String TAG = RecyclerFragment.class.getSimpleName();

    /**
     * Number of columns passed to the GridLayoutManager in grid mode.
     */
    private static final int GRID_VIEW_COLUMN_COUNT = 2;

    /**
     * Each suffix is appended to getClassTag(), so a subclass whose tag is "Foo" stores its index
     * under "Foo-savedItemIndex" and never shares these preferences with another subclass.
     */
    private static final String SAVED_ITEM_INDEX_SUFFIX = "-savedItemIndex";
    private static final String SAVED_VIEW_TYPE_SUFFIX = "-savedViewType";
    private static final String SAVED_REVERSE_SORT_SUFFIX = "-savedReverseSort";
    private static final String SAVED_SORTBY_DATE_SUFFIX = "-savedSortByDate";

    private RecyclerView mRecyclerView;
    /**
     * Rebuilt on every setCurrentViewType call; onPause reads the first visible position from it,
     * and state save and restore go through it.
     */
    private RecyclerLayout mRecyclerLayout;
    /**
     * Stays null until setCurrentViewType runs; onPause then falls back to the list ordinal.
     */
    private RecyclerLayout.ViewType mCurrentViewType;
    /**
     * Set only in grid mode; it is removed from the RecyclerView and cleared when switching to
     * list and again in onStop.
     */
    private ItemOffsetDecoration mRecyclerDecoration;
    private Menu mOptionsMenu;
    /**
     * Kept so onPause can dismiss the multi-select sheet; the default sheet is a local in
     * moreActionsDefault and is not tracked here.
     */
    private ActionSheet mMoreActionsMultiSelect;

    private TextView mEmptyMessage;
    /**
     * Starts at the int default 0 for a new instance, so the first setCurrentViewType call from
     * onViewCreated scrolls to 0; onResume later replaces it with the stored value or -1.
     */
    private int mSavedItemIndex;
    /**
     * Together with mSavedIsSortByDate this encodes the current sort: false/false is name
     * ascending, true/false name descending, false/true date ascending, true/true date descending.
     */
    private boolean mSavedIsReverseSort;
    private boolean mSavedIsSortByDate;

    /**
     * Cancelled and cleared in onDetach; a cancelled AsyncTask never runs onPostExecute, so its
     * delegate is not called back on a detached fragment.
     */
    private FetchCursorAdapterResourcesTask mFetchCursorAdapterResources;

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu, and the "more" item that
        // opens the action sheet would not exist.
        setHasOptionsMenu(true);
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view type is restored here rather than in onResume so the layout manager and adapter
        // are attached before onViewStateRestored hands saved layout state to mRecyclerLayout.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final int savedViewType = sharedPref.getInt(getSavedViewTypePreferenceKey(), RecyclerLayout.ViewType.LIST_VIEW.ordinal());
        // Any stored value other than the grid ordinal selects the list layout; this throws
        // IllegalStateException if setRecyclerView has not been called yet.
        setCurrentViewType(savedViewType);
    }

    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();

        if (mFetchCursorAdapterResources != null) {
            // Passing true may interrupt the background thread while it is inside
            // getMediaResources.
            mFetchCursorAdapterResources.cancel(true);
            mFetchCursorAdapterResources = null;
        }
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister call in onStop. getAdapter must return the same instance both
        // times, since unregistering an observer that is not registered throws
        // IllegalStateException.
        getAdapter().registerAdapterDataObserver(mAdapterDataObserver);
    }

    @CallSuper
    @Override
    public void onStop() {
        // The reference is dropped so a later setCurrentViewType in grid mode builds and adds a
        // fresh decoration.
        if (mRecyclerView != null && mRecyclerDecoration != null) {
            mRecyclerView.removeItemDecoration(mRecyclerDecoration);
            mRecyclerDecoration = null;
        }

        getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        super.onStop();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume and is undone in onPause.
        registerEventBus();

        // A null title leaves the action bar title as it was.
        if (getActionBarTitle() != null) {
            EventBus.getInstance().post(new SetActionBarTitleEvent(getActionBarTitle()));
        }

        // A null screen name skips screen tracking for this resume.
        if (getScreenNameForTracking() != null) {
            Tracking.sendScreenName(getScreenNameForTracking());
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // -1 means no index was stored; both sort flags default to false, which is name ascending.
        mSavedItemIndex = sharedPref.getInt(getSavedItemIndexPreferenceKey(), -1);
        mSavedIsReverseSort = sharedPref.getBoolean(getSavedReverseSortPreferenceKey(), false);
        mSavedIsSortByDate = sharedPref.getBoolean(getSavedSortByDatePreferenceKey(), false);
    }

    @CallSuper
    @Override
    public void onPause() {
        // Multi-select is ended and sheets dismissed before the position is saved, so a later
        // resume never finds a sheet bound to stale selections.
        multiSelectEnd();
        dismissActionSheet();
        dismissMultiSelectActions(mMoreActionsMultiSelect);

        // -1 is written when no layout exists, which updateSavedItemIndex later treats as no saved
        // position.
        int savedItemIndex = mRecyclerLayout != null ? mRecyclerLayout.findFirstVisibleItemPosition() : -1;
        int savedViewType = mCurrentViewType != null ? mCurrentViewType.ordinal() : RecyclerLayout.ViewType.LIST_VIEW.ordinal();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = sharedPref.edit()
                .putInt(getSavedItemIndexPreferenceKey(), savedItemIndex)
                .putInt(getSavedViewTypePreferenceKey(), savedViewType)
                .putBoolean(getSavedReverseSortPreferenceKey(), mSavedIsReverseSort)
                .putBoolean(getSavedSortByDatePreferenceKey(), mSavedIsSortByDate);

        // commit writes synchronously on the main thread so the values are on disk before the
        // fragment pauses; its boolean result is ignored.
        editor.commit();

        unregisterEventBus();
        DivXMobileApp.clearMemCache();
        super.onPause();
    }

    @CallSuper
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated, so the layout built there exists and its restored state
        // replaces the scroll set by setCurrentViewType.
        if (savedInstanceState != null && mRecyclerLayout != null) {
            final Parcelable restoreState = savedInstanceState.getParcelable(getClassTag() + "-recycler-layout");
            mRecyclerLayout.onRestoreInstanceState(restoreState);
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mRecyclerLayout != null) {
            // Uses the same getClassTag()-based key that onViewStateRestored reads.
            outState.putParcelable(getClassTag() + "-recycler-layout", mRecyclerLayout.onSaveInstanceState());
        }
    }

    @CallSuper
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The superclass is not called; the menu comes only from the subclass resource, and the
        // kept reference is cleared in onDestroyOptionsMenu.
        inflater.inflate(getMenuLayoutResourceId(), menu);
        mOptionsMenu = menu;
    }

    @CallSuper
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mOptionsMenu = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu() called with: menu = [" + menu + "]");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected() called with: item = [" + item + "]");
        // Starts as true, so the "more" item is reported handled even when showing the sheet
        // throws, since that exception is only logged.
        boolean consumed = true;
        final int actionId = item.getItemId();
        if (actionId == R.id.action_more) {
            try {
                showMoreActionSheet();
            } catch (Exception e) {
                Log.e(TAG, "onOptionsItemSelected: caught exception: ", e);
            }
        } else if (actionId == android.R.id.home) {
            // Home first leaves an active multi-select mode; only when multi-select is off or
            // unsupported does it fall through to the default handling.
            if (getAdapter() instanceof MultiSelect) {
                MultiSelect multiSelect = (MultiSelect) getAdapter();
                if (multiSelect.isMultiSelectEnabled()) {
                    multiSelect.clearSelections();
                    multiSelect.setMultiSelectEnabled(false);
                    // The full refresh redraws every row without selection marks, and the event
                    // restores the normal action bar.
                    getAdapter().notifyDataSetChanged();
                    EventBus.getInstance().post(new EnableActionBarSelectEvent(false));
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
            } else {
                consumed = super.onOptionsItemSelected(item);
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    protected void multiSelectStart() {
        // Needs both a MultiSelect adapter and the subclass's permission; if multi-select is
        // already on, nothing happens.
        if (getAdapter() instanceof MultiSelect && canStartMutiSelect()) {
            final MultiSelect multiSelect = (MultiSelect) getAdapter();
            if (!multiSelect.isMultiSelectEnabled()) {
                multiSelect.setMultiSelectEnabled(true);
                EventBus.getInstance().post(new EnableActionBarSelectEvent(true));
                // The selection toolbar lives in the hosting activity, and its cancel button is
                // given a fresh listener each time multi-select starts.
                final LinearLayout toolbarSelectLayout = (LinearLayout) getActivity().findViewById(R.id.toolbar_select_layout);
                TextView cancelButton = (TextView) toolbarSelectLayout.findViewById(R.id.toolbar_cancel);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            multiSelectEnd();
                        }
                    });
                }
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    protected void multiSelectEnd() {
        // isAdded makes this a no-op once the fragment is detached, which matters because command
        // completion callbacks and onPause call it.
        if (isAdded() && getAdapter() instanceof MultiSelect) {
            MultiSelect multiSelect = (MultiSelect) getAdapter();
            if (multiSelect.isMultiSelectEnabled()) {
                multiSelect.clearSelections();
                multiSelect.setMultiSelectEnabled(false);
                getAdapter().notifyDataSetChanged();
                EventBus.getInstance().post(new EnableActionBarSelectEvent(false));
            }
        }
    }

    /**
     * With multi-select on and at least one item selected, the multi-select sheet opens; with it
     * on and zero selected, multi-select ends; in every other case the default sheet opens.
     */
    private void showMoreActionSheet() {
        if (getAdapter() instanceof MultiSelect) {
            MultiSelect multiSelect = (MultiSelect) getAdapter();
            if (multiSelect.isMultiSelectEnabled()) {
                if (multiSelect.getSelectedItemCount() > 0) {
                    moreActionsMultiSelect(multiSelect);
                } else {
                    multiSelectEnd();
                }
            } else {
                moreActionsDefault();
            }
        } else {
            moreActionsDefault();
        }
    }

    /**
     * The sheet lists the select command, the layout opposite to the current one, a sort label,
     * then three sort commands in which the active criterion offers only its opposite direction.
     * For example, name ascending (both flags false) yields name descending, date ascending and
     * date descending.
     */
    private void moreActionsDefault() {
        if (mRecyclerLayout != null) {
            List<ActionSheetCommandListItem> listItems = new ArrayList<>();

            // The select item is listed even when the adapter does not support multi-select;
            // multiSelectStart then does nothing.
            listItems.add(mMultiSelectCommand);

            if (mRecyclerLayout.isGridView()) {
                listItems.add(mListLayoutCommand);
            } else {
                listItems.add(mGridLayoutCommand);
            }

            listItems.add(new ActionSheetCommandListItem(getString(R.string.action_sort)));

            if (getSortByDate()) {
                listItems.add(mSortNameAscendingCommand);
                listItems.add(mSortNameDescendingCommand);

                if (!getReverseSort()) {
                    listItems.add(mSortDateDescendingCommand);
                } else {
                    listItems.add(mSortDateAscendingCommand);
                }
            } else {
                if (!getReverseSort()) {
                    listItems.add(mSortNameDescendingCommand);
                } else {
                    listItems.add(mSortNameAscendingCommand);
                }

                listItems.add(mSortDateAscendingCommand);
                listItems.add(mSortDateDescendingCommand);
            }

            final ActionSheet moreActions = new ActionSheet(getActivity());
            moreActions.addItems(listItems);
            moreActions.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                @Override
                public void onItemClicked(ListItem listItem) {
                    ActionSheetCommandListItem listCmdItem = (ActionSheetCommandListItem) listItem;
                    if (listCmdItem != null) {
                        // The commands built in this class ignore their argument, so null is
                        // passed; their boolean results are not used.
                        listCmdItem.getCommand().execute(null);
                    }
                }
            });
            moreActions.show();
        }
    }

    private void moreActionsMultiSelect(final MultiSelect multiSelect) {
        // A null or empty list from the subclass shows no sheet and leaves multi-select on.
        List<ActionSheetCommandListItem> listItems = getMultiSelectActions();
        if (listItems == null || listItems.isEmpty()) {
            return;
        }
        // Stored in a field so onPause can dismiss it through dismissMultiSelectActions.
        mMoreActionsMultiSelect = new ActionSheet(getActivity());
        mMoreActionsMultiSelect.addItems(listItems);
        mMoreActionsMultiSelect.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClicked(ListItem listItem) {
                ActionSheetCommandListItem listCmdItem = (ActionSheetCommandListItem) listItem;
                if (listCmdItem != null) {
                    onMultiSelectAction(multiSelect, listCmdItem);
                }
            }
        });
        mMoreActionsMultiSelect.show();
    }

    private void dismissMultiSelectActions(ActionSheet more) {
        if (more != null && more.isShowing()) {
            more.dismiss();
        }
    }

    /**
     * Each selected position is mapped to a MediaResource: resources are used as-is, a MediaCursor
     * becomes a MediaElement (a DMS file when it has no local URL, otherwise a local file built
     * from its title, duration and size), and a MediaCursorWrapper goes through its static
     * converter. Items of any other type are skipped, so three selections with one unknown type
     * give the command a list of two.
     */
    protected void onMultiSelectAction(MultiSelect multiSelect, ActionSheetCommandListItem listCmdItem) {
        List<Integer> selectedItemPositions = multiSelect.getSelectedItemPositions();
        List<MediaResource> selectedMediaResources = new ArrayList<>();
        for (Integer selectedItemPosition : selectedItemPositions) {
            Object item = multiSelect.getItemAt(selectedItemPosition);

            if (item instanceof MediaResource) {
                selectedMediaResources.add((MediaResource)item);
            } else if (item instanceof MediaCursor) {
                MediaCursor cursor = (MediaCursor)item;
                MediaElement element;
                if (cursor.getLocalUrl() == null) {
                    element = MediaElement.createForDmsFile(cursor);
                } else {
                    element = MediaElement.createForLocalFile(cursor.getLocalUrl(), cursor.getTitle(),
                            cursor.getDuration(), null, cursor.getSize());
                }
                MediaResource res = new MediaElementResource(element);
                selectedMediaResources.add(res);
            } else if (item instanceof MediaCursorWrapper) {
                MediaResource res = MediaCursorWrapper.mediaResourceFromCursor((MediaCursorWrapper) item);
                selectedMediaResources.add(res);
            }
        }

        // When nothing could be converted the command is not run and a snackbar reports the
        // invalid selection instead.
        if (!selectedMediaResources.isEmpty()) {
            listCmdItem.getCommand().execute(selectedMediaResources);
        } else {
            EventBus.getInstance().post(
                    new SnackbarEvent(getString(R.string.snackbar_message_invalid_media_item)));
        }
    }

    /**
     * Builds a new layout manager and wraps it in a RecyclerLayout each call, then reattaches it
     * and the adapter. The scroll target is mSavedItemIndex, the value from the last onResume, not
     * the position visible just before the switch.
     */
    protected void setCurrentViewType(int viewTypeId) {
        Log.d(TAG, "setCurrentViewType() called with: viewType = [" + viewTypeId + "]");
        // Guards the call from onViewCreated, which runs before subclasses would otherwise get a
        // chance to supply the view.
        if (mRecyclerView == null) {
            throw new IllegalStateException("ERROR: recycler view is invalid, did you call setRecyclerView()?");
        }

        if (viewTypeId == RecyclerLayout.ViewType.GRID_VIEW.ordinal()) {
            mCurrentViewType = RecyclerLayout.ViewType.GRID_VIEW;
            // Grid and list modes use different background colours on the fragment's root view.
            getView().setBackgroundResource(R.color.background_gridview);

            // Both layout managers catch IndexOutOfBoundsException during layout and only log it,
            // so an inconsistent adapter state skips that layout pass instead of crashing.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), GRID_VIEW_COLUMN_COUNT) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "onLayoutChildren: caught exception: ", e);
                    }
                }
            };
            // The offset comes from a dimension resource and is applied on all four sides of every
            // item.
            mRecyclerDecoration = new ItemOffsetDecoration(getContext(), R.dimen.gridview_item_offset);
            mRecyclerLayout = new RecyclerLayout(layoutManager, mCurrentViewType, 1);
        } else {
            // The grid decoration must be removed here, or its padding would stay on list rows.
            if (mRecyclerDecoration != null) {
                mRecyclerView.removeItemDecoration(mRecyclerDecoration);
                mRecyclerDecoration = null;
            }
            mCurrentViewType = RecyclerLayout.ViewType.LIST_VIEW;
            getView().setBackgroundResource(R.color.background_listview);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "onLayoutChildren: caught exception: ", e);
                    }
                }
            };
            mRecyclerLayout = new RecyclerLayout(layoutManager, mCurrentViewType, 1);
        }

        // Only the grid branch leaves a decoration to add.
        if (mRecyclerDecoration != null) {
            mRecyclerView.addItemDecoration(mRecyclerDecoration);
        }
        mRecyclerView.setLayoutManager(mRecyclerLayout.getLayoutManager());
        // Setting the adapter again after changing the layout manager makes the RecyclerView lay
        // items out afresh for the new layout.
        mRecyclerView.setAdapter(getAdapter());

        // Restore previous scroll position when switch between view types.
        mRecyclerLayout.scrollToPositionWithOffset(mSavedItemIndex, 0);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setEmptyMessage(TextView emptyMessage) {
        mEmptyMessage = emptyMessage;
    }

    /**
     * Out-of-range indices are ignored: with 10 items, index 10 or -1 does nothing, as does any
     * call made before a layout or adapter exists.
     */
    public void scrollToPosition(int index) {
        if (mRecyclerLayout != null) {
            if (getAdapter() != null) {
                if (index >= 0 && index < getAdapter().getItemCount()) {
                    mRecyclerLayout.scrollToPositionWithOffset(index, 0);
                }
            }
        }
    }

    /**
     * Throws when the adapter is missing. An empty adapter fades the message in from alpha 0 to 1
     * over 600 ms, becoming visible when the animation starts; otherwise the message is hidden
     * right away.
     */
    protected void updateEmptyMessageVisibility() {
        if (getAdapter() == null) {
            throw new IllegalStateException("invalid adapter not allowed here");
        }
        if (mEmptyMessage != null) {
            if (getAdapter().getItemCount() == 0) {
                Animator fadeAnimator = ViewAnimator.createFade(mEmptyMessage, 600L, 0.f, 1.f, new LinearInterpolator());
                fadeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mEmptyMessage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // NO-OP
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // NO-OP
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // NO-OP
                    }
                });
                fadeAnimator.start();
            } else {
                mEmptyMessage.setVisibility(View.GONE);
            }
            // Visibility is set from the item count again right after the branch above, matching
            // what that branch chose.
            mEmptyMessage.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike the overload, this reads the stored index straight from preferences, so it reflects
     * the value last committed in onPause rather than the field.
     */
    protected void updateSavedItemIndex() {
        if (isAdded()) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // INVALID_LOADER_ID is used here only as the -1 "nothing saved" value.
            final int savedItemPosition = sharedPref.getInt(getSavedItemIndexPreferenceKey(), RecyclerFragment.INVALID_LOADER_ID);
            if (savedItemPosition != RecyclerFragment.INVALID_LOADER_ID && mRecyclerView != null) {
                mRecyclerLayout.scrollToPositionWithOffset(savedItemPosition, 0);
            }
        }
    }

    /**
     * Scrolls back to the saved index only when index falls in the five positions starting there,
     * for example a saved 20 reacts to 20 through 24 but not to 25.
     */
    protected void updateSavedItemIndex(int index) {
        if (isAdded() && mSavedItemIndex != RecyclerFragment.INVALID_LOADER_ID) {
            if (index >= mSavedItemIndex && index < mSavedItemIndex + 5) {
                if (mRecyclerLayout != null) {
                    mRecyclerLayout.scrollToPositionWithOffset(mSavedItemIndex, 0);
                }
            }
        }
    }

    /**
     * -1 means no loader; subclasses override this to supply a real id.
     */
    protected int getLoaderId() {
        return INVALID_LOADER_ID;
    }

    /**
     * Inflated in onCreateOptionsMenu; only an item with id action_more opens the action sheet.
     */
    protected abstract int getMenuLayoutResourceId();

    /**
     * Must return the same instance across onStart and onStop; implementing MultiSelect enables
     * the selection features.
     */
    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * Lets a subclass refuse multi-select even when its adapter supports it.
     */
    protected abstract boolean canStartMutiSelect();

    /**
     * Items shown in the multi-select sheet; null or empty shows nothing.
     */
    protected abstract List<ActionSheetCommandListItem> getMultiSelectActions();

    /**
     * Prefix for every preference key and for the saved layout-state key, so it should differ
     * between subclasses that store separate state.
     */
    protected abstract String getClassTag();

    /**
     * Returning null leaves the action bar title unchanged on resume.
     */
    protected abstract String getActionBarTitle();

    /**
     * Returning null skips screen-name tracking on resume.
     */
    protected abstract String getScreenNameForTracking();

    /**
     * Category used by the tracking events sent when a multi-select delete, upload or download
     * finishes.
     */
    protected abstract String getTrackingCategoryForUI();

    /**
     * Called from onResume; unregisterEventBus undoes it in onPause.
     */
    protected abstract void registerEventBus();

    protected abstract void unregisterEventBus();

    /**
     * Called from onPause to close any sheet the subclass has open.
     */
    public abstract void dismissActionSheet();

    protected String getSavedItemIndexPreferenceKey() {
        return getClassTag() + SAVED_ITEM_INDEX_SUFFIX;
    }

    protected String getSavedViewTypePreferenceKey() {
        return getClassTag() + SAVED_VIEW_TYPE_SUFFIX;
    }

    protected String getSavedReverseSortPreferenceKey() {
        return getClassTag() + SAVED_REVERSE_SORT_SUFFIX;
    }

    protected String getSavedSortByDatePreferenceKey() {
        return getClassTag() + SAVED_SORTBY_DATE_SUFFIX;
    }

    /**
     * The flag is updated at once by the sort commands but reaches preferences only when onPause
     * commits it.
     */
    public boolean getReverseSort() {
        return mSavedIsReverseSort;
    }

    public boolean getSortByDate() {
        return mSavedIsSortByDate;
    }

    /**
     * These command fields are initialised at construction, so DivXMobileApp.getContext() must
     * already be available when the fragment is instantiated. Each sort command sets both flags
     * before calling the subclass sort, so getReverseSort and getSortByDate already return the new
     * choice during that call; the sheet listener ignores their return values.
     */
    private ActionSheetCommandListItem mSortNameAscendingCommand =
            new ActionSheetCommandListItem(R.drawable.ic_arrow_upward_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_sort_name),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            Log.d(TAG, "execute: mSortNameAscendingCommand");
                            mSavedIsReverseSort = false;
                            mSavedIsSortByDate = false;
                            sortByName(mSavedIsReverseSort);
                            return true;
                        }
                    });

    private ActionSheetCommandListItem mSortNameDescendingCommand =
            new ActionSheetCommandListItem(R.drawable.ic_arrow_downward_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_sort_name),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            Log.d(TAG, "execute: mSortNameDescendingCommand");
                            // Descending is stored as reverse sort set to true.
                            mSavedIsReverseSort = true;
                            mSavedIsSortByDate = false;
                            sortByName(mSavedIsReverseSort);
                            return true;
                        }
                    });

    private ActionSheetCommandListItem mSortDateAscendingCommand =
            new ActionSheetCommandListItem(R.drawable.ic_arrow_upward_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_sort_date),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            Log.d(TAG, "execute: mSortDateAscendingCommand");
                            // Ascending date order is stored as reverse sort false with
                            // sort-by-date true.
                            mSavedIsReverseSort = false;
                            mSavedIsSortByDate = true;
                            sortByDate(mSavedIsReverseSort);
                            return false;
                        }
                    });

    private ActionSheetCommandListItem mSortDateDescendingCommand =
            new ActionSheetCommandListItem(R.drawable.ic_arrow_downward_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_sort_date),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            Log.d(TAG, "execute: mSortDateDescendingCommand");
                            mSavedIsReverseSort = true;
                            mSavedIsSortByDate = true;
                            sortByDate(mSavedIsReverseSort);
                            return true;
                        }
                    });

    private ActionSheetCommandListItem mGridLayoutCommand =
            new ActionSheetCommandListItem(R.drawable.ic_view_module_white_36dp,
                    DivXMobileApp.getContext().getString(R.string.action_layout_grid),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            // Switches immediately; the new view type is persisted only when
                            // onPause runs.
                            setCurrentViewType(RecyclerLayout.ViewType.GRID_VIEW.ordinal());
                            return true;
                        }
                    });

    private ActionSheetCommandListItem mListLayoutCommand =
            new ActionSheetCommandListItem(R.drawable.ic_view_list_white_36dp,
                    DivXMobileApp.getContext().getString(R.string.action_layout_list),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            setCurrentViewType(RecyclerLayout.ViewType.LIST_VIEW.ordinal());
                            return true;
                        }
                    });

    private ActionSheetCommandListItem mMultiSelectCommand =
            new ActionSheetCommandListItem(R.drawable.ic_check_circle_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_select),
                    new Command() {
                        @Override
                        public boolean execute(Object obj) {
                            Log.d(TAG, "execute: mMultiSelectCommand");
                            // Selecting this item does nothing if multi-select is unsupported,
                            // disallowed or already on.
                            multiSelectStart();
                            return true;
                        }
                    });

    /**
     * Called after both sort flags have been updated; the subclass is expected to reorder its data
     * accordingly.
     */
    protected abstract void sortByName(final boolean isReverse);

    protected abstract void sortByDate(final boolean isReverse);

    /**
     * Wraps a confirmation dialog around deletion; when the delete finishes it sends a tracking
     * event with this fragment's UI category, shows a success snackbar and leaves multi-select
     * mode.
     */
    protected ActionSheetCommandListItem createMultiSelectDeleteCommand() {
        return new MultiDeleteMediaCommand(getActivity(),
                getString(R.string.dialog_title_confirm_delete),
                getString(R.string.dialog_message_are_you_sure_delete_selected_items),
                new MultiDeleteMediaCommand.Delegate() {
                    @Override
                    public void onOperationFinished() {
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory(getTrackingCategoryForUI())
                                .setAction("android-ui-delete")
                                .setLabel("android-multiple")
                                .setValue(0L)
                                .build()
                                .send();
                        EventBus.getInstance().post(new SnackbarEvent(
                                getActivity().getString(R.string.delete_multiple_successful_message)));
                        multiSelectEnd();
                    }
                });
    }

    /**
     * Like the delete command, but the delegate also supplies an UploadPicker built on the hosting
     * activity, and completion shows no snackbar.
     */
    protected ActionSheetCommandListItem createMultiSelectUploadCommand() {
        return new MultiUploadMediaCommand(getActivity(),
                getString(R.string.dialog_title_confirm_upload),
                getString(R.string.dialog_message_are_you_sure_upload_selected_files),
                new MultiUploadMediaCommand.Delegate() {
                    @Override
                    public UploadPicker getUploadPicker() {
                        return new UploadPicker(getActivity());
                    }

                    @Override
                    public void onOperationFinished() {
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory(getTrackingCategoryForUI())
                                .setAction("android-ui-upload")
                                .setLabel("android-multiple")
                                .setValue(0L)
                                .build()
                                .send();
                        multiSelectEnd();
                    }
                });
    }

    /**
     * Completion sends a download tracking event and leaves multi-select mode, with no snackbar.
     */
    protected ActionSheetCommandListItem createMultiSelectDownloadCommand() {
        return new MultiDownloadMediaCommand(getActivity(),
                getString(R.string.dialog_title_confirm_download),
                getString(R.string.dialog_message_are_you_sure_download_selected_files),
                new MultiDownloadMediaCommand.Delegate() {
                    @Override
                    public void onOperationFinished() {
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory(getTrackingCategoryForUI())
                                .setAction("android-ui-download")
                                .setLabel("android-multiple")
                                .setValue(0L)
                                .build()
                                .send();
                        multiSelectEnd();
                    }
                });
    }

    /**
     * getMediaResources is called on the task's background thread, and onFetchMediaResources later
     * on the main thread with that same list.
     */
    protected interface FetchMediaResourcesDelegate {
        ArrayList<MediaResource> getMediaResources();
        void onFetchMediaResources(ArrayList<MediaResource> mediaResources);
    }

    /**
     * A progress indicator is shown before the fetch and hidden after the result is delivered.
     */
    private class FetchCursorAdapterResourcesTask extends AsyncTask<Void, Void, Void> {
        private final FetchMediaResourcesDelegate mDelegate;
        private ArrayList<MediaResource> mMediaResources;

        public FetchCursorAdapterResourcesTask(FetchMediaResourcesDelegate listener) {
            mDelegate = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EventBus.getInstance().post(new ShowProgressIndicatorEvent());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread, so the delegate's getMediaResources must not touch views.
            mMediaResources = mDelegate.getMediaResources();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the delegate can update views with the fetched list
            // here.
            mDelegate.onFetchMediaResources(mMediaResources);
            EventBus.getInstance().post(new HideProgressIndicatorEvent());
        }
    }

    /**
     * Every item gets the same padding on each side, so two neighbouring grid items are separated
     * by twice the offset, for example 16 px for an offset of 8 px, while the outer edges get 8
     * px.
     */
    private class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private final int mOffset;

        public ItemOffsetDecoration(int offset) {
            mOffset = offset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // getDimensionPixelOffset converts the dimension to pixels and drops any fractional
            // part.
            this(context.getResources().getDimensionPixelOffset(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass wrote into outRect.
            outRect.set(mOffset, mOffset, mOffset, mOffset);
        }
    }

    /**
     * Keeps the empty message in step with the item count when items change, are inserted or are
     * removed; unlike updateEmptyMessageVisibility it toggles visibility directly, without a fade.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (mEmptyMessage != null) {
                mEmptyMessage.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // A range change keeps the item count the same, so the empty message is left alone.
            super.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (mEmptyMessage != null) {
                mEmptyMessage.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (mEmptyMessage != null) {
                mEmptyMessage.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };
}
