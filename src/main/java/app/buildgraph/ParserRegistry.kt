/*
 * Dispatches by language name; only meson is supported, anything else makes require throw.
 */
package app.buildgraph

object ParserRegistry {
    fun parse(language: String, text: String): SyntaxTree {
        require(language == "meson") { "No parser for $language" }
        return MesonParser(text).parse()
    }
}
