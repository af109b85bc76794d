/*
 * A sliding two-child panel shows the current media item's thumbnail, title and play button, and a
 * notification offers the same controls. show(true) loads the carousel's current arguments through
 * a MediaLoader built from the stored LoaderManager, fills the views from the cursor row named by
 * "arg-starting-item-index", and starts a countdown that hides the panel again. Play-state events
 * from the EventBus swap the button icon and a session end hides the panel, but only between
 * register() and unregister(). showNotification runs the same load to build RemoteViews whose
 * buttons send broadcasts tagged with KEY_MEDIA_BUTTON, and NotificationActionsReceiver maps those
 * same values onto SessionManager calls.
 */
package com.garlavo.divxmobile2016.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.BaseMediaLoader;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.event.MediaSessionEndEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStateFinishedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePausedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePlayingEvent;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Provides the "now playing" panel. This is a animated {@link ViewAnimator} that can be dynamically placed anywhere
 * inside the view hierarchy.
 */
public class NowPlayingController extends ViewAnimator
{
    private static final String TAG = NowPlayingController.class.getSimpleName();
    /**
     * Derived from the class name, so it is the same on every call. The notify call and both
     * Picasso thumbnail loads use this one id, so each later post replaces the earlier
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = TAG.hashCode();

    /**
     * Child positions inside the animator: selecting child 0 hides the panel and child 1 shows it,
     * so the layout must declare its children in that order.
     */
    private static final int HIDE_INDEX = 0;
    private static final int SHOW_INDEX = 1;
    /**
     * How long the panel stays up after show(true) or a tap before MyCountDownTimer hides it.
     */
    private static final int VISIBILITY_DURATION_MILLIS = 3000;
    /**
     * Used for both the slide-in and the slide-out animation.
     */
    private static final int IN_OUT_ANIMATION_DURATION = 300;

    /**
     * Values stored under KEY_MEDIA_BUTTON on the notification broadcasts.
     * NotificationActionsReceiver switches on the same constants, so the sender and the receiver
     * cannot drift apart.
     */
    private static final String PLAY_PAUSE = "playpause";
    private static final String REPLAY = "replay";
    private static final String FORWARD = "forward";

    private static final String KEY_MEDIA_BUTTON = "mediaControlNotificationItem";
    /**
     * The only action set on the three broadcast intents; they have no component.
     */
    private static final String ACTION_MEDIA_NOTIFICATION = "com.android.MEDIA_NOTIFICATION";
    private ImageView mThumbnail;
    private TextView mTitle;
    private ImageButton mPlayButton;
    /**
     * The running auto-hide timer, or null when none exists; startCountdown always cancels the
     * previous one before creating a new one.
     */
    private MyCountDownTimer mTimer;
    /**
     * Held weakly so this view does not keep the manager alive. It is null until
     * setFragmentManager is called, and the panel click reads it only when the carousel has
     * current arguments.
     */
    private WeakReference<FragmentManager> mFragmentManagerWeakReference;
    /**
     * Both populateViews and showNotification build their MediaLoader from this manager.
     */
    private LoaderManager mLoaderManager;

    public NowPlayingController(Context context)
    {
        this(context, null);
    }

    public NowPlayingController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The panel root, thumbnail, title and button are looked up once here, after inflation, so
        // these ids must exist among the inflated children.
        RelativeLayout nowPlaying = (RelativeLayout) findViewById(R.id.now_playing);
        mThumbnail = (ImageView) findViewById(R.id.now_playing_thumbnail);
        mTitle = (TextView) findViewById(R.id.now_playing_title);
        mPlayButton = (ImageButton) findViewById(R.id.now_playing_button);

        nowPlaying.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the panel body opens the carousel for the current arguments, when there
                // are any, and then hides the panel.
                startCountdown();

                // The current arguments identify the media to reopen, so without them there is
                // nothing to transition to.
                if (Carousel.getInstance().getCurrentArgs() != null)
                {
                    Carousel.transitionToCarousel(getContext(), mFragmentManagerWeakReference.get());
                }

