/*
 * Receives the outcome of a query: either an error description or the result with its list of
 * items.
 */
package unnamed;

import java.util.List;

public interface ResultCallback {
    void onFailure(ErrorInfo errorInfo);

    void onResult(QueryResult queryResult, List<ResultItem> list);
}
