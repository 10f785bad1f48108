package nordezo;

/**
 * One stored result of a subject-conference run, kept under the id of that run.
 */
public class D_ErA implements Comparable<D_ErA> {

    final int id;
    final String ergebnis;

    D_ErA(int id, String ergebnis) {
        this.id = id;
        this.ergebnis = ergebnis;
    }

    @Override
    public String toString() {
        return "" + id;
    }

    @Override
    public int compareTo(D_ErA o) {
        return Integer.compare(id, o.id);
    }
}
