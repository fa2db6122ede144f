/*
 * Defines a LinearLayout panel that reads a duration from its XML attributes, loads a fade
 * animation, and carries a saved-state type that holds a visibility value. Its animation listener
 * hides the panel by setting it GONE once an animation finishes.
 */
package com.beldaria.hm;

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
  private int duration = 300;
  private boolean hidden = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // Falls back to 300 when the layout does not set the duration attribute, which matches the
    // field's initial value.
    duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
    // Recycling returns the TypedArray to the system, so it must not be read after this call.
    attributes.recycle();
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  static class SavedState extends View.BaseSavedState {
    int visibility;

    private SavedState(Parcel parcel) {
      super(parcel);
      this.visibility = parcel.readInt();
    }

    SavedState(Parcel parcel, byte unused) {
      this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      // The value is written after the superclass state, the same order the parcel constructor
      // reads it back in, so changing either order would misread it.
      parcel.writeInt(this.visibility);
    }

    public static final Parcelable.Creator<SavedState> CREATOR =
      new Parcelable.Creator() {
        @Override
        public SlidingPanel.SavedState createFromParcel(Parcel in) {
          return new SlidingPanel.SavedState(in, (byte)0);
        }
  
        @Override
        public SlidingPanel.SavedState[] newArray(int size) {
          return new SlidingPanel.SavedState[size];
        }
      };
  }

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {

    @Override
    public final void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationStart(Animation animation) {}

  };

}
