/*
 * Adapts Firebase's ValueEventListener so each result or cancellation is wrapped in a Runnable and
 * given to the background executor from ExecutorProvider; subclasses implement the Executor
 * variants instead.
 */
package org.obmeto.mingle.repository;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public abstract class ExecutorValueEventListener implements ValueEventListener {

    protected abstract void onDataChangeExecutor(DataSnapshot dataSnapshot);

    protected abstract void onCancelledExecutor(DatabaseError databaseError);

    /**
     * Final so subclasses cannot skip the executor hop; the snapshot is passed unchanged to the
     * Runnable.
     */
    @Override
    public final void onDataChange(final DataSnapshot dataSnapshot) {
        ExecutorProvider.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onDataChangeExecutor(dataSnapshot);
            }
        });
    }

    @Override
    public final void onCancelled(final DatabaseError databaseError) {
        ExecutorProvider.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onCancelledExecutor(databaseError);
            }
        });
    }
}
