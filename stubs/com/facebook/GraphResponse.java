// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): a graph answer's error,
// null when the request went through.
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    public GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
