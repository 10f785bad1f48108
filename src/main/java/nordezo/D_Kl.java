/*
 * Holds one class as an id and a short code; the code is its display text and first sort key.
 */
package nordezo;

public class D_Kl implements Comparable<D_Kl> {

    final int id;
    final String kuerzel;

    D_Kl(int id, String kuerzel) {
        this.id = id;
        this.kuerzel = kuerzel;
    }

    @Override
    public String toString() {
        return kuerzel;
    }

    @Override
    public int compareTo(D_Kl o) {
        // Equal codes are ordered by id, so compareTo returns 0 only when both code and id match.
        int i = kuerzel.compareTo(o.kuerzel);
        return (i != 0) ? i : Integer.compare(id, o.id);
    }
}
