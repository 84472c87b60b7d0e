/*
 * On SDK 29 and later, forwards each call to the View method that does it directly, so transition
 * alpha and transition visibility stay apart from the view's own alpha and visibility.
 * resetTransitionAlpha is inherited and reaches the override here, so it sets transition alpha to
 * 1.
 */
package ui.transition;

import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.RequiresApi;

/**
 * SDK 29 and later: the public View methods for each call.
 */
@RequiresApi(29)
class ViewUtilsApi29 extends ViewUtilsApi {

    @Override
    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float transitionAlpha) {
        view.setTransitionAlpha(transitionAlpha);
    }

    @Override
    public void setVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    /** Also drops the animation matrix. */
    @Override
    public void resetTransform(View view) {
        super.resetTransform(view);
        // The base reset clears only the transform properties; without this line, a matrix set
        // through setAnimationMatrix would still apply.
        view.setAnimationMatrix(null);
    }

    @Override
    public void setFrame(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        view.setAnimationMatrix(matrix);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }
}
