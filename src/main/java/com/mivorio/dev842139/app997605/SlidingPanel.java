/*
 * Linear layout that reads a duration from its XML styled attributes and loads a fade animation
 * resource, both in the constructor. It also holds two inner helpers: a parcelable state that
 * carries one visibility int, and an animation listener that hides the panel when an animation
 * finishes.
 */
package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  /**
   * Default of 300, overwritten in the constructor by the styled attribute or the same fallback.
   */
  private int duration = 300;
  private boolean hidden = false;

  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // 300 applies when the attribute is unset.
    duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
    a.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }
  /**
   * Saved view state that appends one int after the superclass state. The read in the Parcel
   * constructor must mirror the write order in writeToParcel.
   */
  static class SavedState extends BaseSavedState {

    int visibility;

    private SavedState(Parcel in) {
      super(in);
      visibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(visibility);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

  }

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // GONE rather than INVISIBLE, so the panel stops taking layout space once the animation
      // ends.
      setVisibility(View.GONE);
    }
  };
}
