package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFERSAImporter extends SIGAAImporter {

    private static final String TAG = UFERSAImporter.class.getSimpleName();

    /**
     * Construtor principal da classe.
     *
     * @param callback uma implementação da interface {@link Importer.ImporterCallback} para atualizar a
     *                 interface de acordo com o andamento do progresso.
     */
    public UFERSAImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFERSA, callback, "https://sigaa.ufersa.edu.br", "https://sigaa.ufersa.edu.br/sigaa/");
    }

}
