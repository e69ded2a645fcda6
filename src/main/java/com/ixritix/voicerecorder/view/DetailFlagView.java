/*
 * A row view for one flag (a time mark), showing its formatted time and title, with a delete
 * button. Clicks on the delete button go to the listener's onDeleteMark, and clicks anywhere else
 * on the row go to onClickMark. setData binds the row to a position and a FlagModel, and asks the
 * listener which position is current so the row can highlight itself. Set the listener before
 * calling setData, or the highlight step is skipped.
 */
package com.ixritix.voicerecorder.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixritix.voicerecorder.databinding.MarkSimpleListBinding;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.model.FlagModel;

public class DetailFlagView extends RelativeLayout implements View.OnClickListener {
    private MarkSimpleListBinding flagBinding;
    private int nCurPosition = 0;
    private Context mContext;
    private FlagModel mFlagModel;
    private MarkActionListener mListener;
    private boolean bSelected = false;

    public DetailFlagView(Context context) {
        super(context);
        init(context);
    }

    public DetailFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DetailFlagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout into this view and registers this view as click handler for the button,
     * the binding root and itself. onClick can then tell the delete button apart from any other
     * click.
     */
    private void init(Context context) {
        mContext = context;
        flagBinding = MarkSimpleListBinding.inflate(LayoutInflater.from(mContext), this, true);
        flagBinding.deleteFlagButton.setOnClickListener(this);
        flagBinding.root.setOnClickListener(this);
        setOnClickListener(this);
    }

    /**
     * Returns false when the title is null, empty or the same as the time text. Only a title that
     * differs from the shown time counts as real content.
     */
    public boolean isContentInside() {
        boolean bResult = true;
        String strTime = flagBinding.textSimpleTime.getText().toString();
        if (flagBinding.textSimpleTitle.getText() != null) {
            String strFlagText = flagBinding.textSimpleTitle.getText().toString();
            if (strTime.compareTo(strFlagText) == 0) {
                bResult = false;
            }
            if (strFlagText.isEmpty()) {
                bResult = false;
            }
        } else {
            bResult = false;
        }
        return bResult;
    }

    public void setListener(MarkActionListener listener) {
        mListener = listener;
    }

    /**
     * Position 0 hides the delete button with INVISIBLE rather than GONE, so the row's layout
     * keeps its space. Without a listener, the selection state is left as it was.
     */
    public void setData(int nPos, FlagModel flagModel) {
        mFlagModel = flagModel;
        nCurPosition = nPos;
        if (flagBinding != null) {
            int nSeconds = AudioUtils.millisToSeconds(flagModel.getnFlagTimeStamp());
            flagBinding.textSimpleTime.setText(AudioUtils.formatDuration(nSeconds));
            flagBinding.textSimpleTitle.setText(flagModel.getStrFlagName());
            if (nCurPosition == 0) {
                flagBinding.deleteFlagButton.setVisibility(View.INVISIBLE);
            } else {
                flagBinding.deleteFlagButton.setVisibility(View.VISIBLE);
            }
        }
        if (mListener != null) {
            if (mListener.onGetCurrentPosition() == nPos) {
                setSelect(true);
            } else {
                setSelect(false);
            }
        }
    }

    public int getPosition() {
        return nCurPosition;
    }

    /**
     * Selected rows get a light grey background (240,240,240). Unselected rows are transparent so
     * the parent background shows through.
     */
    public void setSelect(boolean bSelect) {
        bSelected = bSelect;
        if (flagBinding != null) {
            if (bSelect) {
                flagBinding.layoutMarkBg.setBackgroundColor(Color.rgb(240, 240, 240));
            } else {
                flagBinding.layoutMarkBg.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == flagBinding.deleteFlagButton) {
            mListener.onDeleteMark(this, mFlagModel);
        } else {
            mListener.onClickMark(mFlagModel);
        }
    }

    /**
     * The host supplies onGetCurrentPosition, which setData compares with each row's position to
     * choose the highlighted row.
     */
    public interface MarkActionListener {
        void onClickMark(FlagModel flagModel);

        void onDeleteMark(DetailFlagView flagView, FlagModel flagModel);

        int onGetCurrentPosition();
    }
}
