/*
 * Checks that sorting Vinculo objects by their natural order puts them in ascending matrícula,
 * whatever their document type or flag. The input starts out of order and mixes Vinculo.CPF with
 * Vinculo.CNPJ.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import br.com.nortenex.caemarcm.entities.Vinculo;

public class VinculoTest {

    @Test
    public void linksSortByMatricula() {
        List<Vinculo> vinculos = new ArrayList<>(Arrays.asList(new Vinculo(Vinculo.CPF, "04512378979", 1020305, false),
                new Vinculo(Vinculo.CPF, "04512378979", 1020304, false), new Vinculo(Vinculo.CNPJ, "01234567000195", 2050607, true)));
        Collections.sort(vinculos);
        List<Integer> matriculas = new ArrayList<>();
        for (Vinculo v : vinculos)
            matriculas.add(v.getMatricula());
        assertEquals(Arrays.asList(1020304, 1020305, 2050607), matriculas);
    }
}
