/*
 * Builds the settings-and-runs tab for one of two run kinds, chosen by b. It has a column of
 * number fields bound to Data getter and setter pairs, a Starten button, and two G_Liste views
 * over Data's models of running runs and results. Each field writes its value to Data on every
 * text change. neu_lesen sets laden while it refills the fields, so the refill is not written
 * back. Starten stores every field again before it calls beA_create or beB_create. Selecting a
 * result shows its text in the read-only area on the right.
 */
package nordezo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The tab Fachkonferenzen (A) or, with b, Klassenkonferenzen (B): the settings, starting a run,
 * the running runs with Abbrechen, and the results with their text.
 */
class G_Be extends JPanel {

    /**
     * A settings field with the getter and setter of its value in Data.
     */
    private static final class Feld {

        final String titel;
        final JTextField text = new JTextField(6);
        /**
         * get is read by neu_lesen to fill the field, and set is called by uebernehmen; together
         * they tie the field to one value in Data.
         */
        final IntSupplier get;
        final IntConsumer set;

        Feld(String titel, IntSupplier get, IntConsumer set) {
            this.titel = titel;
            this.get = get;
            this.set = set;
        }

        /**
         * Stores the field's number in Data.
         */
        void uebernehmen() throws UserException {
            try {
                // trim accepts surrounding spaces, as in " 4 ". An empty field, a letter or a
                // number beyond int range throws before set is called, so Data keeps its previous
                // value.
                set.accept(Integer.parseInt(text.getText().trim()));
            } catch (NumberFormatException ex) {
                // The message quotes the untrimmed text as typed, prefixed by the field's title.
                throw new UserException(titel + ": '" + text.getText() + "' ist keine Zahl!");
            }
        }
    }

    private final Data data;
    private final boolean b;
    private final LinkedList<Feld> felder = new LinkedList<>();
    private final JTextArea regeln = new JTextArea();
    private final JTextArea ausgabe = new JTextArea();
    private final G_Liste<?> laufend;
    private final G_Liste<? extends D_ErA> ergebnisse;
    /**
     * True only inside neu_lesen, where setText fires the text listeners that would otherwise
     * store the values being loaded.
     */
    private boolean laden = false;

