/*
 * Runs conference planning from start to finish. Each test builds subjects, classes and
 * participants in a fresh Data, starts a run with beA_create or beB_create, and polls the matching
 * result map until the run's id appears. Before each test the solver path is taken from an
 * executable cryptominisat5 on PATH. Results are plain text, which schiene cuts into single rails
 * so that lines can be counted or searched.
 */
package nordezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KonferenzTest {

    private final Data data = new Data();

    @BeforeEach
    void solver() {
        // Every PATH entry is checked, so the last entry holding an executable cryptominisat5
        // wins. If there is none, the previously set path stays in place.
        for (String ordner : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(ordner, "cryptominisat5").canExecute()) {
                Static.set_path_crypto(new File(ordner, "cryptominisat5").getPath());
            }
        }
    }

    /**
     * Waits until the run with this id stands among the results, at most 60 s.
     */
    private static String warten(HashMap<Integer, Object> ergebnisse, Data data, int id) throws Exception {
        // There are 600 polls of 100 ms each, 60 s in all. The map is read while holding the Data
        // object's lock, and that lock is released during the sleep.
        for (int i = 0; i < 600; i++) {
            synchronized (data) {
                if (ergebnisse.containsKey(id)) {
                    return (String) ergebnisse.get(id);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("kein Ergebnis für " + id);
    }

    /**
     * The part of a result text that lists the conferences of one rail.
     */
    private static String schiene(String text, int s) {
        // Precondition: the heading for rail s exists, otherwise anfang is -1 and substring
        // throws. For the last rail there is no next heading, so the section ends at the first
        // "####" after its own heading.
        int anfang = text.indexOf("Schiene " + s + " (");
        int ende = text.indexOf("Schiene " + (s + 1) + " (");
        return text.substring(anfang, ende < 0 ? text.indexOf("####", anfang) : ende);
    }

    /**
     * Creates a participant, gives it the code and marks it for each listed subject.
     */
    private void teilnehmer(String kuerzel, D_Fa... faecher) throws Exception {
        D_Te te = data.te_create();
        data.te_single_set_kuerzel(te.id, kuerzel);
        for (D_Fa fa : faecher) {
            data.te_single_set_fach(te.id, fa.id, true);
        }
    }

    @Test
    void fachkonferenzen_ergebnis() throws Exception {
        D_Fa de = data.fa_create("DE");
        D_Fa en = data.fa_create("EN");
        D_Fa mu = data.fa_create("MU");
        teilnehmer("AAA", de, en);
        teilnehmer("BBB", en, mu);
        teilnehmer("CCC", de, mu);
        D_BeA be = data.beA_create();
        // While the run is pending it sits in beA_list_model. Once the result arrives it leaves
        // that list, and the result appears at index 0 of erA_list_model with the same id and
        // text.
        assertEquals(1, data.beA_list_model.getSize());
        String text = warten(data.erA_all(), data, be.beA_id);
        assertEquals(0, data.beA_list_model.getSize());
        assertEquals(be.beA_id, data.erA_list_model.getElementAt(0).id);
        assertEquals(text, data.erA_list_model.getElementAt(0).ergebnis);
        // three subjects pairwise shared by someone need three different rails
        for (int s = 1; s <= 3; s++) {
            // split drops trailing empty strings, so a section made of a heading and one subject
            // line, such as "Schiene 1 (..)\n    DE (2)\n", gives two parts, and subtracting the
            // heading leaves 1.
            assertEquals(1, schiene(text, s).split("\n").length - 1, text);
        }
        for (String fa : new String[] {"DE", "EN", "MU"}) {
            // Each subject is shared by exactly two of the three participants, hence the count
            // (2).
            assertTrue(text.contains("    " + fa + " (2)"), text);
        }
        data.erA_del(data.erA_list_model.getElementAt(0));
        assertEquals(0, data.erA_list_model.getSize());
    }

    @Test
    void fachkonferenzen_unloesbar_ohne_pfad_abbrechen() throws Exception {
        D_Fa de = data.fa_create("DE");
        D_Fa en = data.fa_create("EN");
        teilnehmer("AAA", de, en);
        // With one rail, AAA's two subjects would collide, so the first run reports the problem as
        // unsolvable.
        data.co_set_schienen_a(1);
        D_BeA be = data.beA_create();
        assertTrue(warten(data.erA_all(), data, be.beA_id).contains("unlösbar"));
        // with one collision allowed AAA misses one of the two
        data.co_set_max_kollisionen_a(1);
        be = data.beA_create();
        assertTrue(warten(data.erA_all(), data, be.beA_id).contains("AAA nimmt nicht an "));

        // With the solver path set to a blank, starting a run throws UserException and queues
        // nothing. Calling solver() afterwards restores the real path for the rest of the test.
        Static.set_path_crypto(" ");
        assertThrows(UserException.class, () -> data.beA_create());
        assertEquals(0, data.beA_list_model.getSize());
        solver();

        // thirteen subjects of one participant in twelve rails: too hard to be solved at once
        D_Fa[] faecher = new D_Fa[13];
        for (int i = 0; i < faecher.length; i++) {
            faecher[i] = data.fa_create("F" + i);
        }
        teilnehmer("BBB", faecher);
        data.co_set_schienen_a(12);
        data.co_set_max_kollisionen_a(0);
        be = data.beA_create();
        // Polls for up to 10 s until the run has started its solver process. The process must
        // still be alive one second later for the cancel step to be meaningful.
        for (int i = 0; i < 100 && be.process == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        assertTrue(be.process.isAlive());
        // Deleting the pending run removes it from the queue and must stop the solver within 10 s.
        // After a further half second, no result may have been stored under its id.
        data.beA_del(be.beA_id);
        assertEquals(0, data.beA_list_model.getSize());
        assertTrue(be.process.waitFor(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertFalse(data.erA_all().containsKey(be.beA_id));
    }

    @Test
    void klassenkonferenzen_mit_regel() throws Exception {
        D_Kl a = data.kl_create("05a");
        D_Kl b = data.kl_create("05b");
        D_Kl c = data.kl_create("06a");
        D_Te te = data.te_create();
        data.te_single_set_kuerzel(te.id, "AAA");
        data.te_single_set_klasse(te.id, a.id, true);
        data.te_single_set_klasse(te.id, b.id, true);
        data.te_single_set_klasse2(te.id, c.id, true);
        // With these two rules, the asserts expect 05a with its single participant AAA in rail 3
        // and 05b not in that rail.
        data.co_set_regeln_b("2#<05a><3>\n5#<05a><05b>");
        D_BeB be = data.beB_create();
        String text = warten(data.erB_all(), data, be.beB_id);
        assertEquals(0, data.beB_list_model.getSize());
        assertEquals(be.beB_id, data.erB_list_model.getElementAt(0).id);
        assertTrue(schiene(text, 3).contains("  05a (1) [AAA]"), text);
        assertFalse(schiene(text, 3).contains("  05b ("), text);

        // 05b right after 05a cannot be in the first rail
        data.co_set_regeln_b("20#<05a><05b>\n2#<05b><1>");
        be = data.beB_create();
        assertTrue(warten(data.erB_all(), data, be.beB_id).contains("unlösbar"));

        // The rule names the class 99x, which was never created, so beB_create throws
        // UserException and nothing is queued.
        data.co_set_regeln_b("2#<99x><1>");
        assertThrows(UserException.class, () -> data.beB_create());
        assertEquals(0, data.beB_list_model.getSize());
    }
}
