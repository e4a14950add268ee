/*
 * An ImageButton that shows its content description in a short toast near itself on a long press.
 * Both constructors install the button as its own long-click listener. setOnLongClickListener
 * keeps any other listener aside, so onLongClick can try that listener first and fall back to the
 * toast when it returns false or is absent.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class HintedImageButton extends ImageButton implements View.OnLongClickListener {
    
    // ___________________________________________________________________________________
    private OnLongClickListener mOnLongClickListener;
    
    // ___________________________________________________________________________________
    private Context mContext;
    
    // ___________________________________________________________________________________
    public HintedImageButton(Context context) {
        super(context);
        
        mContext = context;
        
        setOnLongClickListener(this);
    }

    // ___________________________________________________________________________________
    public HintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
        
        setOnLongClickListener(this);
    }

    // ___________________________________________________________________________________
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        // Only the button itself is passed to the real view listener; any other listener, null
        // included, is stored for onLongClick to call, so outside code cannot replace the hint
        // behaviour.
        if(listener==this) {
            super.setOnLongClickListener(listener);
        }
        else {
            mOnLongClickListener = listener;
        }
    }

    // ___________________________________________________________________________________
    @Override
    public boolean onLongClick(View v) {
        // The press is reported as handled on every path.
        boolean result = true;
        
        if (mOnLongClickListener != null) {
            if (!mOnLongClickListener.onLongClick(v)) {
                handleLongClick();
            }
            else {
                result = true;
            }
        }
        else {
            handleLongClick();
        }
        
        return result;
    }

    // ___________________________________________________________________________________
    private void handleLongClick() {
        CharSequence description = getContentDescription();
        String contentDesc = description == null ? null : description.toString();
        // A null or empty description shows no toast.
        if (!TextUtils.isEmpty(contentDesc)) {
            int[] pos = new int[2];
            getLocationInWindow(pos);
            
            Toast toast = Toast.makeText(mContext,contentDesc, Toast.LENGTH_SHORT);
            // The toast is placed relative to the button's window position, using integer
            // division. For a 7-character description, 7/2 is 3, so x moves 36 pixels left of the
            // button and y is 128 pixels above it.
            toast.setGravity(Gravity.TOP|Gravity.LEFT, pos[0] - contentDesc.length()/2 * 12, pos[1] - 128);
            toast.show();
        }
    }
}
