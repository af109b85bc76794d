/*
 * Shows one photo in a MarkupImageView with a horizontal strip of markup tools under it, and runs
 * the chosen tool's command when a strip item is clicked. The photo comes from the MediaResource
 * passed to newInstance, or from a bundled test drawable when there is none, and Picasso loads it
 * again on every resume. The tool adapter is made in onCreate and filled only once, on the first
 * resume, so it outlives view recreation. The Mustache tool reads the shown bitmap, runs face
 * detection on it, and hands the detected faces back to the image view; the other tools run a
 * not-implemented command with their label.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.vision.face.Face;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.Actions;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.edit.FaceDetectTask;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupImageView;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupItem;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupToolsAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MarkupFragment extends Fragment
{
    private static final String TAG = MarkupFragment.class.getSimpleName();
    private static final String ARG_MEDIA_RESOURCE = "ARG_MEDIA_RESOURCE";
    /**
     * Kept in a field because Picasso holds its targets only weakly; a target made inline could be
     * collected before the load ends, and then the photo would never be set.
     */
    private Target mImageTarget = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            // Until this runs the image view holds no BitmapDrawable, so the Mustache tool does
            // nothing if it is tapped before the photo has loaded.
            mMarkupImageView.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {

        }
    };
    private MediaResource mMediaResource;
    private RecyclerView mRecyclerView;
    private MarkupToolsAdapter mAdapter;
    private MarkupImageView mMarkupImageView;

    public MarkupFragment()
    {
        // Required empty public constructor
    }

    /**
     * The resource goes into the arguments bundle rather than a field so it is restored when the
     * system recreates the fragment; it must therefore be Serializable.
     */
    public static Fragment newInstance(MediaResource mediaResource)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARG_MEDIA_RESOURCE, mediaResource);
        Fragment fragment = new MarkupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments mMediaResource stays null; onResume then loads the test drawable, and
        // tool commands receive null as their target.
        if (getArguments() != null)
        {
            mMediaResource = (MediaResource) getArguments().getSerializable(ARG_MEDIA_RESOURCE);
        }

        // Built here and not in onCreateView so its items survive view recreation. The position
        // lookup goes to mRecyclerView, which is only set in onCreateView, so it works only once a
        // view exists.
        mAdapter = new MarkupToolsAdapter()
        {
            @Override
            public int getChildAdapterPosition(View currentActiveItem)
            {
                return mRecyclerView.getChildAdapterPosition(currentActiveItem);
            }
        };

        mAdapter.setOnItemClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The adapter must already have updated its current item when this listener runs,
                // so that the command executed belongs to the tapped tool.
                MarkupItem markupItem = mAdapter.getCurrentMarkupItem();
                Command command = markupItem.getCommand();
                command.execute(mMediaResource);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_markup, container, false);
        mMarkupImageView = (MarkupImageView) view.findViewById(R.id.markup_imageview);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.markup_tools_recycler_view);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Starts invisible so the slide-up in showThumbnailBar reveals it, instead of the bar
        // showing in place before the animation begins.
        mRecyclerView.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Called from onResume only while the adapter is empty, so the five tools are added once per
     * fragment instance and not again on each resume.
     */
    private void initMarkupTools()
    {
        mAdapter.addItem(new MarkupItem(R.drawable.t_underlined_100, "Add Text", new Command<MediaResource>()
        {
            @Override
            public boolean execute(MediaResource target)
            {
                Actions.createNotImplementedCommand().execute("Add Text");
                return true;
            }
        }));

        mAdapter.addItem(new MarkupItem(R.drawable.ic_gesture_white_24dp, "Freehand", new Command<MediaResource>()
        {
            @Override
            public boolean execute(MediaResource target)
            {
                Actions.createNotImplementedCommand().execute("Freehand");
                return true;
            }
        }));

        mAdapter.addItem(new MarkupItem(R.drawable.mustache, "Mustache", new Command<MediaResource>()
        {
            @Override
            public boolean execute(MediaResource target)
            {
                // Face detection needs the decoded bitmap; if the image view holds any other
                // drawable or none, detection is skipped, yet the command still returns true.
                if (mMarkupImageView.getDrawable() instanceof BitmapDrawable)
                {
                    Bitmap bitmap = ((BitmapDrawable) mMarkupImageView.getDrawable()).getBitmap();

                    // The task's begin and finish callbacks are forwarded to the fragment, which
                    // shows the progress indicator and then applies or rejects the result.
                    new FaceDetectTask()
                    {
                        @Override
                        public void onFaceDetectBegin()
                        {
                            MarkupFragment.this.onFaceDetectBegin();
                        }

                        @Override
                        protected void onFaceDetectFinished(SparseArray<Face> faceData)
                        {
                            MarkupFragment.this.onFaceDetectFinished(faceData);
                        }
                    }.execute(bitmap);
                }

                return true;
            }
        }));

        mAdapter.addItem(new MarkupItem(R.drawable.glasses_01, "Glasses", new Command<MediaResource>()
        {
            @Override
            public boolean execute(MediaResource target)
            {
                Actions.createNotImplementedCommand().execute("Glasses");
                return true;
            }
        }));

        mAdapter.addItem(new MarkupItem(R.drawable.bowler_hat_100, "Hat", new Command<MediaResource>()
        {
            @Override
            public boolean execute(MediaResource target)
            {
                Actions.createNotImplementedCommand().execute("Hat");
                return true;
            }
        }));
    }

    private void showThumbnailBar()
    {
        Animation animation = ViewAnimator.createSlideUp(getContext(), 500, new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Made visible when the animation starts, not when it ends, so the bar is drawn
                // while it slides up.
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        mRecyclerView.startAnimation(animation);
    }

    private void hideThumbnailBar()
    {
        Animation animation = ViewAnimator.createSlideDown(getContext(), 500, new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Hidden only when the animation ends so the bar stays drawn for the whole 500 ms
                // slide-down.
                mRecyclerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        mRecyclerView.startAnimation(animation);
    }

    private void initBottomBar(View view)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set the ActionBar title.
        EventBus.getInstance().post(new SetActionBarTitleEvent("Markup"));

        // The photo is loaded on every resume, including returns from another screen, and reaches
        // the image view through mImageTarget.
        if (mMediaResource != null)
        {
            Picasso.with(getContext()).load(Media.getUrlForMediaResource(mMediaResource)).into(mImageTarget);
        }

        else
        {
            // Test load using common resource.
            Picasso.with(getContext()).load(R.drawable.test_mustache_multi).into(mImageTarget);
        }

        if (mAdapter.getItemCount() == 0)
        {
            initMarkupTools();
        }
        showThumbnailBar();

        // getView() is non-null here because onCreateView always returns a view; the bottom bar
        // itself may be missing from the layout, hence the null check.
        View bottomBar = getView().findViewById(R.id.markup_bottom_bar);

        if (bottomBar != null)
        {
            ViewAnimator.showViewFade(bottomBar, 500L);
        }
    }

    @Override
    public void onPause()
    {
        // Hidden before super.onPause so the animations start while the fragment is still resumed.
        hideThumbnailBar();

        View bottomBar = getView().findViewById(R.id.markup_bottom_bar);

        if (bottomBar != null)
        {
            ViewAnimator.hideViewFade(bottomBar, 500L);
        }

        super.onPause();
    }

    private void onFaceDetectBegin()
    {
        EventBus.getInstance().post(new ShowProgressIndicatorEvent());
    }

    private void onFaceDetectFinished(SparseArray<Face> faceData)
    {
        // The progress indicator is hidden first, so it is taken down whichever way detection
        // ends.
        EventBus.getInstance().post(new HideProgressIndicatorEvent());

        // A null or empty result, meaning detection failed or found no face, only posts a snackbar
        // and leaves the image unchanged.
        if (faceData == null || faceData.size() <= 0)
        {
            EventBus.getInstance().post(new SnackbarEvent("Error detecting face."));
        }

        else
        {
            mMarkupImageView.setFaceData(faceData, 2);
            // Forces a redraw so the newly set face data appears at once.
            mMarkupImageView.invalidate();
        }
    }
}
