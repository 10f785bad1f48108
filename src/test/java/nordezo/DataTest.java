/*
 * Checks Data through its public operations. JUnit makes a new test instance per method, so each
 * test starts from a fresh Data. The first test covers subjects: creation, kürzel checks, merging
 * and deletion. The second covers classes: duplicates, year, merging with priorities, and
 * deletion. The third covers the exclusive priorities and the class-subject list, and the last
 * covers a save and open round trip followed by the two participation resets and the full reset.
 */
package nordezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class DataTest {

    private final Data data = new Data();

    @Test
    void faecher_anlegen_pruefen_zusammenfuehren_loeschen() throws Exception {
        D_Fa m = data.fa_create("M");
        D_Fa ph = data.fa_create("PH");
        // A blank kürzel and a duplicate kürzel are both rejected with a UserException.
        assertThrows(UserException.class, () -> data.fa_create(" "));
        assertThrows(UserException.class, () -> data.fa_create("M"));
        // Keeping its own current kürzel counts as valid, while another subject's kürzel or an
        // empty one does not.
        assertTrue(data.fa_valid_change_kuerzel(m.id, "M"));
        assertTrue(data.fa_valid_change_kuerzel(m.id, "MA"));
        assertFalse(data.fa_valid_change_kuerzel(m.id, "PH"));
        assertFalse(data.fa_valid_change_kuerzel(m.id, ""));

        D_Te a = data.te_create();
        D_Te b = data.te_create();
        data.te_single_set_fach(a.id, m.id, true);
        data.te_single_set_fach(b.id, ph.id, true);
        // Merging M and PH leaves one subject with kürzel "M|PH", and participants of either old
        // subject belong to the new one.
        data.fa_merge(new LinkedList<>(Arrays.asList(m.id, ph.id)));
        assertEquals(1, data.fa_list_model.getSize());
        D_Fa neu = data.fa_list_model.getElementAt(0);
        assertEquals("M|PH", neu.kuerzel);
        assertTrue(data.te_single_get_fach(a.id, neu.id));
        assertTrue(data.te_single_get_fach(b.id, neu.id));

        data.fa_del(neu);
        assertEquals(0, data.fa_list_model.getSize());
        // After deletion, the participant no longer reports the removed subject.
        assertFalse(data.te_single_get_fach(a.id, neu.id));
    }

    @Test
    void klassen_anlegen_zusammenfuehren_loeschen_jahrgang() throws Exception {
        D_Kl k5 = data.kl_create("05a");
        D_Kl k10 = data.kl_create("10c");
        D_Kl ef = data.kl_create("EF");
        assertThrows(UserException.class, () -> data.kl_create("05a"));
        // The test expects the year 5 from "05a", 10 from "10c" and 0 for "EF", which has no
        // number.
        assertEquals(5, data.kl_single_get_jahrgang(k5.id));
        assertEquals(10, data.kl_single_get_jahrgang(k10.id));
        assertEquals(0, data.kl_single_get_jahrgang(ef.id));

        D_Te te = data.te_create();
        data.te_single_set_klasse(te.id, k5.id, true);
        data.te_single_set_klasse2(te.id, k10.id, true);
        D_Te te2 = data.te_create();
        data.te_single_set_klasse2(te2.id, k10.id, true);
        // te has priority 1 in 05a and priority 2 in 10c. After the merge it has only priority 1
        // in the merged class, while te2, which had only priority 2, keeps priority 2.
        data.kl_merge(new LinkedList<>(Arrays.asList(k5.id, k10.id)));
        assertFalse(data.kl_exists("05a"));
        assertTrue(data.kl_exists("05a|10c"));
        D_Kl neu = data.kl_list_Model.getElementAt(0);
        assertEquals("05a|10c", neu.kuerzel);
        assertTrue(data.te_single_get_klasse(te.id, neu.id));
        assertFalse(data.te_single_get_klasse2(te.id, neu.id));
        assertTrue(data.te_single_get_klasse2(te2.id, neu.id));

        data.kl_del(neu);
        assertFalse(data.te_single_get_klasse(te.id, neu.id));
        // Only EF remains after the merged class is deleted.
        assertEquals(1, data.kl_list_Model.getSize());
    }

    @Test
    void teilnehmer_prioritaeten_und_klassenfaecher() throws Exception {
        D_Kl kl = data.kl_create("07b");
        D_Te te = data.te_create();
        data.te_single_set_klasse(te.id, kl.id, true);
        // Setting priority 2 clears priority 1, and setting priority 1 again clears priority 2, so
        // at most one holds per class.
        data.te_single_set_klasse2(te.id, kl.id, true);
        assertFalse(data.te_single_get_klasse(te.id, kl.id));
        assertTrue(data.te_single_get_klasse2(te.id, kl.id));
        data.te_single_set_klasse(te.id, kl.id, true);
        assertTrue(data.te_single_get_klasse(te.id, kl.id));
        assertFalse(data.te_single_get_klasse2(te.id, kl.id));

        data.te_single_append_klassenfach(te.id, kl.id, "EN");
        data.te_single_append_klassenfach(te.id, kl.id, "CH");
        data.te_single_append_klassenfach(te.id, kl.id, "EN");
        // A repeated subject is kept once, and the list comes back as "CH,EN" although EN was
        // appended first.
        assertEquals("CH,EN", data.te_single_get_klassenfach(te.id, kl.id));
    }

    @Test
    void speichern_oeffnen_neu_und_teilnahmen_loeschen() throws Exception {
        D_Fa fa = data.fa_create("DE");
        data.fa_single_set_name(fa.id, "Deutsch");
        D_Kl kl = data.kl_create("06a");
        D_Te te = data.te_create();
        data.te_single_set_name(te.id, "Muster");
        data.te_single_set_vorname(te.id, "Erika");
        data.te_single_set_kuerzel(te.id, "MUS");
        data.te_single_set_fach(te.id, fa.id, true);
        data.te_single_set_klasse2(te.id, kl.id, true);
        data.te_single_set_plan(te.id, 3, 2, true);
        data.co_set_schienen_a(5);
        data.co_set_max_kollisionen_b2(7);
        data.co_set_regeln_b("2#<06a><1>");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Saves into memory, so the round trip needs no file.
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            data.misc_save(oos);
        }
        Data neu = new Data();
        neu.misc_open(new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())));
        assertEquals("Deutsch", neu.fa_single_get_name(fa.id));
        assertEquals("06a", neu.kl_list_Model.getElementAt(0).kuerzel);
        // The participant's list entry shows its kürzel.
        assertEquals("MUS", neu.te_list_model.getElementAt(0).toString());
        assertEquals("Erika", neu.te_single_get_vorname(te.id));
        assertTrue(neu.te_single_get_fach(te.id, fa.id));
        assertTrue(neu.te_single_get_klasse2(te.id, kl.id));
        assertTrue(neu.te_single_get_plan(te.id, 3, 2));
        // Plan cells are kept by row and column, so setting (3,2) does not set (2,3).
        assertFalse(neu.te_single_get_plan(te.id, 2, 3));
        assertEquals(5, neu.co_get_schienen_a());
        assertEquals(7, neu.co_get_max_kollisionen_b2());
        assertEquals("2#<06a><1>", neu.co_get_regeln_b());

        // Each reset clears only its own kind of participation; the participant itself stays.
        neu.misc_reset_fachkonferenzteilnahmen();
        assertFalse(neu.te_single_get_fach(te.id, fa.id));
        assertTrue(neu.te_single_get_klasse2(te.id, kl.id));
        neu.misc_reset_klassenteilnahme();
        assertFalse(neu.te_single_get_klasse2(te.id, kl.id));
        assertEquals(1, neu.te_list_model.getSize());

        neu.misc_reset();
        assertEquals(0, neu.fa_list_model.getSize());
        assertEquals(0, neu.kl_list_Model.getSize());
        assertEquals(0, neu.te_list_model.getSize());
        // A full reset empties all three lists and sets Schienen A to 3 instead of the saved 5.
        assertEquals(3, neu.co_get_schienen_a());
    }
}
