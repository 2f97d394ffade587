/*
 * A project that was read: its metadata plus the modules and edges found inside it.
 */
package com.c0x12c.buildgraph.read

data class ProjectRead(
    val buildSystem: String,
    val displayName: String,
    val language: String,
    val name: String,
    val dir: String,
    val file: String,
    val modules: List<ModuleRead>,
    val edges: List<EdgeRead>
)
