/*
 * Callback contract: delivers a parsed list on success, or the failure's Throwable.
 */
package app.forecast;

import java.util.List;

public interface JsonCallback<T> {
    void onSuccess(List<T> list);

    void onFailure(Throwable thr);
}
