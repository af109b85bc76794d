/*
 * Hosts a DrawingView and two rows of color swatches. onCreateView marks the first swatch of the
 * first row as pressed and wires every swatch in both rows to one shared click listener. onResume
 * passes the optional image Uri from the arguments to the drawing view. Picking a different swatch
 * swaps its pressed drawable with the normal one and sends the swatch's tag string on as the new
 * paint color, so each swatch must be an ImageButton whose tag is a color string.
 */
package com.garlavo.divxmobile2016.media.draw;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garlavo.divxmobile2016.R;

public class DrawingFragment extends Fragment {
    private static final String TAG = DrawingFragment.class.getSimpleName();

    public static final String ARG_IMAGE_URI = TAG + "-imageUri";

    private DrawingView mDrawingView;
    private ImageButton mCurrentPaint;

    /**
     * The Uri is stored only when non-null. The argument bundle therefore always exists, and an
     * absent key later reads back as null, which leaves the drawing view with a blank canvas.
     */
    public static DrawingFragment newInstance(final @Nullable Uri imageUri){
        final Bundle b = new Bundle();
        if(imageUri != null){
            b.putParcelable(ARG_IMAGE_URI, imageUri);
        }

        DrawingFragment f = new DrawingFragment();
        f.setArguments(b);

        return f;
    }
    
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_drawing, container, false);


        mDrawingView = (DrawingView) rootView.findViewById(R.id.drawing_view);
        LinearLayout paintLayout1 = (LinearLayout) rootView.findViewById(R.id.colors_layout_1);
        // The first swatch starts as the current paint. mCurrentPaint must be set before any click
        // arrives, because the listener compares against it and resets its drawable.
        mCurrentPaint = (ImageButton)paintLayout1.getChildAt(0);
        mCurrentPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));

        for(int i=0; i<paintLayout1.getChildCount(); i++) {
            View child = paintLayout1.getChildAt(i);
            child.setOnClickListener(mPaintClicked);
        }

        LinearLayout paintLayout2 = (LinearLayout) rootView.findViewById(R.id.colors_layout_2);
        for(int i=0; i<paintLayout2.getChildCount(); i++) {
            paintLayout2.getChildAt(i).setOnClickListener(mPaintClicked);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // mDrawingView is only set once onCreateView has run. DrawingView reads the Uri in
        // onSizeChanged, so it shapes the canvas at the next size change rather than at once.
        if (mDrawingView != null) {
            getView().invalidate();
            Uri imageUri = getArguments().getParcelable(ARG_IMAGE_URI);
            mDrawingView.setCanvasBitmapUri(imageUri);
        }
    }

    private View.OnClickListener mPaintClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click on the swatch that is already selected changes nothing.
            if(view != mCurrentPaint) {
                mCurrentPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint));
                mCurrentPaint = (ImageButton)view;
                mCurrentPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
                String color = view.getTag().toString();
                mDrawingView.setPaintColor(color);
            }
        }
    };

}
