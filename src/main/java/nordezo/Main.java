package nordezo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Starts the program: one window over one Data, with a tab per kind of data and the menus Datei
 * and Einstellungen.
 */
public class Main {

    /**
     * An action of the user; whatever it throws is shown in a dialog.
     */
    interface Aktion {
        void run() throws Exception;
    }

    /**
     * Importers of Data, called with the chosen file.
     */
    private interface Import {
        void run(File file) throws Exception;
    }

    final Data data = new Data();
    final JFrame frame = new JFrame(Static.TITLE);
    /**
     * The tabs read their fields from Data again through these, after Neu, Öffnen and each import.
     */
    private final LinkedList<Runnable> leser = new LinkedList<>();

    public static void main(String[] args) {
        SwingUtilities.invokeLater(Main::new);
    }

    Main() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(Static.FONT_TABS);
        G_FaKl fa = new G_FaKl(data, true);
        G_FaKl kl = new G_FaKl(data, false);
        G_Te te = new G_Te(data);
        G_Be beA = new G_Be(data, false);
        G_Be beB = new G_Be(data, true);
        tabs.addTab("Fächer", fa);
        tabs.addTab("Klassen", kl);
        tabs.addTab("Teilnehmer", te);
        tabs.addTab("Fachkonferenzen", beA);
        tabs.addTab("Klassenkonferenzen", beB);
        leser.add(fa::zeigen);
        leser.add(kl::zeigen);
        leser.add(te::zeigen);
        leser.add(beA::neu_lesen);
        leser.add(beB::neu_lesen);

        JMenu datei = new JMenu("Datei");
        eintrag(datei, "Neu", data::misc_reset);
        eintrag(datei, "Öffnen…", () -> {
            File file = datei_waehlen(false);
            if (file != null) {
                try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                    data.misc_open(ois);
                }
            }
        });
        eintrag(datei, "Speichern…", () -> {
            File file = datei_waehlen(true);
            if (file != null) {
                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                    data.misc_save(oos);
                }
            }
        });
        JMenu importe = new JMenu("Import");
        importieren(importe, "SchILD LL", data::misc_import_schild_ll);
        importieren(importe, "Untis Kurse", data::misc_import_untis_kurse);
        importieren(importe, "Stupas Kurse", data::misc_import_stupas_kurse);
        importieren(importe, "SchILD Plümper", data::misc_import_schild_pluemper);
        importieren(importe, "FPA Westphal", data::misc_import_fpa_westphal);
        datei.add(importe);
        datei.addSeparator();
        eintrag(datei, "Fachkonferenzteilnahmen löschen", data::misc_reset_fachkonferenzteilnahmen);
        eintrag(datei, "Klassenkonferenzteilnahmen löschen", data::misc_reset_klassenteilnahme);
        datei.addSeparator();
        eintrag(datei, "Beenden", this::beenden);

        JMenu einstellungen = new JMenu("Einstellungen");
        eintrag(einstellungen, "Pfad des Solvers…", () -> {
            String pfad = JOptionPane.showInputDialog(frame, "Pfad des Solvers:", Static.get_path_crypto());
            if (pfad != null) {
                Static.set_path_crypto(pfad);
            }
        });

        JMenuBar bar = new JMenuBar();
        bar.add(datei);
        bar.add(einstellungen);
        frame.setJMenuBar(bar);
        frame.add(tabs);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                beenden();
            }
        });
        frame.setSize(1200, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * A menu item of Datei or Einstellungen; after it the tabs read their fields again.
     */
    private void eintrag(JMenu menu, String titel, Aktion aktion) {
        JMenuItem item = new JMenuItem(titel);
        item.addActionListener(e -> {
            ausfuehren(frame, aktion);
            for (Runnable r : leser) {
                r.run();
            }
        });
        menu.add(item);
    }

    private void importieren(JMenu menu, String titel, Import imp) {
        eintrag(menu, titel, () -> {
            File file = datei_waehlen(false);
            if (file != null) {
                imp.run(file);
            }
        });
    }

    /**
     * Starts in the stored folder and stores the folder of the chosen file; null when cancelled.
     */
    private File datei_waehlen(boolean speichern) {
        JFileChooser fc = new JFileChooser(Static.getStandardPfadSpeichern());
        int antwort = speichern ? fc.showSaveDialog(frame) : fc.showOpenDialog(frame);
        if (antwort != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Static.setStandardPfadSpeichern(fc.getSelectedFile().getParent());
        return fc.getSelectedFile();
    }

    private void beenden() {
        data.misc_kill_all_processes();
        frame.dispose();
        System.exit(0);
    }

    /**
     * Runs the action and shows its failure in a dialog: a UserException by its message, any
     * other by its class and message.
     */
    static void ausfuehren(Component c, Aktion aktion) {
        try {
            aktion.run();
        } catch (Exception ex) {
            String text = (ex instanceof UserException) ? ex.getMessage() : ex.toString();
            JOptionPane.showMessageDialog(c, text, "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs r after each change of the field's text, also one made by setText.
     */
    static void bei_eingabe(JTextComponent f, Runnable r) {
        f.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                r.run();
            }
        });
    }

    /**
     * Makes the fields editable, or greys them out while no entry is shown.
     */
    static void freigeben(boolean ja, JTextField... felder) {
        for (JTextField f : felder) {
            f.setEnabled(ja);
            f.setBackground(ja ? Static.COLOR_EDITABLE : Static.COLOR_NOT_EDITABLE);
        }
    }

    /**
     * Puts c into a panel with a titled frame.
     */
    static JPanel rahmen(JComponent c, String titel) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titel,
                TitledBorder.LEFT, TitledBorder.TOP, Static.FONT_TITLED_BORDER));
        p.add(c);
        return p;
    }
}
