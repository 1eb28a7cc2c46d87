/*
 * Abstract ContentProvider base that holds a private per-thread Boolean flag.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