    G_Be(Data data, boolean b) {
        super(new BorderLayout());
        this.data = data;
        this.b = b;
        if (b) {
            // The B variant has five fields, with a second collision limit for priority 2; the A
            // variant below has four.
            felder.add(new Feld("Schienen", data::co_get_schienen_b, data::co_set_schienen_b));
            felder.add(new Feld("Max. Kollisionen (Priorität 1)", data::co_get_max_kollisionen_b, data::co_set_max_kollisionen_b));
            felder.add(new Feld("Max. Kollisionen (Priorität 2)", data::co_get_max_kollisionen_b2, data::co_set_max_kollisionen_b2));
            felder.add(new Feld("Teilnehmer nicht in der letzten Schiene", data::co_get_min_teilnehmer_last1_b,
                    data::co_set_min_teilnehmer_nicht_in_letzter_b));
            felder.add(new Feld("Teilnehmer nicht in beiden letzten Schienen", data::co_get_min_teilnehmer_last2_b,
                    data::co_set_min_teilnehmer_last2_b));
            // The running list's selection callback does nothing; only Abbrechen reads its
            // selection.
            laufend = new G_Liste<>(data.beB_list_model, be -> be.beB_id, () -> { });
            // er.id serves both result lists, because D_ErB inherits id from D_ErA.
            ergebnisse = new G_Liste<>(data.erB_list_model, er -> er.id, this::ergebnis_zeigen);
        } else {
            felder.add(new Feld("Schienen", data::co_get_schienen_a, data::co_set_schienen_a));
            felder.add(new Feld("Max. Kollisionen", data::co_get_max_kollisionen_a, data::co_set_max_kollisionen_a));
            felder.add(new Feld("Teilnehmer nicht in der letzten Schiene", data::co_get_min_teilnehmer_last1_a,
                    data::co_set_min_teilnehmer_nicht_in_letzter_a));
            felder.add(new Feld("Teilnehmer nicht in beiden letzten Schienen", data::co_get_min_teilnehmer_last2_a,
                    data::co_set_min_teilnehmer_last2_a));
            laufend = new G_Liste<>(data.beA_list_model, be -> be.beA_id, () -> { });
            ergebnisse = new G_Liste<>(data.erA_list_model, er -> er.id, this::ergebnis_zeigen);
        }
        // Single selection means Abbrechen and Löschen act on at most one entry.
        laufend.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ergebnisse.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel einstellungen = new JPanel(new GridLayout(0, 1, 5, 5));
        for (Feld f : felder) {
            JPanel zeile = new JPanel(new BorderLayout(5, 0));
            zeile.add(new JLabel(f.titel));
            zeile.add(f.text, BorderLayout.EAST);
            einstellungen.add(zeile);
            // a value is stored as soon as it is a number
            Main.bei_eingabe(f.text, () -> {
                // A valid number is stored and the field turns the editable colour. Text that is
                // not a number only turns it the error colour, and Data keeps the last valid
                // number.
                if (!laden) {
                    try {
                        f.uebernehmen();
                        f.text.setBackground(Static.COLOR_EDITABLE);
                    } catch (UserException ex) {
                        f.text.setBackground(Static.COLOR_ERROR);
                    }
                }
            });
        }
        JButton starten = new JButton("Starten");
        einstellungen.add(starten);
        // Every field is stored again before the run is created. The first non-number aborts with
        // a UserException dialog and no run starts, though fields earlier in the list have already
        // been stored.
        starten.addActionListener(e -> Main.ausfuehren(this, () -> {
            for (Feld f : felder) {
                f.uebernehmen();
            }
            if (b) {
                data.beB_create();
            } else {
                data.beA_create();
            }
        }));
        JPanel links = new JPanel(new BorderLayout());
        links.add(einstellungen, BorderLayout.NORTH);
        if (b) {
            // The rules exist only for B, and their text is stored in Data on every change.
            Main.bei_eingabe(regeln, () -> {
                if (!laden) {
                    data.co_set_regeln_b(regeln.getText());
                }
            });
            links.add(Main.rahmen(new JScrollPane(regeln), "Regeln (Nummer#Text mit <Werten>)"));
        }
        add(Main.rahmen(links, "Einstellungen"), BorderLayout.WEST);

        JButton abbrechen = new JButton("Abbrechen");
        abbrechen.addActionListener(e -> Main.ausfuehren(this, () -> {
            // gewaehlt gives the selected ids; with single selection this loop runs zero or one
            // time.
            for (int id : laufend.gewaehlt()) {
                if (b) {
                    data.beB_del(id);
                } else {
                    data.beA_del(id);
                }
            }
        }));
        JButton loeschen = new JButton("Löschen");
        loeschen.addActionListener(e -> Main.ausfuehren(this, () -> {
            D_ErA er = ergebnisse.getSelectedValue();
            // The D_ErB test comes first because a D_ErB is also a D_ErA. When nothing is
            // selected, er is null and nothing is deleted.
            if (er instanceof D_ErB) {
                data.erB_del((D_ErB) er);
            } else if (er != null) {
                data.erA_del(er);
            }
        }));
        JPanel listen = new JPanel(new GridLayout(2, 1));
        listen.add(Main.rahmen(liste(laufend, abbrechen), "Laufende Berechnungen"));
        listen.add(Main.rahmen(liste(ergebnisse, loeschen), "Ergebnisse"));
        // The width is fixed at 220; the height of 0 leaves the height to the layout.
        listen.setPreferredSize(new Dimension(220, 0));
        ausgabe.setEditable(false);
        ausgabe.setFont(Static.FONT_AUSGABE);
        JPanel rechts = new JPanel(new BorderLayout());
        rechts.add(listen, BorderLayout.WEST);
        rechts.add(Main.rahmen(new JScrollPane(ausgabe), "Ergebnis"));
        add(rechts);
        // Fills the fields from Data once at construction; Main calls it again after menu actions.
        neu_lesen();
    }

    private static JPanel liste(G_Liste<?> liste, JButton knopf) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(liste));
        p.add(knopf, BorderLayout.SOUTH);
        return p;
    }

    private void ergebnis_zeigen() {
        D_ErA er = ergebnisse.getSelectedValue();
        // An empty selection, for example after a deletion, clears the area.
        ausgabe.setText(er == null ? "" : er.ergebnis);
        // Moves the view back to the start of the text instead of leaving it where the previous
        // result was scrolled.
        ausgabe.setCaretPosition(0);
    }

    /**
     * Reads the settings and rules from Data again.
     */
    void neu_lesen() {
        laden = true;
        for (Feld f : felder) {
            f.text.setText("" + f.get.getAsInt());
            f.text.setBackground(Static.COLOR_EDITABLE);
        }
        if (b) {
            regeln.setText(data.co_get_regeln_b());
        }
        // Cleared again only after all fields and the rules are set, so none of those writes
        // reaches Data.
        laden = false;
    }
}
