package androidx.room;

import com.github.kr328.clash.util.jcbb_request.RequestCallBack;

import java.util.Objects;

public final class QueryInterceptorStatementRunnable implements Runnable {
    public final int classId;
    public final Object target;

    /**
     * The id must match the type of obj, since run casts target by id.
     */
    public QueryInterceptorStatementRunnable(Object obj, int id) {
        classId = id;
        target = obj;
    }

    // classId selects which of the merged lambda bodies runs
    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                QueryInterceptorStatement queryInterceptorStatement = (QueryInterceptorStatement) this.target;
                queryInterceptorStatement.mQueryCallback.onQuery(queryInterceptorStatement.mSqlStatement, queryInterceptorStatement.mBindArgsCache);
                return;
            default:
                // Any id other than 0 expects a RequestCallBack target; a null one throws
                // NullPointerException.
                RequestCallBack callback = (RequestCallBack) this.target;
                Objects.requireNonNull(callback);
                return;
        }
    }
}
