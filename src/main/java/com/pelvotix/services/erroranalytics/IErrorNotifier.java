package com.pelvotix.services.erroranalytics;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;

import java.util.List;

/**
 * Receives the errors caught by the ErrorHandler. Handed in by the library's caller.
 */
public interface IErrorNotifier
{
    void notifyError(String exceptionType, String exceptionMessage, List<EAStackTraceElement> stacktrace, String printableStackTrace);
}
