package com.callevio.machidelphinasa7biwadlxij;

import android.content.ContentProvider;

/**
 * An abstract base for SQLite-backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    // per-thread transaction flag
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
