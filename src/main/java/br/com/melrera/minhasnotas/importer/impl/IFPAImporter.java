/*
 * Configures the shared SIGAA importer for IFPA by passing its type, the callback, the site host
 * and the base path of its SIGAA instance.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class IFPAImporter extends SIGAAImporter {

    private static final String TAG = "IFPAImporter";

    public IFPAImporter(Importer.ImporterCallback importerCallback) {
        super(ImporterType.IFPA, importerCallback, "https://sigaa.ifpa.edu.br", "https://sigaa.ifpa.edu.br/sigaa/");
    }
}
