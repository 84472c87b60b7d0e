/*
 * The view operations that transitions need, with one implementation per SDK range: ViewUtilsApi
 * uses public properties, and ViewUtilsApi29 overrides each operation with the matching View
 * method.
 */
package ui.transition;

import android.graphics.Matrix;
import android.view.View;

/**
 * The view calls ViewUtils hands to the implementation for the running SDK.
 */
interface ViewUtilsImpl {

    float getTransitionAlpha(View view);

    void setTransitionAlpha(View view, float transitionAlpha);

    void resetTransitionAlpha(View view);

    void setVisibility(View view, int visibility);

    void resetTransform(View view);

    void setFrame(View view, int left, int top, int right, int bottom);

    void setAnimationMatrix(View view, Matrix matrix);

    void transformMatrixToLocal(View view, Matrix matrix);
}
