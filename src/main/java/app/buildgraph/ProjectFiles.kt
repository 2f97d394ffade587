/*
 * Wraps a root directory: findFiles and readFile use root-relative, '/'-joined paths, and the
 * companion helpers split and build such strings.
 */
package app.buildgraph

import java.nio.file.Files
import java.nio.file.Path

/** A project tree on disk; paths are '/'-separated and relative to the root. */
class ProjectFiles(private val root: Path) {
    fun rootPath(): Path = root

    /**
     * Returns every regular file below root with exactly this name, sorted; use closes the walk
     * stream.
     */
    fun findFiles(name: String): List<String> = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) && it.fileName.toString() == name }
            .map { root.relativize(it).joinToString("/") }
            .toList()
            .sorted()
    }

    fun readFile(path: String): String? = root.resolve(path).takeIf(Files::isRegularFile)?.let(Files::readString)

    companion object {
        // 'src/meson.build' gives 'src', and a top-level 'meson.build' gives '', which join treats
        // as the root.
        fun parentDir(path: String): String = path.substringBeforeLast('/', "")

        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"
    }
}
