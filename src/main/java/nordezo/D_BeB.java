/*
 * Turns a planning task into a CNF formula for an external SAT solver and turns the solver's
 * answer into a text report. The task is to put each class into exactly one of a fixed number of
 * rails and to decide which linked participants attend each class conference. The constructor
 * allocates variables per class and per participant, posts the fixed constraints and the numbered
 * rules from the configuration, and buffers every clause as a DIMACS text line. It then starts a
 * thread that runs the solver, feeds it the header and clauses, reads the "v" lines into a truth
 * table and renders the report. Cardinality limits use OR trees or a bitonic sorting network built
 * from Tseitin gates, and data is notified of completion on the Swing event thread.
 */
package nordezo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

/**
 * Each instance is one solving run, and compareTo orders runs by beB_id alone. The object both
 * builds the formula and runs it as a Runnable, so all clause posting must end before run starts;
 * the constructor ensures this by starting the thread as its last step.
 */
public final class D_BeB implements Comparable<D_BeB>, Runnable {

    final int beB_id;
    Process process;
    private final Random rnd = new Random();
    /**
     * Pool from which c_new_var takes its literals; it is refilled with 10000 new variable numbers
     * at a time, each with a random sign, in shuffled order.
     */
    private final LinkedList<Integer> listRND = new LinkedList<Integer>();
    /**
     * Participants keyed by their id in data; TreeMap iteration gives a fixed id order both for
     * posting clauses and for writing the report.
     */
    private final TreeMap<Integer, D_Te_SAT> mapTe = new TreeMap<Integer, D_Te_SAT>();
    private final TreeMap<Integer, D_Kl_SAT> mapKl = new TreeMap<Integer, D_Kl_SAT>();
    /**
     * Solver command line: the configured solver path followed by a single-thread option.
     */
    private final LinkedList<String> commands = new LinkedList<String>();
    /**
     * One encoded DIMACS line per clause; run prepends the "p cnf" header once the counts are
     * final.
     */
    private final LinkedList<byte[]> listBytes = new LinkedList<byte[]>();
    private final Data data;
    private final int schienen;
    private final int kollisionen;
    private final int kollisionen2;
    private final int teilnehmerMinLast1;
    private final int teilnehmerMinLast2;
    /**
     * Highest variable number put into the pool so far; it includes pool entries never handed out,
     * so the header may declare more variables than the clauses use.
     */
    private int c_vars;
    /**
     * Number of buffered clause lines; only c_1, c_2 and c_3 raise it.
     */
    private int c_clauses;
    /**
     * Literal fixed true by a unit clause in the constructor; c_FALSE is its negation, and both
     * serve as constants for padding and for empty OR trees.
     */
    private final int c_TRUE;
    private final int c_FALSE;
    /**
     * Final report text; it stays "???" until run ends and then holds either the report or an
     * exception message.
     */
    private String ergebnis = "???";
    /**
     * Solver model indexed by variable number, with index 0 unused; null until the first "v" line
     * is read.
     */
    private boolean[] state = null;
    /**
     * Report lines: the constructor adds the settings summary, and run appends the results before
     * joining them into ergebnis.
     */
    LinkedList<String> listE = new LinkedList<String>();

    D_BeB(int id, Data data) throws IOException, UserException, InternalException {
        this.beB_id = id;
        this.data = data;

        schienen = data.co_get_schienen_b();
        kollisionen = data.co_get_max_kollisionen_b();
        kollisionen2 = data.co_get_max_kollisionen_b2();
        teilnehmerMinLast1 = data.co_get_min_teilnehmer_last1_b();
        teilnehmerMinLast2 = data.co_get_min_teilnehmer_last2_b();

        // c_TRUE has to exist before any clause helper runs, because empty OR trees and the
        // network padding return c_FALSE.
        c_TRUE = c_new_var();
        c_1(c_TRUE);
        c_FALSE = -c_TRUE;
        // cnf_create must fill mapKl before mapTe, since each participant's constructor walks
        // mapKl to allocate its skip variables; cnf_post then needs both maps complete.
        cnf_create();
        cnf_post();

        // The solver path is checked only after the whole formula is built; a UserException here
        // drops the object and its buffered clauses.
        if (Static.get_path_crypto().trim().isEmpty()) {
            throw new UserException("Sie müssen den Pfad des Solvers angeben!");
        }

        commands.addLast(Static.get_path_crypto());
        commands.addLast("--threads=1");

        listE.addLast("Klassen = " + mapKl.size());
        listE.addLast("Teilnehmer = " + mapTe.size());
        listE.addLast("Schienen = " + data.co_get_schienen_b());
        listE.addLast("Max. Kollisionen (Priorität 1) = " + data.co_get_max_kollisionen_b());
        listE.addLast("Max. Kollisionen (Priorität 2) = " + data.co_get_max_kollisionen_b2());
        if (teilnehmerMinLast1 > 0) {
            listE.addLast("Teilnehmer, die nicht in der letzten Schiene sind = " + teilnehmerMinLast1);
        }
        if (teilnehmerMinLast2 > 0) {
            listE.addLast("Teilnehmer, die nicht in beiden letzten Schienen sind = " + teilnehmerMinLast2);
        }
        if (!data.co_get_regeln_b().isEmpty()) {
            listE.addLast("");
            listE.addLast(data.co_get_regeln_b());
        }
        // Starting the thread last means run sees final values of c_vars and c_clauses for the
        // header.
        new Thread(this).start();
    }

    @Override
    public String toString() {
        return beB_id + ", V=" + c_vars + ", C=" + c_clauses;
    }

    @Override
    public int compareTo(D_BeB o) {
        return Integer.compare(beB_id, o.beB_id);
    }

    /**
     * Builds one D_Kl_SAT per class and then one D_Te_SAT per participant from data; each
     * construction allocates that object's solver variables at once.
     */
    private void cnf_create() throws UserException {
        for (int klID : data.kl_all().keySet()) {
            String klKuerzel = data.kl_single_get_kuerzel(klID);
            int klJahrgang = data.kl_single_get_jahrgang(klID);
            D_Kl_SAT kl = new D_Kl_SAT(klID, klKuerzel, klJahrgang);
            mapKl.put(klID, kl);
        }
        for (int teID : data.te_all().keySet()) {
            String name = data.te_single_get_name(teID);
            String vorname = data.te_single_get_vorname(teID);
            String kuerzel = data.te_single_get_kuerzel(teID);
            D_Te_SAT te = new D_Te_SAT(teID, name, vorname, kuerzel);
            mapTe.put(teID, te);
        }
    }

