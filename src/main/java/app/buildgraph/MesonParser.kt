/*
 * Turns meson.build text into a SyntaxTree in two passes: tokenize builds the whole token list
 * first, then parse walks it with the cursor pos through block, statement, expression and the
 * precedence levels. Matching is by token text, so keywords are identifier tokens told apart only
 * by spelling. Both lexing and parse errors throw IllegalArgumentException naming a line.
 */
package app.buildgraph

/** Recursive-descent parser for meson.build; tokens are the leaf nodes, a syntax error throws. */
internal class MesonParser(private val source: String) {
    private val tokens = tokenize()
    private var pos = 0

    /**
     * A block keyword left over at top level, such as a stray endif, stops block early and is
     * reported here.
     */
    fun parse(): SyntaxTree {
        val statements = block()
        if (peek().kind() != "eof") fail("unexpected")
        return SyntaxTree(source, SyntaxNode("file", 0, source.length, 1, statements))
    }

    /**
     * matchAt anchors each match at i, so a character that no alternative accepts throws instead
     * of being skipped; whitespace and comments match no group and yield no token.
     */
    private fun tokenize(): List<SyntaxNode> {
        val tokens = mutableListOf<SyntaxNode>()
        var i = 0
        var line = 1
        // Newlines inside brackets do not end a statement.
        var depth = 0
        while (i < source.length) {
            val match = tokenPattern.matchAt(source, i) ?: throw IllegalArgumentException("line $line: unexpected character")
            val kind = tokenKinds.indices.firstOrNull { match.groups[it + 1] != null }?.let(tokenKinds::get)
            depth += when (match.value) {
                "(", "[", "{" -> 1
                ")", "]", "}" -> -1
                else -> 0
            }
            // Newlines at depth above zero are dropped, so a bracketed argument list broken across
            // lines stays one statement.
            if (kind != null && (kind != "newline" || depth == 0)) tokens += SyntaxNode(kind, i, i + match.value.length, line)
            // A triple-quoted string can hold newlines, so the counter adds every newline inside
            // the match, not only newline tokens.
            line += match.value.count { it == '\n' }
            i += match.value.length
        }
        return tokens + SyntaxNode("eof", i, i, line)
    }

    /**
     * Stops at eof or at a block-ending keyword without consuming it, leaving elif, else, endif or
     * endforeach to the enclosing if or foreach.
     */
    private fun block(): MutableList<SyntaxNode> {
        val statements = mutableListOf<SyntaxNode>()
        while (true) {
            while (at("\n")) pos++
            if (peek().kind() == "eof" || text(peek()) in blockEnds) return statements
            statements += statement()
            // Each statement must be followed by a newline unless it ends the input, which is why
            // 'a b' fails.
            if (peek().kind() != "eof") expect("\n")
        }
    }

    private fun body(): List<SyntaxNode> = expect("\n").let { block() }

    private fun statement(): SyntaxNode {
        val first = peek()
        if (accept("if")) {
            // Children hold each condition followed by its body's statements, then any else
            // statements, all flattened into one list.
            val parts = mutableListOf<SyntaxNode>()
            do {
                parts += expression()
                parts += body()
            } while (accept("elif"))
            if (accept("else")) parts += body()
            expect("endif")
            return node("if", first, parts)
        }
        if (accept("foreach")) {
            val parts = mutableListOf(identifier())
            if (accept(",")) parts += identifier()
            expect(":")
            parts += expression()
            parts += body()
            expect("endforeach")
            return node("foreach", first, parts)
        }
        if (accept("break") || accept("continue")) return node(text(first), first, emptyList())
        val target = expression()
        if (!accept("=") && !accept("+=")) return target
        if (target.kind() != "identifier") fail("can only assign to a name")
        return node("operatorunit", target, listOf(target, expression()))
    }

    /**
     * The else branch recurses into expression, so a ? b : c ? d : e groups as a ? b : (c ? d :
     * e).
     */
    private fun expression(): SyntaxNode {
        val condition = binary(0)
        if (!accept("?")) return condition
        val then = expression()
        expect(":")
        return node("ternary", condition, listOf(condition, then, expression()))
    }

    /**
     * Levels run from weakest (or) to strongest (* / %); each level parses the next-stronger one
     * as operands and folds left, so 1 + 2 * 3 % 2 becomes 1 + ((2 * 3) % 2).
     */
    private fun binary(level: Int): SyntaxNode {
        if (level == binaryLevels.size) return unary()
        var left = binary(level + 1)
        while (acceptOperator(binaryLevels[level])) {
            left = node("binary", left, listOf(left, binary(level + 1)))
        }
        return left
    }

