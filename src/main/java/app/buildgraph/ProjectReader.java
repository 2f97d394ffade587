/*
 * Declares one operation that reads a ProjectFiles set into a list of ProjectRead results.
 */
package app.buildgraph;

import com.c0x12c.buildgraph.read.ProjectRead;

import java.util.List;

public interface ProjectReader {
    List<ProjectRead> readProjects(ProjectFiles projectFiles);
}