    /**
     * Posts the fixed constraints in order: exactly one rail per class, the attendance links of
     * each participant, the two global skip limits, the last-rail minimums, and then the numbered
     * rules.
     */
    private void cnf_post() throws IOException, InternalException, UserException {
        for (D_Kl_SAT kl : mapKl.values()) {
            kl.cnf_post();
        }
        for (D_Te_SAT te : mapTe.values()) {
            te.cnf_post();
        }
        // Gathers the priority-1 skip variables of all participants; at most kollisionen of them
        // may be true, so a limit of 2 lets the solver drop at most two priority-1 attendances in
        // total.
        LinkedList<Integer> listNicht1 = new LinkedList<>();
        for (D_Te_SAT te : mapTe.values()) {
            for (D_Kl_SAT kl : te.mapNichtKL1.keySet()) {
                int var = te.mapNichtKL1.get(kl);
                listNicht1.addLast(var);
            }
        }
        c_at_most_GENERIC(listNicht1, kollisionen);

        LinkedList<Integer> listNicht2 = new LinkedList<>();
        for (D_Te_SAT te : mapTe.values()) {
            for (D_Kl_SAT kl : te.mapNichtKL2.keySet()) {
                int var = te.mapNichtKL2.get(kl);
                listNicht2.addLast(var);
            }
        }
        c_at_most_GENERIC(listNicht2, kollisionen2);

        // Counts negated attendance literals for the last rail, so at least teilnehmerMinLast1
        // participants must be absent from it.
        if (teilnehmerMinLast1 > 0 && schienen >= 1) {
            LinkedList<Integer> listTeil = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                int var = te.nimmt_teil_in_schiene[schienen - 1];
                listTeil.addLast(-var);
            }
            c_at_least_GENERIC(listTeil, teilnehmerMinLast1);
        }
        // Each participant adds one AND literal that is true when they attend neither of the last
        // two rails; at least teilnehmerMinLast2 of these must hold.
        if (teilnehmerMinLast2 > 0 && schienen >= 2) {
            LinkedList<Integer> listTeil = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                int var1 = te.nimmt_teil_in_schiene[schienen - 1];
                int var2 = te.nimmt_teil_in_schiene[schienen - 2];
                int var3 = c_new_var_AND(-var1, -var2);
                listTeil.addLast(var3);
            }
            c_at_least_GENERIC(listTeil, teilnehmerMinLast2);
        }
        // Rule lines are split on any run of CR/LF, and each has the form "number#text". A line
        // that does not split into exactly two parts is skipped; this includes "5#", since split
        // drops the trailing empty part. A non-numeric number throws NumberFormatException out of
        // the constructor.
        for (String line : data.co_get_regeln_b().split("[\\r\\n]+")) {
            String[] split2 = line.split("\\#");
            if (split2.length == 2) {
                int nr = Integer.parseInt(split2[0]);
                cnf_post_regel(nr, split2[1]);
            }
        }
    }

    /**
     * Turns one numbered rule into clauses; values are read from text by position through
     * Static.extract. Rail numbers in rules count from 1, which is why the code indexes with
     * schiene - 1. A number with no matching branch adds nothing, and a short name that matches no
     * entry or several entries makes fetch_klasse or fetch_teilnehmer throw a UserException.
     */
    void cnf_post_regel(int nr, String text) throws IOException, InternalException, UserException {

        if (nr == 1) {
            // Diese Anzahl an Klassen besteht parallel maximal in allen Schienen.
            int anzahl = Integer.parseInt(Static.extract(text, 1));
            // Posts one at-most constraint per rail over the rail variables of all classes.
            for (int s = 0; s < schienen; s++) {
                LinkedList<Integer> listParallel = new LinkedList<>();
                for (D_Kl_SAT kl : mapKl.values()) {
                    int var = kl.ist_in_schiene[s];
                    listParallel.addLast(var);
                }
                c_at_most_GENERIC(listParallel, anzahl);
            }
        }

        if (nr == 2) {
            // Der X-Klasse ist garantiert, dass sie in Schiene Y statt findet. 
            String klKuerzel = Static.extract(text, 1);
            int schiene = Integer.parseInt(Static.extract(text, 2));
            D_Kl_SAT kl = fetch_klasse(klKuerzel);
            // The unit clause pins the class to that rail; because each class takes exactly one
            // rail, all its other rail variables become false.
            int var = kl.ist_in_schiene[schiene - 1];
            c_1(var);
        }

        if (nr == 3) {
            // Der X-Klasse ist garantiert, dass sie in Schiene Y NICHT statt findet. 
            String klKuerzel = Static.extract(text, 1);
            int schiene = Integer.parseInt(Static.extract(text, 2));
            D_Kl_SAT kl = fetch_klasse(klKuerzel);
            int var = kl.ist_in_schiene[schiene - 1];
            c_1(-var);
        }

        if (nr == 4) {
            // Die beiden Klassen gleichen sich in allen Schienen.
            String klKuerzel1 = Static.extract(text, 1);
            String klKuerzel2 = Static.extract(text, 2);
            D_Kl_SAT kl1 = fetch_klasse(klKuerzel1);
            D_Kl_SAT kl2 = fetch_klasse(klKuerzel2);
            for (int s = 0; s < schienen; s++) {
                int var1 = kl1.ist_in_schiene[s];
                int var2 = kl2.ist_in_schiene[s];
                // One equivalence per rail puts both classes into the same rail.
                c_equal(var1, var2);
            }
        }

        if (nr == 5) {
            // Die beiden Klassen finden nie in derselben Schiene statt.
            String klKuerzel1 = Static.extract(text, 1);
            String klKuerzel2 = Static.extract(text, 2);
            D_Kl_SAT kl1 = fetch_klasse(klKuerzel1);
            D_Kl_SAT kl2 = fetch_klasse(klKuerzel2);
            for (int s = 0; s < schienen; s++) {
                int var1 = kl1.ist_in_schiene[s];
                int var2 = kl2.ist_in_schiene[s];
                // A clause (¬a ∨ ¬b) per rail forbids the two classes from sharing that rail;
                // since each class takes exactly one rail, they end up in different rails.
                c_2(-var1, -var2);
            }
        }

        if (nr == 6) {
            // Die Klasse mit dem Klassenkürzel findet nie in derselben Schiene statt wie eine Klasse des angegebenen Jahrgangs.
            String klKuerzel1 = Static.extract(text, 1);
            int klJahrgang = Integer.parseInt(Static.extract(text, 2));
            D_Kl_SAT kl1 = fetch_klasse(klKuerzel1);
            // Every class of the given grade is paired with kl1 rail by rail, in the same way as
            // rule 5.
            for (D_Kl_SAT kl_i : mapKl.values()) {
                if (kl_i.jahrgang == klJahrgang) {
                    for (int s = 0; s < schienen; s++) {
                        int var1 = kl1.ist_in_schiene[s];
                        int var2 = kl_i.ist_in_schiene[s];
                        c_2(-var1, -var2);
                    }
                }
            }
        }

        if (nr == 7) {
            // Alle Klassen des Jahrgangs X nehmen in Konferenz Y nicht Teil.
            int klJahrgang = Integer.parseInt(Static.extract(text, 1));
            int schiene = Integer.parseInt(Static.extract(text, 2));
            for (D_Kl_SAT kl_i : mapKl.values()) {
                if (kl_i.jahrgang == klJahrgang) {
                    int var = kl_i.ist_in_schiene[schiene - 1];
                    c_1(-var);
                }
            }
        }
        if (nr == 8) {
            // Alle Klassen des Jahrgangs X nehmen nur zwischen dem Zeitpunkt M und N an den Konferenzen teil.
            int klJahrgang = Integer.parseInt(Static.extract(text, 1));
            int schieneMin = Integer.parseInt(Static.extract(text, 2));
            int schieneMax = Integer.parseInt(Static.extract(text, 3));
            // Both the order 2 then 4 and the order 4 then 2 give the allowed range 2..4; classes
            // of that grade are then barred from rail 1 and from every rail above 4.
            if (schieneMin > schieneMax) {
                // Sind Minimum und Maximum vertauscht, werden beide getauscht:
                schieneMin = Integer.parseInt(Static.extract(text, 3));
                schieneMax = Integer.parseInt(Static.extract(text, 2));
            }
            for (D_Kl_SAT kl_i : mapKl.values()) {
                if (kl_i.jahrgang == klJahrgang) {
                    for (int schiene = 1; schiene <= schienen; schiene++) {
                        if (schiene < schieneMin || schiene > schieneMax) {
                            int var = kl_i.ist_in_schiene[schiene - 1];
                            c_1(-var);
                        }
                    }
                }
            }
        }

        if (nr == 9) {
            // Klassen der beiden Jahrgänge finden nie in derselben Schiene statt.
            int klJahrgang1 = Integer.parseInt(Static.extract(text, 1));
            int klJahrgang2 = Integer.parseInt(Static.extract(text, 2));
            // Each pair drawn from the two grades gets one exclusion clause per rail; the second
            // grade's list is fetched again for each class of the first.
            for (D_Kl_SAT kl1 : fetch_klassen_mit_jahrgang(klJahrgang1)) {
                for (D_Kl_SAT kl2 : fetch_klassen_mit_jahrgang(klJahrgang2)) {
                    for (int s = 0; s < schienen; s++) {
                        int var1 = kl1.ist_in_schiene[s];
                        int var2 = kl2.ist_in_schiene[s];
                        c_2(-var1, -var2);
                    }
                }
            }
        }

        if (nr == 10) {
            // Der Teilnehmer muss an der Konferenz der angegebenen Klasse teilnehmen.
            String teKuerzel = Static.extract(text, 1);
            D_Te_SAT te = fetch_teilnehmer(teKuerzel);
            String klKuerzel = Static.extract(text, 2);
            D_Kl_SAT kl = fetch_klasse(klKuerzel);
            // Only a priority-1 link can be forced; a participant linked to the class only through
            // priority 2 is rejected with a UserException.
            if (te.mapNichtKL1.containsKey(kl) == false) {
                throw new UserException("Teilnehmer '" + te.kuerzel + "' hat gar keine Zuordnung zur Klasse '" + kl.kuerzel + "'");
            }
            int var = te.mapNichtKL1.get(kl);
            // Forcing the skip variable false makes the participant attend, and this attendance
            // then counts toward their limit of one conference per rail.
            c_1(-var);
        }

        if (nr == 11) {
            // Der Teilnehmer nimmt an dieser Schiene nicht Teil.
            String teKuerzel = Static.extract(text, 1);
            D_Te_SAT te = fetch_teilnehmer(teKuerzel);
            int schiene = Integer.parseInt(Static.extract(text, 2));
            // Attendance in a rail is the OR of "linked class in this rail and not skipped", so
            // forcing it false does not block the classes themselves; it only forces the
            // participant to skip any linked class placed in that rail.
            int var = te.nimmt_teil_in_schiene[schiene - 1];
            c_1(-var);
        }

        if (nr == 12) {
            // Die Klassen des Jahrgangs sollen maximal X mal parallel bestehen. 
            int klJahrgang = Integer.parseInt(Static.extract(text, 1));
            int maximal = Integer.parseInt(Static.extract(text, 2));
            LinkedList<D_Kl_SAT> listKl = fetch_klassen_mit_jahrgang(klJahrgang);
            for (int s = 0; s < schienen; s++) {
                LinkedList<Integer> list = new LinkedList<>();
                // Each rail gets its own cap over the classes of the grade.
                for (D_Kl_SAT kl : listKl) {
                    list.addLast(kl.ist_in_schiene[s]);
                }
                c_at_most_GENERIC(list, maximal);
            }
        }

        if (nr == 13) {
            // Für jeden der Jahrgänge 5 bis 9 bestehen je Schiene maximal X Klassen parallel.
            int maximal = Integer.parseInt(Static.extract(text, 1));
            // Each grade from Static.JAHRGANG_MIN to Static.JAHRGANG_MAX gets its own cap per
            // rail; a grade with no classes posts nothing as long as the cap is not negative.
            for (int jg = Static.JAHRGANG_MIN; jg <= Static.JAHRGANG_MAX; jg++) {
                LinkedList<D_Kl_SAT> listKl = fetch_klassen_mit_jahrgang(jg);
                for (int s = 0; s < schienen; s++) {
                    LinkedList<Integer> list = new LinkedList<>();
                    for (D_Kl_SAT kl : listKl) {
                        list.addLast(kl.ist_in_schiene[s]);
                    }
                    c_at_most_GENERIC(list, maximal);
                }
            }
        }

        if (nr == 14) {
            // Der Teilnehmer hat maximal X Pausen.
            String teKuerzel = Static.extract(text, 1);
            D_Te_SAT te = fetch_teilnehmer(teKuerzel);
            int maximal = Integer.parseInt(Static.extract(text, 2));
            LinkedList<Integer> listPausen = new LinkedList<>();
            // A pause at rail s is a rail the participant does not attend, with attendance at or
            // before it and at or after it; since they are absent at s, this means attendance both
            // earlier and later. Pauses count rails, not gaps: attending only rails 1 and 4 gives
            // pauses in rails 2 and 3, so 2.
            for (int s = 0; s < schienen; s++) {
                int varF = te.nimmt_teil_hier_oder_frueher[s];
                int varJ = te.nimmt_teil_in_schiene[s];
                int varS = te.nimmt_teil_hier_oder_spaeter[s];
                // varF, !varJ, varS:
                int var = c_new_var_AND(-varJ, c_new_var_AND(varF, varS));
                listPausen.addLast(var);
            }
            c_at_most_GENERIC(listPausen, maximal);
        }

        if (nr == 15) {
            // Jeder Teilnehmer hat maximal X Pausen.
            int maximal = Integer.parseInt(Static.extract(text, 1));
            // Uses the same pause encoding as rule 14, with a separate cap for each participant.
            for (D_Te_SAT te : mapTe.values()) {
                LinkedList<Integer> listPausen = new LinkedList<>();
                for (int s = 0; s < schienen; s++) {
                    int varF = te.nimmt_teil_hier_oder_frueher[s];
                    int varJ = te.nimmt_teil_in_schiene[s];
                    int varS = te.nimmt_teil_hier_oder_spaeter[s];
                    // varF, !varJ, varS:
                    int var = c_new_var_AND(-varJ, c_new_var_AND(varF, varS));
                    listPausen.addLast(var);
                }
                c_at_most_GENERIC(listPausen, maximal);
            }
        }

        if (nr == 16) {
            // Kurslehrer vom Jahrgang Y haben nur maximal X Pausen.
            int klJahrgang = Integer.parseInt(Static.extract(text, 1));
            int maximal = Integer.parseInt(Static.extract(text, 2));
            LinkedList<D_Kl_SAT> listKl = fetch_klassen_mit_jahrgang(klJahrgang);
            // Builds a virtual participant who counts as attending a rail whenever any class of
            // the grade is in it; its variables are allocated and linked only when this rule
            // occurs.
            D_Ks_SAT ks = new D_Ks_SAT(klJahrgang, listKl);
            ks.cnf_post();
            LinkedList<Integer> listPausen = new LinkedList<>();
            for (int s = 0; s < schienen; s++) {
                int varF = ks.nimmt_teil_hier_oder_frueher[s];
                int varJ = ks.nimmt_teil_in_schiene[s];
                int varS = ks.nimmt_teil_hier_oder_spaeter[s];
                // varF, !varJ, varS:
                int var = c_new_var_AND(-varJ, c_new_var_AND(varF, varS));
                listPausen.addLast(var);
            }
            c_at_most_GENERIC(listPausen, maximal);
        }

        if (nr == 17) {
            // In der Schiene finden maximal X Klassen statt.
            int schiene = Integer.parseInt(Static.extract(text, 1));
            int anzahl = Integer.parseInt(Static.extract(text, 2));
            LinkedList<Integer> listParallel = new LinkedList<>();
            for (D_Kl_SAT kl : mapKl.values()) {
                int var = kl.ist_in_schiene[schiene - 1];
                listParallel.addLast(var);
            }
            c_at_most_GENERIC(listParallel, anzahl);
        }

        if (nr == 18) {
            // In der Schiene finden mindestens X Klassen statt.
            int schiene = Integer.parseInt(Static.extract(text, 1));
            int anzahl = Integer.parseInt(Static.extract(text, 2));
            LinkedList<Integer> listParallel = new LinkedList<>();
            for (D_Kl_SAT kl : mapKl.values()) {
                int var = kl.ist_in_schiene[schiene - 1];
                listParallel.addLast(var);
            }
            // When the minimum equals the number of classes, the generic helper forces every class
            // into this rail.
            c_at_least_GENERIC(listParallel, anzahl);
        }

        if (nr == 19) {
            // Alle Teilnehmer zusammen haben maximal X Pausen.
            int maximal = Integer.parseInt(Static.extract(text, 1));
            // A single list collects the pause literals of all participants, so the cap limits
            // their total.
            LinkedList<Integer> listPausen = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                for (int s = 0; s < schienen; s++) {
                    int varF = te.nimmt_teil_hier_oder_frueher[s];
                    int varJ = te.nimmt_teil_in_schiene[s];
                    int varS = te.nimmt_teil_hier_oder_spaeter[s];
                    // varF, !varJ, varS:
                    int var = c_new_var_AND(-varJ, c_new_var_AND(varF, varS));
                    listPausen.addLast(var);
                }
            }
            c_at_most_GENERIC(listPausen, maximal);
        }

        if (nr == 20) {
            // Die zweite Klasse findet in der Schiene direkt nach der ersten Klasse statt.
            String klKuerzel1 = Static.extract(text, 1);
            String klKuerzel2 = Static.extract(text, 2);
            D_Kl_SAT kl1 = fetch_klasse(klKuerzel1);
            D_Kl_SAT kl2 = fetch_klasse(klKuerzel2);
            // Links each rail to the next one: kl1 is in rail s-1 exactly when kl2 is in rail s,
            // from the second rail on. kl1 may not take the last rail, since no rail follows it.
            for (int s = 1; s < schienen; s++) {
                int var1 = kl1.ist_in_schiene[s - 1];
                int var2 = kl2.ist_in_schiene[s];
                c_equal(var1, var2);
            }
            // Together with exactly one rail per class, this also keeps kl2 out of the first rail:
            // kl2 there would force kl1 out of every rail except the last, and this clause bars
            // the last rail as well.
            c_1(-kl1.ist_in_schiene[schienen - 1]);
        }
    }

    /**
     * Returns the classes of a grade in id order; an empty list is valid and leads the cardinality
     * helpers to post no clauses for it.
     */
    private LinkedList<D_Kl_SAT> fetch_klassen_mit_jahrgang(int jg) {
        LinkedList<D_Kl_SAT> list = new LinkedList<>();
        for (D_Kl_SAT dk : mapKl.values()) {
            if (dk.jahrgang == jg) {
                list.addLast(dk);
            }
        }
        return list;
    }

    /**
     * Looks up a class by short name with a linear search; it collects every match so that
     * duplicates are reported instead of the first one being taken.
     */
    private D_Kl_SAT fetch_klasse(String klKuerzel) throws UserException {
        LinkedList<D_Kl_SAT> list = new LinkedList<>();
        for (D_Kl_SAT kl : mapKl.values()) {
            if (kl.kuerzel.equals(klKuerzel)) {
                list.addLast(kl);
            }
        }
        if (list.isEmpty()) {
            throw new UserException("Konnte Klasse '" + klKuerzel + "' nicht finden!");
        }
        if (list.size() >= 2) {
            throw new UserException("Die Klasse '" + klKuerzel + "' gibt es mehrfach!");
        }
        return list.pollFirst();
    }

    /**
     * Looks up a participant by short name in the same way, with the same errors for none or
     * several matches.
     */
    private D_Te_SAT fetch_teilnehmer(String teKuerzel) throws UserException {
        LinkedList<D_Te_SAT> list = new LinkedList<>();
        for (D_Te_SAT te : mapTe.values()) {
            if (te.kuerzel.equals(teKuerzel)) {
                list.addLast(te);
            }
        }
        if (list.isEmpty()) {
            throw new UserException("Konnte Teilnehmer '" + teKuerzel + "' nicht finden!");
        }
        if (list.size() >= 2) {
            throw new UserException("Den Teilnehmer '" + teKuerzel + "' gibt es mehrfach!");
        }
        return list.pollFirst();
    }

    /**
     * A class with one variable per rail, meaning "the class takes place in this rail".
     */
    private class D_Kl_SAT {

        final String kuerzel;
        final int klID;
        final int ist_in_schiene[];
        final int jahrgang;

        public D_Kl_SAT(int klID, String kuerzel, int klJahrgang) {
            this.klID = klID;
            this.kuerzel = kuerzel;
            this.jahrgang = klJahrgang;
            this.ist_in_schiene = c_new_var_array(schienen);
        }

        @Override
        public String toString() {
            return kuerzel;
        }

        /**
         * Exactly-one is the at-most-one tree with its root, the OR of all rails, asserted true.
         */
        private void cnf_post() throws IOException {
            LinkedList<Integer> list = new LinkedList<Integer>();
            for (int i = 0; i < ist_in_schiene.length; i++) {
                list.addLast(ist_in_schiene[i]);
            }
            c_exactly_one_tree(list);
        }
    }

    /**
     * A participant with three arrays per rail: attendance, attendance here or in any later rail,
     * and attendance here or in any earlier rail. mapNichtKL1 and mapNichtKL2 hold, for each class
     * linked with priority 1 or 2, a variable that is true when the participant does not attend
     * that conference. mapKlassenfaecher holds the subject text data returns for every class and
     * is used only in the report.
     */
    private class D_Te_SAT implements Comparable<D_Te_SAT> {

        private final int teID;
        private final String name;
        private final String vorname;
        private final String kuerzel;
        private final int[] nimmt_teil_in_schiene;
        private final int[] nimmt_teil_hier_oder_spaeter;
        private final int[] nimmt_teil_hier_oder_frueher;
        private final HashMap<D_Kl_SAT, Integer> mapNichtKL1 = new HashMap<D_Kl_SAT, Integer>();
        private final HashMap<D_Kl_SAT, Integer> mapNichtKL2 = new HashMap<D_Kl_SAT, Integer>();
        private final HashMap<D_Kl_SAT, String> mapKlassenfaecher = new HashMap<D_Kl_SAT, String>();

        private D_Te_SAT(int teID, String name, String vorname, String kuerzel) {
            this.teID = teID;
            this.name = name;
            this.vorname = vorname;
            this.kuerzel = kuerzel;
            nimmt_teil_in_schiene = c_new_var_array(schienen);
            nimmt_teil_hier_oder_spaeter = c_new_var_array(schienen);
            nimmt_teil_hier_oder_frueher = c_new_var_array(schienen);
            // Runs inside cnf_create, so mapKl must already be complete; skip variables exist only
            // for classes that data links to this participant.
            for (D_Kl_SAT kl : mapKl.values()) {
                if (data.te_single_get_klasse(teID, kl.klID)) {
                    mapNichtKL1.put(kl, c_new_var());
                }
                if (data.te_single_get_klasse2(teID, kl.klID)) {
                    mapNichtKL2.put(kl, c_new_var());
                }
                String klassenfaecher = data.te_single_get_klassenfach(teID, kl.klID);
                mapKlassenfaecher.put(kl, klassenfaecher);
            }
        }

        @Override
        public String toString() {
            if (kuerzel.isEmpty()) {
                return name + ", " + vorname;
            }
            return kuerzel;
        }

        /**
         * For each rail, every linked class yields "class in this rail and not skipped". The
         * at-most-one tree allows only one such conference per rail, so two linked classes in the
         * same rail force at least one skip. The tree root, the OR of all entries, becomes the
         * attendance variable, and a rail with no linked class gets c_FALSE.
         */
        private void cnf_post() throws IOException {
            // Nimmt_teil_in_schiene:
            for (int s = 0; s < schienen; s++) {
                LinkedList<Integer> listTeilnahme = new LinkedList<Integer>();
                for (D_Kl_SAT kl : mapKl.values()) {
                    // Der Lehrer unterrichtet in dieser Klasse, und die Klasse findet statt, 
                    // und hat keine Kollision, dann nimmt der Lehrer an der Konferenz Teil.
                    if (data.te_single_get_klasse(teID, kl.klID)) {
                        int varKLinS = kl.ist_in_schiene[s];
                        int varNichtKL = mapNichtKL1.get(kl);
                        int varTeilname = c_new_var_AND(varKLinS, -varNichtKL);
                        listTeilnahme.addLast(varTeilname);
                    }
                    if (data.te_single_get_klasse2(teID, kl.klID)) {
                        int varKLinS = kl.ist_in_schiene[s];
                        int varNichtKL = mapNichtKL2.get(kl);
                        int varTeilname = c_new_var_AND(varKLinS, -varNichtKL);
                        listTeilnahme.addLast(varTeilname);
                    }
                }
                int root = c_at_most_one_tree(listTeilnahme);
                c_equal(root, nimmt_teil_in_schiene[s]);
            }
            // Prefix ORs run forward: frueher[s] equals frueher[s-1] OR attendance[s], so
            // attendance 0,1,0 gives 0,1,1.
            c_equal(nimmt_teil_hier_oder_frueher[0], nimmt_teil_in_schiene[0]);
            for (int s = 1; s < schienen; s++) {
                int varF = nimmt_teil_hier_oder_frueher[s - 1];
                int varJ = nimmt_teil_in_schiene[s];
                int var = c_new_var_OR(varF, varJ);
                c_equal(nimmt_teil_hier_oder_frueher[s], var);
            }
            // Suffix ORs run backward from the last rail, so attendance 0,1,0 gives 1,1,0.
            c_equal(nimmt_teil_hier_oder_spaeter[schienen - 1], nimmt_teil_in_schiene[schienen - 1]);
            for (int s = schienen - 2; s >= 0; s--) {
                int varS = nimmt_teil_hier_oder_spaeter[s + 1];
                int varJ = nimmt_teil_in_schiene[s];
                int var = c_new_var_OR(varS, varJ);
                c_equal(nimmt_teil_hier_oder_spaeter[s], var);
            }
        }

        @Override
        public int compareTo(D_Te_SAT o) {
            // Orders by short name and then by id, so distinct participants with the same short
            // name stay separate entries in a TreeSet.
            int cmp = this.kuerzel.compareTo(o.kuerzel);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(this.teID, o.teID);
        }
    }

    /**
     * Report entry for a participant who misses a class conference; the flag marks a priority-1
     * link and is shown as "(1)". Sorting uses only the participant, so two entries for the same
     * participant compare equal and keep their order in the stable Collections.sort.
     */
    public class D_Te_SAT_Ausgabe implements Comparable<D_Te_SAT_Ausgabe> {

        final D_Te_SAT te;
        final boolean prioritaet;

        D_Te_SAT_Ausgabe(D_Te_SAT te, boolean prioritaet) {
            this.te = te;
            this.prioritaet = prioritaet;
        }

        @Override
        public String toString() {
            if (prioritaet) {
                return te.kuerzel + "(1)";
            }
            return te.kuerzel + "";
        }

        @Override
        public int compareTo(D_Te_SAT_Ausgabe o) {
            return te.compareTo(o.te);
        }
    }

    /**
     * Virtual course teacher for one grade who attends a rail when any class of the grade is
     * there, with no limit of one per rail. It has the same earlier and later arrays as D_Te_SAT,
     * so pauses are counted the same way.
     */
    private class D_Ks_SAT implements Comparable<D_Ks_SAT> {

        private final int stufe;
        private final LinkedList<D_Kl_SAT> listKl = new LinkedList<D_Kl_SAT>();
        private final int[] nimmt_teil_in_schiene;
        private final int[] nimmt_teil_hier_oder_spaeter;
        private final int[] nimmt_teil_hier_oder_frueher;

        private D_Ks_SAT(int stufe, LinkedList<D_Kl_SAT> klassen) {
            this.stufe = stufe;
            listKl.addAll(klassen);
            nimmt_teil_in_schiene = c_new_var_array(schienen);
            nimmt_teil_hier_oder_spaeter = c_new_var_array(schienen);
            nimmt_teil_hier_oder_frueher = c_new_var_array(schienen);
        }

        @Override
        public String toString() {
            return stufe + "";
        }

        private void cnf_post() throws IOException {
            for (int s = 0; s < schienen; s++) {
                LinkedList<Integer> listTeilnahme = new LinkedList<Integer>();
                for (D_Kl_SAT kl : listKl) {
                    // Eine der Klassen findet in dieser Schiene statt, dann 
                    // nimmt er an dieser Konferenz teil.
                    int var = kl.ist_in_schiene[s];
                    listTeilnahme.addLast(var);
                }
                // Uses a plain OR instead of at-most-one, because several classes of the grade may
                // share a rail.
                int root = c_OR_tree(listTeilnahme);
                c_equal(root, nimmt_teil_in_schiene[s]);
            }
            c_equal(nimmt_teil_hier_oder_frueher[0], nimmt_teil_in_schiene[0]);
            for (int s = 1; s < schienen; s++) {
                int varF = nimmt_teil_hier_oder_frueher[s - 1];
                int varJ = nimmt_teil_in_schiene[s];
                int var = c_new_var_OR(varF, varJ);
                c_equal(nimmt_teil_hier_oder_frueher[s], var);
            }
            c_equal(nimmt_teil_hier_oder_spaeter[schienen - 1], nimmt_teil_in_schiene[schienen - 1]);
            for (int s = schienen - 2; s >= 0; s--) {
                int varS = nimmt_teil_hier_oder_spaeter[s + 1];
                int varJ = nimmt_teil_in_schiene[s];
                int var = c_new_var_OR(varS, varJ);
                c_equal(nimmt_teil_hier_oder_spaeter[s], var);
            }
        }

        @Override
        public int compareTo(D_Ks_SAT o) {
            return Integer.compare(this.stufe, o.stufe);
        }
    }

    /**
     * Returns a fresh literal from the pool, which may be negative; callers treat it as a literal
     * and negate it with unary minus. When the pool is empty it is refilled first. For example,
     * the first call raises c_vars to 10000 and may return any of ±1..±10000.
     */
    int c_new_var() {
        if (listRND.isEmpty()) {
            for (int i = 0; i < 10000; i++) {
                c_vars++;
                if (rnd.nextBoolean()) {
                    listRND.addLast(+c_vars);
                } else {
                    listRND.addLast(-c_vars);
                }
            }
            Collections.shuffle(listRND, rnd);
        }
        return listRND.pollFirst();
    }

    /**
     * Allocates size fresh literals, one per slot.
     */
    int[] c_new_var_array(int size) {
        int a[] = new int[size];
        for (int i = 0; i < a.length; i++) {
            a[i] = c_new_var();
        }
        return a;
    }

    /**
     * Allocates a rows-by-cols grid of fresh literals.
     */
    int[][] c_new_var_matrix(int rows, int cols) {
        int m[][] = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                m[r][c] = c_new_var();
            }
        }
        return m;
    }

    /**
     * Each clause line ends in 0, as DIMACS requires; a unit clause fixes its literal true.
     */
    void c_1(int x) throws IOException {
        String line = x + " 0\n";
        listBytes.addLast(line.getBytes());
        c_clauses++;
    }

    void c_2(int x, int y) throws IOException {
        String line = x + " " + y + " 0\n";
        listBytes.addLast(line.getBytes());
        c_clauses++;
    }

    void c_3(int x, int y, int z) throws IOException {
        String line = x + "  " + y + " " + z + " 0\n";
        listBytes.addLast(line.getBytes());
        c_clauses++;
    }

    /**
     * Takes the first two entries, forbids both being true, and appends their OR, repeating until
     * one entry is left. Each merge joins the ORs of two subtrees, so at most one input overall
     * can be true. Example [a,b,c]: clause ¬a∨¬b and d=a∨b leave [c,d]; clause ¬c∨¬d and e=c∨d; e
     * is returned. The list is consumed, and an empty list returns c_FALSE.
     */
    int c_at_most_one_tree(LinkedList<Integer> list) throws IOException {
        while (list.size() >= 2) {
            int a = list.pollFirst();
            int b = list.pollFirst();
            c_2(-a, -b);
            int c = c_new_var_OR(a, b);
            list.addLast(c);
        }
        if (list.isEmpty()) {
            return c_FALSE;
        }
        return list.pollFirst();
    }

    /**
     * Tseitin OR: the three clauses make z equal to x OR y in every model.
     */
    int c_new_var_OR(int x, int y) throws IOException {
        int z = c_new_var();
        c_2(-x, +z);
        c_2(-y, +z);
        c_3(x, y, -z);
        return z;
    }

    /**
     * Two implications, x→y and y→x, make the literals equivalent.
     */
    void c_equal(int x, int y) throws IOException {
        c_2(-x, +y);
        c_2(+x, -y);
    }

    /**
     * Asserting the root, the OR of all inputs, turns at-most-one into exactly-one.
     */
    int c_exactly_one_tree(LinkedList<Integer> list) throws IOException {
        int var = c_at_most_one_tree(list);
        c_1(+var);
        return var;
    }

    /**
     * Works like c_at_most_one_tree without the exclusion clauses, so the result is the OR of all
     * inputs, or c_FALSE for none; the list is consumed.
     */
    int c_OR_tree(LinkedList<Integer> list) throws IOException {
        while (list.size() >= 2) {
            int a = list.pollFirst();
            int b = list.pollFirst();
            int c = c_new_var_OR(a, b);
            list.addLast(c);
        }
        if (list.isEmpty()) {
            return c_FALSE;
        }
        return list.pollFirst();
    }

    /**
     * Tseitin AND: the three clauses make c equal to x AND y.
     */
    int c_new_var_AND(int x, int y) throws IOException {
        int c = c_new_var();
        c_2(+x, -c);
        c_2(+y, -c);
        c_3(-x, -y, +c);
        return c;
    }

    /**
     * Reads a literal from the solver model, negating the entry for a negative literal; valid only
     * after run has filled state.
     */
    boolean c_get(int var) {
        if (var > 0) {
            return state[var];
        } else {
            return !state[-var];
        }
    }

    /**
     * Copies the list first because the network pads and rewrites it in place. A minimum of 0 or
     * less adds nothing, a minimum equal to the size asserts every literal, and a minimum of 1
     * asserts their OR; any other minimum goes through the sorting network.
     */
    void c_at_least_GENERIC(LinkedList<Integer> list, int minimum) throws IOException, InternalException {
        list = new LinkedList<Integer>(list);
        if (minimum <= 0) {
            return;
        }
        if (minimum == list.size()) {
            for (int x : list) {
                c_1(x);
            }
            return;
        }
        if (minimum == 1) {
            int var = c_OR_tree(list);
            c_1(var);
            return;
        }
        c_at_least_NETWORK(list, minimum);
    }

    /**
     * Also works on a copy. A maximum at or above the size adds nothing, 0 negates every literal,
     * and 1 uses the at-most-one tree; larger caps use the sorting network.
     */
    void c_at_most_GENERIC(LinkedList<Integer> list, int maximum) throws IOException, InternalException {
        list = new LinkedList<Integer>(list);
        if (maximum >= list.size()) {
            return;
        }
        if (maximum == 0) {
            for (int x : list) {
                c_1(-x);
            }
            return;
        }
        if (maximum == 1) {
            c_at_most_one_tree(list);
            return;
        }
        c_at_most_NETWORK(list, maximum);
    }

    /**
     * After sorting, true outputs come first, so output i is true exactly when at least i+1 inputs
     * are true. Forcing outputs from index maximum onward false caps the count: a maximum of 2
     * over 5 inputs padded to 8 forces outputs 2 to 7 false.
     */
    private void c_at_most_NETWORK(LinkedList<Integer> list, int maximum) throws IOException, InternalException {
        c_bitonic_sort(list);
        for (int i = maximum; i < list.size(); i++) {
            c_1(-list.get(i));
        }
    }

    /**
     * Forcing the first minimum outputs true requires at least minimum true inputs.
     */
    private void c_at_least_NETWORK(LinkedList<Integer> list, int minimum) throws IOException, InternalException {
        c_bitonic_sort(list);
        for (int i = 0; i < minimum; i++) {
            c_1(+list.get(i));
        }
    }

    /**
     * Replaces the list entries in place with literals for the sorted outputs, leaving the input
     * literals themselves unconstrained apart from the gates.
     */
    void c_bitonic_sort(LinkedList<Integer> list) throws IOException, InternalException {
        c_fill_False_until_power_two(list);
        c_bitonic_sort_power_two(list);
    }

    /**
     * Finds the smallest power of two not below the size and pads with c_FALSE, which leaves the
     * number of true inputs unchanged. Five entries become 8 with three c_FALSE added, and an
     * empty list becomes a single c_FALSE.
     */
    private void c_fill_False_until_power_two(LinkedList<Integer> list) throws IOException, InternalException {
        int size;
        for (size = 1; size < list.size(); size *= 2);
        while (list.size() < size) {
            list.addLast(c_FALSE);
        }
    }

    /**
     * Runs one merge stage per window of 2, 4, up to n: a mirror step across each block, then
     * compare steps with halving distance down to neighbouring pairs. For n = 4 the comparisons
     * are (0,1),(2,3), then (0,3),(1,2), then (0,1),(2,3).
     */
    private void c_bitonic_sort_power_two(LinkedList<Integer> list) throws IOException, InternalException {
        for (int window = 2; window <= list.size(); window *= 2) {
            c_bitonic_sort_spiral(list, window);
            for (int difference = window / 2; difference >= 2; difference /= 2) {
                c_bitonic_sort_difference(list, difference);
            }
        }
    }

    /**
     * Within each block, compares the first position with the last, the second with the
     * second-to-last, and so on, so two halves already sorted the same way can be merged without a
     * direction flag.
     */
    private void c_bitonic_sort_spiral(LinkedList<Integer> list, int size) throws IOException, InternalException {
        for (int i = 0; i < list.size(); i += size) {
            int i1 = i;
            int i2 = i + size - 1;
            while (i1 < i2) {
                c_bitonic_comparator(list, i1, i2);
                i1++;
                i2--;
            }
        }
    }

    /**
     * Within each block, compares each position in the first half with the matching position in
     * the second half.
     */
    private void c_bitonic_sort_difference(LinkedList<Integer> list, int size) throws IOException, InternalException {
        int half = size / 2;
        for (int i = 0; i < list.size(); i += size) {
            for (int j = 0; j < half; j++) {
                int i1 = i + j;
                int i2 = i + j + half;
                c_bitonic_comparator(list, i1, i2);
            }
        }
    }

    /**
     * Puts the OR of the two literals at i1 and their AND at i2, so a true value moves toward the
     * lower index and true entries end up first. Each call adds two variables and six clauses, and
     * i1 must lie below i2.
     */
    private void c_bitonic_comparator(LinkedList<Integer> result, int i1, int i2) throws IOException, InternalException {
        if (i1 >= i2) {
            throw new InternalException("D_Ausgabe: c_bitonic_comparator: " + i1 + "," + i2 + " <-- ERROR!!!");
        }
        int a = result.get(i1);
        int b = result.get(i2);
        int x = c_new_var_OR(a, b);
        int y = c_new_var_AND(a, b);
        result.set(i1, x);
        result.set(i2, y);
    }

    /**
     * Erzeugt die Ausgabe aus dem vom Solver gelieferten Zustand.
     */
    private void erzeuge_ausgabe() {

        // Reads only state, so it must run after the solver model has been parsed.
        if (mapKl.isEmpty()) {
            listE.addLast("Diese Blockung besitzt gar keine Klassen!");
            return;
        }

        // 1) Übersicht der Schienen:
        listE.addLast("");
        listE.addLast("########## Übersicht der Schienen ##########");
        listE.addLast("");
        // For each rail, counts the participants whose attendance variable is true, then lists
        // each class placed in that rail with its attending and its skipping participants.
        for (int s = 0; s < schienen; s++) {
            int summe = 0;
            for (D_Te_SAT te : mapTe.values()) {
                if (c_get(te.nimmt_teil_in_schiene[s])) {
                    summe++;
                }
            }
            listE.addLast("");
            listE.addLast("Schiene " + (s + 1) + " (" + summe + " Teilnehmer)");
            for (D_Kl_SAT kl : mapKl.values()) {
                int varFS = kl.ist_in_schiene[s];
                if (c_get(varFS)) {
                    LinkedList<D_Te_SAT> listTe = new LinkedList<D_Te_SAT>();
                    LinkedList<D_Te_SAT_Ausgabe> listNicht = new LinkedList<D_Te_SAT_Ausgabe>();
                    // A participant attends when either skip variable is false; otherwise they
                    // join the "Ohne" list once for each priority they are linked with, so someone
                    // linked with both appears twice.
                    for (D_Te_SAT te : mapTe.values()) {
                        if (te.mapNichtKL1.containsKey(kl)) {
                            int varNichtF1 = te.mapNichtKL1.get(kl);
                            if (c_get(-varNichtF1)) {
                                listTe.addLast(te);
                                continue;
                            }
                        }
                        if (te.mapNichtKL2.containsKey(kl)) {
                            int varNichtF2 = te.mapNichtKL2.get(kl);
                            if (c_get(-varNichtF2)) {
                                listTe.addLast(te);
                                continue;
                            }
                        }
                        if (te.mapNichtKL1.containsKey(kl)) {
                            listNicht.addLast(new D_Te_SAT_Ausgabe(te, true));
                        }
                        if (te.mapNichtKL2.containsKey(kl)) {
                            listNicht.addLast(new D_Te_SAT_Ausgabe(te, false));
                        }
                    }
                    Collections.sort(listTe);
                    Collections.sort(listNicht);
                    listE.addLast("  " + kl.kuerzel + " (" + listTe.size() + ") " + listTe + ", Ohne: " + listNicht);
                }
            }
        }

        // Weitere ergänzende Übersichten:
        listE.addLast("");
        listE.addLast("########## Übersicht nicht erteilter Prioritäten (1) ##########");
        listE.addLast("");
        listE.addLast("");
        // The TreeSet sorts by short name and id; each line names one dropped priority-1 link
        // together with the subject text from data.
        for (D_Te_SAT te : new TreeSet<D_Te_SAT>(mapTe.values())) {
            for (D_Kl_SAT kl : te.mapNichtKL1.keySet()) {
                int varNichtKL = te.mapNichtKL1.get(kl);
                if (c_get(varNichtKL)) {
                    listE.addLast("" + te.toString() + " nimmt nicht an " + kl.kuerzel + " teil mit " + te.mapKlassenfaecher.get(kl) + ".");
                }
            }
        }
        listE.addLast("");
        listE.addLast("########## Übersicht nicht erteilter Prioritäten (2) ##########");
        listE.addLast("");
        listE.addLast("");
        for (D_Te_SAT te : new TreeSet<D_Te_SAT>(mapTe.values())) {
            for (D_Kl_SAT kl : te.mapNichtKL2.keySet()) {
                int varNichtKL = te.mapNichtKL2.get(kl);
                if (c_get(varNichtKL)) {
                    listE.addLast("" + te.toString() + " nimmt nicht an " + kl.kuerzel + " teil mit " + te.mapKlassenfaecher.get(kl) + ".");
                }
            }
        }

        // 2) Teilnahmen der Teilnehmer:
        listE.addLast("");
        listE.addLast("###### Übersicht der Konferenzverteilung und Konferenzpausen je Lehrkraft ######");
        listE.addLast("");
        for (D_Te_SAT te : new TreeSet<D_Te_SAT>(mapTe.values())) {
            String line = "";
            // Builds one digit per rail: '1' when an attended priority-1 class is there, '2' when
            // only a priority-2 class is attended, '0' otherwise. "10120" means priority 1 in rail
            // 1, absence in rail 2, and so on.
            for (int s = 0; s < schienen; s++) {
                boolean teilnahme1 = false;
                boolean teilnahme2 = false;
                for (D_Kl_SAT kl : mapKl.values()) {
                    int varFS = kl.ist_in_schiene[s];
                    if (c_get(varFS)) {
                        if (te.mapNichtKL1.containsKey(kl)) {
                            int varNichtF1 = te.mapNichtKL1.get(kl);
                            if (c_get(-varNichtF1)) {
                                teilnahme1 = true;
                                continue;
                            }
                        }
                        if (te.mapNichtKL2.containsKey(kl)) {
                            int varNichtF2 = te.mapNichtKL2.get(kl);
                            if (c_get(-varNichtF2)) {
                                teilnahme2 = true;
                            }
                        }
                    }
                }
                if (teilnahme1) {
                    line += "1";
                } else if (teilnahme2) {
                    line += "2";
                } else {
                    line += "0";
                }
            }
            // Left-pads short names to 5 characters so the columns line up; longer names are kept
            // whole.
            String teKuerzel = te.kuerzel;
            while (teKuerzel.length() < 5) {
                teKuerzel = " " + teKuerzel;
            }
            listE.addLast("  " + teKuerzel + " " + line + " " + pausen_analyse(line));
        }

        // 3) Ausgabe für den Excel-Rückimport:
        // Prüfen, ob alle Klassenkürzel genau einen Unterstrich enthalten (z.B. 07_DE):
        boolean westphal_format = true;
        // The import section appears only when every class short name splits on "_" into exactly
        // two parts, such as "07_DE".
        for (D_Kl_SAT kl : mapKl.values()) {
            if (kl.kuerzel.split("_").length != 2) {
                westphal_format = false;
            }
        }
        if (westphal_format) {
            String sep = ";";
            listE.addLast("");
            listE.addLast("############## Ausgabe zum Excel-Rückimport ################");
            listE.addLast("###### Funktion 'Text in Spalten' in Excel verwenden! ######");
            listE.addLast("");
            listE.addLast("ID" + sep + "Fachprüfer/In" + sep + "Vorsitzende/r" + sep + "Schriftführer/in" + sep + "Fach" + sep + "FPA Termin");
            for (D_Kl_SAT kl : mapKl.values()) {
                for (int s = 0; s < schienen; s++) {
                    int varFS = kl.ist_in_schiene[s];
                    if (c_get(varFS)) {
                        // Suche in Teilnehmern, die in dieser Klasse waren:
                        String teKuerzel1 = "???";
                        String teKuerzel2 = "???";
                        String teKuerzel3 = "???";
                        // Among attending priority-1 participants, the subject text chooses the
                        // role column; a role with no match stays "???", and a later match
                        // overwrites an earlier one.
                        for (D_Te_SAT te : mapTe.values()) {
                            if (te.mapNichtKL1.containsKey(kl)) {
                                int varNichtF1 = te.mapNichtKL1.get(kl);
                                if (c_get(-varNichtF1)) {
                                    String fpa = te.mapKlassenfaecher.get(kl);
                                    if (fpa.equals(Static.FPA_PRUEFER)) {
                                        teKuerzel1 = te.kuerzel;
                                    }
                                    if (fpa.equals(Static.FPA_VORSITZ)) {
                                        teKuerzel2 = te.kuerzel;
                                    }
                                    if (fpa.equals(Static.FPA_PROTOKOLL)) {
                                        teKuerzel3 = te.kuerzel;
                                    }
                                }
                            }
                        }
                        // Leading zeros are removed from the first part, so "07_DE" in rail 3
                        // gives the row "7;…;DE;3".
                        String klKuerzel = kl.kuerzel.split("_")[0];
                        while (klKuerzel.startsWith("0")) {
                            klKuerzel = klKuerzel.substring(1);
                        }
                        String faKuerzel = kl.kuerzel.split("_")[1];
                        listE.addLast(klKuerzel + sep + teKuerzel1 + sep + teKuerzel2 + sep + teKuerzel3 + sep + faKuerzel + sep + (s + 1));
                    }
                }
            }
        }
    }

    String get_ergebnis() {
        return ergebnis;
    }

    /**
     * @param line Teilnahme je Schiene als Ziffernfolge, '0' bedeutet keine Teilnahme.
     * @return Anzahl der Pausen der Länge 1 bis 3 zwischen zwei Teilnahmen.
     */
    private String pausen_analyse(String line) {
        int pause[] = new int[line.length()];
        int laenge = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '0') {
                laenge++;
            } else {
                if ((i - laenge) > 0) {
                    pause[laenge]++;
                }
                laenge = 0;
            }
        }
        String result = "";
        for (int i = 1; i <= 3; i++) {
            if (i < pause.length) {
                result += "    " + pause[i];
            }
        }
        return result;
    }

    @Override
    public void run() {
        try {
            ProcessBuilder pb = new ProcessBuilder(commands);
            // Standard error is merged into standard output so a single reader drains both
            // streams.
            pb.redirectErrorStream(true);
            process = pb.start();
            // The header is built here because the variable and clause counts are final only once
            // the constructor has finished.
            String header = "p cnf " + c_vars + " " + c_clauses + "\n";
            listBytes.addFirst(header.getBytes());
            // All lines are collected into one buffer and written at once; closing standard input
            // tells the solver the formula is complete.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (byte[] ba : listBytes) {
                baos.write(ba);
            }
            process.getOutputStream().write(baos.toByteArray());
            process.getOutputStream().close();
            InputStream out = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(out, "UTF-8"));
            // Reads until the process has ended and no buffered output remains, or until the
            // stream ends.
            while (process.isAlive() || br.ready()) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // Tokens after the leading "v" are signed variable numbers; positive ones are set
                // true, while negatives and the closing 0 leave the default false. A model spread
                // over several "v" lines fills the one array allocated at the first.
                if (line.startsWith("v")) {
                    if (state == null) {
                        state = new boolean[c_vars + 1];
                    }
                    String[] split = line.split("\\s+");
                    for (int i = 1; i < split.length; i++) {
                        int k = Integer.parseInt(split[i].trim());
                        if (k > 0) {
                            state[k] = true;
                        }
                    }
                }
            }
            process.waitFor();
            br.close();
            listE.addLast("");
            // The unsolvable message appears whenever no "v" line arrived, whatever the solver's
            // reason for not giving one.
            if (state == null) {
                listE.addLast("Die derzeitigen Einstellungen sind unlösbar!");
            } else {
                erzeuge_ausgabe();
            }
            ergebnis = "";
            for (String s : listE) {
                ergebnis += s + "\n";
            }
        } catch (IOException | InterruptedException | NumberFormatException ex) {
            // The exception message becomes the result; a null message yields the text "null".
            // A solver that is still running is ended, which also closes its streams.
            if (process != null) {
                process.destroyForcibly();
            }
            ergebnis = "" + ex.getMessage();
        }
        // Completion is reported on the Swing event thread after either the normal path or a
        // caught exception, so the handler can read get_ergebnis.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                data.beB_finished(beB_id);
            }
        });
    }

}
