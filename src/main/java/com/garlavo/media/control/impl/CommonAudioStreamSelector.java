/*
 * Shows audio streams in a list selector, marks the current stream by its id and passes the user's
 * choice to a listener. The list and current id arrive through onAudioStreamsLoaded, which moves
 * the selection and redraws only when one of them changed. onReset clears the list but keeps the
 * id. getCount, getTitle and findAudioStream all read the same stored list, and onItemClick sends
 * the chosen entry to the listener set by setOnAudioStreamChangeListener. The view starts
 * disabled.
 */
package com.garlavo.media.control.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garlavo.media.R;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.core.DataType;

import java.util.List;

public class CommonAudioStreamSelector extends CommonListSelector implements VideoController.AudioStreamSelector
{

    /**
     * Id of the current stream, matched against stream ids rather than list positions.
     */
    private int mId;

    private List<DataType.IdLanguage> mAudioStreams;

    private String mTitleFormat;

    private VideoController.AudioStreamSelector.OnAudioStreamChangeListener mOnAudioStreamChangeListener;

    public CommonAudioStreamSelector(Context context)
    {
        super(context);
        initialize(context, null);
    }

    public CommonAudioStreamSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * The default format takes the stream id, then the language or name, so id 2 with language
     * "eng" reads "Audio 2:eng". A format given in XML attributes replaces it.
     */
    private void initialize(Context context, AttributeSet attrs)
    {
        mTitleFormat = "Audio %1$s:%2$s";
        initStyleable(context, attrs);
        setEnabled(false);
    }

    private void initStyleable(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.M_CommonAudioStreamSelector, 0, 0);

            String format = ta.getString(R.styleable.M_CommonAudioStreamSelector_m_titleFormat);
            if (format != null)
            {
                mTitleFormat = format;
            }
            ta.recycle();
        }
    }

    @Override
    public void onReset()
    {
        // Passing null empties the list but keeps mId, so any loaded list counts as a change and
        // the count drops to 0.
        onAudioStreamsLoaded(null, mId);
    }

    @Override
    public void onAudioStreamsLoaded(List<DataType.IdLanguage> audioStreamInfos, int id)
    {
        // The list is compared by reference, so a new list with equal contents still counts as a
        // change.
        boolean changes = false;
        if (mAudioStreams != audioStreamInfos)
        {
            changes = true;
            mAudioStreams = audioStreamInfos;
        }
        if (mId != id)
        {
            changes = true;
            mId = id;
        }
        if (changes)
        {
            // Both fields are stored before this call, so the position is looked up in the new
            // list.
            setSelection(findPosition(id));
            notifyDataSetChanged();
        }
    }

    @Override
    public void setOnAudioStreamChangeListener(VideoController.AudioStreamSelector.OnAudioStreamChangeListener listener)
    {
        mOnAudioStreamChangeListener = listener;
    }

    @Override
    protected int getCount()
    {
        return mAudioStreams != null ? mAudioStreams.size() : 0;
    }

    @Override
    protected CharSequence getTitle(int position)
    {
        // The language is used unless it is empty or "und". Next comes the stream name, and last
        // the bare id.
        DataType.IdLanguage stream = findAudioStream(position);
        // "und" marks an undetermined language; fall back to the stream name
        if (!TextUtils.isEmpty(stream.language) && !stream.language.equals("und"))
        {
            return String.format(mTitleFormat, stream.id, stream.language);
        }
        if (!TextUtils.isEmpty(stream.name))
        {
            return String.format(mTitleFormat, stream.id, stream.name);
        }
        return "Audio " + stream.id;
    }

    @Override
    protected CharSequence getDescription(int position)
    {
        return null;
    }

    @Override
    protected void onItemClick(int position)
    {
        super.onItemClick(position);
        setSelection(position);
        notifyDataSetChanged();
        if (mAudioStreams != null)
        {
            DataType.IdLanguage stream = findAudioStream(position);
            if (stream != null)
            {
                mOnAudioStreamChangeListener.onAudioStreamSelected(stream);
            }
        }
    }

    public void setTitleFormat(String format)
    {
        this.mTitleFormat = format;
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first stream whose id matches. With no match it returns the list
     * size, and 0 for a null list; ids [4, 7] with id 7 give 1.
     */
    protected int findPosition(int id)
    {
        int i = 0;
        if (mAudioStreams != null)
        {
            for (DataType.IdLanguage stream : mAudioStreams)
            {
                if (stream.id == id)
                {
                    break;
                }
                i++;
            }
        }
        return i;
    }

    /**
     * Returns null only when no list is loaded. Positions out of range fall through to List.get.
     */
    protected DataType.IdLanguage findAudioStream(int position)
    {
        return mAudioStreams == null ? null : mAudioStreams.get(position);
    }
}
