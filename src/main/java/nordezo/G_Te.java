/*
 * Builds the participant tab: a single-selection list over Data's participant model and, for the
 * selected participant, name fields, a checkbox per subject, a radio row per class and a grid of
 * plan checkboxes. zeigen reloads everything from Data for the current selection. It rebuilds the
 * subject and class rows on each call, but the plan checkboxes are made once and only refreshed.
 * Every control writes its change to Data under the participant's id, while laden keeps the text
 * listeners from writing while zeigen fills them. zeigen also runs each time the tab becomes
 * visible, so rows follow subjects and classes changed in other tabs.
 */
package nordezo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * The tab Teilnehmer: the list, Neu and Löschen, and for the selected participant his names, his
 * subjects, his classes with their priority and his plan.
 */
class G_Te extends JPanel {

    private final Data data;
    private final G_Liste<D_Te> liste;
    private final JTextField name = new JTextField();
    private final JTextField vorname = new JTextField();
    private final JTextField kuerzel = new JTextField();
    private final JPanel faecher = new JPanel(new GridLayout(0, 1));
    private final JPanel klassen = new JPanel(new GridLayout(0, 5, 5, 0));
    /**
     * Sized to the whole grid, but row 0 and column 0 hold labels, so those slots stay null.
     */
    private final JCheckBox[][] plan = new JCheckBox[Static.PLAN_ROWS][Static.PLAN_COLS];
    /**
     * The id of the participant shown, -1 for none.
     */
    private int id = -1;
    private boolean laden = false;

