/*
 * Builds the tab for subjects or, with fach false, classes, over one G_Liste of the matching Data
 * model. Selecting entries calls zeigen, which records the first selected id and loads that
 * entry's kürzel and, for subjects, its name. Edits in those fields go straight to Data for the
 * recorded id. laden masks the text listeners while zeigen sets the text, and an id of -1 both
 * blocks writing and greys the fields. Adding, deleting and merging run through Main.ausfuehren,
 * so a UserException from Data appears as a dialog.
 */
package nordezo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The tab Fächer (fach) or Klassen: the list, adding, the selected entry's kürzel (and a subject's
 * name), deleting and merging the selected entries.
 */
class G_FaKl extends JPanel {

    private final Data data;
    private final boolean fach;
    private final G_Liste<?> liste;
    private final JTextField kuerzel = new JTextField();
    private final JTextField name = new JTextField();
    /**
     * The id of the entry shown in kuerzel and name, -1 for none.
     */
    private int id = -1;
    private boolean laden = false;

    G_FaKl(Data data, boolean fach) {
        super(new BorderLayout());
        this.data = data;
        this.fach = fach;
        if (fach) {
            liste = new G_Liste<>(data.fa_list_model, fa -> fa.id, this::zeigen);
        } else {
            liste = new G_Liste<>(data.kl_list_Model, kl -> kl.id, this::zeigen);
        }

        JTextField neu = new JTextField(15);
        JButton hinzufuegen = new JButton("Hinzufügen");
        JPanel oben = new JPanel(new FlowLayout(FlowLayout.LEFT));
        oben.add(new JLabel(fach ? "Neues Fach:" : "Neue Klasse:"));
        oben.add(neu);
        oben.add(hinzufuegen);
        add(oben, BorderLayout.NORTH);
        hinzufuegen.addActionListener(e -> Main.ausfuehren(this, () -> {
            // The created object's id is selected at once, so zeigen shows the new entry. If
            // create throws, the typed text stays in the field.
            int neuID = fach ? data.fa_create(neu.getText()).id : data.kl_create(neu.getText()).id;
            neu.setText("");
            liste.waehle(neuID);
        }));
        // Pressing Enter in the field acts like the button.
        neu.addActionListener(e -> hinzufuegen.doClick());

        JScrollPane scroll = new JScrollPane(liste);
        scroll.setPreferredSize(new Dimension(300, 0));
        add(Main.rahmen(scroll, fach ? "Fächer" : "Klassen"), BorderLayout.WEST);

        JPanel felder = new JPanel(new GridLayout(0, 2, 5, 5));
        felder.add(new JLabel("Kürzel"));
        felder.add(kuerzel);
        if (fach) {
            felder.add(new JLabel("Name"));
            felder.add(name);
        }
        JButton loeschen = new JButton("Löschen");
        JButton zusammenfuehren = new JButton("Zusammenführen");
        felder.add(loeschen);
        felder.add(zusammenfuehren);
        JPanel rechts = new JPanel(new BorderLayout());
        rechts.add(felder, BorderLayout.NORTH);
        add(Main.rahmen(rechts, "Auswahl"));

        Main.bei_eingabe(kuerzel, () -> {
            if (laden || id < 0) {
                return;
            }
            String s = kuerzel.getText();
            // Subjects are checked by Data. A class kürzel must be non-blank and either its own
            // current kürzel or unused by any class. For example, renaming 05a to "05a" is valid,
            // to "10c" while 10c exists is invalid, and "  " is invalid.
            boolean gueltig = fach ? data.fa_valid_change_kuerzel(id, s)
                    : !s.trim().isEmpty() && (s.equals(data.kl_single_get_kuerzel(id)) || !data.kl_exists(s));
            // Invalid text is only coloured, not stored, so Data keeps the last valid kürzel.
            kuerzel.setBackground(gueltig ? Static.COLOR_EDITABLE : Static.COLOR_ERROR);
            if (gueltig && fach) {
                data.fa_single_set_kuerzel(id, s);
            } else if (gueltig) {
                data.kl_single_set_kuerzel(id, s);
            }
        });
        Main.bei_eingabe(name, () -> {
            if (!laden && id >= 0) {
                data.fa_single_set_name(id, name.getText());
            }
        });
        loeschen.addActionListener(e -> Main.ausfuehren(this, () -> {
            // Each selected id is deleted in turn, in list order.
            for (int del : liste.gewaehlt()) {
                if (fach) {
                    data.fa_del(del);
                } else {
                    data.kl_del(del);
                }
            }
        }));
        zusammenfuehren.addActionListener(e -> Main.ausfuehren(this, () -> {
            if (fach) {
                // Merging receives all selected ids at once, in list order.
                data.fa_merge(liste.gewaehlt());
            } else {
                data.kl_merge(liste.gewaehlt());
            }
        }));
        // With nothing selected yet, this starts the tab with empty, greyed fields.
        zeigen();
    }

    /**
     * Shows the first selected entry, or none.
     */
    void zeigen() {
        LinkedList<Integer> ids = liste.gewaehlt();
        // With several entries selected, only the first in list order is shown and edited.
        id = ids.isEmpty() ? -1 : ids.getFirst();
        laden = true;
        kuerzel.setText(id < 0 ? "" : fach ? data.fa_single_get_kuerzel(id) : data.kl_single_get_kuerzel(id));
        name.setText(id < 0 || !fach ? "" : data.fa_single_get_name(id));
        laden = false;
        // Only the enabled state and colour change here; the fields were already filled while
        // laden was set.
        Main.freigeben(id >= 0, kuerzel, name);
    }
}
