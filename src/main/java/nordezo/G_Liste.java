package nordezo;

import java.util.LinkedList;
import java.util.TreeSet;
import java.util.function.ToIntFunction;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list on one of Data's list models. Data rebuilds and re-sorts its arrays on every change, so
 * the selection is kept by the ids of the selected entries, not by their places. bei_wahl runs
 * when the user selects, and when a selected entry is gone.
 */
class G_Liste<T> extends JList<T> {

    private final ToIntFunction<T> id;
    private final Runnable bei_wahl;
    private TreeSet<Integer> ids = new TreeSet<>();
    private boolean waehlen = false;

    G_Liste(ListModel<T> model, ToIntFunction<T> id, Runnable bei_wahl) {
        super(model);
        this.id = id;
        this.bei_wahl = bei_wahl;
        addListSelectionListener(e -> {
            if (!waehlen && !e.getValueIsAdjusting()) {
                ids = ids_lesen();
                bei_wahl.run();
            }
        });
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                contentsChanged(e);
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                contentsChanged(e);
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                wieder_waehlen();
                TreeSet<Integer> neu = ids_lesen();
                if (!ids.equals(neu)) {
                    ids = neu;
                    bei_wahl.run();
                }
            }
        });
    }

    /**
     * Selects the entry with this id alone, as if the user had.
     */
    void waehle(int neu) {
        ids = new TreeSet<>();
        ids.add(neu);
        wieder_waehlen();
        ids = ids_lesen();
        if (getSelectedIndex() >= 0) {
            ensureIndexIsVisible(getSelectedIndex());
        }
        bei_wahl.run();
    }

    private void wieder_waehlen() {
        waehlen = true;
        clearSelection();
        for (int i = 0; i < getModel().getSize(); i++) {
            if (ids.contains(id.applyAsInt(getModel().getElementAt(i)))) {
                addSelectionInterval(i, i);
            }
        }
        waehlen = false;
    }

    /**
     * The ids of the selected entries, in the order of the list.
     */
    LinkedList<Integer> gewaehlt() {
        LinkedList<Integer> list = new LinkedList<>();
        for (T t : getSelectedValuesList()) {
            list.addLast(id.applyAsInt(t));
        }
        return list;
    }

    private TreeSet<Integer> ids_lesen() {
        return new TreeSet<>(gewaehlt());
    }
}
