/*
 * Unchecked exception for a task that cannot be created; Task's constructor throws it when the ID
 * generator returns -1.
 */
package com.welvavex.util.android.task;

/**
 * Thrown during task creation.
 */
public class TaskCreateException extends RuntimeException
{
    private static final long serialVersionUID = -1L;

    public TaskCreateException()
    {
        super();
    }

    public TaskCreateException(final String detailMessage)
    {
        super(detailMessage);
    }

    public TaskCreateException(final String detailMessage, final Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public TaskCreateException(final Throwable throwable)
    {
        super(throwable);
    }
}
