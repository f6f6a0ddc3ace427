/*
 * Multi-purpose holder whose two fields are set up per kind and then cast by each method. The
 * default kind keeps a p.i_2 map from view holders to r1_2 records, which store a flags word and
 * two m0_2 infos. A p.g_2 list is kept alongside it, and both are cleaned up together in
 * removeCallbacks. Kind 4 guards an n1.h_2 store with a private lock object, kind 0 queries a
 * WorkDatabase_Impl, and kind 5 holds two synchronized weak maps of listeners. The emoji callback
 * builds a spannable result lazily and exposes it through getResult, while kind 8 holds parallel
 * color and position arrays.
 */
package app.work;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.emoji2.text.a0_2;
import androidx.emoji2.text.d0_2;
import androidx.emoji2.text.z_2;
import androidx.recyclerview.widget.i1_2;
import androidx.recyclerview.widget.m0_2;
import androidx.recyclerview.widget.r1_2;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.play_billing.d2_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.work.b_2;
import app.work.j_2;
import x0.v_2;

public final class StateHolder implements androidx.emoji2.text.q_2, f2.b_2 {
    public final int kind;
    public Object primary;
    public Object secondary;

    public StateHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5:
                this.primary = Collections.synchronizedMap(new WeakHashMap());
                this.secondary = Collections.synchronizedMap(new WeakHashMap());
                break;
            case 7:
                break;
            default:
                this.primary = new p.i_2(0);
                this.secondary = new p.g_2();
                break;
        }
    }

    /**
     * Returns true in every case, including after a span is added. The span uses flag 33,
     * Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not join it.
     */
    @Override
    public final boolean a(CharSequence charSequence, int start, int end, z_2 emoji) {
        // Flag 4 marks an emoji that needs no span
        if ((emoji.c & 4) > 0) {
            return true;
        }
        // The result is created on the first span that is needed. Text that is already Spannable
        // is wrapped as is, and any other text is copied into a SpannableString.
        if (((d0_2) this.primary) == null) {
            Spannable spannable = charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence);
            this.primary = new d0_2(spannable);
        }
        d0_2 result = (d0_2) this.primary;
        r2.g_2 spanFactory = (r2.g_2) this.secondary;
        spanFactory.getClass();
        result.setSpan(new a0_2(emoji), start, end, 33);
        return true;
    }

    /**
     * Builds entries like "id=5" from addEntry("id", 5), to be joined later by the kind 6
     * toString.
     */
    public void addEntry(String key, Object value) {
        ArrayList arrayList = (ArrayList) this.primary;
        arrayList.add(key + "=" + value);
    }

    /**
     * Creates a record for a holder seen for the first time, stores info as the post info, and
     * sets bit 8 so takeCallback(holder, 8) can return it.
     */
    public void setPostCallback(androidx.recyclerview.widget.i1_2 holder, m0_2 info) {
        r1_2 record = (r1_2) ((p.i_2) this.primary).get(holder);
        if (record == null) {
            record = r1_2.a();
            ((p.i_2) this.primary).put(holder, record);
        }
        record.c = info;
        record.a = 8 | record.a;
    }

    /**
     * Holds the lock object in secondary while reading the store's map, which is the same lock
     * that findWorkSpec, getWorkSpecEntry and getWorkSpecIdsByTag use.
     */
    public boolean hasEntry(j_2 key) {
        boolean containsKey;
        synchronized (this.secondary) {
            containsKey = ((n1.h_2) this.primary).a.containsKey(key);
        }
        return containsKey;
    }

    /**
     * Returns every work_spec_id whose prerequisite is id, in cursor order, or an empty list when
     * none match.
     */
    public ArrayList getDependentWorkIds(String id) {
        v_2 query = v_2.f(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?");
        query.a(1, id);
        ((WorkDatabase_Impl) this.primary).b();
        Cursor cursor = d2_2.C((WorkDatabase_Impl) this.primary, query);
        try {
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.g();
        }
    }

    /**
     * Clears the given flag (4 = pre, 8 = post) on the holder's record and returns the matching info;
     * the record is released once neither flag is left.
     */
    public m0_2 takeCallback(androidx.recyclerview.widget.i1_2 holder, int flag) {
        // Example: with flags 12, taking flag 4 leaves 8 and returns the pre info while the record
        // stays in the map. Then taking flag 8 leaves 0, so the record is removed, cleared and
        // passed to r1_2.d.b.
        r1_2 record;
        int which;
        p.i_2 records = (p.i_2) this.primary;
        int indexOfKey = records.c(holder);
        if (indexOfKey >= 0 && (record = (r1_2) records.h(indexOfKey)) != null) {
            int flags = record.a;
            if ((flags & flag) != 0) {
                int remaining = (flag ^ (-1)) & flags;
                record.a = remaining;
                if (flag == 4) {
                    which = 4;
                } else {
                    if (flag != 8) {
                        n1.g_2.f("Must provide flag PRE or POST");
                        return null;
                    }
                    which = 8;
                }
                m0_2 info = which == 4 ? record.b : record.c;
                if ((remaining & 12) == 0) {
                    records.f(indexOfKey);
                    record.a = 0;
                    record.b = null;
                    record.c = null;
                    r1_2.d.b(record);
                }
                return info;
            }
        }
        return null;
    }

    /**
     * id.getClass() rejects a null id before the lock is taken.
     */
    public List getWorkSpecIdsByTag(String id) {
        id.getClass();
        List ids;
        synchronized (this.secondary) {
            ids = ((n1.h_2) this.primary).c(id);
        }
        return ids;
    }

    /**
     * Creates a new e2.d_2 on every call, from the context in primary's b field and the current
     * value of the a1.c_2 in secondary.
     */
    @Override
    public Object get() {
        Context context = (Context) ((y5.h_2) this.primary).b;
        Object obj = ((a1.c_2) this.secondary).get();
        return new e2.d_2(context, (androidx.emoji2.text.t_2) obj);
    }

    /**
     * Stays null until the emoji callback has added at least one span.
     */
    @Override
    public Object getResult() {
        return (d0_2) this.primary;
    }

    /**
     * Reads from the store in primary while holding the lock object in secondary.
     */
    public o1.k_2 findWorkSpec(j_2 key) {
        o1.k_2 token;
        key.getClass();
        synchronized (this.secondary) {
            token = ((n1.h_2) this.primary).d(key);
        }
        return token;
    }

    /**
     * Does nothing for an unknown holder.
     */
    public void clearEnqueued(androidx.recyclerview.widget.i1_2 holder) {
        r1_2 record = (r1_2) ((p.i_2) this.primary).get(holder);
        if (record == null) {
            return;
        }
        // Clears only bit 1 and leaves the record in the map with its other flags and infos.
        record.a &= -2;
    }

    /**
     * Matches by reference and scans from the end, so only the last matching slot in secondary is
     * marked deleted.
     */
    public void removeCallbacks(androidx.recyclerview.widget.i1_2 viewHolder) {
        p.g_2 holders = (p.g_2) this.secondary;
        int index = holders.g() - 1;
        while (true) {
            if (index < 0) {
                break;
            }
            // Setting b to true records that deleted slots exist, which lets p.g_2 compact the
            // array later.
            if (viewHolder == holders.h(index)) {
                // Mark the slot as deleted; the array is compacted later
                Object[] objArr = holders.d;
                Object obj = objArr[index];
                Object deleted = p.h_2.a;
                if (obj != deleted) {
                    objArr[index] = deleted;
                    holders.b = true;
                }
                break;
            } else {
                index--;
            }
        }
        // The record is removed whether or not a list slot matched, and it is cleared before being
        // passed to r1_2.d.b.
        r1_2 record = (r1_2) ((p.i_2) this.primary).remove(viewHolder);
        if (record != null) {
            record.a = 0;
            record.b = null;
            record.c = null;
            r1_2.d.b(record);
        }
    }

    /**
     * Same locking as findWorkSpec, but it calls the store's e method instead of d.
     */
    public o1.k_2 getWorkSpecEntry(j_2 key) {
        o1.k_2 token;
        synchronized (this.secondary) {
            token = ((n1.h_2) this.primary).e(key);
        }
        return token;
    }

    /**
     * An entry qualifies when includeAll is true or its Boolean value is true.
     */
    public void notifyListeners(boolean includeAll, Status status) {
        HashMap hashMap;
        HashMap hashMap2;
        // Each map is copied under its own lock, so the loops below iterate over snapshots without
        // holding either lock.
        synchronized (((Map) this.primary)) {
            hashMap = new HashMap((Map) this.primary);
        }
        synchronized (((Map) this.secondary)) {
            hashMap2 = new HashMap((Map) this.secondary);
        }
        // The first qualifying entry in the first map ends the method, so the second map's
        // listeners are then not notified.
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            if (includeAll || ((Boolean) entry.getValue()).booleanValue()) {
                entry.getKey().getClass();
                androidx.recyclerview.widget.c_2.a();
                return;
            }
        }
        // Every qualifying listener in the second map receives a new p2.a_2 built from the same
        // status.
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            if (includeAll || ((Boolean) entry2.getValue()).booleanValue()) {
                ((d3.b_2) entry2.getKey()).a(new p2.a_2(status));
            }
        }
    }

    /**
     * Kind 6 prints the owner's simple class name followed by the entries in insertion order, for
     * example "Owner{id=5, x=1}".
     */
    @Override
    public final String toString() {
        switch (this.kind) {
            case 6:
                int i = 0;
                StringBuilder sb = new StringBuilder(100);
                sb.append(this.secondary.getClass().getSimpleName());
                sb.append('{');
                int size = ((ArrayList) this.primary).size();
                while (i < size) {
                    String str = (String) ((ArrayList) this.primary).get(i);
                    i++;
                    sb.append(str);
                    if (i < size) {
                        sb.append(", ");
                    }
                }
                sb.append('}');
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Kind 0: the b_2 is built over the same database instance that the queries use.
     */
    public StateHolder(WorkDatabase_Impl impl) {
        this.kind = 0;
        this.primary = impl;
        this.secondary = new b_2(impl, 0);
    }

    /**
     * Kind 8: positions must have at least as many items as colors, otherwise get throws
     * IndexOutOfBoundsException.
     */
    public StateHolder(ArrayList colors, ArrayList positions) {
        this.kind = 8;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = ((Integer) colors.get(i)).intValue();
            ((float[]) this.secondary)[i] = ((Float) positions.get(i)).floatValue();
        }
    }

    /**
     * Three colors placed at 0, 0.5 and 1.
     */
    public StateHolder(int startColor, int centerColor, int endColor) {
        this.kind = 8;
        this.primary = new int[]{startColor, centerColor, endColor};
        this.secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Two colors placed at 0 and 1.
     */
    public StateHolder(int startColor, int endColor) {
        this.kind = 8;
        this.primary = new int[]{startColor, endColor};
        this.secondary = new float[]{0.0f, 1.0f};
    }

    /**
     * Kind 4: the new Object in secondary serves only as the lock for every access to the store.
     */
    public StateHolder(n1.h_2 store) {
        this.kind = 4;
        this.primary = store;
        this.secondary = new Object();
    }

    /**
     * Kind 6: the owner is used only for its simple class name in toString.
     */
    public StateHolder(Object owner) {
        this.kind = 6;
        this.secondary = owner;
        this.primary = new ArrayList();
    }

    /**
     * General constructor for kinds that need no setup of their own.
     */
    public StateHolder(Object first, int kind, Object second) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
    }
}
