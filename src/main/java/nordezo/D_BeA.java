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

import javax.swing.SwingUtilities;

/**
 * Ein BeA-Objekt erzeugt die CNF-Formel und berechnet dann das Ergebnis mit
 * Hilfe des SAT-solvers
 *
 */
public final class D_BeA implements Comparable<D_BeA>, Runnable {

    /**
     * Identifies this run; it is reported back through data.beA_finished and is the only key used
     * by compareTo.
     */
    final int beA_id;
    Process process;

    /**
     * Together with listRND this makes the numbering and sign of every variable random, so each
     * run builds a differently shaped formula.
     */
    private final Random rnd = new Random();
    private final LinkedList<Integer> listRND = new LinkedList<>();
    
    /**
     * TreeMaps keep fächer and teilnehmer in ID order, so every pass over them visits them in the
     * same order.
     */
    private final TreeMap<Integer, D_Te_SAT> mapTe = new TreeMap<>();
    private final TreeMap<Integer, D_Fa_SAT> mapFa = new TreeMap<>();
    // Dateinamen bzw. Parameter der verwendeten Solver
    private final LinkedList<String> commands = new LinkedList<>();
    // die cnf-formel in textform
    private final LinkedList<byte[]> listBytes = new LinkedList<>();
    // daten object
    private final Data data;
    // Anzahl der Schienen und der Kollisionen
    private final int schienen;
    private final int kollisionen;
    // Anzahl der Teilnehmer, die nicht in der letzten und vorletzten Schiene sein müssen
    private final int teilnehmerMinLast1;
    private final int teilnehmerMinLast2;
    // sat-formel variablen und klausel zählen
    private int c_vars;
    /**
     * Both counters go into the "p cnf" header, so every clause has to be added through c_1, c_2
     * or c_3.
     */
    private int c_clauses;
    // immer wahr (1) bzw. immer falsch (0)
    private final int c_TRUE;
    private final int c_FALSE;
    // aktuelles ergebnis
    private String ergebnis = "???";
    // aktuelle lösung des solvers
    private boolean[] state = null;
    // enthält die ausgabedaten
    LinkedList<String> listE = new LinkedList<>();

    // objekte erzeugen und sat-solver starten
    D_BeA(int beA_id, Data data) throws IOException, UserException, InternalException {
        // konstanten dieses blockungsansatzes
        this.beA_id = beA_id;
        this.data = data;
        this.schienen = data.co_get_schienen_a();
        this.kollisionen = data.co_get_max_kollisionen_a();
        teilnehmerMinLast1 = data.co_get_min_teilnehmer_last1_a();
        teilnehmerMinLast2 = data.co_get_min_teilnehmer_last2_a();
        // true/false
        c_TRUE = c_new_var();
        c_1(c_TRUE);
        c_FALSE = -c_TRUE;
        // fächer und teilnehmer erzeugen
        cnf_create();
        // cnf-formel erzeugen
        cnf_post();
        // pfad des solvers
        if (Static.get_path_crypto().trim().isEmpty()) {
            // A blank or whitespace-only path stops here, so no solver thread is started.
            throw new UserException("Sie müssen den Pfad des Solvers angeben!");
        }
        commands.addLast(Static.get_path_crypto());
        commands.addLast("--threads=1");
        // aktuelle daten lesen
        listE.addLast("Fächer = " + mapFa.size());
        listE.addLast("Teilnehmer = " + mapTe.size());
        listE.addLast("Schienen = " + data.co_get_schienen_a());
        listE.addLast("Max. Kollisionen = " + data.co_get_max_kollisionen_a());
        if (teilnehmerMinLast1 > 0) {
            listE.addLast("Teilnehmer, die nicht in der letzten Schiene sind = " + teilnehmerMinLast1);
        }
        if (teilnehmerMinLast2 > 0) {
            listE.addLast("Teilnehmer, die nicht in beiden letzten Schienen sind = " + teilnehmerMinLast2);
        }
        // den externen sat-solver in einem thread laufen lassen
        new Thread(this).start();
    }

    @Override
    public String toString() {
        return beA_id + ", V=" + c_vars + ", C=" + c_clauses;
    }

    @Override
    public int compareTo(D_BeA o) {
        // Orders runs by beA_id only.
        return Integer.compare(beA_id, o.beA_id);
    }

