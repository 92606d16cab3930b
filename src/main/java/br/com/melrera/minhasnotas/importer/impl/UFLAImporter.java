package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFLAImporter extends SIGAAImporter {

    private static final String TAG = UFLAImporter.class.getSimpleName();

    /**
     * Construtor principal da classe.
     *
     * @param callback uma implementação da interface {@link Importer.ImporterCallback} para atualizar a
     *                 interface de acordo com o andamento do progresso.
     */
    public UFLAImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFLA, callback, "https://sigaa.ufla.br", "https://sigaa.ufla.br/sigaa/");
    }

}
