/*
 * Holds one course by string id, teacher code, and sorted sets of class and subject codes, each
 * starting with one entry.
 */
package nordezo;

import java.util.TreeSet;

public class D_Ku {

    final String id;
    /**
     * TreeSet keeps the codes sorted and drops duplicates, so adding an existing class code leaves
     * the set unchanged.
     */
    final TreeSet<String> klKuerzelSet = new TreeSet<>();
    final String teKuerzel;
    final TreeSet<String> faKuerzelSet = new TreeSet<>();

    D_Ku(String id, String kl, String te, String fa) {
        this.id = id;
        this.klKuerzelSet.add(kl);
        this.teKuerzel = te;
        this.faKuerzelSet.add(fa);
    }

    @Override
    public String toString() {
        // Prints e.g. "7,[5a],AB,[M]", with the sets in their sorted bracket form.
        return "" + id + "," + klKuerzelSet + "," + teKuerzel + "," + faKuerzelSet;
    }
}
