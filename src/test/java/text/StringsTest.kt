/*
 * Checks StringUtils and MatcherUtils against Kotlin's own String and Regex calls. Each
 * StringUtils call ends in a bit mask and null. Counting the arguments after the text, 1 stands
 * for the first, 2 for the second and 4 for the third, and a set bit makes the call use that
 * parameter's default instead of the value passed.
 */
package text

import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StringsTest {
    @Test
    fun eachCallGivesTheStdlibAnswer() {
        val text = "Path/To/File.txt"
        // In "Path/To/File.txt", a search from index 3 that ignores case first matches the T at
        // index 5.
        assertEquals(text.indexOf('t', 3, true), StringUtils.indexOf(text, 't', 3, true, 0, null))
        assertEquals(text.indexOf("to", 0, true), StringUtils.indexOf(text, "to", 0, true, 0, null))
        assertEquals(text.lastIndexOf("T", 10, false), StringUtils.lastIndexOf(text, "T", 10, false, 0, null))
        assertEquals(text.removePrefix("Path/"), StringUtils.removePrefix(text, "Path/"))
        assertEquals(text.split('/', '.', ignoreCase = false, limit = 3), StringUtils.split(text, charArrayOf('/', '.'), false, 3, 0, null))
        assertEquals(text.split("/T", ignoreCase = true), StringUtils.split(text, arrayOf("/T"), true, 0, 0, null))
        val out = StringBuilder()
        StringUtils.appendElement(out, 42, { n: Any? -> "<$n>" })
        assertEquals("<42>", out.toString())
        // The blank first and last lines are dropped, and the smallest indent, four spaces, is cut
        // from each remaining line.
        assertEquals("a\n  b", StringUtils.trimIndent("\n    a\n      b\n  "))
        assertEquals(12, StringUtils.toIntOrNull("12"))
        assertNull(StringUtils.toLongOrNull("12x"))
        assertEquals(text.substringAfter('/', "none"), StringUtils.substringAfter(text, '/', "none", 0, null))
        assertEquals(text.substringAfter("#", "none"), StringUtils.substringAfter(text, "#", "none", 0, null))
        assertEquals(text.substringAfterLast('/', "none"), StringUtils.substringAfterLast(text, '/', "none", 0, null))
        assertEquals(text.substringBefore('/', "none"), StringUtils.substringBefore(text, '/', "none", 0, null))
        assertEquals(text.substringBefore("#", "none"), StringUtils.substringBefore(text, "#", "none", 0, null))
        assertTrue(StringUtils.endsWith(text, ".TXT", true, 0, null))
        assertTrue(StringUtils.equals("abc", "ABC", true))
        assertTrue(StringUtils.isBlank(" \t"))
        assertEquals(text.replace('t', '_', true), StringUtils.replace(text, 't', '_', true, 0, null))
        assertEquals(text.replace("/", "::", false), StringUtils.replace(text, "/", "::", false, 0, null))
        assertTrue(StringUtils.startsWith(text, "path", true, 0, null))
        assertTrue(StringUtils.contains(text, "file", true, 0, null))
        assertEquals("x y", StringUtils.trim("  x y \n").toString())
    }

    @Test
    fun maskGivesDefaultsInsteadOfExplicitArguments() {
        val text = "aXbxA"
        // Mask 0 keeps every argument: from index 1, ignoring case, 'a' matches the A at 4. Mask 6
        // drops the start and the case flag, giving 0. Mask 4 drops only the case flag, so no
        // lowercase a after index 0 gives -1.
        assertEquals(4, StringUtils.indexOf(text, 'a', 1, true, 0, null))
        assertEquals(text.indexOf('a'), StringUtils.indexOf(text, 'a', 1, true, 6, null))
        assertEquals(text.indexOf('a', 1), StringUtils.indexOf(text, 'a', 1, true, 4, null))
        assertEquals(text.lastIndexOf("x"), StringUtils.lastIndexOf(text, "x", 0, true, 6, null))
        assertEquals(text.split('x'), StringUtils.split(text, charArrayOf('x'), true, 2, 6, null))
        assertEquals(text.split("x", limit = 2), StringUtils.split(text, arrayOf("x"), true, 2, 2, null))
        // Bit 2 drops "none", and the default for a missing delimiter is the whole text.
        assertEquals(text, StringUtils.substringAfter(text, '#', "none", 2, null))
        assertEquals(text.replace("x", "-"), StringUtils.replace(text, "x", "-", true, 4, null))
        assertEquals(false, StringUtils.contains(text, "XB", true, 2, null))
    }

    @Test
    fun findWrapsTheMatchAndGroupsTurnIntoRanges() {
        val regex = "(a)|(b)(c)?"
        val input = "xxbyab"
        val stdlib = Regex(regex).find(input, 3)!!
        val matcher = Pattern.compile(regex).matcher(input)
        val match = MatcherUtils.findNext(matcher, 3, input)!!
        assertEquals(stdlib.groupValues, match.groupValues)
        // The search starts at index 3, so the "a" at 4 matches the first alternative; groups 2
        // and 3 take no part and show as empty strings.
        assertEquals(listOf("a", "a", "", ""), match.groupValues)
        assertEquals(stdlib.range, MatcherUtils.range(matcher, 0))
        // Group 2 took no part: no value, an empty range.
        assertTrue(MatcherUtils.range(matcher, 2).isEmpty())
        // A search starting at the input's length, 6, has nothing left to match, so it gives null.
        assertNull(MatcherUtils.findNext(matcher, 6, input))
    }
}
