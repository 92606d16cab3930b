/*
 * Thrown when the user must pick a vinculo; the constructor's list replaces the empty initial one,
 * so getVinculos returns exactly what was passed.
 */
package br.com.melrera.minhasnotas.importer.exception;

import java.util.ArrayList;
import java.util.List;

public class VinculoImporterException extends ImporterException {
    private List<String> vinculos = new ArrayList<>();

    public VinculoImporterException(List<String> vinculos) {
        super("Selecione um vínculo");
        this.vinculos = vinculos;
    }

    public List<String> getVinculos() {
        return vinculos;
    }
}
