/*
 * Checks how ShapeAppearance reads corner treatments and sizes from styles and attribute sets, and
 * how its builders and copies change sizes while keeping everything else. Every size is resolved
 * against bounds of 100 by 40, so a relative 50% gives 20 while an absolute size gives its own
 * value. The expectations follow from the two example styles, as the comments in the tests
 * describe them.
 */
package app.shape

import android.graphics.RectF
import android.content.Context
import com.torbenor.galaxy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShapeAppearanceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val density get() = context.resources.displayMetrics.density
    private val bounds = RectF(0f, 0f, 100f, 40f)

    /**
     * getCornerSize resolves each corner against bounds, and a relative size takes its fraction of
     * the shorter side, here 40.
     */
    private fun sizes(shape: ShapeAppearance) = listOf(
        shape.topLeftCornerSize, shape.topRightCornerSize,
        shape.bottomRightCornerSize, shape.bottomLeftCornerSize,
    ).map { it.getCornerSize(bounds) }

    /**
     * The corners are compared by the class name of each treatment object.
     */
    private fun corners(shape: ShapeAppearance) = listOf(
        shape.topLeftCorner, shape.topRightCorner, shape.bottomRightCorner, shape.bottomLeftCorner,
    ).map { it.javaClass.simpleName }

    private fun attributes(overlay: Boolean) = Robolectric.buildAttributeSet().apply {
        // The attribute set refers to styles the way a layout would.
        addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearanceExample")
        if (overlay) addAttribute(R.attr.shapeAppearanceOverlay, "@style/ShapeAppearanceOverlayExample")
    }.build()

    @Test
    fun styleAndAttributesWithOverlayReadFamiliesAndSizes() {
        // Overlay: top-left cut and cornerSize 50%; the base style still gives bottom-right 0dp.
        for (shape in listOf(
            ShapeAppearance.builderFromStyle(
                context, R.style.ShapeAppearanceExample, R.style.ShapeAppearanceOverlayExample).build(),
            ShapeAppearance.builderFromAttributes(context, attributes(true), 0, 0).build(),
        )) {
            // Both routes, style with overlay and attributes with overlay, must give the same
            // treatments and sizes.
            assertEquals(listOf("CutCornerTreatment", "RoundedCornerTreatment",
                "RoundedCornerTreatment", "RoundedCornerTreatment"), corners(shape))
            // Three corners are 50% of the shorter side of 40, which is 20; bottom-right keeps the
            // 0 from the base style.
            assertEquals(listOf(20f, 20f, 0f, 20f), sizes(shape))
            // The top-right size stays relative, so its 20 would change with other bounds.
            assertTrue(shape.topRightCornerSize is RelativeCornerSize)
        }
    }

    @Test
    fun baseStyleAloneAndAbsentAttributesFallBack() {
        // cornerSize 4dp reaches every corner without its own size; bottom-right keeps its 0dp.
        val base = ShapeAppearance.builderFromAttributes(context, attributes(false), 0, 0).build()
        assertEquals(List(4) { "RoundedCornerTreatment" }, corners(base))
        // Absolute sizes given in dp come back in pixels, 4 times the density.
        assertEquals(listOf(4 * density, 4 * density, 0f, 4 * density), sizes(base))
        assertTrue(base.topLeftCornerSize is AbsoluteCornerSize)

        // No shape attributes at all: the default size for every corner.
        val empty = Robolectric.buildAttributeSet().build()
        // The last argument, 7, is the size used when no attribute gives one, and it comes back
        // unscaled as 7.
        val absent = ShapeAppearance.builderFromAttributesWithDefault(context, empty, 0, 0, 7).build()
        assertEquals(List(4) { "RoundedCornerTreatment" }, corners(absent))
        assertEquals(List(4) { 7f }, sizes(absent))
    }

    @Test
    fun isRoundRectComparesRelativeAndAbsoluteSizesByBounds() {
        val mixed = ShapeAppearance.newBuilder()
            .setAllCornerSizes(ShapeAppearance.HALF_CORNER_SIZE).setTopLeftCornerSize(20f).build()
        // HALF_CORNER_SIZE resolves to 20 on bounds 40 high, which equals the top-left 20, so
        // every corner matches.
        assertTrue(mixed.isRoundRect(bounds))
        // At 60 high the half sizes become 30 and no longer match the top-left 20.
        assertFalse(mixed.isRoundRect(RectF(0f, 0f, 100f, 60f)))
        // Equal sizes are not enough: a cut corner keeps the shape from being a round rect.
        assertFalse(mixed.toBuilder().setTopLeftCorner(CutCornerTreatment(20f)).build().isRoundRect(bounds))
    }

    @Test
    fun cornerSizeChangesKeepTreatmentsAndEdges() {
        val shape = ShapeAppearance.newBuilder().setTopLeftCorner(CutCornerTreatment(3f)).build()
        val changed = listOf(
            shape.withUniformCornerSize(6f),
            shape.withCornerSize(AbsoluteCornerSize(6f)),
            shape.transformCornerSizes { AbsoluteCornerSize(it.getCornerSize(bounds) * 2 + 6) },
        )
        // Only top-left was set, to a cut of 3, and the other corners stay at 0.
        assertEquals(listOf(3f, 0f, 0f, 0f), sizes(shape))
        assertEquals(List(4) { 6f }, sizes(changed[0]))
        assertEquals(List(4) { 6f }, sizes(changed[1]))
        // Each old size is doubled and 6 is added: top-left 3 gives 12, and each 0 gives 6.
        assertEquals(listOf(12f, 6f, 6f, 6f), sizes(changed[2]))
        // The treatment and edge objects must be the very same instances, so only the sizes
        // change.
        for (other in changed) {
            assertSame(shape.topLeftCorner, other.topLeftCorner)
            assertSame(shape.bottomRightCorner, other.bottomRightCorner)
            assertSame(shape.topEdge, other.topEdge)
            assertSame(shape.leftEdge, other.leftEdge)
        }
    }
}
