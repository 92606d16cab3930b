/*
 * Binds the SIGAA importer to the UFRR server. It overrides nothing, so login and slot-time
 * mapping come unchanged from SIGAAImporter.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFRRImporter extends SIGAAImporter {

    private static final String TAG = "UFRRImporter";

    public UFRRImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFRR, callback, "https://sigaa.ufrr.br", "https://sigaa.ufrr.br/sigaa/");
    }

}
