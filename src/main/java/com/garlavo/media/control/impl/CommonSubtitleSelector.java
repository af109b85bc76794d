/*
 * Shows subtitle tracks in a list selector with an extra first entry that turns subtitles off,
 * marks the current track by id and passes the user's choice to a listener. onSubtitlesLoaded
 * stores the list and id. On any change it copies the list with the off entry (id -1) in front,
 * selects the entry whose id matches and redraws. getTitle, onItemClick and findSubtitle all index
 * this extended list, so whenever tracks are loaded, position 0 is the off entry. onReset clears
 * the list but keeps the id, and the view starts disabled.
 */
package com.garlavo.media.control.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garlavo.media.R;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.core.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonSubtitleSelector extends CommonListSelector implements VideoController.SubtitleSelector
{
    /**
     * Label of the off entry, also used as its language and name. getTitle recognises the off
     * entry by this language.
     */
    public final static String SUBTITLE_OFF = "Off";

    /**
     * Id -1 means that loading tracks with id -1 selects the off entry at position 0.
     */
    private final static DataType.IdLanguage SUBTITLE_OFF_IDLANGUAGE = new DataType.IdLanguage(-1, SUBTITLE_OFF, SUBTITLE_OFF);

    private int mId;

    private List<DataType.IdLanguage> mSubtitles;

    /**
     * Null unless set from XML attributes or setTitleFormat. While it is null, getTitle falls back
     * to the name, then the language, then a track number.
     */
    private String mTitleFormat;

    private VideoController.SubtitleSelector.OnSubtitleChangeListener mOnSubtitleChangeListener;

    public CommonSubtitleSelector(Context context)
    {
        super(context);
        initialize(context, null);
    }

    public CommonSubtitleSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs)
    {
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
        // Passing null drops the stored list but keeps mId, so the count becomes 0.
        onSubtitlesLoaded(null, mId);
    }

    @Override
    public void onSubtitlesLoaded(List<DataType.IdLanguage> subtitleInfos, int id)
    {
        boolean changes = false;
        // The stored list is a copy that holds the off entry, so handing in the same source list
        // again still counts as a change. The copy is rebuilt from the incoming list, so the off
        // entry is never added twice.
        if (mSubtitles != subtitleInfos)
        {
            changes = true;
            mSubtitles = subtitleInfos;
        }
        if (mId != id)
        {
            changes = true;
            mId = id;
        }
        if (changes)
        {
            // prepend an "Off" entry so subtitles can be disabled
            if (mSubtitles != null && !mSubtitles.isEmpty())
            {
                ArrayList<DataType.IdLanguage> list = new ArrayList<DataType.IdLanguage>(mSubtitles);
                list.add(0, SUBTITLE_OFF_IDLANGUAGE);
                mSubtitles = Collections.unmodifiableList(list);
            }
            // Tracks with ids 3 and 5 and id 5 become [off, 3, 5], so findPosition(5) gives 2.
            setSelection(findPosition(id));
            notifyDataSetChanged();
        }
    }

    @Override
    public void setOnSubtitleChangeListener(VideoController.SubtitleSelector.OnSubtitleChangeListener listener)
    {
        mOnSubtitleChangeListener = listener;
    }

    @Override
    protected int getCount()
    {
        return mSubtitles != null ? mSubtitles.size() : 0;
    }

    @Override
    protected CharSequence getTitle(int position)
    {
        DataType.IdLanguage idLanguage = findSubtitle(position);
        if (TextUtils.equals(idLanguage.language, SUBTITLE_OFF))
        {
            return SUBTITLE_OFF;
        }
        // A set format receives the id, then the name, for every track except the off entry.
        if (mTitleFormat != null)
        {
            return String.format(mTitleFormat, idLanguage.id, idLanguage.name);
        }
        String name = idLanguage.name;
        if (TextUtils.isEmpty(name))
        {
            name = idLanguage.language;
        }
        if (TextUtils.isEmpty(name))
        {
            // The position counts the off entry too, so the first real track, at position 1, reads
            // "Track 2".
            name = String.format("Track %s", position + 1);
        }
        return name;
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
        // The selection moves and the list redraws before the listener is told. Picking the off
        // entry hands it the id -1 entry.
        setSelection(position);
        notifyDataSetChanged();
        if (mSubtitles != null)
        {
            DataType.IdLanguage idLanguage = findSubtitle(position);
            if (idLanguage != null)
            {
                mOnSubtitleChangeListener.onSubtitleSelected(idLanguage);
            }
        }
    }

    public void setTitleFormat(String format)
    {
        this.mTitleFormat = format;
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first track whose id matches. With no match it returns the list
     * size, and 0 for a null list.
     */
    protected int findPosition(int id)
    {
        int i = 0;
        if (mSubtitles != null)
        {
            for (DataType.IdLanguage stream : mSubtitles)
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
    protected DataType.IdLanguage findSubtitle(int position)
    {
        return mSubtitles == null ? null : mSubtitles.get(position);
    }

}