    /**
     * Only the comparison level lists in; at that level, a not directly before in is skipped so
     * that accept takes the in.
     */
    private fun acceptOperator(operators: List<String>): Boolean {
        // `not in` is one operator; a lone `not` is unary.
        if ("in" in operators && at("not") && text(tokens[pos + 1]) == "in") pos++
        return operators.any(::accept)
    }

    /**
     * not and - bind tighter than any binary operator and take their operand with its postfix
     * calls and indexes, so not a == b parses as (not a) == b.
     */
    private fun unary(): SyntaxNode {
        val first = peek()
        if (accept("not") || accept("-")) return node("unary", first, listOf(unary()))
        var value = primary()
        while (true) {
            value = when {
                accept(".") -> {
                    val name = identifier()
                    expect("(")
                    node("method_call", value, listOf(value, name) + arguments())
                }
                accept("[") -> node("index", value, listOf(value, expression())).also { expect("]") }
                else -> return value
            }
        }
    }

    private fun primary(): SyntaxNode {
        val first = peek()
        return when {
            first.kind() == "string" || first.kind() == "number" -> next()
            at("true") || at("false") -> node("boolean", next(), emptyList())
            accept("(") -> expression().also { expect(")") }
            accept("[") -> node("array", first, list("]", ::expression))
            accept("{") -> node("dictionary", first, list("}") { keyed("key_value", expression()) })
            else -> {
                val name = identifier()
                if (!accept("(")) return name
                node("normal_command", name, listOf(name) + arguments(), mapOf("command" to name))
            }
        }
    }

    /**
     * A name directly followed by : is a keyword argument and becomes a pair node; any other
     * argument is wrapped in a variableunit.
     */
    private fun arguments(): List<SyntaxNode> = list(")") {
        val first = peek()
        if (first.kind() == "identifier" && text(tokens[pos + 1]) == ":") {
            keyed("pair", identifier())
        } else {
            node("variableunit", first, listOf(expression()))
        }
    }

    private fun keyed(kind: String, key: SyntaxNode): SyntaxNode {
        expect(":")
        val value = expression()
        return node(kind, key, listOf(key, value), mapOf("key" to key, "value" to value))
    }

    /**
     * Accepts an empty list and a trailing comma; an item with no comma after it must be followed
     * by close.
     */
    private fun list(close: String, item: () -> SyntaxNode): List<SyntaxNode> {
        val items = mutableListOf<SyntaxNode>()
        while (!accept(close)) {
            items += item()
            if (!accept(",")) return items.also { expect(close) }
        }
        return items
    }

    private fun identifier(): SyntaxNode {
        if (peek().kind() != "identifier" || text(peek()) in keywords) fail("expected a name")
        return next()
    }

    /**
     * end is taken from the last consumed token, so a node is built only after its children have
     * been parsed.
     */
    private fun node(kind: String, first: SyntaxNode, children: List<SyntaxNode>, fields: Map<String, SyntaxNode> = emptyMap()) =
        SyntaxNode(kind, first.order(), tokens[pos - 1].end, first.line(), children, fields)

    private fun peek() = tokens[pos]

    private fun next() = tokens[pos++]

    private fun text(token: SyntaxNode) = source.substring(token.order(), token.end)

    private fun at(text: String) = text(peek()) == text

    private fun accept(text: String) = at(text).also { if (it) pos++ }

    private fun expect(text: String) {
        if (!accept(text)) fail("expected '$text'")
    }

    private fun fail(message: String): Nothing =
        throw IllegalArgumentException("line ${peek().line()}: $message at '${text(peek())}'")

    private companion object {
        val tokenKinds = listOf("newline", "string", "number", "operator", "identifier")
        // Tried left to right: newline, skipped whitespace and # comments, strings with an
        // optional f prefix, numbers, operators with two-character ones first, then words.
        val tokenPattern = Regex(
            """(\n)|[ \t\r]+|#[^\n]*|(f?'''[\s\S]*?'''|f?'(?:\\.|[^'\\\n])*')|(\d\w*)""" +
                """|(==|!=|<=|>=|\+=|[-+*/%<>=?:,.()\[\]{}])|(\w+)"""
        )
        val binaryLevels = listOf(
            listOf("or"), listOf("and"), listOf("==", "!=", "<=", ">=", "<", ">", "in"), listOf("+", "-"), listOf("*", "/", "%")
        )
        val blockEnds = setOf("elif", "else", "endif", "endforeach")
        val keywords = blockEnds + setOf("if", "foreach", "break", "continue", "and", "or", "not", "in", "true", "false")
    }
}
