package nordezo;

/**
 * One stored result of a class-conference run; it is shown and sorted like D_ErA.
 */
public class D_ErB extends D_ErA {

    D_ErB(int id, String ergebnis) {
        super(id, ergebnis);
    }
}
