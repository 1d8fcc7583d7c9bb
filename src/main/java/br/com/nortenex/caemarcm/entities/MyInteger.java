package br.com.nortenex.caemarcm.entities;

/**
 * One feed id of the server's list. Gson maps objects, not bare numbers, so the list comes as
 * [{"i":4},{"i":7}].
 */
public class MyInteger {
    private int i;

    public int getI() {
        return i;
    }
}
