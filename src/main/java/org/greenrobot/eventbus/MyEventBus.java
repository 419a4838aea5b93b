package org.greenrobot.eventbus;

import android.util.Log;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Specific EventBus that keeps track of its subscribers.
 * <p/>
 * Application should always call using EventBus.getDefault() not using the constructor.
 */
public class MyEventBus extends EventBus
{
    // The initialized boolean is needed to prevent a circular class reference.
    private static boolean initialized;

    /**
     * Called from class static initializer block to ensure that the default
     * EventBus instance is a MyEventBus.
     */
    public static void init()
    {
        if (!initialized)
        {
            initialized = true;
            // Do not use EventBus.getDefault() here instead of defaultInstance,
            // this is required to prevent a circular reference.
            EventBus.defaultInstance = new MyEventBus();
        }
    }

    static
    {
        init();
        // Resetting the flag after the first call lets a later init() replace defaultInstance with
        // a new MyEventBus.
        initialized = false;
    }

    // This set is required in order to prevent duplicate subscribers.
    private final Set subscribers = new HashSet();

    @Override
    public synchronized void register(Object subscriber)
    {
        // If super.register throws, the subscriber is never added to the set.
        super.register(subscriber);
        if (LogUtils.isLoggable(Log.INFO))
        {
            LogUtils.i(getName(subscriber, "EventBus.register  : "));
        }
        subscribers.add(subscriber);
    }

    /**
     * Registers a given Object to receive events.
     * <p/>
     * A subscriber is only registered once until it unregisters itself
     * - any duplicate registration is ignored.
     *
     * @param subscriber - the object instance that will receive the events.
     * @return true if the subscriber was registered, false if it already was.
     */
    public static boolean safeRegister(Object subscriber)
    {
        MyEventBus myEventBus = (MyEventBus) MyEventBus.getDefault();
        // Holding the same monitor as register() and unregister() makes the check and the
        // registration one step, so two threads cannot both register the same object.
        synchronized (myEventBus)
        {
            // HashSet lookups go by equals() and hashCode(), not identity.
            if (!myEventBus.subscribers.contains(subscriber))
            {
                MyEventBus.getDefault().register(subscriber);
                return true;
            }

            return false;
        }
    }

    @Override
    public synchronized void unregister(Object subscriber)
    {
        super.unregister(subscriber);
        if (LogUtils.isLoggable(Log.INFO))
        {
            LogUtils.i(getName(subscriber, "EventBus.unregister: "));
        }
        subscribers.remove(subscriber);
    }

    private String getName(Object subscriber, String eventBus)
    {
        return append(new StringBuilder(eventBus), subscriber).toString();
    }

    private StringBuilder append(StringBuilder sb, Object subscriber)
    {
        // Anonymous classes have an empty simple name.
        String name = subscriber.getClass().getSimpleName();
        if (TextUtils.isEmpty(name))
        {
            sb.append("Anonymous: ").append(subscriber);
        }
        else
        {
            sb.append(name);
        }

        // The identity hash tells apart instances whose equals or toString match.
        sb.append(" [").append(System.identityHashCode(subscriber)).append("]");
        sb.append(subscriber);

        return sb;
    }

    public static void dumpSubscribers()
    {
        MyEventBus eventBus = (MyEventBus) MyEventBus.getDefault();
        eventBus.dump();
    }

    private void dump()
    {
        StringBuilder sb = new StringBuilder("Subscribers (total: ");
        sb.append(subscribers.size()).append("):\n");
        for (Object subscriber : subscribers)
        {
            sb.append("\t");
            append(sb, subscriber);
            sb.append("\n");
        }
        // The header always ends with a newline, so there is always one to remove, even with no
        // subscribers.
        sb.deleteCharAt(sb.length() - 1);
        LogUtils.w(sb.toString());
    }

}
