/*
 * A unit of work that BaseThread's worker runs through action.
 */
package com.talviria.thread;

//线程中执行的任务
public abstract class Handler
{
    public abstract void action();
}
