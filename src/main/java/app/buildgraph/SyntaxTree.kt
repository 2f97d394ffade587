package app.buildgraph

class SyntaxTree(private val source: String, private val root: SyntaxNode) {
    fun root(): SyntaxNode = root

    fun text(node: SyntaxNode): String? = source.substring(node.order(), node.end)
}

/** Compared by identity: each node of a parse is its own map key. */
class SyntaxNode(
    private val kind: String,
    private val start: Int,
    val end: Int,
    private val line: Int,
    private val children: List<SyntaxNode> = emptyList(),
    private val fields: Map<String, SyntaxNode> = emptyMap()
) {
    fun kind(): String = kind

    fun order(): Int = start

    fun line(): Int = line

    fun child(name: String): SyntaxNode? = fields[name]

    /** Every descendant, in source order. */
    fun nodes(): List<SyntaxNode> = children.flatMap { listOf(it) + it.nodes() }
}
