/*
 * Holds one participant; it shows and sorts by short code, or by "name, vorname" when the code is
 * empty.
 */
package nordezo;

public class D_Te implements Comparable<D_Te> {

    final int id;
    final String name;
    final String vorname;
    final String kuerzel;

    D_Te(int id, String name, String vorname, String kuerzel) {
        this.id = id;
        this.name = name;
        this.vorname = vorname;
        this.kuerzel = kuerzel;
    }

    @Override
    public String toString() {
        return kuerzel.isEmpty() ? name + ", " + vorname : kuerzel;
    }

    @Override
    public int compareTo(D_Te o) {
        // Compares the display texts, so an empty code sorts by "name, vorname"; equal texts fall
        // back to the id.
        int i = toString().compareTo(o.toString());
        return (i != 0) ? i : Integer.compare(id, o.id);
    }
}
