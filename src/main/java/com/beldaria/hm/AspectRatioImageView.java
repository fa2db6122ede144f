package com.beldaria.hm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by the size of a
 * chosen ancestor scaled by a width and height ratio.
 */
public class AspectRatioImageView extends ImageView
{
  // Aspect ratio image drawing
  private final double heightRatio;
  private final boolean matchHeight;
  private final boolean matchWidth;

  // Parent size dependency drawing
  private final int parentId;
  private final double widthRatio;


  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray array = context.obtainStyledAttributes(attrs,
                                                      R.styleable.AspectRatioImageView,
                                                      defStyle,
                                                      0);
    // aspectMatch is a bit set: 0x01 matches width, 0x02 matches height, and both together fit the
    // image inside both given sizes.
    matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0x000) & 0x01) == 0x01;
    matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0x000) & 0x02) == 0x02;
    // No id means no ancestor cap; both ratios default to 1.0.
    parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    array.recycle();
  }

  @Override
  protected void onMeasure(
    final int widthMeasureSpec,
    final int heightMeasureSpec)
  {
    int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
    // Compute the width and height padding.
    int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
    int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
    // Compute the width and height available, if any.
    double widthGiven = widthMeasureSize - widthPadding;
    double heightGiven = heightMeasureSize - heightPadding;

    // Compute the width and height constraints, if any.
    double widthConstraint = 0.0;
    double heightConstraint = 0.0;
    // The ancestor walk only happens when an id is set and at least one ratio differs from 1.0.
    if (parentId != View.NO_ID &&
        (widthRatio != 1.0 ||
         heightRatio != 1.0))
    {
      /*
        Walk up the view hierarchy to the ancestor with the configured id and
         limit the available size to that ancestor's size scaled by the
         configured width and height ratios.
        */
      ViewParent ancestor = this.getParent();
      // The window's root is not a view, so the walk stops there when no ancestor has the id.
      while (ancestor instanceof View)
      {
        View parent = (View) ancestor;
        if (parent.getId() == parentId)
        {
          ViewGroup.LayoutParams layout = parent.getLayoutParams();
          if (layout != null)
          {
            // A fixed layout size wins; otherwise the ancestor's measured size is used, which can
            // still be 0 before it has been measured.
            double width =
              ((layout.width > 0) ? layout.width : parent.getMeasuredWidth());
            width *= widthRatio;
            widthConstraint = (width - widthPadding);
            double height =
              ((layout.height > 0)? layout.height : parent.getMeasuredHeight());
            height *= heightRatio;
            heightConstraint = (height - heightPadding);
          }

          // We are done -- there is only one parent that we are interested in.
          break;
        }
        ancestor = ancestor.getParent();
      }

      // Determine the actual width and height, which is the smaller, if any,
      // of the given and constraint values.
      if (widthConstraint > 0.0 &&
          widthGiven > widthConstraint)
      {
        widthGiven = widthConstraint;
      }
      if (heightConstraint > 0.0 &&
          heightGiven > heightConstraint)
      {
        heightGiven = heightConstraint;
      }
    }

    Drawable d = this.getDrawable();
    if (d != null)
    {
      if (matchWidth && matchHeight)
      {
        double iWidth = d.getIntrinsicWidth();
        double iHeight = d.getIntrinsicHeight();
        if (iWidth > 0.0 &&
            iHeight > 0.0)
        {
          // Take the given widths and heights and then determine an optimal
          // scaling factor that adjusts those values to the intrinsic sizes
          // using the same aspect ratio; we would like to "zoom to smallest
          // dimension".
          // An unspecified size, as inside a scroll container, sets no limit.
          double widthScale = (widthMeasureMode == MeasureSpec.UNSPECIFIED) ?
            Double.MAX_VALUE : widthGiven / iWidth;
          double heightScale = (heightMeasureMode == MeasureSpec.UNSPECIFIED) ?
            Double.MAX_VALUE : heightGiven / iHeight;
          // The smaller scale keeps the image inside both sizes: given 300x300 and intrinsic
          // 100x50, the scales are 3 and 6, so the result is 300x150.
          double scale = Math.abs(widthScale);
          scale = Math.min(scale, Math.abs(heightScale));
          if (scale == Double.MAX_VALUE)
          {
            // Neither size is given, so the picture keeps its own size.
            scale = 1.0;
          }
          iWidth *= scale;
          iHeight *= scale;
          // Adding 0.5 before the cast rounds to the nearest pixel, and padding is added back
          // because the given sizes excluded it.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              (int) (iWidth + 0.5) + widthPadding,
              MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
              (int) (iHeight + 0.5) + heightPadding,
              MeasureSpec.EXACTLY));
          return;
        }
      } else if (matchWidth)
      {
        double iWidth = d.getIntrinsicWidth();
        if (iWidth > 0.0)
        {
          double iHeight = d.getIntrinsicHeight();
          // The incoming width spec is kept and the height follows the ratio: width 200 with
          // intrinsic 100x50 gives height 100 plus padding.
          super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
              (int) (widthGiven * iHeight / iWidth + 0.5) + heightPadding,
              MeasureSpec.EXACTLY));
          return;
        }
      } else if (matchHeight)
      {
        double iHeight = d.getIntrinsicHeight();
        if (iHeight > 0.0)
        {
          double iWidth = d.getIntrinsicWidth();
          // Mirror of the width case: height 200 with intrinsic 100x50 gives width 400 plus
          // padding.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              (int) (heightGiven * iWidth / iHeight + 0.5) + widthPadding,
              MeasureSpec.EXACTLY),
            heightMeasureSpec);
          return;
        }
      }
    }
    // If there is no image or its intrinsic size is unusable, or no matching
    // is requested, use super's implementation.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
