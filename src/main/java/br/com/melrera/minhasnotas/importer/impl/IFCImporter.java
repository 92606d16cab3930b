/*
 * Configures the shared SIGAA importer for IFC by passing its type, the callback, the site host
 * and the base path of its SIGAA instance.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class IFCImporter extends SIGAAImporter {

    private static final String TAG = "IFCImporter";

    public IFCImporter(Importer.ImporterCallback importerCallback) {
        super(ImporterType.IFC, importerCallback, "https://sig.ifc.edu.br", "https://sig.ifc.edu.br/sigaa/");
    }
}
