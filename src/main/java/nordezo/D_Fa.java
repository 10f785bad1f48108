/*
 * Holds one subject: an id, a short code used as its display text, and a full name. Sorting is by
 * short code, then id.
 */
package nordezo;

public class D_Fa implements Comparable<D_Fa> {

    final int id;
    final String kuerzel;
    final String name;

    D_Fa(int id, String kuerzel, String name) {
        this.id = id;
        this.kuerzel = kuerzel;
        this.name = name;
    }

    @Override
    public String toString() {
        return kuerzel;
    }

    @Override
    public int compareTo(D_Fa o) {
        // Ties on the short code fall back to the id, so two subjects sharing a code stay distinct
        // in sorted sets and maps.
        int i = kuerzel.compareTo(o.kuerzel);
        return (i != 0) ? i : Integer.compare(id, o.id);
    }
}
