/*
 * Checks the text-file imports of Data by writing a small file into a temporary folder, passing it
 * to one import method and asserting the links that result between participants, classes and
 * subjects. The datei helper writes the file in a chosen charset. The te, kl and fa helpers turn
 * short codes back into ids by scanning Data's arrays, so the asserts can name things by code.
 * JUnit creates a new instance per test, so each test starts from an empty Data and a fresh
 * temporary folder.
 */
package nordezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportTest {

    private final Data data = new Data();

    @TempDir
    Path ordner;

    /**
     * Every call writes to the same name, import.txt, and Files.write truncates by default, so a
     * second call in one test replaces the first file's content. The charset parameter lets a test
     * produce non-UTF-8 bytes, such as x-MacRoman.
     */
    private File datei(String inhalt, String zeichensatz) throws Exception {
        Path p = ordner.resolve("import.txt");
        Files.write(p, inhalt.getBytes(Charset.forName(zeichensatz)));
        return p.toFile();
    }

    /**
     * Linear scan by kuerzel that returns the first match's id. Throwing AssertionError makes a
     * missing participant fail the test with its code in the message instead of yielding a usable
     * id.
     */
    private int te(String kuerzel) throws Exception {
        for (D_Te te : data.te_Array) {
            if (te.kuerzel.equals(kuerzel)) {
                return te.id;
            }
        }
        throw new AssertionError("kein Teilnehmer " + kuerzel);
    }

    private int kl(String kuerzel) {
        for (D_Kl kl : data.kl_Array) {
            if (kl.kuerzel.equals(kuerzel)) {
                return kl.id;
            }
        }
        throw new AssertionError("keine Klasse " + kuerzel);
    }

    private int fa(String kuerzel) {
        for (D_Fa fa : data.fa_Array) {
            if (fa.kuerzel.equals(kuerzel)) {
                return fa.id;
            }
        }
        throw new AssertionError("kein Fach " + kuerzel);
    }

    @Test
    void schild_ll() throws Exception {
        // Of the four lines, only the two full data rows are asserted to produce participants, so
        // the header and the two-field line kurz|z add none. "008-132-" yields the subjects 008
        // and 132, and DEF's 132 reuses the existing subject, hence two subjects rather than
        // three.
        data.misc_import_schild_ll(datei("Kürzel|Name|Datum|Fächer\n"
                + "ABC|x|2020-01-01T00:00:00.0000000|008-132-\n"
                + "DEF|y|2020-01-01T00:00:00.0000000|132-\n"
                + "kurz|z\n", "UTF-8"));
        assertEquals(2, data.te_Array.length);
        assertEquals(2, data.fa_Array.length);
        assertTrue(data.te_single_get_fach(te("ABC"), fa("008")));
        assertTrue(data.te_single_get_fach(te("ABC"), fa("132")));
        assertFalse(data.te_single_get_fach(te("DEF"), fa("008")));
    }

    @Test
    void untis_kurse() throws Exception {
        // The CCC row has an empty class field, and the count of two participants shows it adds no
        // participant. The asserts show AAA linked to 05a and 05b only through klasse2, while BBB
        // is linked through klasse. For 05b AAA's subject list reads "DE,EN" even though DE
        // appears only on the 05a row.
        data.misc_import_untis_kurse(datei("\"1\",\"\",\"\",\"1\",\"05a\",\"AAA\",\"DE\"\n"
                + "\"\",\"\",\"\",\"0\",\"05b\",\"AAA\",\"EN\"\n"
                + "\"2\",\"\",\"\",\"2\",\"06a\",\"BBB\",\"MU\"\n"
                + "\"3\",\"\",\"\",\"3\",\"\",\"CCC\",\"KU\"\n", "UTF-8"));
        assertEquals(2, data.te_Array.length);
        int aaa = te("AAA");
        assertTrue(data.te_single_get_klasse2(aaa, kl("05a")));
        assertTrue(data.te_single_get_klasse2(aaa, kl("05b")));
        assertFalse(data.te_single_get_klasse(aaa, kl("05a")));
        assertEquals("DE,EN", data.te_single_get_klassenfach(aaa, kl("05b")));
        assertTrue(data.te_single_get_klasse(te("BBB"), kl("06a")));
        assertEquals("MU", data.te_single_get_klassenfach(te("BBB"), kl("06a")));
    }

    @Test
    void stupas_kurse_in_macroman() throws Exception {
        // te("MÜL") finds the participant only if the import decodes the file's bytes as MacRoman.
        // MÜL holds the same course K1 in both classes and is asserted through klasse2. SCH holds
        // different courses in 07a and 07b and is asserted through klasse.
        data.misc_import_stupas_kurse(datei("K1\t.\t.\t.\tMÜL\t.\tDE\t.\t07a\n"
                + "K1\t.\t.\t.\tMÜL\t.\tDE\t.\t07b\n"
                + "K2\t.\t.\t.\tSCH\t.\tMU\t.\t07a\n"
                + "K1\t.\t.\t.\tSCH\t.\tKU\t.\t07b\n", "x-MacRoman"));
        int mul = te("MÜL");
        assertTrue(data.te_single_get_klasse2(mul, kl("07a")));
        assertTrue(data.te_single_get_klasse2(mul, kl("07b")));
        int sch = te("SCH");
        assertTrue(data.te_single_get_klasse(sch, kl("07a")));
        assertTrue(data.te_single_get_klasse(sch, kl("07b")));
        assertEquals("KU", data.te_single_get_klassenfach(sch, kl("07b")));
    }

    @Test
    void schild_pluemper() throws Exception {
        // The asserts show each class's subjects joined with commas in sorted order, for example
        // "IF3,MU1" although MU1 came first in the file. The EF row with an empty last field still
        // links EF to KL-X1 with SP.
        data.misc_import_schild_pluemper(datei("AB;KL-X1;MU1;1\nAB;KL-X1;IF3;2\nCD;KL-Y3;PF3;3\n"
                + "CD;KL-Y3;GE3;3\nEF;KL-X1;SP;\n", "UTF-8"));
        int ab = te("AB");
        assertTrue(data.te_single_get_klasse(ab, kl("KL-X1")));
        assertEquals("IF3,MU1", data.te_single_get_klassenfach(ab, kl("KL-X1")));
        assertEquals("GE3,PF3", data.te_single_get_klassenfach(te("CD"), kl("KL-Y3")));
        assertEquals("SP", data.te_single_get_klassenfach(te("EF"), kl("KL-X1")));
    }

    @Test
    void fpa_westphal() throws Exception {
        // The class codes are built from the number padded to three digits, an underscore and the
        // subject: 7 and BI give 007_BI, 12 and CH give 012_CH. Each column maps to one role
        // constant. DD only records exam 12, so DD has no link to 007_BI.
        data.misc_import_fpa_westphal(datei("Nr;Prüfer;Vorsitz;Protokoll;Fach\n7;AA;BB;CC;BI\n12;BB;AA;DD;CH\n", "UTF-8"));
        int bi = kl("007_BI");
        assertTrue(data.te_single_get_klasse(te("AA"), bi));
        assertEquals(Static.FPA_PRUEFER, data.te_single_get_klassenfach(te("AA"), bi));
        assertEquals(Static.FPA_VORSITZ, data.te_single_get_klassenfach(te("BB"), bi));
        assertEquals(Static.FPA_PROTOKOLL, data.te_single_get_klassenfach(te("CC"), bi));
        assertEquals(Static.FPA_PRUEFER, data.te_single_get_klassenfach(te("BB"), kl("012_CH")));
        assertFalse(data.te_single_get_klasse(te("DD"), bi));
    }

    @Test
    void fpa_westphal_zweiter_import_ersetzt_die_rollen() throws Exception {
        // The second import describes the same exam 7 with ADL and BER swapped. The asserts show
        // each participant ends with exactly the role from the second file, so a re-import
        // replaces roles rather than adding to them.
        data.misc_import_fpa_westphal(datei("7;ADL;BER;CRA;BI\n", "UTF-8"));
        data.misc_import_fpa_westphal(datei("7;BER;ADL;CRA;BI\n", "UTF-8"));
        int bi = kl("007_BI");
        assertEquals(Static.FPA_VORSITZ, data.te_single_get_klassenfach(te("ADL"), bi));
        assertEquals(Static.FPA_PRUEFER, data.te_single_get_klassenfach(te("BER"), bi));
        assertEquals(Static.FPA_PROTOKOLL, data.te_single_get_klassenfach(te("CRA"), bi));
    }
}
