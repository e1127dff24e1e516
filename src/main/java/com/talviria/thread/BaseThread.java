/*
 * Runs queued tasks on one daemon worker thread in the order they were added. addHandler appends a
 * task under the queue's lock, starts the thread on the first call and wakes the worker. The
 * worker waits while the queue is empty and takes the head under the lock. It runs the task
 * outside the lock, so adders are not held up. An exception from a task is logged and the loop
 * goes on.
 */
package com.talviria.thread;

import android.util.Log;

import java.util.ArrayDeque;

//一个工作线程，按加入的顺序逐个执行Handler
public class BaseThread
{
    private static final String TAG = "BaseThread";

    private final ArrayDeque<Handler> m_Handlers;
    private final Thread m_Thread;
    /**
     * Guarded by the queue lock, so the thread starts at most once, even when two first adds race.
     */
    private boolean m_IsStarted = false;

    /**
     * @param name     线程名
     * @param priority 线程优先级 (Thread.MIN_PRIORITY ~ Thread.MAX_PRIORITY)
     * @param capacity 任务队列的初始容量
     */
    public BaseThread(String name, int priority, int capacity)
    {
        m_Handlers = new ArrayDeque<Handler>(capacity);
        m_Thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loop();
            }
        }, name);
        m_Thread.setPriority(priority);
        // The worker waits for work forever, so it must not keep the process alive on its own.
        m_Thread.setDaemon(true);
    }

    public void addHandler(Handler handler)
    {
        synchronized (m_Handlers)
        {
            m_Handlers.addLast(handler);

            if(!m_IsStarted)
            {
                m_IsStarted = true;
                m_Thread.start();
            }

            m_Handlers.notify();
        }
    }

    private void loop()
    {
        while (true)
        {
            Handler handler;

            synchronized (m_Handlers)
            {
                while (m_Handlers.isEmpty())
                {
                    try
                    {
                        m_Handlers.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt while waiting ends the worker for good; handlers added
                        // later are queued but not run.
                        return;
                    }
                }

                handler = m_Handlers.pollFirst();
            }

            try
            {
                handler.action();
            }
            catch (Exception e)
            {
                Log.e(TAG, m_Thread.getName() + " handler error : " + e);
            }
        }
    }
}
