package com.talviria.thread;

//和数据库相关的线程
public class SQLiteThread extends BaseThread
{
    private static final SQLiteThread SQLite_THREAD = new SQLiteThread(1);

    public static SQLiteThread getInstance()
    {
        return SQLite_THREAD;
    }

    private int line;
    public SQLiteThread(int line)
    {
        super("SQLiteThread_" + line, Thread.NORM_PRIORITY, 10);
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
