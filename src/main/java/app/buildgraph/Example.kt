/*
 * Command-line entry point: reads the Meson projects under one directory and prints each project's
 * modules and dependency edges.
 */
package app.buildgraph

import java.nio.file.Path

fun main(args: Array<String>) {
    // Exactly one argument is required; zero or several fail with the usage message.
    val dir = Path.of(args.singleOrNull() ?: error("usage: <Meson project directory>"))
    MesonProjectReader().readProjects(ProjectFiles(dir)).forEach { project ->
        println("project ${project.name} in '${project.dir}' (${project.file})")
        project.modules.forEach { println("  module ${it.id}" + if (it.executable) " (executable)" else "") }
        project.edges.forEach { println("  edge ${it.from} -> ${it.to} ${it.kind} at ${it.file}:${it.line}") }
    }
}