                NowPlayingController.this.show(false);
            }
        });

        mPlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button follows the session state: playing pauses, paused resumes, and
                // finished replays. Any other state, such as buffering, is ignored here, whereas
                // the notification receiver calls playAgain for unknown states.
                if (SessionManager.getInstance().isPlayStatePlaying())
                {
                    SessionManager.getInstance().pause(null);
                }
                else if (SessionManager.getInstance().isPlayStatePaused())
                {
                    SessionManager.getInstance().play(null);
                }
                else if (SessionManager.getInstance().isPlayStateFinished())
                {
                    SessionManager.getInstance().playAgain();
                }
            }
        });

        Animation in;
        Animation out;
        in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);

        in.setDuration(IN_OUT_ANIMATION_DURATION);
        in.setInterpolator(new DecelerateInterpolator());
        setInAnimation(in);

        out.setDuration(IN_OUT_ANIMATION_DURATION);
        out.setInterpolator(new DecelerateInterpolator());
        setOutAnimation(out);

        // Start in the hidden state until show(true) is called.
        setDisplayedChild(HIDE_INDEX);
    }

    /**
     * Called by the bus only while registered. The icon becomes pause because tapping now pauses.
     */
    @Subscribe
    public void mediaSessionPlayStatePlayingEvent(MediaSessionPlayStatePlayingEvent event)
    {
        mPlayButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
    }

    @Subscribe
    public void mediaSessionPlayStatePausedEvent(MediaSessionPlayStatePausedEvent event)
    {
        // Paused and finished both show the play icon, since a tap will resume or replay.
        mPlayButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    @Subscribe
    public void mediaSessionPlayStateFinishedEvent(MediaSessionPlayStateFinishedEvent event)
    {
        mPlayButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    @Subscribe
    public void mediaSessionEndEvent(MediaSessionEndEvent event)
    {
        // When the session ends, the panel hides without waiting for the countdown.
        NowPlayingController.this.show(false);
    }

    public void register()
    {
        try
        {
            // Any exception from the bus is logged and swallowed, so a failed registration leaves
            // the panel without icon updates instead of crashing the caller.
            EventBus.getInstance().register(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "caught exception " + e.getMessage());
        }
    }

    public void unregister()
    {
        try
        {
            // Exceptions, for example from unregistering an object the bus does not hold, are
            // logged rather than thrown.
            EventBus.getInstance().unregister(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "caught exception " + e.getMessage());
        }
    }

    public void show(boolean show)
    {
        if (show)
        {
            // The views are filled by the load's callback. The panel switches to visible and the
            // countdown starts right away in this call. Hiding does not cancel a running timer.
            populateViews();

            setDisplayedChild(SHOW_INDEX);
            startCountdown();
        }
        else
        {
            setDisplayedChild(HIDE_INDEX);
        }
    }

    private void populateViews()
    {
        try
        {
            // Grab the necessary media information from the carousel's current arguments. We use the current index
            // to see what image we should display, and load the data.
            MediaLoader mediaLoader = new MediaLoader(mLoaderManager);
            mediaLoader.load(Carousel.getInstance().getCurrentArgs(), new BaseMediaLoader.Callbacks()
            {
                @Override
                public void onLoadFinished(Cursor cursor)
                {
                    MediaCursorWrapper mediaCursor = (MediaCursorWrapper) cursor;
                    // Bundle.getInt returns 0 when the key is absent, so the first row is used by
                    // default.
                    int currentIndex = mediaCursor.getExtras().getInt("arg-starting-item-index");

                    // moveToPosition returns false when the index is out of range; the views then
                    // keep whatever they showed before. For example, index 2 in a 5-row cursor
                    // selects the third row, while index 7 changes nothing.
                    if (mediaCursor.moveToPosition(currentIndex))
                    {
                        // Only video rows get a play button, and the placeholder icon matches the
                        // row type.
                        mPlayButton.setVisibility(mediaCursor.isVideo() ? VISIBLE : GONE);
                        int defaultThumbRes = mediaCursor.isVideo() ? R.drawable.ic_video_60x60 : R.drawable.ic_picture_60x60;

                        mTitle.setText(mediaCursor.getTitle());
                        // Picasso scales the image to the thumbnail's size and crops from the
                        // centre, showing the placeholder while it loads.
                        Picasso.with(getContext()).load(mediaCursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver())).fit().centerCrop().placeholder(defaultThumbRes).into(mThumbnail);
                    }
                }

                @Override
                public void onLoaderReset()
                {
                }
            });
        }
        catch (Exception e)
        {
            // Only exceptions raised while starting the load are caught here; the callback runs
            // under whatever thread and handler the loader uses.
            Log.e(TAG, "populateViews: caught exception: ", e);
        }
    }

    public void showNotification()
    {
        try
        {
            // Grab the necessary media information from the carousel's current arguments to get the necessary
            // information for the notification. We use the current index to see what image we should display, and
            // load the data.
            MediaLoader mediaLoader = new MediaLoader(mLoaderManager);
            // Runs the same load as populateViews and builds the notification from the row
            // selected by "arg-starting-item-index".
            mediaLoader.load(Carousel.getInstance().getCurrentArgs(), new BaseMediaLoader.Callbacks()
            {
                @Override
                public void onLoadFinished(Cursor cursor)
                {
                    MediaCursorWrapper mediaCursor = (MediaCursorWrapper) cursor;
                    Bundle extras = mediaCursor.getExtras();
                    int currentIndex = extras.getInt("arg-starting-item-index");

                    if (mediaCursor.moveToPosition(currentIndex))
                    {
                        String title = mediaCursor.getTitle();
                        String thumbUrl = mediaCursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver());

                        String tag = "nowplaying";
                        // A fixed request code, so every call reuses one activity PendingIntent,
                        // and FLAG_UPDATE_CURRENT refreshes its extras.
                        int requestCode = tag.hashCode();

                        Uri thumbPath;
                        Context context = DivXMobileApp.getContext();

                        RemoteViews nowPlaying = new RemoteViews(context.getPackageName(), R.layout.widget_now_playing);
                        RemoteViews nowPlayingCollapsed = new RemoteViews(context.getPackageName(), R.layout.widget_now_playing_collapsed_view);

                        nowPlaying.setTextViewText(R.id.now_playing_title, title);
                        nowPlayingCollapsed.setTextViewText(R.id.now_playing_title, title);

                        // Choosing the thumbnail URI: with no thumb URL, the bundled video icon is
                        // used. On API 24 and later, a row with a local URL has its file path
                        // turned into a FileProvider content URI, falling back to the video icon
                        // if the file is missing. In every other case, including remote rows and
                        // older APIs, the thumb URL is parsed as it is.
                        if (thumbUrl != null)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                if (mediaCursor.getLocalUrl() == null)
                                {
                                    thumbPath = Uri.parse(thumbUrl);
                                }
                                else
                                {
                                    // Android N+ doesn't like the file://blahblahblah paths
                                    File file = new File(Uri.parse(thumbUrl).getPath());
                                    if (file.exists())
                                    {
                                        // The authority, package name plus ".provider", must match
                                        // a FileProvider declared for the app; getUriForFile
                                        // throws IllegalArgumentException otherwise.
                                        thumbPath = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                                    }
                                    else
                                    {
                                        thumbPath = Uri.parse("android.resource://" + DivXMobileApp.getContext().getPackageName() + "/" + R.drawable.ic_video_60x60);
                                    }
                                }
                            }
                            else
                            {
                                thumbPath = Uri.parse(thumbUrl);
                            }

                            nowPlaying.setImageViewUri(R.id.now_playing_thumbnail, thumbPath);
                            nowPlayingCollapsed.setImageViewUri(R.id.now_playing_thumbnail, thumbPath);
                        }
                        else
                        {
                            thumbPath = Uri.parse("android.resource://" + DivXMobileApp.getContext().getPackageName() + "/" + R.drawable.ic_video_60x60);
                            nowPlaying.setImageViewUri(R.id.now_playing_thumbnail, thumbPath);
                            nowPlayingCollapsed.setImageViewUri(R.id.now_playing_thumbnail, thumbPath);
                        }

                        Intent startActivityIntent = new Intent(context, MainActivity.class);
                        // CLEAR_TOP reuses an existing MainActivity and finishes the activities
                        // above it. NEW_TASK is needed because the activity is launched from
                        // outside an activity context.
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent startActIntent = PendingIntent.getActivity(context, requestCode, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent playPause = new Intent();
                        playPause.setAction(ACTION_MEDIA_NOTIFICATION);
                        playPause.putExtra(KEY_MEDIA_BUTTON, PLAY_PAUSE);
                        // Intents that differ only in extras count as equal for PendingIntent
                        // matching, so distinct request codes 0, 1 and 2 keep the three buttons
                        // apart. FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
                        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(context, 0, playPause, PendingIntent.FLAG_CANCEL_CURRENT);

                        Intent replay = new Intent();
                        replay.setAction(ACTION_MEDIA_NOTIFICATION);
                        replay.putExtra(KEY_MEDIA_BUTTON, REPLAY);
                        PendingIntent replayPendingIntent = PendingIntent.getBroadcast(context, 1, replay, PendingIntent.FLAG_CANCEL_CURRENT);

                        Intent forward = new Intent();
                        forward.setAction(ACTION_MEDIA_NOTIFICATION);
                        forward.putExtra(KEY_MEDIA_BUTTON, FORWARD);
                        PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(context, 2, forward, PendingIntent.FLAG_CANCEL_CURRENT);

                        // In the expanded view, the title, thumbnail and root open the app, while
                        // the play, forward and replay buttons send broadcasts. The collapsed view
                        // below gets only the play/pause broadcast.
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing_title, startActIntent);
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing_thumbnail, startActIntent);
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing, startActIntent);
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing_button, playPausePendingIntent);
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing_forward, forwardPendingIntent);
                        nowPlaying.setOnClickPendingIntent(R.id.now_playing_replay, replayPendingIntent);

                        nowPlayingCollapsed.setOnClickPendingIntent(R.id.now_playing_title, startActIntent);
                        nowPlayingCollapsed.setOnClickPendingIntent(R.id.now_playing_thumbnail, startActIntent);
                        nowPlayingCollapsed.setOnClickPendingIntent(R.id.now_playing, startActIntent);
                        nowPlayingCollapsed.setOnClickPendingIntent(R.id.now_playing_button, playPausePendingIntent);

                        // Records whether the big view was attached, so that its thumbnail is
                        // loaded only when it is part of the notification.
                        boolean builtWithExpandedView = false;
                        ConnectableDevice connectableDevice = ConnectManager.getInstance().getConnectedDevice();
                        // Nothing is posted unless a device is connected.
                        if (connectableDevice != null)
                        {
                            String pName = "Roku";

                            Notification notification;

                            // If the device exposes a service named "Roku" or transcoding is
                            // enabled, only the collapsed view is used and its "drag down" hint is
                            // hidden. Otherwise the expanded view is attached and the hint is
                            // shown.
                            if (connectableDevice.getServiceByName(pName) != null || AppPrefs.isTranscodingEnabled())
                            {
                                nowPlayingCollapsed.setViewVisibility(R.id.drag_down_for_more_options, View.GONE);
                                notification = new NotificationCompat.Builder(context).setContent(nowPlayingCollapsed).setSmallIcon(R.drawable.ic_circle_play_pause).setPriority(Notification.PRIORITY_MAX).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(false).setOngoing(true).build();
                            }
                            else
                            {
                                // The expanded view adds the replay and forward controls
                                builtWithExpandedView = true;

                                nowPlayingCollapsed.setViewVisibility(R.id.drag_down_for_more_options, View.VISIBLE);
                                notification = new NotificationCompat.Builder(context)
                                        .setContent(nowPlayingCollapsed)
                                        .setSmallIcon(R.drawable.ic_circle_play_pause)
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setCustomBigContentView(nowPlaying)
                                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                                        .setAutoCancel(false).setOngoing(true)
                                        .build();
                            }

                            // The notification is posted first, with the URI set directly on the
                            // views. Picasso then loads the image into each RemoteViews and
                            // re-posts under the same id and notification once the image arrives.
                            NotificationHelper.getNotificationManager().notify(NOTIFICATION_ID, notification);

                            if (builtWithExpandedView)
                            {
                                Picasso.with(getContext()).load(thumbPath).into(nowPlaying, R.id.now_playing_thumbnail, NOTIFICATION_ID, notification);
                            }

                            Picasso.with(getContext()).load(thumbPath).into(nowPlayingCollapsed, R.id.now_playing_thumbnail, NOTIFICATION_ID, notification);
                        }
                    }
                }

                @Override
                public void onLoaderReset()
                {

                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "showNotification: cauught exception: ", e);
        }
    }

    /**
     * Only one timer is ever live; each call restarts the full 3000 ms. Ticks every 1000 ms do
     * nothing, so only onFinish has an effect.
     */
    private void startCountdown()
    {
        killCountdown();
        mTimer = new MyCountDownTimer(VISIBILITY_DURATION_MILLIS, 1000);
        mTimer.start();
    }

    /**
     * With no timer present, this only clears the field.
     */
    private void killCountdown()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        mTimer = null;
    }

    public void setFragmentManager(FragmentManager fragmentManager)
    {
        // Wraps the manager in a weak reference; see the field.
        mFragmentManagerWeakReference = new WeakReference<>(fragmentManager);
    }

    public void setLoaderManager(LoaderManager loaderManager)
    {
        mLoaderManager = loaderManager;
    }

    /**
     * Maps a notification button broadcast to a SessionManager call. The SessionManager instance
     * is fetched once, when the receiver object is created.
     */
    public static class NotificationActionsReceiver extends BroadcastReceiver
    {
        SessionManager sessionManager = SessionManager.getInstance();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getStringExtra(KEY_MEDIA_BUTTON);
            // Values other than the three constants reach the default branch and are ignored.
            switch (action)
            {
                // Same mapping as the panel button, with two differences: a tap while buffering
                // does nothing, and any state not matched here falls back to playAgain.
                case PLAY_PAUSE:
                    if (sessionManager.isPlayStatePlaying())
                    {
                        sessionManager.pause(null);
                    }
                    else if (sessionManager.isPlayStatePaused())
                    {
                        sessionManager.play(null);
                    }
                    else if (sessionManager.isPlayStateFinished())
                    {
                        sessionManager.playAgain();
                    }
                    else if (sessionManager.isPlayStateBuffering())
                    {
                        //Don't do anything
                    }
                    else
                    {
                        sessionManager.playAgain();
                    }
                    break;
                case REPLAY:
                    // The replay and forward buttons map directly to the session's seek calls.
                    sessionManager.seekReplayTen();
                    break;
                case FORWARD:
                    sessionManager.seekForwardThirty();
                    break;
                default: // do nothing
                    break;
            }
        }
    }

    /**
     * A non-static inner timer, so it can reach the controller; its only effect is hiding the
     * panel when the time runs out.
     */
    private class MyCountDownTimer extends CountDownTimer
    {
        public MyCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // do nothing
        }

        @Override
        public void onFinish()
        {
            NowPlayingController.this.show(false);
        }
    }
}
