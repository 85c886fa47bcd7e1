package com.pelvotix.services.erroranalytics.globalerrorhandling;

import android.util.Log;

import com.pelvotix.services.erroranalytics.IErrorNotifier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports the error to the notifier first, then hands an uncaught one on to the handler that was
 * installed before this one.
 */
@SuppressWarnings({"ConstantConditions"})
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler _originalHandler;

    private IErrorNotifier _notifier = null;

    public ErrorHandler(Thread.UncaughtExceptionHandler originalHandler)
    {
        _originalHandler = originalHandler;
    }

    public IErrorNotifier getNotifier()
    {
        return _notifier;
    }

    public void setNotifier(IErrorNotifier notifier)
    {
        _notifier = notifier;
    }

    /**
     * report an exception
     *
     * @param throwable the exception
     */
    public void reportError(Throwable throwable)
    {
        // Goes through the uncaught path without the original handler: the caller has handled the
        // error, and the original handler would end the process.
        ErrorHandler reporter = new ErrorHandler(null);
        reporter.setNotifier(_notifier);
        reporter.uncaughtException(Thread.currentThread(),throwable);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        Log.d("SDK-EA-Android", "Default thread exception handler caught something on thread "+(thread==null?"null":thread.getName())+ " : \n" + (throwable == null ? "null" : throwable.toString()) + "\n");

        List<EAStackTraceElement> customStacktrace = javaToCustomStacktrace(throwable);
        // These placeholders apply only when throwable is null. The message can still end up null
        // when getMessage returns null.
        String exceptionType = "<error in getting type>";
        String exceptionMessage = "<error in getting message>";
        if (throwable != null) {
            exceptionType = throwable.getClass().getName();
            exceptionMessage = throwable.getMessage();
        }

        if (_notifier != null) {
            _notifier.notifyError(exceptionType, exceptionMessage, customStacktrace, throwable == null ? "" : printableStackTrace(throwable));
        }

        //This is here in case the other error handler does something too.
        if (_originalHandler != null) {
            _originalHandler.uncaughtException(thread, throwable);
        }
    }

    private String printableStackTrace(Throwable throwable)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    // Returns an empty list for null. Each frame becomes file, "Class.method" and line number,
    // which is negative when unknown.
    private List<EAStackTraceElement> javaToCustomStacktrace(Throwable throwable)
    {
        List<EAStackTraceElement> customStackTrace = new ArrayList<>();
        if (throwable == null) {
            return customStackTrace;
        }
        // Only the top-level frames are converted. Cause frames appear only in the printable
        // trace.
        StackTraceElement[] javaStackTrace = throwable.getStackTrace();
        for (StackTraceElement javaStackTraceElement : javaStackTrace) {
            customStackTrace.add(new EAStackTraceElement(javaStackTraceElement.getFileName(),
                    javaStackTraceElement.getClassName()+"."+javaStackTraceElement.getMethodName(),
                    javaStackTraceElement.getLineNumber()));
        }
        return customStackTrace;
    }
}