    // daten dieses blockungsansatzes erzeugen
    private void cnf_create() throws UserException {
        // fächer auslesen
        for (int faID : data.fa_all().keySet()) {
            // All fächer must exist before the first teilnehmer, because the D_Te_SAT constructor
            // reads mapFa to create its skip variables.
            String kuerzel = data.fa_single_get_kuerzel(faID);
            D_Fa_SAT fa = new D_Fa_SAT(faID, kuerzel);
            mapFa.put(faID, fa);
        }
        // teilnehmer auslesen
        for (int teID : data.te_all().keySet()) {
            String name = data.te_single_get_name(teID);
            String vorname = data.te_single_get_vorname(teID);
            String kuerzel = data.te_single_get_kuerzel(teID);
            D_Te_SAT te = new D_Te_SAT(teID, name, vorname, kuerzel);
            mapTe.put(teID, te);
            // teilnehmer <--> fächer
            for (int faID : data.fa_all().keySet()) {
                D_Fa_SAT fa = mapFa.get(faID);
                // Links are made in both directions, and only for subjects the participant takes.
                if (data.te_single_get_fach(teID, faID)) {
                    fa.listTe.addLast(te);
                    te.listFa.addLast(fa);
                }
            }
        }
    }

    // Die Formel erzeugen
    private void cnf_post() throws IOException, InternalException {
        // Fächer
        for (D_Fa_SAT fa : mapFa.values()) {
            // Each fach is placed in exactly one schiene.
            fa.cnf_post();
        }
        // Teilnehmer
        for (D_Te_SAT te : mapTe.values()) {
            // A participant attends at most one fach per schiene, so a second fach in the same
            // schiene has to be skipped.
            te.cnf_post();
        }
        // Max Kollisionen/nicht an bestimmten Fächern teilnehmen
        {
            // The skip variables of all participants are counted together, so kollisionen limits
            // the total number of skips, not the skips per participant.
            LinkedList<Integer> listNicht = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                for (D_Fa_SAT fa : te.mapNichtF.keySet()) {
                    listNicht.addLast(te.mapNichtF.get(fa));
                }
            }
            // If kollisionen is at least the number of skip variables, no clause is added.
            c_at_most_GENERIC(listNicht, kollisionen);
        }
        // Teilnehmer ohne Teilnahme in der letzten Schiene
        if (teilnehmerMinLast1 > 0 && schienen >= 1) {
            LinkedList<Integer> listTeil = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                // The negated literal is true when the participant is free in the last schiene.
                int var = te.nimmt_teil_in_schiene[schienen - 1];
                // negieren
                listTeil.addLast(-var);
            }
            c_at_least_GENERIC(listTeil, teilnehmerMinLast1);
        }
        // Teilnehmer ohne Teilnahme in den letzten zwei Schienen
        if (teilnehmerMinLast2 > 0 && schienen >= 2) {
            LinkedList<Integer> listTeil = new LinkedList<>();
            for (D_Te_SAT te : mapTe.values()) {
                int lastVar = te.nimmt_teil_in_schiene[schienen - 1];
                int prevVar = te.nimmt_teil_in_schiene[schienen - 2];
                // wahr, wenn der Teilnehmer in beiden letzten Schienen frei ist
                int andVar = c_new_var_AND(-lastVar, -prevVar);
                listTeil.addLast(andVar);
            }
            c_at_least_GENERIC(listTeil, teilnehmerMinLast2);
        }
    }

    // erzeugt eine neue variable
    int c_new_var() {
        // Variables are made in batches of 10000 and handed out once each, with random sign and in
        // shuffled order. A negative literal works like a fresh variable because every later use
        // goes through the literal. c_vars grows by the full batch, e.g. two batches declare 20000
        // variables even if fewer are used.
        if (listRND.isEmpty()) {
            // alle variablen erzeugen
            for (int i = 0; i < 10000; i++) {
                ++c_vars;
                // true oder false dazu addieren
                if (rnd.nextBoolean()) {
                    listRND.addLast(c_vars);
                } else {
                    listRND.addLast(-c_vars);
                }
            }
            // mischen
            Collections.shuffle(listRND, rnd);
        }
        return listRND.pollFirst();
    }

    int[] c_new_var_array(int size) {
        int[] vars = new int[size];
        for (int i = 0; i < vars.length; ++i) {
            vars[i] = c_new_var();
        }
        return vars;
    }

    int[][] c_new_var_matrix(int rows, int cols) {
        int[][] matrix = new int[rows][cols];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                matrix[row][col] = c_new_var();
            }
        }
        return matrix;
    }

    // erzwingt x
    void c_1(int x) throws IOException {
        // One DIMACS clause line: literals, then 0. Clauses are buffered because the header needs
        // the final counts.
        String line = x + " 0\n";
        listBytes.addLast(line.getBytes());
        ++c_clauses;
    }

    // x OR y
    void c_2(int x, int y) throws IOException {
        String line = x + " " + y + " 0\n";
        listBytes.addLast(line.getBytes());
        ++c_clauses;
    }

    // x OR y OR z
    void c_3(int x, int y, int z) throws IOException {
        // The double space does no harm, because DIMACS accepts any whitespace between literals.
        String line = x + "  " + y + " " + z + " 0\n";
        listBytes.addLast(line.getBytes());
        ++c_clauses;
    }

    // je zwei in einem baum verbinden -> wenn nur einer übrig bleibt, wird dieser zurückgegeben
    int c_at_most_one_tree(LinkedList<Integer> list) throws IOException {
        // Consumes the list. Each pair gets a clause forbidding both, then the pair is replaced by
        // its OR, so two true inputs from different branches are also caught. Example [a,b,c]:
        // clause (-a,-b) and s=a∨b, then clause (-c,-s) and t=c∨s; t is returned.
        while (list.size() >= 2) {
            int summand1 = list.pollFirst();
            int summand2 = list.pollFirst();
            // mindestens einer ist falsch
            c_2(-summand1, -summand2);
            // eine variable erzeugen, die unter den summanden nach oben gezogen wird
            int sum = c_new_var_OR(summand1, summand2);
            list.addLast(sum);
        }
        // An empty list yields c_FALSE. A single element is returned unchanged, without any
        // clause.
        return list.isEmpty() ? c_FALSE : list.pollFirst();
    }

    // erzeugt x OR y
    int c_new_var_OR(int x, int y) throws IOException {
        int z = c_new_var();
        // z is exactly x OR y: either input forces z, and z forces at least one of them.
        c_2(-x, z);
        c_2(-y, z);
        c_3(x, y, -z);
        return z;
    }

    // erzeugt x <--> y
    void c_equal(int x, int y) throws IOException {
        c_2(-x, y);
        c_2(x, -y);
    }

    // genau einer der Terme ist wahr
    int c_exactly_one_tree(LinkedList<Integer> list) throws IOException {
        // This also consumes the caller's list. Forcing the root true on top of the at-most-one
        // clauses leaves exactly one true entry.
        int var = c_at_most_one_tree(list);
        c_1(var);
        return var;
    }

    // je zwei in einem Baum mit dem OR-Operator verbinden -> wenn nur einer übrig bleibt, wird dieser zurückgegeben
    int c_OR_tree(LinkedList<Integer> list) throws IOException {
        while (list.size() >= 2) {
            int x = list.pollFirst();
            int y = list.pollFirst();
            int z = c_new_var_OR(x, y);
            list.addLast(z);
        }
        // An empty OR is false.
        return list.isEmpty() ? c_FALSE : list.pollFirst();
    }

    // AND: result==1 genau wenn x==1 und y==1 
    int c_new_var_AND(int x, int y) throws IOException {
        int result = c_new_var();
        // result==1 erzwingt x==1 und y==1
        c_2(x, -result);
        c_2(y, -result);
        // wenn beide 1 sind, muss result==1 sein
        c_3(-x, -y, result);
        return result;
    }

    // die variable ist 'true' in der sat-lösung
    boolean c_get(int var) {
        // state is indexed by variable number, and a negative literal is true when its variable is
        // false. A solver solution must already be in state.
        if (var > 0) {
            return state[var];
        } else {
            return !state[-var];
        }
    }

    // es müssen mindestens <minimum> aus der liste list true sein
    void c_at_least_GENERIC(LinkedList<Integer> list, int minimum) throws IOException, InternalException {
        // The list is copied so the caller's list is not reordered or padded by the sorting
        // network.
        list = new LinkedList<>(list);
        if (minimum <= 0) {
            return;
        }
        if (minimum == list.size()) {
            // die variablen alle erzwingen;
            for (int x : list) {
                c_1(x);
            }
            return;
        } else if (minimum == 1) {
            // At least one: the OR of all entries must be true.
            int var = c_OR_tree(list);
            c_1(var);
            return;
        }
        c_at_least_NETWORK(list, minimum);
    }

    // es müssen höchstens <maximum> aus der liste list true sein
    void c_at_most_GENERIC(LinkedList<Integer> list, int maximum) throws IOException, InternalException {
        list = new LinkedList<>(list);
        // Nothing to restrict when the limit reaches the list length.
        if (maximum >= list.size()) {
            return;
        }
        if (maximum == 0) {
            // die variablen alle verbieten;
            for (int x : list) {
                c_1(-x);
            }
            return;
        } else if (maximum == 1) {
            c_at_most_one_tree(list);
            return;
        }
        c_at_most_NETWORK(list, maximum);
    }

    // es müssen höchstens <maximum> aus der liste list true sein
    private void c_at_most_NETWORK(LinkedList<Integer> list, int maximum) throws IOException, InternalException {
        // After sorting, position i is true exactly when at least i+1 inputs are true. Forcing
        // every position from maximum on to false therefore allows at most maximum. Example: 5
        // inputs with maximum 2 are padded to 8, and positions 2..7 are forced false.
        c_bitonic_sort(list);
        for (int i = maximum; i < list.size(); ++i) {
            c_1(-list.get(i));
        }
    }

    // es müssen mindestens <minimum> aus der liste list true sein
    private void c_at_least_NETWORK(LinkedList<Integer> list, int minimum) throws IOException, InternalException {
        c_bitonic_sort(list);
        // Forcing positions 0..minimum-1 true requires at least minimum true inputs.
        for (int i = 0; i < minimum; ++i) {
            c_1(list.get(i));
        }
    }

    // eine bitonic sort netzliste in die sat-formel einbauen
    void c_bitonic_sort(LinkedList<Integer> list) throws IOException, InternalException {
        // 2er potenz, mit false auffüllen
        c_fill_False_until_power_two(list);
        // bitonic sort algorithmus
        c_bitonic_sort_power_two(list);
    }

    /**
     * Pads with c_FALSE up to the next power of two, e.g. 5 -> 8, while 8 stays 8. Padding adds no
     * true values, so the counts are unchanged. An empty list gets one entry.
     */
    private void c_fill_False_until_power_two(LinkedList<Integer> list) throws IOException, InternalException {
        // 2er potenz
        int k;
        for (k = 1; k < list.size(); k *= 2) {
        }
        // mit false auffüllen
        while (list.size() < k) {
            list.addLast(c_FALSE);
        }
    }

    // diese methode benötigt eine 2er-potenz, z.B. 2^5 = 32
    private void c_bitonic_sort_power_two(LinkedList<Integer> list) throws IOException, InternalException {
        // Merges blocks of size n: the spiral compares mirrored pairs first, then half-cleaners
        // with shrinking distance finish each block.
        for (int n = 2; n <= list.size(); n *= 2) {
            c_bitonic_sort_spiral(list, n);
            for (int k = n / 2; k >= 2; k /= 2) {
                c_bitonic_sort_difference(list, k);
            }
        }
    }

    private void c_bitonic_sort_spiral(LinkedList<Integer> list, int n) throws IOException, InternalException {
        //z.B. n=8
        for (int i = 0; i < list.size(); i = i + n) {//0,8
            int last = i + n - 1;//7,15
            for (int first = i; first < last; ++first, --last) {//0-7,1-6 / 8-15,9-14
                c_bitonic_comparator(list, first, last);
            }
        }
    }

    /**
     * Compares positions k/2 apart within each block of k, e.g. k=4: 0-2, 1-3, 4-6, 5-7.
     */
    private void c_bitonic_sort_difference(LinkedList<Integer> list, int k) throws IOException, InternalException {
        int k1 = k / 2;
        for (int i = 0; i < list.size(); i += k) {
            for (int n = 0; n < k1; ++n) {
                c_bitonic_comparator(list, i + n, i + n + k1);
            }
        }
    }

    /**
     * i0 must be below i1. The OR goes to the lower index and the AND to the higher one, so true
     * values move to the front and the list ends sorted descending.
     */
    private void c_bitonic_comparator(LinkedList<Integer> result, int i0, int i1) throws IOException, InternalException {
        if (i0 >= i1) {
            throw new InternalException("D_Ausgabe: c_bitonic_comparator: " + i0 + "," + i1 + " <-- ERROR!!!");
        }
        int a = result.get(i0);
        int b = result.get(i1);
        // je nach senk- oder aufsteigendem komparator ein or oder and hier verwenden:
        result.set(i0, c_new_var_OR(a, b));
        result.set(i1, c_new_var_AND(a, b));
    }

    /**
     * Needs a solution in state, so it is called from run only after at least one "v" line.
     */
    private void erzeuge_ausgabe() {
        listE.addLast("");

        listE.addLast("########################################");
        listE.addLast("");

        if (mapFa.isEmpty()) {
            listE.addLast("Diese Blockung besitzt gar keine Fächer!");
            return;
        }

        for (int s = 0; s < schienen; ++s) {
            // anzahl der teilnehmer in der schiene
            int summe = 0;
            for (D_Te_SAT te : mapTe.values()) {
                if (c_get(te.nimmt_teil_in_schiene[s])) {
                    ++summe;
                }
            }
            listE.addLast("Schiene " + (s + 1) + " (" + summe + " Teilnehmer)");
            for (D_Fa_SAT fa : mapFa.values()) {
                int varFS = fa.ist_in_schiene[s];
                if (c_get(varFS)) {
                    LinkedList<D_Te_SAT> listTe = new LinkedList<>();
                    for (D_Te_SAT te : mapTe.values()) {
                        if (te.mapNichtF.containsKey(fa)) {
                            int varNichtF = te.mapNichtF.get(fa);
                            // A participant is listed under a fach only if he takes it and does
                            // not skip it.
                            if (c_get(-varNichtF)) {
                                listTe.addLast(te);
                            }
                        }
                    }
                    Collections.sort(listTe);
                    listE.addLast("    " + fa.kuerzel + " (" + listTe.size() + ") " + listTe);
                }
            }
        }

        listE.addLast("");
        listE.addLast("########################################");
        listE.addLast("");

        // nicht teilnehmende
        listE.addLast("");
        for (D_Te_SAT te : mapTe.values()) {
            for (D_Fa_SAT fa : te.mapNichtF.keySet()) {
                int varNichtF = te.mapNichtF.get(fa);
                if (c_get(varNichtF)) {
                    listE.addLast("" + te.toString() + " nimmt nicht an " + fa.kuerzel + " teil.");
                }
            }
        }
    }

    String get_ergebnis() {
        return ergebnis;
    }

    /**
     * Solver view of one fach: ist_in_schiene[s] is true when the fach is placed in schiene s.
     */
    private class D_Fa_SAT {

        final String kuerzel;
        final int faID;
        final LinkedList<D_Te_SAT> listTe = new LinkedList<>();
        final int[] ist_in_schiene;

        public D_Fa_SAT(int faID, String kuerzel) {
            this.faID = faID;
            this.kuerzel = kuerzel;
            ist_in_schiene = c_new_var_array(data.co_get_schienen_a());
        }

        private void cnf_post() throws IOException {
            // genau eine schiene
            LinkedList<Integer> list = new LinkedList<>();
            for (int i = 0; i < ist_in_schiene.length; ++i) {
                list.addLast(ist_in_schiene[i]);
            }
            c_exactly_one_tree(list);
        }
    }

    private class D_Te_SAT implements Comparable<D_Te_SAT> {

        private final int teID;
        private final String name;
        private final String vorname;
        private final String kuerzel;

        private final LinkedList<D_Fa_SAT> listFa = new LinkedList<>();
        private final int[] nimmt_teil_in_schiene;
        // diese variablen stehen auf Wahr, wenn der Teilnehmer NICHT an dem Fach teilnimmt!
        private final HashMap<D_Fa_SAT, Integer> mapNichtF = new HashMap<>();

        private D_Te_SAT(int teID, String name, String vorname, String kuerzel) {
            this.teID = teID;
            this.name = name;
            this.vorname = vorname;
            this.kuerzel = kuerzel;
            nimmt_teil_in_schiene = c_new_var_array(data.co_get_schienen_a());
            for (D_Fa_SAT fa : mapFa.values()) {
                if (data.te_single_get_fach(teID, fa.faID)) {
                    // Only subjects the participant takes get a skip variable; mapNichtF has no
                    // key for the others.
                    mapNichtF.put(fa, c_new_var());
                }
            }
        }

        @Override
        public String toString() {
            return kuerzel.isEmpty() ? name + ", " + vorname : kuerzel;
        }

        private void cnf_post() throws IOException {
            // nimmt_teil_in_schiene
            for (int s = 0; s < data.co_get_schienen_a(); ++s) {
                // in einer schiene darf höchstens ein unterricht stattfinden
                LinkedList<Integer> listTeilnahme = new LinkedList<>();
                for (D_Fa_SAT fa : mapFa.values()) {
                    if (data.te_single_get_fach(teID, fa.faID)) {
                        int varFinS = fa.ist_in_schiene[s];
                        int varNichtF = mapNichtF.get(fa);
                        // and varNichtF==false
                        int varTeilname = c_new_var_AND(varFinS, -varNichtF);
                        listTeilnahme.addLast(varTeilname);
                    }
                }
                // The root is true when the participant attends one fach in s and false when he
                // attends none.
                int root = c_at_most_one_tree(listTeilnahme);
                // nimmt_teil_in_schiene entspricht genau diesem ergebnis
                c_equal(root, nimmt_teil_in_schiene[s]);
            }
        }

        @Override
        public int compareTo(D_Te_SAT o) {
            // Sorted by kuerzel for the printed lists; teID keeps participants with the same
            // kuerzel apart.
            int cmp = kuerzel.compareTo(o.kuerzel);
            return (cmp != 0) ? cmp : Integer.compare(teID, o.teID);
        }
    }

    @Override
    public void run() {
        try {
            // stderr is merged into stdout, so solver messages are read by the same loop as the
            // solution.
            ProcessBuilder pb = new ProcessBuilder(commands);
            pb.redirectErrorStream(true);
            process = pb.start();

            // header schreiben, alle prints werden gespeichert
            String header = "p cnf " + c_vars + " " + c_clauses + "\n";
            // The header goes first but is added last, because the variable and clause counts are
            // final only now.
            listBytes.addFirst(header.getBytes());
            // alle prints wurden gespeichert, jetzt auch an den solver liefern
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (byte[] b : listBytes) {
                    baos.write(b);
                }
                process.getOutputStream().write(baos.toByteArray());
            }
            // Closing stdin tells the solver that the formula is complete.
            process.getOutputStream().close();

            InputStream out = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(out, "UTF-8"));
            // readLine blocks until the solver prints a line or ends, and the loop stops at end of
            // stream.
            while (process.isAlive() || br.ready()) {
                String line = br.readLine();
                if (line == null) {
                    break;
                } else if (line.startsWith("v")) {
                    if (state == null) {
                        state = new boolean[c_vars + 1];
                    }
                    String split[] = line.split("\\s+");
                    for (int i = 1; i < split.length; ++i) {
                        int k = Integer.parseInt(split[i].trim());
                        // Negative entries leave the default false.
                        if (k > 0) {
                            // alle Variablen werden bei <ID> und <-ID> gefunden. Nur die Positiven Variablen haben eine Bedeutung!
                            state[k] = true;
                        }
                    }
                }
            }
            process.waitFor();
            br.close();

            // ausgabe generieren
            listE.addLast("");
            // A null state covers both an unsatisfiable formula and a solver that printed no "v"
            // line.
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
            // On failure the exception message becomes the result text.
            // A solver that is still running is ended, which also closes its streams.
            if (process != null) {
                process.destroyForcibly();
            }
            ergebnis = "" + ex.getMessage();
        }
        // finished melden, ist dann in einem anderen Thread drin
        SwingUtilities.invokeLater(new Runnable() {
            // beA_finished runs on the Swing event thread, also after an error.
            @Override
            public void run() {
                data.beA_finished(beA_id);
            }
        });
    }
}
