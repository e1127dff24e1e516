package com.talviria.thread;

//和http相关的线程
public class HttpThread extends BaseThread
{
    private static final HttpThread HTTP_THREAD = new HttpThread(1);

    public static HttpThread getInstance()
    {
        return HTTP_THREAD;
    }

    private int line;
    public HttpThread(int line)
    {
        super("HttpThread_" + line, Thread.NORM_PRIORITY, 10);
        this.line = line;
    }

    public int getLine()
    {
        return line;
    }

    @Override
    public void addHandler(Handler handler)
    {
        super.addHandler(handler);
    }

}
