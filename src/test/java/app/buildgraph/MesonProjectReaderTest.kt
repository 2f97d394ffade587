/*
 * Runs MesonProjectReader end to end on small trees written to temporary directories and asserts
 * the ProjectRead values it returns.
 */
package app.buildgraph

import com.c0x12c.buildgraph.read.EdgeRead
import com.c0x12c.buildgraph.read.ModuleRead
import com.c0x12c.buildgraph.read.ProjectRead
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class MesonProjectReaderTest {
    private val twoLibraries = "library('a')\nlibrary('b')\n"

    /**
     * Writes each path-and-text pair under a fresh temporary root, creating parent directories,
     * then reads every project found there.
     */
    private fun read(vararg files: Pair<String, String>): List<ProjectRead> {
        val root = Files.createTempDirectory("meson")
        files.forEach { (path, text) ->
            Files.writeString(root.resolve(path).also { Files.createDirectories(it.parent) }, text)
        }
        return MesonProjectReader().readProjects(ProjectFiles(root))
    }

    @Test
    fun `reads targets and link edges through subdir and declare_dependency`() {
        val file = "src/meson.build"
        val projects = read(
            "meson.build" to "project('demo')\nsubdir('src')\n",
            file to "foo = library('foo')\nfoo_dep = declare_dependency(link_with: foo)\n" +
                "executable('app',\n  dependencies: [foo_dep])"
        )

        val modules = listOf(ModuleRead("src/foo", "foo", "src", file, false), ModuleRead("src/app", "app", "src", file, true))
        val edges = listOf(EdgeRead("src/app", "src/foo", "link_with", "main", false, file, 3))
        // The project takes its name from project('demo') and sits at the root, so dir is empty.
        assertEquals(listOf(ProjectRead("meson", "Meson project", "meson", "demo", "", "meson.build", modules, edges)), projects)
    }

    @Test
    fun `only top-most meson build files start projects`() {
        // lib/a lies inside lib and starts no project of its own, while library, which only shares
        // a prefix with lib, does; with no project() call, the names match the directories.
        val nested = read("lib/meson.build" to twoLibraries, "lib/a/meson.build" to twoLibraries, "library/meson.build" to twoLibraries)
        assertEquals(listOf("lib", "library"), nested.map { it.name })
    }

    @Test
    fun `skips lone modules, files that fail to parse and names not yet assigned`() {
        // A project with only one module is dropped.
        assertEquals(emptyList(), read("meson.build" to "library('a')\n"))
        // The stray ) makes src/meson.build fail to parse, which leaves no modules and so no
        // project.
        assertEquals(emptyList(), read("meson.build" to "subdir('src')\n", "src/meson.build" to "$twoLibraries)"))
        // foo is linked before it is assigned, so both modules are kept but no edge is made.
        val early = read("meson.build" to "executable('app', link_with: foo)\nfoo = library('foo')\n").single()
        assertEquals(listOf("app", "foo") to emptyList(), early.modules.map { it.id } to early.edges)
    }
}
