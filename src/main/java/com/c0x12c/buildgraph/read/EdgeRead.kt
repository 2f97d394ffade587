/*
 * One dependency between two module ids, with the place it was declared.
 */
package com.c0x12c.buildgraph.read

data class EdgeRead(
    val from: String,
    val to: String,
    val kind: String,
    val scope: String,
    val external: Boolean,
    val file: String,
    val line: Int
)
