/*
 * Holds two loosely typed fields, primary and secondary, whose contents depend on the kind chosen
 * by the constructor. Each instance method casts those fields to the types it expects, so it only
 * works on instances built by the matching constructor. Kind 0 pairs a WorkDatabase with a b_2 for
 * preference lookups and transactional inserts. Kind 4 pairs a processor with a task executor that
 * scheduling methods post work to. Kind 8 wraps a database helper built from a copied
 * configuration, and kinds 3 and 7 format their pair in toString.
 */
package app.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.SparseIntArray;

import androidx.work.impl.WorkDatabase;

import com.google.android.gms.internal.play_billing.d2_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import app.work.b_2;
import app.work.d_2;
import app.work.i_2;
import x0.u_2;
import x0.v_2;

public final class DataHolder {
    /**
     * Chosen once per constructor; toString switches on it, and other methods rely on the field
     * types each constructor sets up for its kind.
     */
    public final int kind;
    public Object primary;
    public Object secondary;

    /**
     * Kind 0: the b_2 built over the same database is the helper that insertEntry hands entries
     * to.
     */
    public DataHolder(WorkDatabase workDatabase) {
        this.kind = 0;
        this.primary = workDatabase;
        this.secondary = new b_2(workDatabase);
    }

    /**
     * Counts the groups needed to lay out {@code count} items when a group holds at most {@code limit} items.
     */
    public static int countChunks(int count, int limit) {
        // For a limit of at least 1, the loop leaves used below the limit, so the result is count
        // divided by limit, rounded down. For example, count 5 with limit 2 closes groups after
        // items 2 and 4 and returns 2.
        int used = 0;
        int chunks = 0;
        for (int i = 0; i < count; i++) {
            used++;
            if (used == limit) {
                chunks++;
                used = 0;
            } else if (used > limit) {
                chunks++;
                used = 1;
            }
        }
        // Once the loop ends, used + 1 > limit can only hold when limit is 0 or less. In that case
        // one extra group is added; count 0 with limit 0 gives 1.
        return used + 1 > limit ? chunks + 1 : chunks;
    }

