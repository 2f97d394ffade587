/*
 * Reads Meson build scripts into project descriptions, one per top-most meson.build, following
 * subdir() calls recursively so targets become modules and their link arguments become edges. A
 * single ProjectState per project collects the name, modules, edges and a map from assigned
 * variable names to the target ids they stand for. That map fills as commands are visited in
 * source order, so a dependency variable resolves only if its assignment was visited earlier in
 * the walk.
 */
package app.buildgraph

import com.c0x12c.buildgraph.read.EdgeRead
import com.c0x12c.buildgraph.read.ModuleRead
import com.c0x12c.buildgraph.read.ProjectRead

class MesonProjectReader : ProjectReader {
    override fun readProjects(files: ProjectFiles): List<ProjectRead> {
        val mesonFiles = files.findFiles("meson.build")
        // Keep only the top-most build files; nested ones are reached through subdir().
        val roots = mesonFiles.filter { file ->
            val dir = ProjectFiles.parentDir(file)
            // A file is dropped when another build file sits at the repository root or in an
            // ancestor directory, e.g. "a/b/meson.build" when "a/meson.build" exists; the trailing
            // "/" keeps "ab" from counting as under "a".
            mesonFiles.none { other ->
                if (other == file) {
                    return@none false
                }

                val otherDir = ProjectFiles.parentDir(other)
                otherDir.isEmpty() || dir.startsWith("$otherDir/")
            }
        }

        return roots.mapNotNull { buildProject(files, it) }
    }

    private fun buildProject(files: ProjectFiles, mesonFile: String): ProjectRead? {
        val state = ProjectState()
        visitMesonFile(files, mesonFile, state, mutableSetOf())

        // A project with at most one module and no edges yields null and is left out of the
        // result.
        if (state.modules.size < 2 && state.edges.isEmpty()) {
            return null
        }

        val dir = ProjectFiles.parentDir(mesonFile)
        val name = state.projectName
            ?: dir.substringAfterLast('/').ifEmpty { files.rootPath().fileName?.toString() ?: "Meson" }

        return ProjectRead(
            "meson",
            "Meson project",
            "meson",
            name,
            dir,
            mesonFile,
            state.modules,
            state.edges.distinct()
        )
    }

    private fun visitMesonFile(
        files: ProjectFiles,
        file: String,
        state: ProjectState,
        visited: MutableSet<String>
    ) {
        // The visited set keeps repeated or cyclic subdir() calls from reading a file twice.
        if (!visited.add(file)) {
            return
        }

        val text = files.readFile(file) ?: return

        // A file that fails to parse contributes nothing, and the walk goes on.
        val tree = runCatching { ParserRegistry.parse("meson", text) }.getOrNull() ?: return
        val dir = ProjectFiles.parentDir(file)
        // Links each command node on the right of an assignment to its variable, so `lib =
        // library(...)` maps that node to "lib".
        val variableByCommand = tree.root().nodes()
            .filter { it.kind() == "operatorunit" }
            .mapNotNull { operator -> commandPair(tree, operator) }
            .toMap()
        val commands = tree.root().nodes()
            .filter { it.kind() == "normal_command" }
            .sortedBy { it.order() }

        commands.forEach { command ->
            val commandName = command.child("command")?.let(tree::text) ?: return@forEach
            when (commandName) {
                "project" -> {
                    // The first project() call seen wins, so nested files cannot override the
                    // top-level name.
                    if (state.projectName == null) {
                        state.projectName = argumentStrings(tree, command).firstOrNull()
                    }
                }
                "subdir" -> {
                    val subdir = argumentStrings(tree, command).firstOrNull() ?: return@forEach
                    visitMesonFile(files, ProjectFiles.join(ProjectFiles.join(dir, subdir), "meson.build"), state, visited)
                }
                "declare_dependency" -> {
                    variableByCommand[command]?.let { variable ->
                        state.declaredDependencies[variable] = dependencyNamesOf(tree, command, state)
                    }
                }
                in targetCommands -> {
                    val targetName = argumentStrings(tree, command).firstOrNull() ?: return@forEach
                    // Target "core" in dir "src" gets id "src/core"; at the root it is just
                    // "core".
                    val id = if (dir.isEmpty()) targetName else "$dir/$targetName"
                    state.modules.add(ModuleRead(id, targetName, dir, file, commandName == "executable"))
                    // Binding the variable to the target's own id lets a later `link_with: lib`
                    // resolve to this module.
                    variableByCommand[command]?.let { state.declaredDependencies[it] = setOf(id) }

                    dependencyNamesOf(tree, command, state).forEach { dependency ->
                        if (dependency != id) {
                            state.edges.add(EdgeRead(id, dependency, "link_with", "main", false, file, command.line()))
                        }
                    }
                }
            }
        }
    }

    private fun commandPair(tree: SyntaxTree, operator: SyntaxNode): Pair<SyntaxNode, String>? {
        val identifier = operator.nodes().firstOrNull { it.kind() == "identifier" } ?: return null
        val variable = tree.text(identifier) ?: return null
        val command = operator.nodes().firstOrNull { it.kind() == "normal_command" } ?: return null
        return command to variable
    }

    /**
     * Takes identifiers from link_with, link_whole and dependencies values, whether single or
     * inside a list, and replaces each with the ids recorded for it; identifiers never assigned
     * from a target or declare_dependency yield nothing.
     */
    private fun dependencyNamesOf(tree: SyntaxTree, command: SyntaxNode, state: ProjectState): Set<String> {
        return command.nodes()
            .filter { it.kind() == "pair" && it.child("key")?.let(tree::text) in dependencyKeys }
            .flatMap { pair ->
                val value = pair.child("value") ?: return@flatMap emptyList()
                when (value.kind()) {
                    "identifier" -> listOf(value)
                    else -> value.nodes().filter { it.kind() == "identifier" }
                }
            }
            .flatMap { identifier -> tree.text(identifier)?.let { state.declaredDependencies[it] }.orEmpty() }
            .toSet()
    }

    /**
     * Returns the first string literal of each positional argument with single quotes trimmed, so
     * 'core' becomes core.
     */
    private fun argumentStrings(tree: SyntaxTree, command: SyntaxNode): List<String> {
        return command.nodes()
            .filter { it.kind() == "variableunit" }
            .mapNotNull { unit ->
                unit.nodes().firstOrNull { it.kind() == "string" }
                    ?.let(tree::text)
                    ?.trim('\'')
            }
    }

    private class ProjectState {
        var projectName: String? = null
        val modules = mutableListOf<ModuleRead>()
        val edges = mutableListOf<EdgeRead>()
        val declaredDependencies = mutableMapOf<String, Set<String>>()
    }

    private companion object {
        val targetCommands = setOf(
            "executable",
            "library",
            "static_library",
            "shared_library",
            "both_libraries",
            "shared_module"
        )

        /**
         * Keys whose values are read as references to other targets.
         */
        val dependencyKeys = setOf("link_with", "link_whole", "dependencies")
    }
}
