/*
 * Declares an asynchronous build-graph request for a path and a list of strings, in Kotlin
 * coroutine form.
 */
package app.buildgraph;

import com.c0x12c.client.response.BuildGraphResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

public interface BuildGraphClient {
    /**
     * Kotlin suspend convention: returns the response or a suspension marker, then resumes the
     * continuation.
     */
    Object requestBuildGraph(Path path, List<String> list, Continuation<? super BuildGraphResponse> continuation);
}
