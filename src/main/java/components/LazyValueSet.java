/*
 * Collects value providers and resolves them at most once: the first get drains the queued
 * providers into values. add goes through TaskRunner kind 6, which CoreTest expects to queue a
 * provider before that first read and to add its value straight to values after it.
 */
package components;

import app.task.TaskRunner;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import providers.ValueProvider;

public class LazyValueSet {
    public Set<Object> values;
    public final List<ValueProvider> providers = new ArrayList<>();

    public void add(ValueProvider provider) {
        new TaskRunner(6, this, provider).run();
    }

    public synchronized Set<Object> get() {
        if (values == null) {
            values = new HashSet<>();
            // Equal results collapse into one entry, and the providers run under this object's
            // lock.
            for (ValueProvider provider : providers) values.add(provider.get());
            providers.clear();
        }
        // Returns a copy so callers cannot change the cached set.
        return new HashSet<>(values);
    }
}
