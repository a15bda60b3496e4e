// Stand-in for the Bmob SDK's single-record listener; its type argument names the table.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T t, BmobException e);
}
