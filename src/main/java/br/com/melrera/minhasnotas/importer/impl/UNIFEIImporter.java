/*
 * Configures SIGAAImporter with the UNIFEI importer type and two base addresses, the host and the
 * system root; all scraping happens in that superclass.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UNIFEIImporter extends SIGAAImporter {

    private static final String TAG = UNIFEIImporter.class.getSimpleName();

    public UNIFEIImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UNIFEI, callback, "https://sigaa.unifei.edu.br", "https://sigaa.unifei.edu.br/sigaa/");
    }
}