    G_Te(Data data) {
        super(new BorderLayout());
        this.data = data;
        liste = new G_Liste<>(data.te_list_model, te -> te.id, this::zeigen);
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton neu = new JButton("Neu");
        JButton loeschen = new JButton("Löschen");
        // waehle selects the new participant and runs zeigen, so the new entry is shown at once.
        neu.addActionListener(e -> Main.ausfuehren(this, () -> liste.waehle(data.te_create().id)));
        loeschen.addActionListener(e -> Main.ausfuehren(this, () -> {
            // With nothing selected, Löschen does nothing.
            if (liste.getSelectedValue() != null) {
                data.te_del(liste.getSelectedValue());
            }
        }));
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT));
        knoepfe.add(neu);
        knoepfe.add(loeschen);
        JPanel links = new JPanel(new BorderLayout());
        links.add(new JScrollPane(liste));
        links.add(knoepfe, BorderLayout.SOUTH);
        links.setPreferredSize(new Dimension(220, 0));
        add(Main.rahmen(links, "Teilnehmer"), BorderLayout.WEST);

        JPanel namen = new JPanel(new GridLayout(0, 2, 5, 5));
        namen.add(new JLabel("Name"));
        namen.add(name);
        namen.add(new JLabel("Vorname"));
        namen.add(vorname);
        namen.add(new JLabel("Kürzel"));
        namen.add(kuerzel);
        Main.bei_eingabe(name, () -> {
            if (!laden && id >= 0) {
                data.te_single_set_name(id, name.getText());
            }
        });
        Main.bei_eingabe(vorname, () -> {
            if (!laden && id >= 0) {
                data.te_single_set_vorname(id, vorname.getText());
            }
        });
        Main.bei_eingabe(kuerzel, () -> {
            if (!laden && id >= 0) {
                data.te_single_set_kuerzel(id, kuerzel.getText());
            }
        });

        // row 0 and column 0 number the cells
        JPanel gitter = new JPanel(new GridLayout(Static.PLAN_ROWS, Static.PLAN_COLS));
        for (int r = 0; r < Static.PLAN_ROWS; r++) {
            for (int c = 0; c < Static.PLAN_COLS; c++) {
                if (r == 0 || c == 0) {
                    // A header cell shows r + c because the other index is 0. For example, r=0,
                    // c=3 gives "3" and r=2, c=0 gives "2"; the corner r=c=0 stays empty.
                    gitter.add(new JLabel((r + c == 0) ? "" : "" + (r + c), SwingConstants.CENTER));
                } else {
                    // Copies of the loop variables, so each listener keeps its own row and column.
                    final int zeile = r;
                    final int spalte = c;
                    JCheckBox cb = new JCheckBox();
                    cb.setHorizontalAlignment(SwingConstants.CENTER);
                    // id is read when the box is clicked, not when it is made, so each box writes
                    // for the participant shown at that moment. zeigen disables the boxes while id
                    // is -1.
                    cb.addActionListener(e -> data.te_single_set_plan(id, zeile, spalte, cb.isSelected()));
                    plan[r][c] = cb;
                    gitter.add(cb);
                }
            }
        }
        JScrollPane faecherScroll = new JScrollPane(oben(faecher));
        faecherScroll.setPreferredSize(new Dimension(150, 0));
        JPanel teile = new JPanel(new BorderLayout());
        teile.add(Main.rahmen(faecherScroll, "Fächer"), BorderLayout.WEST);
        teile.add(Main.rahmen(new JScrollPane(oben(klassen)), "Klassen"));
        teile.add(Main.rahmen(oben(gitter), "Plan"), BorderLayout.EAST);
        JPanel rechts = new JPanel(new BorderLayout());
        rechts.add(namen, BorderLayout.NORTH);
        rechts.add(teile);
        add(Main.rahmen(rechts, "Auswahl"));

        // subjects and classes are changed in other tabs, so they are read again when this is shown
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                zeigen();
            }
        });
        zeigen();
    }

    /**
     * Keeps c at its height at the top of the space it is given.
     */
    private static JPanel oben(JPanel c) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(c, BorderLayout.NORTH);
        return p;
    }

    /**
     * Shows the selected participant, or none.
     */
    void zeigen() {
        D_Te te = liste.getSelectedValue();
        id = (te == null) ? -1 : te.id;
        laden = true;
        name.setText(id < 0 ? "" : data.te_single_get_name(id));
        vorname.setText(id < 0 ? "" : data.te_single_get_vorname(id));
        kuerzel.setText(id < 0 ? "" : data.te_single_get_kuerzel(id));
        laden = false;
        Main.freigeben(id >= 0, name, vorname, kuerzel);
        faecher.removeAll();
        klassen.removeAll();
        if (id >= 0) {
            // Fixes the participant for the rows built below; these rows are replaced on the next
            // zeigen.
            final int teID = id;
            for (D_Fa fa : data.fa_Array) {
                // Each box starts from the participant's stored subject flag.
                JCheckBox cb = new JCheckBox(fa.kuerzel, data.te_single_get_fach(teID, fa.id));
                cb.addActionListener(e -> data.te_single_set_fach(teID, fa.id, cb.isSelected()));
                faecher.add(cb);
            }
            for (D_Kl kl : data.kl_Array) {
                klasse(teID, kl);
            }
        }
        // Starts at 1 to skip the label row and column, whose plan slots are null.
        for (int r = 1; r < Static.PLAN_ROWS; r++) {
            for (int c = 1; c < Static.PLAN_COLS; c++) {
                plan[r][c].setEnabled(id >= 0);
                plan[r][c].setSelected(id >= 0 && data.te_single_get_plan(id, r, c));
            }
        }
        // Needed after removeAll and the new rows, so the rebuilt panels are laid out and drawn.
        revalidate();
        repaint();
    }

    /**
     * One row of the classes: none, priority 1 or priority 2, and the class subjects.
     */
    private void klasse(int teID, D_Kl kl) {
        // Five cells per class (label, three buttons, class subjects) fill one row of the
        // five-column grid.
        JRadioButton keine = new JRadioButton("keine");
        JRadioButton p1 = new JRadioButton("Priorität 1", data.te_single_get_klasse(teID, kl.id));
        JRadioButton p2 = new JRadioButton("Priorität 2", data.te_single_get_klasse2(teID, kl.id));
        // keine starts selected only when the participant has neither priority for this class.
        keine.setSelected(!p1.isSelected() && !p2.isSelected());
        ButtonGroup gruppe = new ButtonGroup();
        gruppe.add(keine);
        gruppe.add(p1);
        gruppe.add(p2);
        // keine clears both priorities in Data.
        keine.addActionListener(e -> {
            data.te_single_set_klasse(teID, kl.id, false);
            data.te_single_set_klasse2(teID, kl.id, false);
        });
        // Only the chosen priority is set; Data clears the other one, as DataTest expects.
        p1.addActionListener(e -> data.te_single_set_klasse(teID, kl.id, true));
        p2.addActionListener(e -> data.te_single_set_klasse2(teID, kl.id, true));
        klassen.add(new JLabel(kl.kuerzel));
        klassen.add(keine);
        klassen.add(p1);
        klassen.add(p2);
        // The class subjects are shown as read-only text from Data.
        klassen.add(new JLabel(data.te_single_get_klassenfach(teID, kl.id)));
    }
}
