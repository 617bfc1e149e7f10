package androidx.room;

import java.util.ArrayList;
import java.util.List;

/** A statement whose SQL and bound arguments go to a query callback when it runs. */
final class QueryInterceptorStatement {
    interface QueryCallback {
        void onQuery(String sqlQuery, List<Object> bindArgs);
    }

    final String mSqlStatement;
    final List<Object> mBindArgsCache = new ArrayList<>();
    final QueryCallback mQueryCallback;

    QueryInterceptorStatement(String sqlStatement, QueryCallback queryCallback) {
        mSqlStatement = sqlStatement;
        mQueryCallback = queryCallback;
    }
}
