/*
 * Runs a single-photo editor and routes every action through one layout that holds the image view
 * with any stickers stacked above it. onResume turns the resource's URL into a URI and loads it
 * unfiltered. It then builds filter thumbnails after a delay, fills the markup list and opens the
 * filter strip. Filter taps go through setCurrentImageFilter to updatePreviewImageView, whose
 * processing state disables cast, markup and done until Picasso reports back. Markup commands add
 * sticker views to the same layout. Done and cast both draw that layout into a bitmap and write it
 * under the edit cache, which onStop empties. mEditMode records which adapter the shared tools
 * RecyclerView holds, and only the toolbar animation callbacks change it.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.vision.face.Face;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.Actions;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.BackPressedEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.BitmapUtils;
import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.edit.FaceDetectTask;
import com.garlavo.divxmobile2016.media.photo.edit.ImageFilterAdapter;
import com.garlavo.divxmobile2016.media.photo.edit.ImageFilterItem;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupItem;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupToolsAdapter;
import com.garlavo.divxmobile2016.media.photo.edit.PhotoEditImageView;
import com.garlavo.divxmobile2016.media.photo.edit.PhotoEditLayout;
import com.garlavo.divxmobile2016.media.photo.filters.ImageFilter;
import com.garlavo.divxmobile2016.media.photo.filters.ValueAdjuster;
import com.garlavo.divxmobile2016.media.photo.filters.gpu.ColorInvertFilter;
import com.garlavo.divxmobile2016.media.photo.filters.gpu.GrayscaleFilter;
import com.garlavo.divxmobile2016.media.photo.filters.gpu.NullFilter;
import com.garlavo.divxmobile2016.media.photo.filters.gpu.SepiaFilter;
import com.garlavo.divxmobile2016.media.photo.filters.gpu.SketchFilter;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.photo.stickers.EditTextStickerView;
import com.garlavo.divxmobile2016.media.photo.stickers.MustacheStickerView;
import com.garlavo.divxmobile2016.media.photo.stickers.StickerView;
import com.garlavo.divxmobile2016.media.util.SmoothScrollLayoutManager;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Editing screen for one photo: previews a filter over the full image and lets stickers be laid
 * over it. It then flattens the view tree into a bitmap to cast or save. mDirty is set by applying
 * a filter other than "None" and by adding a sticker.
 */
public class PhotoEditFragment extends Fragment {

