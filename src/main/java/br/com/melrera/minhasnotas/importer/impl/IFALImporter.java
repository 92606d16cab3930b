/*
 * Configures the shared SIGAA importer for IFAL with its host and base path and two flags as
 * passed, and sets MINHAS_NOTAS_ITEM to 'Boletim'.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class IFALImporter extends SIGAAImporter {

    private static final String TAG = "IFALImporter";

    public IFALImporter(Importer.ImporterCallback importerCallback) {
        super(ImporterType.IFAL, importerCallback, "https://sigaa.ifal.edu.br", "https://sigaa.ifal.edu.br/sigaa/", false, true);
        MINHAS_NOTAS_ITEM = "Boletim";
    }
}
