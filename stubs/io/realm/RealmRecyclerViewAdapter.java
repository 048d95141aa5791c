// Stand-in for io.realm.RealmRecyclerViewAdapter of realm's android-adapters library, which is not
// served (and would need realm-android, whose served 10.x needs a Gradle bytecode transformer and
// device native libraries, so it can't load on this JVM). A RecyclerView adapter over RealmResults
// that, with autoUpdate, tells the RecyclerView about each change of the results.
package io.realm;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final RealmResults<T> data;
    /** The rows as the RecyclerView was last told about them. */
    private List<T> shown;

    public RealmRecyclerViewAdapter(RealmResults<T> data, boolean autoUpdate) {
        this.data = data;
        this.shown = new ArrayList<>(data);
        if (autoUpdate) {
            data.addChangeListener(results -> dataChanged());
        }
    }

    /** The row at index, or null when there is none. */
    public T getItem(int index) {
        return index >= 0 && index < data.size() ? data.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Rows only added at the end are an inserted range; anything else is a full change. */
    private void dataChanged() {
        List<T> old = shown;
        shown = new ArrayList<>(data);
        if (shown.size() > old.size() && startsWith(shown, old)) {
            notifyItemRangeInserted(old.size(), shown.size() - old.size());
        } else {
            notifyDataSetChanged();
        }
    }

    private static <T> boolean startsWith(List<T> list, List<T> prefix) {
        for (int i = 0; i < prefix.size(); i++) {
            if (list.get(i) != prefix.get(i)) {
                return false;
            }
        }
        return true;
    }
}
