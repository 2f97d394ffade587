/*
 * Checks through ParserRegistry that the Meson parser accepts mixed real-world syntax and rejects
 * malformed input.
 */
package app.buildgraph

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MesonParserTest {
    @Test
    fun `parses real-world syntax and finds calls inside blocks`() {
        val text = """
            if meson.get_compiler('c').get_id() not in ['gcc'] and not {'a': 1}['a'] # note
              doc = f'''multi
            line'''
            elif 1 + 2 * 3 % 2 == 1
              foreach k, v : get_option('x')
                x = v ? 'a\'b' : -1
                continue
              endforeach
            endif
            lib = library('m', link_with: [a,
              b])
        """.trimIndent()
        val tree = ParserRegistry.parse("meson", text)

        val calls = tree.root().nodes().filter { it.kind() == "normal_command" }
        assertEquals(listOf("get_option" to 5, "library" to 10), calls.map { tree.text(it.child("command")!!) to it.line() })
    }

    @Test
    fun `rejects syntax errors and other languages`() {
        // Each sample fails in its own way: a missing endif, an unclosed call, an unterminated
        // string, two expressions on one line, and a character the tokenizer cannot match.
        listOf("if x\nfoo()\n", "foo(", "'open", "a b", "x = \$").forEach { text ->
            assertFailsWith<IllegalArgumentException>(text) { ParserRegistry.parse("meson", text) }
        }
        assertFailsWith<IllegalArgumentException> { ParserRegistry.parse("cmake", "") }
    }
}
