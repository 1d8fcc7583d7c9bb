/*
 * Links a document number of a given kind (CPF or CNPJ) to an integer registration number. It also
 * holds an optional Imovel, a selection flag and a validity flag that starts true. compareTo
 * orders instances by registration number. The copy constructor carries over every field,
 * including the same Imovel reference.
 */
package br.com.nortenex.caemarcm.entities;

import java.io.Serializable;

public class Vinculo implements Serializable, Comparable {

    /**
     * UNDEFINED has no initializer and so is 0; docType keeps it when the constructor without a
     * type argument is used.
     */
    public static int
            CPF = 1, CNPJ = 2, UNDEFINED;

    private int docType = UNDEFINED;
    private boolean validYet = true, selected = false;
    private String documento;
    private int matricula;
    /**
     * Transient, so it is left out of serialization and reads back as null after deserialization.
     */
    private transient Imovel imovel;

    public Vinculo(int docType, String documento, int matricula, Imovel imovel, boolean selected) {
        this.docType = docType;
        this.documento = documento;
        this.matricula = matricula;
        this.imovel = imovel;
        this.selected = selected;
    }

    public Vinculo(int docType, String documento, int matricula, boolean selected) {
        this.docType = docType;
        this.documento = documento;
        this.matricula = matricula;
        this.selected = selected;
    }

    /**
     * Copies field by field; the Imovel is shared with the source, not duplicated.
     */
    public Vinculo(Vinculo vinculo) {
        this.docType = vinculo.getDocType();
        this.documento = vinculo.getDocumento();
        this.matricula = vinculo.getMatricula();
        this.imovel = vinculo.getImovel();
        this.validYet = vinculo.isValidYet();
        this.selected = vinculo.isSelected();
    }

    public Vinculo(String documento, int matricula, Imovel imovel, boolean selected) {
        this.documento = documento;
        this.matricula = matricula;
        this.imovel = imovel;
        this.selected = selected;
    }

    public boolean isValidYet() {
        return validYet;
    }

    public void setValidYet(boolean validYet) {
        this.validYet = validYet;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public int getMatricula() {
        return matricula;
    }

    public void setMatricula(int matricula) {
        this.matricula = matricula;
    }

    public Imovel getImovel() {
        return imovel;
    }

    public void setImovel(Imovel imovel) {
        this.imovel = imovel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(Object another) {
        // A null argument sorts this object first by returning -1. A non-Vinculo argument throws
        // ClassCastException, and equal registration numbers compare as 0.
        if (another == null) return -1;
        else return Integer.compare(this.matricula, ((Vinculo)another).getMatricula());
    }

}
