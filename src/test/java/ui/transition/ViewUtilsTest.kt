/*
 * Checks that ViewUtils' properties and static calls change a View under Robolectric as the View's
 * own methods would. It also checks that the view overlay and the window overlay both attach a
 * drawable on add and detach it on remove.
 */
package ui.transition

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    // Robolectric's legacy RenderNode drops the animation matrix: the view keeps what it is given.
    private val view = object : View(context) {
        // getAnimationMatrix reads this field, so a null after resetTransform shows the matrix was
        // cleared through setAnimationMatrix.
        var kept: Matrix? = null
        override fun setAnimationMatrix(matrix: Matrix?) {
            super.setAnimationMatrix(matrix)
            kept = matrix
        }
        override fun getAnimationMatrix() = kept
    }

    @Test
    fun propertiesAndStaticCallsChangeTheView() {
        ViewUtils.transitionAlpha.set(view, 0.25f)
        assertEquals(0.25f, view.transitionAlpha)
        assertEquals(0.25f, ViewUtils.transitionAlpha.get(view))
        ViewUtils.resetTransitionAlpha(view)
        // The reset gives 1, full opacity, whatever value was set before.
        assertEquals(1f, view.transitionAlpha)

        ViewUtils.clipBounds.set(view, Rect(1, 2, 3, 4))
        assertEquals(Rect(1, 2, 3, 4), view.clipBounds)
        assertEquals(Rect(1, 2, 3, 4), ViewUtils.clipBounds.get(view))

        ViewUtils.setVisibility(view, View.INVISIBLE)
        assertEquals(View.INVISIBLE, view.visibility)

        val parent = FrameLayout(context)
        parent.addView(view)
        parent.scrollTo(5, 0)
        ViewUtils.setFrame(view, 10, 20, 110, 70)
        assertEquals(listOf(10, 20, 110, 70), listOf(view.left, view.top, view.right, view.bottom))
        val local = Matrix()
        // The parent is scrolled 5 to the right and the view sits at (10, 20). The local transform
        // is therefore a translation by -(10 - 5) = -5 and -(20 - 0) = -20.
        ViewUtils.transformMatrixToLocal(view, local)
        assertEquals(Matrix().apply { setTranslate(-5f, -20f) }, local)

        val matrix = Matrix().apply { setScale(2f, 3f) }
        ViewUtils.setAnimationMatrix(view, matrix)
        assertEquals(matrix, view.animationMatrix)
        // The translation set here shows that resetTransform clears more than the animation
        // matrix.
        view.translationX = 8f
        ViewUtils.resetTransform(view)
        assertNull(view.animationMatrix)
        assertEquals(0f, view.translationX)
    }

    @Test
    fun overlaysAddAndRemoveDrawablesOnTheView() {
        for (overlay in listOf(ViewUtils.getOverlay(view), ViewUtils.getWindowOverlay(view))) {
            val drawable = ColorDrawable()
            overlay.add(drawable)
            // The drawable's callback is set while an overlay holds it and cleared once it is
            // removed, which is how the test sees each step take effect.
            assertNotNull(drawable.callback)
            overlay.remove(drawable)
            assertNull(drawable.callback)
        }
    }
}
