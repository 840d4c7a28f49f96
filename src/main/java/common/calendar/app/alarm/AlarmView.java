/*
 * A receiver for warning errors, implemented by the weather tab.
 */
package common.calendar.app.alarm;

/**
 * A view that shows weather warnings, and the error when they can't be had.
 */
public interface AlarmView {
    void showError(Throwable throwable);
}
