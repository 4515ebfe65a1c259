package devTools;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery that tilts each child about the Y axis by how far its centre is from the coverflow
 * centre. It also pushes the child back in depth according to how many positions it is from the
 * selected item.
 */
public class CoverFlow extends Gallery
{

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 45;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = 0;

	/**
	 * The Centre of the Coverflow and the position of the centred item
	 */
	private int mCoveflowCenter, centerID;

	public CoverFlow(Context context)
	{
		super(context);
		// Every constructor must enable static transformations, otherwise
		// getChildStaticTransformation is never called.
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	/**
	 * Get the max rotational angle of the image
	 * 
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle()
	{
		return mMaxRotationAngle;
	}

	/**
	 * Sets the maximum angle by which the side items are rotated while
	 * scrolling.
	 * 
	 * @param maxRotationAngle
	 *            the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle)
	{
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * Gets the maximum zoom of the centre child
	 * 
	 * @return the mMaxZoom
	 */
	public int getMaxZoom()
	{
		return mMaxZoom;
	}

	/**
	 * Sets the maximum zoom of the centre child
	 * 
	 * @param maxZoom
	 *            the mMaxZoom to set
	 */
	public void setMaxZoom(int maxZoom)
	{
		mMaxZoom = maxZoom;
	}

	/**
	 * Gets the Centre of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow()
	{
		// Centre of the content area. For example, width 500 with left padding 20 and right
		// padding 40 gives (500 - 60) / 2 + 20 = 240.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	/**
	 * Gets The centre of the given view.
	 * 
	 * @param view
	 * @return The centre of the given view.
	 */
	private static int getCenterOfView(View view)
	{

		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #setStaticTransformationsEnabled(boolean)
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		child.invalidate();
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// mCoveflowCenter is only set in onSizeChanged, so it is 0 until the first size change.
		if (childCenter == mCoveflowCenter)
		{
			transformImageBitmap((ImageView) child, t, 0);
		} else
		{
			// The angle scales with the offset measured in child widths. For example, centre 240,
			// child centre 40, width 100 and max 45 give (200 / 100) * 45 = 90, which is clamped
			// to 45. The angle is positive when the child is left of centre.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle)
			{
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
			}
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		// Returning true makes the Gallery apply t when drawing the child.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// getWidth already reports the new width here, so the centre matches the new size.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Transform the Image Bitmap by the Angle passed
	 * 
	 * @param child
	 *            ImageView the ImageView whose bitmap we want to rotate
	 * @param t
	 *            transformation
	 * @param rotationAngle
	 *            the Angle by which to rotate the Bitmap
	 */
	private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle)
	{
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		// Children need fixed pixel sizes in their layout params, because the rotation pivot below
		// is half of these values.
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);
		// The depth is mMaxZoom plus 10 per degree of tilt. For example, zoom 0 and a 30 degree
		// tilt give 300. Each step beyond the nearest neighbours adds 100, up to 300 more.
		int position = getPositionForView(child);

		// Round value is the amount to be used to zoom in and out other images.
		// It grows as the image is rotated further.
		float roundValue = (float) (mMaxZoom + (rotation * 10));

		// If it is at the center of the Gallery (even first item and last item)
		if (child == getSelectedView())
		{
			// Make sure it manages which is the current centered item within
			// the Gallery View.
			centerID = position;
			// centerID changes only while the selected child is being transformed. Other children
			// are placed against the last recorded centre.
			mCamera.translate(0.0f, 0.0f, roundValue + 0);
			// If it is one of the items next to the centered item
		} else if ((centerID - 1) == position)
		{
			mCamera.translate(0.0f, 0.0f, roundValue + 0);
			// If it is one of the items next to the centered item
		} else if ((centerID + 1) == position)
		{
			mCamera.translate(0.0f, 0.0f, roundValue + 0);
			// If it is two positions away from the centered item
		} else if ((centerID - 2) == position)
		{
			mCamera.translate(0.0f, 0.0f, (roundValue + 100));
			// If it is two positions away from the centered item
		} else if ((centerID + 2) == position)
		{
			mCamera.translate(0.0f, 0.0f, (roundValue + 100));
			// If it is three positions away from the centered item
		} else if ((centerID - 3) == position)
		{
			mCamera.translate(0.0f, 0.0f, (roundValue + 200));
			// If it is three positions away from the centered item
		} else if ((centerID + 3) == position)
		{
			mCamera.translate(0.0f, 0.0f, (roundValue + 200));
			// If it is anything else
		} else
		{
			// Items four or more positions away all share the largest depth offset.
			mCamera.translate(0.0f, 0.0f, (roundValue + 300));
		}

		// Rotate about the Y axis
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);

		final int halfWidth = imageWidth / 2;
		final int halfHeight = imageHeight / 2;

		// The pre and post translations make the rotation pivot on the image centre instead of its
		// top-left corner.
		imageMatrix.preTranslate(-halfWidth, -halfHeight);
		imageMatrix.postTranslate(halfWidth, halfHeight);

		// Pairs with save() at the start, so camera state does not build up across children.
		mCamera.restore();
	}
}
