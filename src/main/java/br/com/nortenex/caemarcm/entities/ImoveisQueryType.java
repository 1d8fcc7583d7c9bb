package br.com.nortenex.caemarcm.entities;

/**
 * One query for ImoveisGetterManager. type is 1 for CPF, 2 for CNPJ, 3 for one matricula and 4
 * for several matriculas; value is the document or the matricula text, sent as is.
 */
public class ImoveisQueryType {
    private int type;
    private String value;

    public ImoveisQueryType(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
