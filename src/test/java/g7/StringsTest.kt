package g7

import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StringsTest {
    @Test
    fun eachCallGivesTheStdlibAnswer() {
        val text = "Path/To/File.txt"
        assertEquals(text.indexOf('t', 3, true), l_2.E(text, 't', 3, true, 0, null))
        assertEquals(text.indexOf("to", 0, true), l_2.F(text, "to", 0, true, 0, null))
        assertEquals(text.lastIndexOf("T", 10, false), l_2.K(text, "T", 10, false, 0, null))
        assertEquals(text.removePrefix("Path/"), l_2.T(text, "Path/"))
        assertEquals(text.split('/', '.', ignoreCase = false, limit = 3), l_2.Y(text, charArrayOf('/', '.'), false, 3, 0, null))
        assertEquals(text.split("/T", ignoreCase = true), l_2.Z(text, arrayOf("/T"), true, 0, 0, null))
        val out = StringBuilder()
        l_2.a(out, 42, { n: Any? -> "<$n>" })
        assertEquals("<42>", out.toString())
        assertEquals("a\n  b", l_2.e("\n    a\n      b\n  "))
        assertEquals(12, l_2.f("12"))
        assertNull(l_2.h("12x"))
        assertEquals(text.substringAfter('/', "none"), l_2.h0(text, '/', "none", 0, null))
        assertEquals(text.substringAfter("#", "none"), l_2.i0(text, "#", "none", 0, null))
        assertEquals(text.substringAfterLast('/', "none"), l_2.k0(text, '/', "none", 0, null))
        assertEquals(text.substringBefore('/', "none"), l_2.n0(text, '/', "none", 0, null))
        assertEquals(text.substringBefore("#", "none"), l_2.o0(text, "#", "none", 0, null))
        assertTrue(l_2.k(text, ".TXT", true, 0, null))
        assertTrue(l_2.l("abc", "ABC", true))
        assertTrue(l_2.m(" \t"))
        assertEquals(text.replace('t', '_', true), l_2.q(text, 't', '_', true, 0, null))
        assertEquals(text.replace("/", "::", false), l_2.r(text, "/", "::", false, 0, null))
        assertTrue(l_2.t(text, "path", true, 0, null))
        assertTrue(l_2.w(text, "file", true, 0, null))
        assertEquals("x y", l_2.p0("  x y \n").toString())
    }

    @Test
    fun maskGivesDefaultsInsteadOfExplicitArguments() {
        val text = "aXbxA"
        assertEquals(4, l_2.E(text, 'a', 1, true, 0, null))
        assertEquals(text.indexOf('a'), l_2.E(text, 'a', 1, true, 6, null))
        assertEquals(text.indexOf('a', 1), l_2.E(text, 'a', 1, true, 4, null))
        assertEquals(text.lastIndexOf("x"), l_2.K(text, "x", 0, true, 6, null))
        assertEquals(text.split('x'), l_2.Y(text, charArrayOf('x'), true, 2, 6, null))
        assertEquals(text.split("x", limit = 2), l_2.Z(text, arrayOf("x"), true, 2, 2, null))
        assertEquals(text, l_2.h0(text, '#', "none", 2, null))
        assertEquals(text.replace("x", "-"), l_2.r(text, "x", "-", true, 4, null))
        assertEquals(false, l_2.w(text, "XB", true, 2, null))
    }

    @Test
    fun findWrapsTheMatchAndGroupsTurnIntoRanges() {
        val regex = "(a)|(b)(c)?"
        val input = "xxbyab"
        val stdlib = Regex(regex).find(input, 3)!!
        val matcher = Pattern.compile(regex).matcher(input)
        val match = k_2.a(matcher, 3, input)!!
        assertEquals(stdlib.groupValues, match.a())
        assertEquals(listOf("a", "a", "", ""), match.a())
        assertEquals(stdlib.range, k_2.b(matcher, 0))
        // Group 2 took no part: no value, an empty range.
        assertTrue(k_2.b(matcher, 2).isEmpty())
        assertNull(k_2.a(matcher, 6, input))
    }
}
