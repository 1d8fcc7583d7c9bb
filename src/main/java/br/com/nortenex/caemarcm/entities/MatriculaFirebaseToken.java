package br.com.nortenex.caemarcm.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What FirebaseMatriculaIDPosterLoader sends as JSON: the replaced token, which may be null, the
 * new one and every stored matricula. The lists of added and removed matriculas are passed as
 * null by every caller, and Gson leaves null fields out of the JSON.
 */
public class MatriculaFirebaseToken implements Serializable {
    private String oldToken;
    private String newToken;
    private ArrayList<Integer> matriculas;
    private ArrayList<Integer> matriculasAdicionadas;
    private ArrayList<Integer> matriculasRemovidas;

    public MatriculaFirebaseToken(String oldToken, String newToken, ArrayList<Integer> matriculas, ArrayList<Integer> matriculasAdicionadas, ArrayList<Integer> matriculasRemovidas) {
        this.oldToken = oldToken;
        this.newToken = newToken;
        this.matriculas = matriculas;
        this.matriculasAdicionadas = matriculasAdicionadas;
        this.matriculasRemovidas = matriculasRemovidas;
    }
}
