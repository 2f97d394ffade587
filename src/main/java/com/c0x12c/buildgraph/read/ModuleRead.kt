/*
 * One build target; executable is true for executables and false for libraries.
 */
package com.c0x12c.buildgraph.read

data class ModuleRead(val id: String, val name: String, val dir: String, val file: String, val executable: Boolean)
