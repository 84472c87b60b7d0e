/*
 * Carries out the view calls for SDKs before 29 through public View properties: transition alpha
 * is the view's alpha, transition visibility is its visibility, and the frame is its four sides.
 * setAnimationMatrix breaks a matrix into translation, scale and rotation and hands them to the
 * transform properties, after resetTransform has cleared whatever an earlier call set.
 * transformMatrixToLocal recurses up the parent chain first, so the outermost view's mapping is
 * applied before the inner ones.
 */
package ui.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * Before SDK 29: transition alpha, transition visibility, the frame and the animation matrix are
 * not public, so the view's alpha, visibility, sides and transform properties stand in for them.
 */
class ViewUtilsApi implements ViewUtilsImpl {

    @Override
    public float getTransitionAlpha(View view) {
        return view.getAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float transitionAlpha) {
        view.setAlpha(transitionAlpha);
    }

    @Override
    public void resetTransitionAlpha(View view) {
        setTransitionAlpha(view, 1f);
    }

    @Override
    public void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /** Back to no translation, scale 1 and no rotation. */
    @Override
    public void resetTransform(View view) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setRotation(0);
    }

    @Override
    public void setFrame(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Applies a matrix of translation, scale and rotation through the view's transform
     * properties, pivoting on the view's top left corner as the matrix does; null resets them.
     */
    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        resetTransform(view);
        if (matrix == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        // The pivot sits at 0,0 because the matrix measures translation from the top left corner;
        // the view's default pivot at its centre would shift the result.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX(values[Matrix.MTRANS_X]);
        view.setTranslationY(values[Matrix.MTRANS_Y]);
        // Scale X is the length of the matrix's first column, so a rotation folded into it doesn't
        // shrink it: a 90 degree turn at scale 2 stores 0 and 2 there, and hypot gives 2.
        view.setScaleX((float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]));
        view.setScaleY((float) Math.hypot(values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y]));
        // The angle comes from the same first column: with MSCALE_X 0 and MSKEW_Y 2, atan2 gives
        // 90 degrees.
        view.setRotation((float) Math.toDegrees(
                Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])));
    }

    /** Maps from the window into the view: each parent's scroll, the view's offset, its transform. */
    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToLocal(parentView, matrix);
            // Scrolling moves a parent's content by minus its scroll, so mapping into the child
            // adds the scroll back; with a parent scrollY of 30 and a child top of 100, a window y
            // of 100 becomes 30 in the child.
            matrix.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix inverse = new Matrix();
        // A matrix that can't be inverted, as with a scale of 0, leaves the view's own transform
        // out of the mapping instead of failing.
        if (view.getMatrix().invert(inverse)) {
            matrix.postConcat(inverse);
        }
    }
}
