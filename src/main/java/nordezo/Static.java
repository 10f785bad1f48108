/*
 * Shared constants (title, role codes, plan sizes, fonts, colors), per-user preference paths, and
 * small string helpers. The helpers treat a string as text holding fields in angle brackets,
 * addressed by a 1-based position.
 */
package nordezo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

public class Static {

    static final String TITLE = "bar_Konferenzplanung_CNF_2020_04_10b (planung@schule.example)";

    static final String FPA_PRUEFER = "PRÜ";
    static final String FPA_VORSITZ = "VOR";
    static final String FPA_PROTOKOLL = "PRO";

    static final int PLAN_ROWS = 1 + 8;
    static final int PLAN_ROWS2 = 1 + 10;
    static final int PLAN_COLS = 1 + 4;

    static final int JAHRGANG_MIN = 5;
    static final int JAHRGANG_MAX = 9;

    static final Font FONT_TABS = new Font(Font.SANS_SERIF, Font.BOLD, 20);
    static final Font FONT_AUSGABE = new Font("Monospaced", Font.BOLD, 12);
    /**
     * Unlike the other fonts these are not final and can be reassigned at run time.
     */
    static Font FONT_DEFAULT = new Font("", Font.PLAIN, 12);
    static Font FONT_DEFAULT_SMALLER = new Font("", Font.PLAIN, 9);
    static Font FONT_TITLED_BORDER = new Font("", Font.PLAIN, 9);

    static Font FONT_TEXT_AREA = new Font("", Font.PLAIN, 12);
    static Font FONT_CHECK_BOX = new Font("", Font.PLAIN, 12);

    static final Color COLOR_EDITABLE = Color.WHITE;
    static final Color COLOR_ERROR = new Color(200, 100, 0);
    static final Color COLOR_NOT_EDITABLE = Color.LIGHT_GRAY;

    /**
     * Reads from the per-user preference node of this package and returns "" when no value has
     * been stored.
     */
    static String getStandardPfadSpeichern() {
        Preferences pref = Preferences.userNodeForPackage(Static.class);
        return pref.get("StandardSpeicherpfad", "");
    }

    static void setStandardPfadSpeichern(String Speicherpfad) {
        Preferences pref = Preferences.userNodeForPackage(Static.class);
        pref.put("StandardSpeicherpfad", Speicherpfad);
    }

    /**
     * Returns "" when unset; the solver run rejects a path that is blank after trimming.
     */
    static String get_path_crypto() {
        Preferences pref = Preferences.userNodeForPackage(Static.class);
        return pref.get("StandardPfadCrypto", "");
    }

    static void set_path_crypto(String pfad) {
        Preferences pref = Preferences.userNodeForPackage(Static.class);
        pref.put("StandardPfadCrypto", pfad);
    }

    /**
     * Pads with trailing spaces up to length, e.g. ("ab", 4) gives "ab  "; longer strings come
     * back unchanged.
     */
    static String get_stretched(String s, int length) {
        while (s.length() < length) {
            s += " ";
        }
        return s;
    }

    /**
     * Removes every ItemListener registered at call time, so later selection changes reach none of
     * them.
     */
    static void remove_all_listener(JComboBox cb) {
        for (ItemListener il : cb.getItemListeners()) {
            cb.removeItemListener(il);
        }
    }

    /**
     * Finds the stelle-th '<' and the next '>' after it and returns the text between them; e.g.
     * ("a<x>b<yz>", 2) finds '<' at 5 and '>' at 8 and returns "yz".
     */
    static String extract(String s, int stelle) {
        int index1 = -1;
        for (int i = 0; i < stelle; ++i) {
            index1 = s.indexOf('<', index1 + 1);
        }
        int index2 = s.indexOf('>', index1 + 1);
        return s.substring(index1 + 1, index2);
    }

    /**
     * Locates the field as extract does and swaps its content, keeping the brackets: ("a<x>b<yz>",
     * 1, "q") gives "a<q>b<yz>". If the stelle-th '<' is not found, it throws InternalException.
     */
    static String replace(String s, int stelle, String inhalt) throws UserException, InternalException {
        int index1 = -1;
        for (int i = 0; i < stelle; ++i) {
            index1 = s.indexOf('<', index1 + 1);
        }
        int index2 = s.indexOf('>', index1 + 1);
        int length = s.length();
        if (index1 >= 0) {
            //die von der stelle vorhergehende zeichenkette
            String zw0 = s.substring(0, index1);
            //die zu ersetzende zeichenkette
            String zw1 = "<" + inhalt + ">";
            //von der stelle bis zum schluss
            String zw2 = s.substring(index2 + 1, length);
            return zw0 + zw1 + zw2;
        } else {
            throw new InternalException("Stelle " + stelle + " in " + s + " nicht auffindbar!");
        }
    }
}