    /**
     * Binds str as the query's single argument before it runs against the u_2 held in primary.
     */
    public Long getLongPreference(String str) {
        v_2 query = v_2.f(1, "SELECT long_value FROM Preference where `key`=?");
        query.a(1, str);
        ((u_2) this.primary).b();
        // Stays null when there is no matching row or the column is SQL NULL, so callers must
        // handle a null result.
        Long value = null;
        Cursor cursor = d2_2.C((u_2) this.primary, query);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = Long.valueOf(cursor.getLong(0));
            }
            return value;
        } finally {
            cursor.close();
            query.g();
        }
    }

    /**
     * Returns the helper nested in the a1.b_2 wrapper that the kind 8 constructor stores in
     * primary.
     */
    public g1.c_2 getSupportDatabase() {
        a1.b_2 wrapper = (a1.b_2) this.primary;
        // The cast above lets a null primary through, and this check then makes the method return
        // null for it.
        if (!(wrapper instanceof a1.b_2)) {
            wrapper = null;
        }
        if (wrapper != null) {
            return (g1.c_2) wrapper.b.c;
        }
        return null;
    }

    /**
     * b() and c() run before the try block, and f() runs in the finally block. If g() throws, p()
     * is skipped but f() still runs.
     */
    public void insertEntry(d_2 entry) {
        ((u_2) this.primary).b();
        ((u_2) this.primary).c();
        try {
            ((b_2) this.secondary).g(entry);
            ((u_2) this.primary).p();
        } finally {
            ((u_2) this.primary).f();
        }
    }

    /**
     * Valid only for instances from the int constructor whose kind is not 7, because those put a
     * SparseIntArray in primary.
     */
    public void clearMappings() {
        ((SparseIntArray) this.primary).clear();
    }

    /**
     * Results are delivered by posting to the Handler in secondary, so the callback runs on that
     * handler's thread and not on the caller's.
     */
    public void notifyTypefaceResult(d0.h_2 result) {
        int status = result.b;
        Handler handler = (Handler) this.secondary;
        t2.b_2 callback = (t2.b_2) this.primary;
        // Status 0 carries a Typeface in result.a. Any other status is passed on without a
        // typeface.
        if (status == 0) {
            Typeface typeface = result.a;
            handler.post(new d0.a_2(callback, 0, typeface));
        } else {
            handler.post(new androidx.emoji2.text.o_2(status, callback));
        }
    }

    /**
     * The getClass() call throws NullPointerException for a null workSpec before any work is
     * posted to the i_2 in secondary.
     */
    public void scheduleLoad(o1.k_2 workSpec, androidx.emoji2.text.t_2 listener) {
        workSpec.getClass();
        ((i_2) this.secondary).b(new androidx.emoji2.text.l_2(this, workSpec, listener, 5));
    }

    /**
     * Needs a kind 4 style instance, since primary is cast to o1.e_2 and handed to the posted task
     * along with maxAttempts.
     */
    public void scheduleCheck(o1.k_2 workSpec, int maxAttempts) {
        workSpec.getClass();
        ((i_2) this.secondary).b(new x1.j_2((o1.e_2) this.primary, workSpec, false, maxAttempts));
    }

    /**
     * Only kinds 3 and 7 get a custom form, such as "key=value" for kind 7. Every other kind falls
     * back to Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                return "Bounds{lower=" + ((y.d_2) this.primary) + " upper=" + ((y.d_2) this.secondary) + "}";
            case 7:
                return ((String) this.primary) + "=" + ((String) this.secondary);
            default:
                return super.toString();
        }
    }

    /**
     * Kind 4: getClass() rejects a null argument with NullPointerException before either field is
     * set.
     */
    public DataHolder(o1.e_2 processor, y1.a_2 workTaskExecutor) {
        this.kind = 4;
        processor.getClass();
        workTaskExecutor.getClass();
        this.primary = processor;
        this.secondary = workTaskExecutor;
    }

    /**
     * Kind 8: builds a copy of config with this holder's callback added at the end of its
     * collection, then opens the delegate helper from that copy.
     */
    public DataHolder(x0.b_2 config, x0.a_2 delegateOpenHelperFactory) {
        this.kind = 8;
        x0.s_2 journalMode = config.g;
        Collection collection = config.e;
        x0.a_2 callback = new x0.a_2(1, this);
        // A config without a collection gets n4.n_2.b in its place, so the copy always has at
        // least the appended callback.
        if (collection == null) {
            collection = n4.n_2.b;
        }
        o1.a_2 callbackWrapper = new o1.a_2(callback);
        // Copy the configuration with this holder's callback appended
        ArrayList arrayList = new ArrayList(collection.size() + 1);
        arrayList.addAll(collection);
        arrayList.add(callbackWrapper);
        Context context = config.a;
        String str = config.b;
        g1.b_2 factory = config.c;
        n1.h_2 container = config.d;
        boolean firstFlag = config.f;
        Executor executor = config.h;
        Executor executor2 = config.i;
        Intent intent = config.j;
        boolean secondFlag = config.k;
        boolean thirdFlag = config.l;
        Set set = config.m;
        String str2 = config.n;
        File file = config.o;
        Callable callable = config.p;
        List list = config.q;
        List list2 = config.r;
        boolean lastFlag = config.s;
        a1.c_2 helperHolder = config.t;
        q4.h_2 options = config.u;
        // These null checks run before the copy is built, so a missing context, container,
        // executor or list fails fast with NullPointerException.
        context.getClass();
        container.getClass();
        executor.getClass();
        executor2.getClass();
        list.getClass();
        list2.getClass();
        x0.b_2 configCopy = new x0.b_2(context, str, factory, container, arrayList, firstFlag, journalMode, executor, executor2, intent, secondFlag, thirdFlag, set, str2, file, callable, list, list2, lastFlag, helperHolder, options);
        // primary must be assigned before getSupportDatabase() is called below, because that
        // method reads it.
        this.primary = new a1.b_2(new a1.c_2((g1.c_2) delegateOpenHelperFactory.h(configCopy)));
        // Write-ahead logging is switched on only when the journal mode is exactly
        // WRITE_AHEAD_LOGGING. Any other mode turns it off.
        boolean walEnabled = journalMode == x0.s_2.WRITE_AHEAD_LOGGING;
        g1.c_2 supportDatabase = getSupportDatabase();
        if (supportDatabase != null) {
            supportDatabase.setWriteAheadLoggingEnabled(walEnabled);
        }
    }

    /**
     * Kind 6 pairs a SparseIntArray with o2.d_2.c. Kind 7 leaves both fields null for the caller
     * to fill. Every other kind gets two empty SparseIntArrays.
     */
    public DataHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                this.primary = new SparseIntArray();
                this.secondary = o2.d_2.c;
                break;
            case 7:
                break;
            default:
                this.primary = new SparseIntArray();
                this.secondary = new SparseIntArray();
                break;
        }
    }

    /**
     * Kind 5: note the order, with the owner stored in secondary and the dialog in primary.
     */
    public DataHolder(androidx.activity.j_2 owner, AlertDialog alertDialog) {
        this.kind = 5;
        this.secondary = owner;
        this.primary = alertDialog;
    }

    /**
     * General constructor for kinds with no setup of their own, such as 3 and 7, whose toString
     * casts primary and secondary directly.
     */
    public DataHolder(Object first, int kind, Object second) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
    }
}