    /**
     * Stores the resource as a Serializable under ARG_MEDIA_RESOURCE. onCreate reads it back from
     * the arguments under that key, so a fragment built without these arguments has no resource to
     * edit.
     */
    public static Fragment newInstance(MediaResource mediaResource) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_MEDIA_RESOURCE, mediaResource);
        Fragment fragment = new PhotoEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static final String TAG = PhotoEditFragment.class.getSimpleName();

    /**
     * Key shared by newInstance, which writes the argument, and onCreate, which reads it.
     */
    private static final String ARG_MEDIA_RESOURCE = "ARG_MEDIA_RESOURCE";

    /**
     * Which adapter the single tools RecyclerView shows. NONE means the strip is hidden or is
     * sliding away.
     */
    private enum EditMode {
        NONE, FILTERS, MARKUP
    }

    /**
     * The cast and save paths write JPEGs into <Pictures>/.tmp/edit, and cleanupEditCache deletes
     * the files there on stop. For a pictures directory of /sdcard/Pictures the cache path is
     * /sdcard/Pictures/.tmp/edit.
     */
    private static final String DIR_TEMP_NAME = ".tmp";
    private static final String DIR_EDIT_CACHE_NAME = "edit";
    private final String mPicturesPath = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    private final String mEditCachePath = mPicturesPath + "/" + DIR_TEMP_NAME + "/" + DIR_EDIT_CACHE_NAME;

    /**
     * Set once in onCreate. It supplies the URL loaded in onResume and the title given to cast
     * resources.
     */
    private MediaResource mPhotoResource;
    /**
     * Parent of the image view and every sticker. A child count above 1 therefore means at least
     * one sticker is present.
     */
    private PhotoEditLayout mPhotoLayout;
    private PhotoEditImageView mPhotoEditImageView;
    private TextView mFilterAdjusterValue;
    private SeekBar mFilterSeekBar;
    private RecyclerView mEditToolsRecyclerView;
    private ImageFilterAdapter mImageFilterAdapter;
    private ActionMenuView mActionMenuView;
    /**
     * Compared by identity in setCurrentImageFilter. generateFilterThumbs resets it to the
     * NullFilter instance held by the "None" item.
     */
    private ImageFilter mCurrentImageFilter;
    private MarkupToolsAdapter mMarkupToolsAdapter;
    /**
     * Changed only inside the show and hide animation start callbacks and by cancelEdit, not at
     * the moment setEditMode is called.
     */
    private EditMode mEditMode = EditMode.NONE;
    /**
     * Chooses between the confirm-discard dialog and a direct exit on cancel, and between saving
     * and leaving on done.
     */
    private boolean mDirty;
    /**
     * True from the start of a preview render until Picasso's success or error callback.
     * onActionCast does nothing while it is set.
     */
    private boolean mIsFilterProcessing;
    /**
     * Built in onResume. Every preview render and the thumbnail generation load from this URI.
     */
    private Uri mImageUri;

    /**
     * Attached to each sticker by addSticker. Each other sticker is invalidated so its hidden
     * handles disappear on the next draw. The clicked sticker is left untouched.
     */
    private final View.OnClickListener mStickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hide edit controls of every sticker except the one that was clicked
            for (int i = 0; i < mPhotoLayout.getChildCount(); i++) {
                View childView = mPhotoLayout.getChildAt(i);
                if (childView instanceof StickerView) {
                    if (v != childView) {
                        ((StickerView) childView).hideEditControls();
                        childView.invalidate();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are created before any view exists and survive view recreation. Their
        // position lookups use mEditToolsRecyclerView, so they only give valid answers after
        // onCreateView has run.
        mImageFilterAdapter = new ImageFilterAdapter() {
            @Override
            public int getChildAdapterPosition(View view) {
                /* We need to pass the view to the recycler view so adapter position is
                   correctly calculated. */
                return mEditToolsRecyclerView.getChildAdapterPosition(view);
            }
        };
        // Sticker handles are hidden first. The selected filter is then applied, and
        // setCurrentImageFilter ignores a null selection or the filter that is already active.
        mImageFilterAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditControls();

                // Toggle the adjuster
                ImageFilterItem imageFilterItem = mImageFilterAdapter.getSelectedImageFilter();
                PhotoEditFragment.this.setCurrentImageFilter(imageFilterItem);
            }
        });
        mMarkupToolsAdapter = new MarkupToolsAdapter() {
            @Override
            public int getChildAdapterPosition(View view) {
                /* We need to pass the view to the recycler view so adapter position is
                   correctly calculated. */
                return mEditToolsRecyclerView.getChildAdapterPosition(view);
            }
        };
        // Runs the tapped tool's command. The commands built in initMarkupTools do not use the
        // resource passed in.
        mMarkupToolsAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditControls();

                MarkupItem item = mMarkupToolsAdapter.getCurrentMarkupItem();
                item.getCommand().execute(mPhotoResource);
            }
        });

        // getArguments() is null unless the fragment came from newInstance or was given equivalent
        // arguments.
        mPhotoResource = (MediaResource) getArguments().getSerializable(ARG_MEDIA_RESOURCE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_edit, container, false);
        mPhotoLayout = (PhotoEditLayout) rootView.findViewById(R.id.photo_edit_layout);
        mPhotoEditImageView = (PhotoEditImageView) rootView.findViewById(R.id.photo_edit_imageview);
        // Fires for every touch event on the image, including moves, so any touch on the photo
        // clears the sticker handles.
        mPhotoEditImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching outside sticker area should hide all controls
                hideEditControls();
                return false; // let the motion event propagate
            }
        });
        mFilterAdjusterValue = (TextView) rootView.findViewById(R.id.adjuster_value);
        mFilterSeekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        // Dragging updates the label and the adjuster percentage at once. The full-size preview is
        // only re-rendered in onStopTrackingTouch.
        mFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                mFilterAdjusterValue.setText(String.valueOf(progress));
                ImageFilterItem imageFilterItem = mImageFilterAdapter.getSelectedImageFilter();
                if (imageFilterItem != null) {
                    // The key is the name the filter gives its adjuster. Filters without one are
                    // left unchanged.
                    ValueAdjuster adjuster = imageFilterItem.getImageFilter().getAdjuster(getString(R.string.filter_prop_name_intensity));
                    if (adjuster != null) {
                        adjuster.setPercentage(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageFilterItem imageFilterItem = mImageFilterAdapter.getSelectedImageFilter();
                // The preview re-renders only when the thumb is released, once a filter is chosen.
                // Each render reloads and re-filters the full image.
                if (imageFilterItem != null) {
                    updatePreviewImageView(imageFilterItem.getImageFilter());
                }
            }
        });

        // Horizontal strip shared by the filter and markup tools. It starts INVISIBLE, so the
        // first setEditMode call takes the show branch instead of animating a hide.
        SmoothScrollLayoutManager layoutManager
                = new SmoothScrollLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mEditToolsRecyclerView = (RecyclerView) rootView.findViewById(R.id.photo_edit_tools_recycler_view);
        mEditToolsRecyclerView.setLayoutManager(layoutManager);
        mEditToolsRecyclerView.setAdapter(mImageFilterAdapter);
        mEditToolsRecyclerView.setVisibility(View.INVISIBLE);

        // Each menu item gets a custom action view, and clicks are handled by a listener on that
        // view. Items missing from the menu resource are skipped by the null checks.
        mActionMenuView = (ActionMenuView) rootView.findViewById(R.id.photo_edit_bottom_actionmenu);
        final Menu menu = mActionMenuView.getMenu();
        getActivity().getMenuInflater().inflate(R.menu.menu_photo_edit, menu);

        MenuItem itemCancel = menu.findItem(R.id.action_photo_edit_cancel);
        if (itemCancel != null) {
            itemCancel.setActionView(R.layout.action_menu_cancel);
            itemCancel.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionCancel();
                }
            });
        }
        // Cast always goes through the non-fast path, which writes the flattened bitmap as a JPEG
        // in the background.
        MenuItem itemCast = menu.findItem(R.id.action_photo_edit_cast);
        if (itemCast != null) {
            itemCast.setActionView(R.layout.action_menu_cast);
            itemCast.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionCast(false);
                }
            });
        }
        MenuItem itemFilters = menu.findItem(R.id.action_photo_edit_filter);
        if (itemFilters != null) {
            itemFilters.setActionView(R.layout.action_menu_filters);
            itemFilters.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionFilters();
                }
            });
        }
        // Declared final so the click listener can pass the item to onActionMarkup, which marks it
        // checked.
        final MenuItem itemMarkup = menu.findItem(R.id.action_photo_edit_markup);
        if (itemMarkup != null) {
            itemMarkup.setActionView(R.layout.action_menu_markup);
            itemMarkup.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionMarkup(itemMarkup);
                }
            });
        }

        MenuItem itemDone = menu.findItem(R.id.action_photo_edit_done);
        if (itemDone != null) {
            itemDone.setActionView(R.layout.action_menu_done);
            itemDone.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionDone();
                }
            });

        }

        return rootView;
    }

    /**
     * Does nothing when the id is not in the bottom menu. Only the menu item's enabled state
     * changes.
     */
    private void enableActionMenuButton(int resId, boolean enable) {
        MenuItem menuItem = mActionMenuView.getMenu().findItem(resId);
        if (menuItem != null) {
            menuItem.setEnabled(enable);
        }
    }

    /**
     * Acts only when the chosen filter differs from the current one. Re-tapping the active filter
     * neither reloads the image nor toggles the adjuster.
     */
    private void setCurrentImageFilter(ImageFilterItem imageFilterItem) {
        // Identity comparison: the filter instance held by the tapped item must differ from the
        // active one. Otherwise nothing below runs, and neither the preview nor the adjuster
        // changes.
        if (imageFilterItem != null && mCurrentImageFilter != imageFilterItem.getImageFilter()) {
            mCurrentImageFilter = imageFilterItem.getImageFilter();
            updatePreviewImageView(mCurrentImageFilter);
            // Replaced on every filter change. The listener only logs, and it returns false so the
            // event stays unhandled.
            mPhotoLayout.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    Log.d(TAG, "onGenericMotion() called with: v = [" + v + "], event = [" + event + "]");
                    return false;
                }
            });


            // If filter is adjustable, show the adjuster controls
            if (mCurrentImageFilter.isAdjustable()) {
                showFilterAdjuster();
            } else {
                hideFilterAdjuster();
            }
        }
    }

    /**
     * Besides storing the flag, this styles the Done label: yellow and bold when dirty, white and
     * normal otherwise.
     */
    private void setDirty(boolean dirty) {
        mDirty = dirty;
        MenuItem menuItem = mActionMenuView.getMenu().findItem(R.id.action_photo_edit_done);
        if (menuItem != null) {
            final TextView textView =
                    (TextView) menuItem.getActionView().findViewById(R.id.action_menu_done_textview);
            if (textView != null) {
                textView.setTextColor(dirty ? Color.YELLOW : Color.WHITE);
                // The two-argument setTextAppearance is the form for API levels below 23. From
                // Marshmallow on, the context-free overload is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    textView.setTextAppearance(getContext(), dirty ? R.style.boldText : R.style.normalText);
                } else {
                    textView.setTextAppearance(dirty ? R.style.boldText : R.style.normalText);
                }
            }
        }
    }

    /**
     * While a render runs, cast, markup and done are disabled; cancel and filters stay enabled.
     * The show and hide progress events are posted in matching pairs with the true and false
     * calls.
     */
    private void setFilterProcessingState(boolean isFilterProcessing) {
        mIsFilterProcessing = isFilterProcessing;
        enableActionMenuButton(R.id.action_photo_edit_cast, !isFilterProcessing);
        enableActionMenuButton(R.id.action_photo_edit_markup, !isFilterProcessing);
        enableActionMenuButton(R.id.action_photo_edit_done, !isFilterProcessing);

        if (isFilterProcessing) {
            EventBus.getInstance().post(new ShowProgressIndicatorEvent());
        } else {
            EventBus.getInstance().post(new HideProgressIndicatorEvent());
        }
    }

    /**
     * Renders the full-size image through imageFilter into the preview. The processing state
     * starts here and both Picasso callbacks end it. NullFilter does not mark the edit dirty. On
     * success it only takes the filter off: the stickers stay, and the edit stays dirty while any
     * remain.
     */
    private void updatePreviewImageView(final ImageFilter imageFilter) {
        // disable cast while filter is processing since user might cancel
        setFilterProcessingState(true);

        // Choosing "None" neither marks the edit dirty nor evicts the URI from Picasso's cache.
        // Dirtiness for that case is settled in onSuccess.
        if (!(imageFilter instanceof NullFilter)) {
            setDirty(true);

            // Calling invalidate here so image will be updated (if user is coming
            // back and forth between one or more filters) but will not be
            // duplicated in the memory cache.
            Picasso.with(getContext()).invalidate(mImageUri);
        }
        // The ImageFilter is passed to Picasso as the transformation. Because NO_CACHE skips the
        // memory cache for reading and writing, each render decodes the full image from the URI
        // again.
        Picasso.with(getContext())
                .load(mImageUri)
                .transform(imageFilter)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(mPhotoEditImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Processing ends before the animation, which re-enables the action items
                        // and hides the progress indicator.
                        setFilterProcessingState(false);

                        // Set a fade in on the image
                        Animation animation = new AlphaAnimation(0, 1);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(1000L);
                        mPhotoEditImageView.startAnimation(animation);

                        // The unfiltered image shows: only stickers (every child but the image)
                        // keep it an edit.
                        if (imageFilter instanceof NullFilter) {
                            // With the image plus one sticker the child count is 2, so dirty stays
                            // true. With the image alone it is 1, and the flag clears.
                            setDirty(mPhotoLayout.getChildCount() > 1);
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed load only ends the processing state. The previous preview and
                        // the dirty flag are kept.
                        setFilterProcessingState(false);
                    }
                });
    }

    /**
     * Removes the stickers and clears the dirty flag, then restores the title. In FILTERS mode it
     * selects the "None" item by a simulated click at position 0. That reloads the unfiltered
     * image if another filter was active. It depends on "None" being the first item added in
     * generateFilterThumbs.
     */
    private void cancelEdit() {
        // Walks backwards so that removing a child never shifts an index still to be visited. With
        // children [image, A, B], i=2 removes B, i=1 removes A, and i=0 keeps the image.
        for (int i = mPhotoLayout.getChildCount() - 1; i >= 0; i--) {
            if (mPhotoLayout.getChildAt(i) != mPhotoEditImageView) {
                mPhotoLayout.removeViewAt(i);
            }
        }
        setDirty(false);
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_photo_edit)));

        if (EditMode.FILTERS.equals(mEditMode)) {
            // reset filter selection
            mEditToolsRecyclerView.scrollToPosition(0);
            // Posted so the click runs after the scroll has been laid out. If no holder exists at
            // position 0 by then, the selection is not reset.
            mEditToolsRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = mEditToolsRecyclerView.findViewHolderForLayoutPosition(0);
                    if (holder != null) {
                        holder.itemView.performClick();
                    }
                }
            });
        }

        // The mode is reset directly, without starting a toolbar animation.
        mEditMode = EditMode.NONE;
    }

    /**
     * With unsaved changes, the dialog's confirm button only discards them and the screen stays
     * open. The negative button has no listener, so it just closes the dialog. Without changes,
     * the edit is reset and the activity's back handling leaves the screen.
     */
    private void onActionCancel() {
        if (mDirty) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_title_confirm_cancel)
                    .setMessage(R.string.dialog_message_are_you_sure_discard)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelEdit();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            cancelEdit();
            getActivity().onBackPressed();
        }
    }

    /**
     * Does nothing while a preview is rendering. Otherwise it hides sticker handles so they are
     * not drawn into the output, shows progress, and flattens the layout. Nothing further happens
     * if flattening returns null. With fastCast true, the on-screen composite is cast. With
     * fastCast false, the bitmap is compressed in the background and the written file is cast.
     */
    private void onActionCast(boolean fastCast) {
        if (!mIsFilterProcessing) {
            hideEditControls();
            EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_photo_edit)));
            EventBus.getInstance().post(new ShowProgressIndicatorEvent());

            Bitmap bitmap = flattenLayout();
            if (bitmap != null) {
                // Named edit_<current millis>.jpg inside the edit cache, for example
                // edit_1700000000000.jpg.
                final File file = new File(mEditCachePath,
                        "edit_" + System.currentTimeMillis() + ".jpg");
                if (fastCast) {
                    // Uses the layout's drawing cache at its on-screen size rather than the
                    // full-resolution flattened bitmap.
                    File compositeFile = cacheCompositeImage();
                    if (compositeFile != null) {
                        // Both the local path and the public URL are derived from the same cached
                        // file. The title is copied from the resource being edited.
                        MediaResource tmp = new PhotoResource.Builder()
                                .publicUrl(Util.generatePublicUrl(compositeFile.getAbsolutePath()))
                                .localUrl(compositeFile.getAbsolutePath())
                                .title(mPhotoResource.getTitle())
                                .mimeType("image/jpeg")
                                .build();
                        // The cast command is built with a tracking callback that ignores its
                        // argument, then run on the temporary resource.
                        Actions.createCastPhotoCommand(new Actions.OnTrackingCallback() {
                            @Override
                            public void onSendTracking(MediaResource mediaResource) {
                                // no-op
                            }
                        }).getCommand().execute(tmp);
                    }
                } else {
                    // Compression and the write run off the UI thread. onPostExecute runs on the
                    // UI thread, where it hides the progress indicator and casts.
                    new AsyncTask<Bitmap, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Bitmap... params) {
                            // JPEG quality 90 on the 0 to 100 scale.
                            return ImageUtil.compressAndWriteToFile(params[0], file.getAbsolutePath(), 90);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            EventBus.getInstance().post(new HideProgressIndicatorEvent());

                            // Casts only when the write reports success and the file is actually
                            // on disk. In every case the progress indicator has already been
                            // hidden.
                            if (Boolean.TRUE == result && file.exists()) {
                                MediaResource tmp = new PhotoResource.Builder()
                                        .publicUrl(Util.generatePublicUrl(file.getAbsolutePath()))
                                        .localUrl(file.getAbsolutePath())
                                        .title(mPhotoResource.getTitle())
                                        .mimeType("image/jpeg")
                                        .build();
                                Actions.createCastPhotoCommand(new Actions.OnTrackingCallback() {
                                    @Override
                                    public void onSendTracking(MediaResource mediaResource) {
                                        // no-op
                                    }
                                }).getCommand().execute(tmp);
                            }
                        }
                    }.execute(bitmap);
                }
            }
        }
    }

    /**
     * Toggles between FILTERS and NONE. The title is set to the filters title in both branches.
     */
    private void onActionFilters() {
        hideEditControls();
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_filters)));

        if (mEditMode.equals(EditMode.FILTERS)) {
            setEditMode(EditMode.NONE);
        } else {
            setEditMode(EditMode.FILTERS);
        }
    }

    /**
     * A second tap while markup is showing slides the strip down, and hideToolbar sets the mode to
     * NONE when that animation starts. Any other mode switches to markup through setEditMode.
     */
    private void onActionMarkup(MenuItem item) {
        hideEditControls();
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_markup)));

        item.setChecked(true);

        if (mEditMode.equals(EditMode.MARKUP)) {
            hideToolbar(null);
        } else {
            setEditMode(EditMode.MARKUP);
        }
    }

    /**
     * With changes, the layout is flattened and saved while the screen stays open. Without
     * changes, the edit is reset and the back handling leaves the screen.
     */
    private void onActionDone() {
        hideEditControls();
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_photo_edit)));
        if (mDirty) {

            flattenPhotoLayoutAndSave();

        } else {
            cancelEdit();
            getActivity().onBackPressed();
        }
    }

    /**
     * postInvalidate schedules a redraw of the whole layout after each sticker has hidden its
     * handles.
     */
    private void hideEditControls() {
        for (int i = 0; i < mPhotoLayout.getChildCount(); i++) {
            if (mPhotoLayout.getChildAt(i) instanceof StickerView) {
                ((StickerView) mPhotoLayout.getChildAt(i)).hideEditControls();
            }
        }
        mPhotoLayout.postInvalidate();
    }

    /**
     * Draws the layout into a bitmap the size of the decoded image, so stickers land at
     * image-pixel positions rather than screen positions. Returns null when the image view has no
     * drawable.
     */
    private Bitmap flattenLayout() {
        // Flatten the photo layout (including image view)
        Bitmap bitmap = null;

        // Need the image matrix to correctly scale the ViewGroup
        Matrix m = mPhotoEditImageView.getImageMatrix();
        // The 3x3 image matrix, read row by row into nine floats.
        float[] values = new float[9];
        // A scale of 0 would make the factors below infinite.
        m.getValues(values);
        // Determine the scale factors
        float scaleX = 1f / values[Matrix.MSCALE_X];
        float scaleY = 1f / values[Matrix.MSCALE_Y];
        // Determine the translation
        float translateX = -values[Matrix.MTRANS_X];
        float translateY = -values[Matrix.MTRANS_Y];

        if (mPhotoEditImageView.getDrawable() == null) {
            Log.e(TAG, "flattenLayout(): error getting drawable from image view.");
        } else {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mPhotoEditImageView.getDrawable();
            Bitmap imageViewBitmap = bitmapDrawable.getBitmap();

            // RGB_565 stores 2 bytes per pixel and has no alpha channel. A 2000 x 1500 image
            // therefore needs about 6 MB.
            bitmap = Bitmap.createBitmap(imageViewBitmap.getWidth(), imageViewBitmap.getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Scale then translate maps a view point x to (x + translateX) * scaleX. For example,
            // a 2000 px wide bitmap shown at scale 0.5 with a 100 px left offset gives scaleX 2 and
            // translateX -100. View x 100 then lands on bitmap x 0, and view x 1100 lands on
            // bitmap x 2000.
            canvas.scale(scaleX, scaleY);
            canvas.translate(translateX, translateY);
            // Draws the image view together with every sticker, in child order, so later stickers
            // cover earlier ones. Callers hide sticker handles beforehand so the handles are not
            // drawn into the result.
            mPhotoLayout.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Shows progress and, when flattening succeeds, hands the bitmap to SaveBitmapTask. The
     * callback then reports the result through a snackbar. When flattening returns null the task
     * is not started.
     */
    private void flattenPhotoLayoutAndSave() {
        EventBus.getInstance().post(new ShowProgressIndicatorEvent());

        final Bitmap bitmap = flattenLayout();
        if (bitmap != null) {
            // The title is given to MediaStore when the saved file is inserted into the gallery.
            SaveBitmapTask saveBitmapTask = new SaveBitmapTask(bitmap, "Flattened Photo Layout",
                    new CallbackResult<GeneralResult>() {
                @Override
                public void callback(GeneralResult generalResult) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new HideProgressIndicatorEvent());
                        }
                    });
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    String message;
                    // On success the status message carries the string returned by
                    // MediaStore.insertImage, and it is formatted into the saved-file text.
                    if (generalResult.isSuccess()) {
                        message = String.format(getString(R.string.snackbar_message_fmt_saved_file_as),
                                generalResult.getStatus().getMessage());
                    } else {
                        message = getString(R.string.snackbar_message_error_saving_file);
                    }
                    EventBus.getInstance().post(new SnackbarEvent(message));
                    if (generalResult.isSuccess()) {
                        // The dirty flag clears only after a successful save. After a failure the
                        // confirm-discard dialog and the save-on-done path stay active.
                        setDirty(false);
                    }
                }
            });
            saveBitmapTask.execute();
        }
     }

    /**
     * Captures the layout as it currently appears on screen and saves it as a JPEG under the edit
     * cache. Returns the written file, or null when any step throws.
     */
    private File cacheCompositeImage() {
        File outFile = null;
        Bitmap bitmap = null;

        File cacheDir = new File(mEditCachePath);
        cacheDir.mkdirs();

        String filename = "edit_" + System.currentTimeMillis();

        try {
            // Drawing caching is turned on just for this capture and turned off again in finally.
            mPhotoLayout.setDrawingCacheEnabled(true);

            Rect rect = new Rect();
            mPhotoLayout.getDrawingRect(rect);
            // Lays the layout out again at the origin with its current drawing size, so the cache
            // covers the whole view.
            mPhotoLayout.layout(0, 0, rect.width(), rect.height());
            mPhotoLayout.buildDrawingCache();
            Bitmap sourceBitmap = mPhotoLayout.getDrawingCache();

            // The result of createBitmap(sourceBitmap) is what gets written, and it is recycled in
            // finally.
            bitmap = Bitmap.createBitmap(sourceBitmap);
            BitmapUtils bitmapUtils = new BitmapUtils(getContext());
            outFile = bitmapUtils.saveBitmap(bitmap, mEditCachePath, filename, Bitmap.CompressFormat.JPEG);

        } catch (Exception e) {
            Log.e(TAG, "cacheCompositeImage: ", e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            mPhotoLayout.destroyDrawingCache();
            mPhotoLayout.setDrawingCacheEnabled(false);
        }

        return outFile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the subscriber method below receives events
        // only while the fragment is resumed.
        EventBus.getInstance().register(this);

        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.title_photo_edit)));

        String url = Media.getUrlForMediaResource(mPhotoResource);
        if (url != null) {
            if (!url.contains("://")) {
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                url = "file:///" + url;
            }
            mImageUri = Uri.parse(url);
            // The first load is unfiltered and also skips Picasso's memory cache.
            Picasso.with(getContext()).load(mImageUri).memoryPolicy(MemoryPolicy.NO_CACHE).into(mPhotoEditImageView);
            initImageFilters();
            // Markup items are added on each resume. onPause clears the adapter, so the list does
            // not grow across resumes.
            initMarkupTools();
            if (null != null) {
                ViewAnimator.showViewFade(null, 500L);
            }

            hideFilterAdjuster();
            DivXMobileApp.getInstance().setPlaybackCarouselActive(true);

            // The mode starts as NONE, so this toggle opens the filter strip.
            onActionFilters();
        }
    }

    /**
     * Unregisters from the bus and hides the toolbar. It empties both adapters so their items can
     * be released while paused; onResume rebuilds them.
     */
    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        setEditMode(EditMode.NONE);

        // Although unlikely to have very many, clear adapters to reduce risk of
        // out of memory exceptions.
        mImageFilterAdapter.clear();
        mMarkupToolsAdapter.clear();

        DivXMobileApp.clearMemCache();
        DivXMobileApp.getInstance().setPlaybackCarouselActive(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Release image view bitmap
        mPhotoEditImageView.setImageBitmap(null);

        cleanupEditCache();

        super.onStop();
    }

    /**
     * Deletes the files directly inside the edit cache directory, without recursing. Each delete's
     * result is ignored.
     */
    private void cleanupEditCache() {
        File cache = new File(mEditCachePath);
        if (cache.exists() && cache.isDirectory()) {
            File[] files = cache.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Receives events only while registered between onResume and onPause, and only logs them.
     */
    @Subscribe
    public void backPressedEvent(BackPressedEvent event) {
        Log.d(TAG, "backPressedEvent() called with: event = [" + event + "]");
    }

    /**
     * The isAdded check guards getView, which these callbacks may reach when the fragment has no
     * view. The seek bar is reset only when the adjuster is not yet visible. Setting the progress
     * fires onProgressChanged, which refreshes the label and writes the same percentage back.
     */
    private void showFilterAdjuster() {
        if (isAdded()) {
            View adjuster = getView().findViewById(R.id.seek_bar_layout);
            if (adjuster != null && adjuster.getVisibility() != View.VISIBLE) {

                // Reset value based on selected image filter
                ImageFilterItem imageFilterItem = mImageFilterAdapter.getSelectedImageFilter();
                if (imageFilterItem != null) {
                    ValueAdjuster valueAdjuster = imageFilterItem.getImageFilter().getAdjuster(getString(R.string.filter_prop_name_intensity));
                    if (valueAdjuster != null) {
                        mFilterSeekBar.setProgress(valueAdjuster.getPercentage());
                    }
                }

                ViewAnimator.showViewFade(adjuster, ViewAnimator.DEFAULT_DURATION_MILLIS);
            }
        }
    }

    /**
     * Starts the fade only when the adjuster is visible, so repeated calls do not restart the
     * animation.
     */
    private void hideFilterAdjuster() {
        if (isAdded()) {
            View adjuster = getView().findViewById(R.id.seek_bar_layout);
            if (adjuster != null && adjuster.getVisibility() == View.VISIBLE) {
                ViewAnimator.hideViewFade(adjuster, ViewAnimator.DEFAULT_DURATION_MILLIS);
            }
        }
    }

    /**
     * The Handler is bound to the thread running onResume, the UI thread. Thumbnails are therefore
     * generated there, after the default animation duration.
     */
    private void initImageFilters() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PhotoEditFragment.this.generateFilterThumbs(mImageUri);
            }
        }, ViewAnimator.DEFAULT_DURATION_MILLIS);
    }

    /**
     * Loads the image for a 640 x 640 target and crops around its centre (0.5, 0.5). A
     * broken-image icon scaled to 640 x 640 replaces a failed crop. Each filter transforms its own
     * mutable copy of the source. If the initial load fails, the adapter is left unchanged.
     */
    private void generateFilterThumbs(Uri uri) {
        // TODO - parameterize thumbnail width and height
        final int thumbWidth = 640;
        final int thumbHeight = 640;

        Bitmap bitmapSource = new BitmapUtils(getContext()).getBitmap(uri, thumbWidth, thumbHeight);
        if (bitmapSource == null) {
            Log.d(TAG, "generateFilterThumbs: failed to load bitmap for uri " + uri.toString());
        } else {
            bitmapSource = BitmapUtils.crop(bitmapSource, thumbWidth, thumbHeight, 0.5f, 0.5f);

            if (bitmapSource == null) {
                bitmapSource = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_broken_image_white_36dp),
                        thumbWidth, thumbHeight, false);
            }

            // Clearing first means a second call replaces the list instead of appending to it.
            mImageFilterAdapter.clear();

            // Add image filter items
            ImageFilter imageFilter = new NullFilter();
            mCurrentImageFilter = imageFilter;
            Bitmap bitmap = bitmapSource.copy(bitmapSource.getConfig(), true);
            ImageFilterItem imageFilterItem = new ImageFilterItem(bitmap, "None", imageFilter);
            mImageFilterAdapter.addItem(imageFilterItem);

            bitmap = bitmapSource.copy(bitmapSource.getConfig(), true);
            imageFilter = new GrayscaleFilter();
            bitmap = imageFilter.transform(bitmap);
            imageFilterItem = new ImageFilterItem(bitmap, "Grayscale", imageFilter);
            mImageFilterAdapter.addItem(imageFilterItem);

            bitmap = bitmapSource.copy(bitmapSource.getConfig(), true);
            imageFilter = new SepiaFilter();
            bitmap = imageFilter.transform(bitmap);
            imageFilterItem = new ImageFilterItem(bitmap, "Sepia", imageFilter);
            mImageFilterAdapter.addItem(imageFilterItem);

            bitmap = bitmapSource.copy(bitmapSource.getConfig(), true);
            imageFilter = new ColorInvertFilter();
            bitmap = imageFilter.transform(bitmap);
            imageFilterItem = new ImageFilterItem(bitmap, "Invert", imageFilter);
            mImageFilterAdapter.addItem(imageFilterItem);

            bitmap = bitmapSource.copy(bitmapSource.getConfig(), true);
            imageFilter = new SketchFilter();
            bitmap = imageFilter.transform(bitmap);
            imageFilterItem = new ImageFilterItem(bitmap, "Sketch", imageFilter);
            mImageFilterAdapter.addItem(imageFilterItem);
        }
    }

    /**
     * Items appear in the order they are added here. No command uses its target argument.
     */
    private void initMarkupTools() {
        // Additional markup tool items can be added here by simply adding new items to the mMarkupToolsAdapter list.
        // If adding new sticker-based markup tools, use the addSticker() method.
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.t_underlined_100, "Add Text", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                hideEditControls();
                EditTextStickerView editTextStickerView = new EditTextStickerView(getContext());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                editTextStickerView.setLayoutParams(params);

                mPhotoLayout.addView(editTextStickerView);
                setDirty(true);
                return true;
            }
        }));
        // Runs face detection on the currently displayed bitmap. Each detected face gets a
        // mustache sticker placed from its face data. If no face is found, a single unplaced
        // mustache is added after an error snackbar. The progress indicator is shown when
        // detection begins and hidden once the stickers are added.
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.mustache, "Mustache", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                FaceDetectTask faceDetectTask = new FaceDetectTask() {
                    @Override
                    public void onFaceDetectBegin() {
                        EventBus.getInstance().post(new ShowProgressIndicatorEvent());
                        EventBus.getInstance().post(new SnackbarEvent("Detecting face landmarks, one moment..."));
                    }

                    @Override
                    protected void onFaceDetectFinished(SparseArray<Face> faces) {
                        if (faces != null && faces.size() > 0) {
                            for (int i = 0; i < faces.size(); i++) {
                                Face face = faces.valueAt(i);
                                MustacheStickerView stickerView = new MustacheStickerView(getContext());
                                stickerView.setFace(face);
                                stickerView.setStickerResource(R.drawable.mustache);
                                addSticker(stickerView);
                            }
                        } else {
                            EventBus.getInstance().post(new SnackbarEvent("Error detecting face(s)"));
                            StickerView stickerView = new StickerView(getContext());
                            stickerView.setStickerResource(R.drawable.mustache);
                            addSticker(stickerView);
                        }
                        EventBus.getInstance().post(new HideProgressIndicatorEvent());
                    }
                };
                // Detects on the preview as loaded, with any active filter applied, not on the
                // original file.
                Bitmap bitmap = ((BitmapDrawable)mPhotoEditImageView.getDrawable()).getBitmap();
                faceDetectTask.execute(bitmap);

                return true;
            }
        }));
        // The remaining tools all follow one pattern: a plain StickerView showing the item's own
        // drawable, added through addSticker. Several labels repeat, such as "Beard" and "Hat".
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.beard_01, "Beard", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.beard_01);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.beard_02, "Beard", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.beard_02);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.beard_03, "Beard", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.beard_03);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.glasses_01, "Glasses", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.glasses_01);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.glasses_03, "Glasses", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.glasses_03);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.glasses_04, "Glasses", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.glasses_04);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.glasses_06, "Glasses", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.glasses_06);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.bowler_hat_100, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.bowler_hat_100);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_01, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_01);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_02, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_02);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_03, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_03);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_04, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_04);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_06, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_06);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_08, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_08);
                addSticker(stickerView);
                return true;
            }
        }));
        mMarkupToolsAdapter.addItem(new MarkupItem(R.drawable.hat_10, "Hat", new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                StickerView stickerView = new StickerView(getContext());
                stickerView.setStickerResource(R.drawable.hat_10);
                addSticker(stickerView);
                return true;
            }
        }));
    }

    /**
     * Hides handles on existing stickers, then wires the shared click listener. The new sticker is
     * added as the last child, so it draws above all others and above the image.
     */
    private void addSticker(StickerView stickerView) {
        hideEditControls();
        stickerView.setOnClickListener(mStickerClickListener);
        mPhotoLayout.addView(stickerView);
        setDirty(true);
    }

    /**
     * When the strip is visible and the mode changes, it slides down and, unless the target is
     * NONE, slides back up with the new adapter. When the mode is unchanged, nothing happens. When
     * the strip is hidden, it shows the adjuster for an adjustable selected filter and slides the
     * strip up for the requested mode.
     */
    private void setEditMode(final EditMode editMode) {

        if (mEditToolsRecyclerView.getVisibility() == View.VISIBLE) {
            if (!mEditMode.equals(editMode)) {
                hideToolbar(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!editMode.equals(EditMode.NONE)) {
                            showToolbar(editMode);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else {
            ImageFilterItem imageFilterItem = mImageFilterAdapter.getSelectedImageFilter();
            if (imageFilterItem != null && imageFilterItem.getImageFilter().isAdjustable()) {
                showFilterAdjuster();
            }
            showToolbar(editMode);
        }
    }

    /**
     * A 250 ms slide-up with deceleration, and fillAfter keeps the strip at its final position. At
     * the start of the animation the strip becomes visible, the mode is recorded and the matching
     * adapter is set. At the end the animation is cleared.
     */
    private void showToolbar(final EditMode editMode) {

        Animation anim = ViewAnimator.createSlideUp(getContext(), 250, new DecelerateInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mEditToolsRecyclerView.setVisibility(View.VISIBLE);
                PhotoEditFragment.this.mEditMode = editMode;
                if (editMode.equals(EditMode.FILTERS)) {
                    mEditToolsRecyclerView.setAdapter(mImageFilterAdapter);
                } else if (editMode.equals(EditMode.MARKUP)) {
                    mEditToolsRecyclerView.setAdapter(mMarkupToolsAdapter);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mEditToolsRecyclerView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mEditToolsRecyclerView.startAnimation(anim);
    }

    /**
     * A 250 ms linear slide-down. At the start it hides the adjuster when leaving FILTERS, sets
     * the mode to NONE and forwards the event. At the end it sets the strip to GONE before
     * forwarding, so a show started from that callback takes the hidden path of setEditMode.
     */
    private void hideToolbar(final Animation.AnimationListener listener) {

        Animation anim = ViewAnimator.createSlideDown(getContext(), 250, new LinearInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mEditMode.equals(EditMode.FILTERS)) {
                    hideFilterAdjuster();
                }
                PhotoEditFragment.this.mEditMode = EditMode.NONE;

                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mEditToolsRecyclerView.clearAnimation();
                mEditToolsRecyclerView.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        mEditToolsRecyclerView.startAnimation(anim);
    }

    /**
     * Writes the bitmap as a JPEG named edit_<millis> into the edit cache. It recycles the bitmap
     * once the write returns, whatever the outcome, then inserts the file into MediaStore.
     * onPostExecute passes a status to the callback: code 0 with the inserted image's URI string
     * on success, or -1 otherwise.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, Boolean> {
        private final Bitmap mBitmap;
        private final String mTitle;
        private final CallbackResult<GeneralResult> mResultCallback;
        /**
         * Stays empty unless insertImage returns a value, so a failed save reports an empty
         * message.
         */
        private String mFilename = "";

        public SaveBitmapTask(Bitmap bitmap, String title, CallbackResult<GeneralResult> resultCallback) {
            mBitmap = bitmap;
            mTitle = title;
            mResultCallback = resultCallback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filename = "edit_" + System.currentTimeMillis();

            BitmapUtils bitmapUtils = new BitmapUtils(getContext());
            File outFile = bitmapUtils.saveBitmap(mBitmap, mEditCachePath, filename, Bitmap.CompressFormat.JPEG);
            mBitmap.recycle();

            // A failed write ends the task before any MediaStore insert is attempted.
            if (outFile == null) {
                return false;
            }

            try {

                final ContentResolver resolver = getActivity().getContentResolver();
                final String outFilePath = outFile.getAbsolutePath();

                // insertImage returns the inserted image's URI as a string, or null when the
                // insert fails.
                mFilename = MediaStore.Images.Media.insertImage(resolver, outFilePath, mTitle, "Photo Edit");
                if (mFilename == null) {
                    return false;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the callback can update views directly.
            com.garlavo.divxmobile2016.common.Status status = new com.garlavo.divxmobile2016.common.Status(
                    result == Boolean.TRUE ? 0 : -1, mFilename);
            mResultCallback.callback(new GeneralResult(status, null));
        }
    }
}
